/*
 * Tests the device-facing calls the game makes through SDKManager on a launched app: loading
 * overlays, network state messages, the support dialog and clipboard, permission requests, device
 * queries and records, the market link, APK download and install, and the back key. The last three
 * tests call AppSDK and GameSDK directly, covering configuration from JSON, conversion between
 * objects and JSON, and the JSON command dispatcher. Answers are read as return values, as
 * messages printed toward the game through the base class helpers, or from Robolectric shadows of
 * system services.
 */
package com.selbeza.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;

import com.lanbero.gamesdk.AppSDK;
import com.lanbero.gamesdk.GameSDK;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceJobsTest extends AppTestBase {
    /**
     * The Robolectric application, used for system services, broadcasts and started-activity
     * checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadingBlocksTheGameUntilHidden() throws Exception {
        launchAndInit();
        List<String> replies = new ArrayList<>();
        // Every reply the SDK sends to the game is collected here as a JSON string.
        GameSDK.getInstance().registerHandler(replies::add);
        // Two shows and one hide. The second show must not stack another overlay, yet each call
        // still gets its own reply, which makes three.
        SDKManager.ShowLoading();
        SDKManager.ShowLoading();
        assertEquals(1, loadingOverlays());
        // Dropping the activity binding before hiding checks that the overlay still comes off the
        // window it was added to.
        AppSDK.unbindActivity();
        SDKManager.HideLoading();
        assertEquals(0, loadingOverlays());
        assertEquals(3, replies.size());
        for (String reply : replies) {
            assertEquals(0, new JSONObject(reply).getJSONObject("meta").getInt("errCode"));
        }
    }

    @Test
    public void networkStateIsAnsweredAndBroadcastWhileResumed() {
        launchAndInit();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the default shadow network state, the app reports a connection.
        assertEquals("true", SDKManager.ReqNetWork());
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(789), null); // gone since it was listed
        // A connectivity broadcast makes the app push its state to the game as NetworkResp, and
        // pump lets the receiver run.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pump(50);
        // allSent uses up every message so far, so each later check sees only the messages caused
        // by its own broadcast.
        List<String> sent = allSent("NetworkResp");
        assertFalse(sent.isEmpty());
        assertFalse(sent.contains("false"));

        // Both the active network info and the network list are emptied, so no way of asking finds
        // a connection.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).clearAllNetworks();
        assertEquals("false", SDKManager.ReqNetWork());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pump(50);
        sent = allSent("NetworkResp");
        assertFalse(sent.isEmpty());
        assertFalse(sent.contains("true"));

        // Before API 21, on a wifi-only device, which has no mobile network info.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        int sdk = Build.VERSION.SDK_INT;
        // Faking API 19 sends the app down its pre-21 path. The finally puts the real value back
        // even if the broadcast throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            pump(50);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        sent = allSent("NetworkResp");
        assertFalse(sent.isEmpty());
        // The wifi info alone must count as connected, even though the mobile info is null.
        assertFalse(sent.contains("false"));

        // Once paused, the app must push nothing. printed sees only lines not already taken, so
        // the earlier messages cannot trip this check.
        controller.pause();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pump(200);
        assertFalse(printed("UnitySendMessage NativeCallback NetworkResp"));
    }

    @Test
    public void theSupportAlertCopiesTheAddress() throws Exception {
        launchAndInit();
        Thread unity = new Thread(SDKManager::ShowCSAlert); // the game's scripts call from their own thread
        unity.start();
        // join makes sure ShowCSAlert has returned before pumping, so the dialog can only come
        // from work posted to the main looper.
        unity.join();
        pump(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("support@mail.example"));
        // The neutral button is the one that copies the address.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        pump(50);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("support@mail.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void permissionsAreAskedForAndTheResultReported() {
        launchAndInit();
        SDKManager.CheckPermission();
        // The app asks with request code 1001, and the result below is fed back with that same
        // code.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Nothing goes to the game until the user's choice arrives.
        assertFalse(printed("UnitySendMessage NativeCallback onPermission"));
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("true", unity("onPermission"));

        // With all three permissions already granted, the call still reports true to the game.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET);
        SDKManager.CheckPermission();
        assertEquals("true", unity("onPermission"));
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() {
        launchAndInit();
        // Each of these queries returns its answer directly as a string instead of through a game
        // message.
        assertEquals("hbtf", SDKManager.getChannel());
        assertEquals("no phone permission", "", SDKManager.getIMEI());
        assertTrue(Long.parseLong(SDKManager.SystemElapsedTime()) >= 0);
        assertEquals("a new install has no record", "false", SDKManager.ReqIsHaveRecord());
    }

    @Test
    public void aDeviceIdLeftOnTheSdCardIsARecord() throws Exception {
        // The file goes onto storage reported as mounted before launch, so it is already there
        // when the app starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File id = new File(Environment.getExternalStorageDirectory(), ".selbeza/com.selbeza.cysgj.tttf.id");
        id.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(id)) {
            out.write("UD-earlier".getBytes());
        }
        launchAndInit();
        assertEquals("true", SDKManager.ReqIsHaveRecord());
    }

    @Test
    public void theMarketIsOpenedWhenSomethingTakesIt() {
        launchAndInit();
        // The package name becomes a market details URI, and the second argument becomes the
        // intent's target package.
        assertEquals("true", SDKManager.toMarket("com.selbeza.cysgj.tttf", "com.example.market"));
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.selbeza.cysgj.tttf", market.getDataString());
        assertEquals("com.example.market", market.getPackage());

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, and
        // the app then answers false.
        shadowOf(app).checkActivities(true);
        assertEquals("false", SDKManager.toMarket("com.selbeza.cysgj.tttf", ""));
    }

    @Test
    public void aDownloadedApkIsInstalledThroughTheFileProvider() throws Exception {
        // As on a device, the public Download folder lies in the external storage folder.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        launchAndInit();
        // GetApk hands exactly one request to DownloadManager.
        SDKManager.GetApk("https://dl.example/tttf.apk");
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app.apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile()); // what the finished download leaves
        // The completion broadcast carries download id 0, and pump lets the app's receiver react
        // to it.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        pump(100);
        // The installer is started from the activity with a content URI under the app's file
        // provider authority instead of a file URI.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.selbeza.cysgj.tttf.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/app.apk"));
        // Starting the installer also finishes the game activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theBackKeyIsConsumedAndFinishesOnceTheSdkAgrees() {
        launch();
        // Before SDKInit, the back key is swallowed without finishing. After init, the same key
        // finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        SDKManager.SDKInit(INIT_JSON);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void initializeFromJsonSetsUpEachSection() {
        // Each JSON section fills its own config fields, under names that differ from the JSON
        // keys: adAppId becomes WxAdAppID and preloadRewardVideoSlotIds becomes PreloadRVSlotIDs.
        AppSDK.initialize(app, "{\"appConfig\":{\"gameId\":\"g-json\",\"gameVersion\":\"3.0\",\"env\":1,"
                + "\"channel\":\"c-json\",\"requestTimeout\":5000},"
                + "\"wechatConfig\":{\"wechatAppId\":\"wx-json\"},"
                + "\"adConfig\":{\"adAppId\":\"ad-json\",\"preloadRewardVideoSlotIds\":[\"r1\",\"r2\"],\"videoAdMaxWaitTime\":3000},"
                + "\"trackConfig\":{\"TtTrackID\":\"123\",\"TtAppName\":\"tt-json\"},"
                + "\"qqConfig\":{\"appId\":\"qq-json\"},\"umengConfig\":{\"appId\":\"um-json\"}}");
        GameSDKConfig config = GameSDK.getInstance().config();
        assertEquals("g-json", config.GameID);
        assertEquals(1, config.env);
        assertEquals("c-json", config.channel);
        assertEquals(5000, config.RequestTimeout);
        assertEquals("wx-json", config.WeChatAppID);
        assertEquals("ad-json", config.WxAdAppID);
        assertEquals(Arrays.asList("r1", "r2"), config.PreloadRVSlotIDs);
        assertEquals(3000, config.VideoAdMaxWaitTime);
        assertEquals("123", config.TTTrackID);
        assertEquals("qq-json", config.QQAppID);

        // initAd later rewrites the ad fields on the same config object: a new app id, the
        // full-video slot list, and the wait time, which this JSON leaves out.
        AppSDK.initAd("{\"adType\":0,\"adAppId\":\"ad-later\",\"preloadFullVideoSlotIDs\":[\"f1\"]}");
        assertEquals("ad-later", config.WxAdAppID);
        assertEquals(Arrays.asList("f1"), config.PreloadFSVSlotIDs);
        assertEquals("an unset wait falls back to 10 s", 10000, config.VideoAdMaxWaitTime);
        // Truncated JSON is ignored as a whole, so the previous values remain.
        AppSDK.initAd("{\"adType\":0,\"adAppId\":");
        assertEquals("a malformed config changes nothing", "ad-later", config.WxAdAppID);
    }

    @Test
    public void objectsTurnIntoJsonAndBack() {
        UserInfo user = new UserInfo();
        user.uniqueId = "U-json";
        user.userId = 42;
        // Round trip: the JSON text plus the class name are enough to rebuild a UserInfo with the
        // same fields.
        String json = AppSDK.convertToJSON(user);
        UserInfo back = (UserInfo) AppSDK.convertToJavaObject(json, UserInfo.class.getName());
        assertEquals("U-json", back.uniqueId);
        assertEquals(42, back.userId);
        // An unknown class name and a null object both give null instead of throwing.
        assertNull(AppSDK.convertToJavaObject(json, "com.example.NoSuchClass"));
        assertNull(AppSDK.convertToJSON(null));
    }

    @Test
    public void jsonCommandsAreDispatchedAndAnswered() throws Exception {
        launchAndInit();
        List<String> replies = new ArrayList<>();
        GameSDK.getInstance().registerHandler(replies::add);
        // Each reply is already in the list right after onMessage returns, so index n holds the
        // answer to the nth command.
        GameSDK.getInstance().onMessage("{\"action\":\"check_device_records\"}");
        JSONObject records = new JSONObject(replies.get(0));
        assertEquals("check_device_records", records.getString("action"));
        assertFalse(records.getJSONObject("extra").getBoolean("existed"));

        // set_deviceid stores the id that get_deviceid then returns.
        GameSDK.getInstance().onMessage("{\"action\":\"set_deviceid\",\"extra\":{\"deviceID\":\"UD-game\"}}");
        assertEquals(0, new JSONObject(replies.get(1)).getJSONObject("meta").getInt("errCode"));
        GameSDK.getInstance().onMessage("{\"action\":\"get_deviceid\"}");
        assertEquals("UD-game", new JSONObject(replies.get(2)).getJSONObject("extra").getString("deviceID"));

        // An unknown action still gets a reply, carrying errCode -20002. Malformed JSON gets none,
        // so the count stays at four.
        GameSDK.getInstance().onMessage("{\"action\":\"no-such-action\"}");
        assertEquals(-20002, new JSONObject(replies.get(3)).getJSONObject("meta").getInt("errCode"));
        GameSDK.getInstance().onMessage("{\"action\":");
        assertEquals("malformed input gets no reply", 4, replies.size());
    }
}
