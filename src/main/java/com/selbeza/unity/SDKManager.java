/*
 * Connects a Unity game to Android and to the AppSDK game SDK. Unity calls these static methods,
 * and most of them return "" or "true"/"false" right away. Results that arrive later are sent back
 * with UnityPlayer.UnitySendMessage to the NativeCallback object. init must run first, because it
 * stores the activity and application context that many other methods read. SDKInit then loads
 * Unity's JSON settings into the shared static fields and sets up the SDK, WeChat, ads and
 * optional tracking on the UI thread, which the login, share, ad, payment and real-name methods
 * rely on.
 */
package com.selbeza.unity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lanbero.gamesdk.AppSDK;
import com.lanbero.gamesdk.CompletionHandler;
import com.lanbero.gamesdk.common.AppSDKAdConfig;
import com.lanbero.gamesdk.common.AppSDKConfig;
import com.lanbero.gamesdk.common.AppSDKTrackConfig;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.UserInfo;
import com.lanbero.gamesdk.common.UserTrackData;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKManager {

    /**
     * Set to true only as the last step of SDKInit's UI-thread task, so it is still false after
     * SDKInit returns until that task has actually run.
     */
    public static boolean isInit = false;
    /**
     * Ad type handed to AppSDKAdConfig; SDKInit overwrites it from the JSON field adType.
     */
    private static int AD_TYPE = 0;
    // 0 = production, 1 = test
    private static int ENV = AppSDKConfig.AppEnv_Product;

    /**
     * Both are set by init. The activity is used for dialogs, permissions and resources, and the
     * application context for system services and for starting the store intent.
     */
    private static  MainActivity ACTIVITY;
    private static  Context CONTEXT;

    /**
     * These are placeholders that SDKInit replaces from the JSON fields adAppId, wechatAppID and
     * gameID. If parsing throws partway through, the fields it had not yet reached keep their
     * earlier values.
     */
    private static  String AD_APP_ID = "YOUR_AD_APP_ID";
    private static  String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * The game ID also selects behaviour by substring: containing "test" switches ENV to test, and
     * containing "tttf" turns on tracking setup. This default contains "tttf".
     */
    private static  String GAME_ID = "cysgj-tttf-a";
    private static final String GAME_VERSION = "2.1.0";
    /**
     * Used only when the game ID contains "tttf", to fill the AppSDKTrackConfig in SDKInit.
     */
    private static final String TT_TRACK_ID = "100000";
    private static final String TT_APP_NAME = "YOUR_TT_APP_NAME";

    private static final String TAG = "SDKManager";
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call made in this class.
     */
    private static final String CALLBACK_KEY = "NativeCallback";


    /**
     * Call this before the other methods. It stores the activity and its application context, then
     * has StorageFixer carry an older saved token over to the key for the current environment
     * ("Prod" unless ENV is already test).
     */
    public static void init(final MainActivity act) {
        ACTIVITY = act;
        CONTEXT = act.getApplicationContext();

        StorageFixer.resetTokenFromStorage(CONTEXT, ENV == AppSDKConfig.AppEnv_Product ? "Prod" : "Test");

    }

    /**
     * Returns "true" only when there is an active network that reports itself available. It
     * returns "false" when no network is active. It needs CONTEXT, so init must have run.
     */
    public static String ReqNetWork(){
        Log.e(TAG, "ReqNetWork");
        ConnectivityManager manager = (ConnectivityManager) CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isAvailable()){
            return "true";
        }
        return "false";
    }

    /**
     * Posts a support dialog to the UI thread and returns "" before the dialog appears. The
     * neutral button copies the support address to the clipboard and the positive button just
     * closes the dialog.
     */
    public static String ShowCSAlert(){
        Log.e(TAG, "ShowCSAlert");
        UnityPlayer.currentActivity.runOnUiThread(()->{
             AlertDialog alert  = new AlertDialog.Builder(ACTIVITY)
                    .setMessage("您好，请将您的问题和截图发送至\nsupport@mail.example,\n我们收到后会尽快解决您的问题。")
                     .setNeutralButton("复制邮箱", (dialog, id) -> {
                         ClipboardManager clipboardManager = (ClipboardManager) ACTIVITY.getSystemService(Context.CLIPBOARD_SERVICE);
                         //创建ClipData对象
                         ClipData clipData = ClipData.newPlainText("Label", "support@mail.example");
                         //添加ClipData对象到剪切板中
                         clipboardManager.setPrimaryClip(clipData);
                     })
                    .setPositiveButton("关闭", (dialog, id) -> {

                    })
                    .show();

             // Applied after show(), so a tap outside the dialog does not dismiss it.
             alert.setCanceledOnTouchOutside(false);
        });
         return "";
    }

    /**
     * The SDK's loading overlay is shown or hidden on the UI thread, after this method has already
     * returned.
     */
    public static String ShowLoading(){
        Log.e(TAG, "ShowLoading");
        UnityPlayer.currentActivity.runOnUiThread(()->{
            AppSDK.showLoading();
        });
        return  "";
    }

    public static String HideLoading(){
        Log.e(TAG, "HideLoading");
        UnityPlayer.currentActivity.runOnUiThread(()->{
            AppSDK.hideLoading();
        });
        return  "";
    }

    /**
     * Fixed channel string reported to Unity.
     */
    public static String getChannel(){
        Log.e(TAG, "getChannel:hbtf");
        return "hbtf";
    }

    /**
     * Asks AppSDK for the value twice, once for the log line and once for the return value.
     */
    public static String getIMEI(){
        Log.e(TAG, "getIMEI:"+ AppSDK.getIMEI());
        return AppSDK.getIMEI();
    }

    /**
     * Expects JSON with adType (int), adAppId, wechatAppID and gameID. All the work is posted to
     * the UI thread and "" is returned at once, so readiness shows only through isInit. Steps run
     * in this order: core initialize with game ID, version and environment, the storage write
     * attempt, WeChat registration, binding the activity, ad setup, onResume, then tracking.
     */
    public static String SDKInit(String json) {

        Log.e(TAG, "SDKInit:"+json);
        UnityPlayer.currentActivity.runOnUiThread(()->{

            try {
                JSONObject obj = new JSONObject(json);
                AD_TYPE = obj.getInt("adType");
                AD_APP_ID = obj.getString("adAppId");
                WECHAT_APP_ID = obj.getString("wechatAppID");
                GAME_ID = obj.getString("gameID");
                // A game ID such as "cysgj-test-a" switches to the test environment. Nothing in
                // this class sets ENV back to production.
                if(GAME_ID.indexOf("test") != -1)
                {
                    ENV = AppSDKConfig.AppEnv_Test;
                }
            } catch (JSONException e) {

            }

            // Initialization goes on even after a JSON error. It uses whatever fields were parsed
            // before the failure, and the rest keep their previous values.
            AppSDKConfig config = new AppSDKConfig();
            config.gameID = GAME_ID;
            config.gameVersion = GAME_VERSION;
            config.env = ENV;
            AppSDK.initialize(CONTEXT, config);
            AppSDK.tryWriteSdcard();

            AppSDK.initWechat(WECHAT_APP_ID);
            AppSDK.bindActivity(ACTIVITY);

            AppSDKAdConfig adConfig = new AppSDKAdConfig();
            adConfig.adType = AD_TYPE;
            adConfig.adAppId = AD_APP_ID;
            AppSDK.initAd(adConfig);

            // Calls MainActivity.onResume directly once the SDK, WeChat and ads are configured,
            // outside the system lifecycle.
            ACTIVITY.onResume();

            // Tracking is set up only for game IDs containing "tttf", such as the default
            // "cysgj-tttf-a".
            if(GAME_ID.indexOf("tttf") != -1){
                AppSDKTrackConfig trackConfig = new AppSDKTrackConfig();
                trackConfig.TTTrackID = TT_TRACK_ID;
                trackConfig.TTAppName = TT_APP_NAME;
                AppSDK.initTrack(trackConfig);
            }

            // Reached only if every SDK call above returned without throwing.
            isInit = true;
        });

       return "";
    }


    /**
     * Request code sent with the permission request in CheckPermission.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1001;
    /**
     * If the checked permissions are already granted, Unity gets onPermission "true" at once.
     * Otherwise the system permission dialog is requested and nothing is sent from here, so a
     * positive answer must come later through OnPrmissionSuc. Any exception sends onPermission
     * "false".
     */
    public static String CheckPermission(){
        try {
            if (ContextCompat.checkSelfPermission(ACTIVITY, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(ACTIVITY, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(ACTIVITY, Manifest.permission.INTERNET)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(ACTIVITY, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
            ) {
                Log.e(TAG, "CheckPrmission hased");
                UnityPlayer.UnitySendMessage(CALLBACK_KEY, "onPermission", "true");

            }
            else{
                ActivityCompat.requestPermissions(ACTIVITY, new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.INTERNET
                        }, REQUEST_EXTERNAL_STORAGE);
                Log.e(TAG, "CheckPrmission start");
            }

        } catch (Exception e) {
            e.printStackTrace();
            UnityPlayer.UnitySendMessage(CALLBACK_KEY, "onPermission", "false");
        }

        return "";
    }

    /**
     * Sends the same onPermission "true" message as the already-granted path in CheckPermission.
     */
    public static void OnPrmissionSuc(){
        Log.e(TAG, "CheckPrmission suc");
        UnityPlayer.UnitySendMessage(CALLBACK_KEY, "onPermission", "true");
    }
    
    
    /**
     * Tries AppSDK.tryLogin first, and if that gives no user, falls back to visitor login. Unity
     * gets UserLoginResult with the user JSON from convertToJSON, or an empty string when the
     * visitor login also returns no user.
     */
    public static String SDKLogin(){
        Log.e(TAG, "SDKLogin");
        UnityPlayer.currentActivity.runOnUiThread(()->{
            AppSDK.tryLogin((info, meta)->{
                if (info != null) {
                    Log.e(TAG, "try login success: " + convertToJSON(info));
                    UnityPlayer.UnitySendMessage(CALLBACK_KEY,"UserLoginResult", convertToJSON(info));
                } else {
                    AppSDK.visitorLogin((visitorInfo, visitorMeta)->{
                        if (visitorInfo != null) {
                            Log.e(TAG, "visitorLogin success: " + convertToJSON(visitorInfo));
                            UnityPlayer.UnitySendMessage(CALLBACK_KEY,"UserLoginResult",convertToJSON(visitorInfo));
                        } else {
                            Log.e(TAG, "visitorLogin fail");
                            UnityPlayer.UnitySendMessage(CALLBACK_KEY,"UserLoginResult", "");
                        }

                    });
                }
            });
        });
        return "";
    }

    /**
     * Copies the UserInfo fields into a flat JSON object. isRealName is written as the string
     * "true" or "false", not as a JSON boolean. If a put fails, the error is logged and the object
     * built so far is still returned.
     */
    private static String convertToJSON(UserInfo info){
        JSONObject obj = new JSONObject();
        try {
            obj.put("authed",info.authed);
            obj.put("city",info.city);
            obj.put("deviceID",info.deviceID);
            obj.put("gameId",info.gameId);
            obj.put("loginPlatform",info.loginPlatform);
            obj.put("province",info.province);
            obj.put("shareCode",info.shareCode);
            obj.put("sign",info.sign);
            obj.put("timestamp",info.timestamp);
            obj.put("uniqueId",info.uniqueId);
            obj.put("userId",info.userId);
            obj.put("userImg",info.userImg);
            obj.put("userName",info.userName);
            obj.put("userSex",info.userSex);
            obj.put("isRealName",info.isRealName ? "true" : "false");
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return obj.toString();
    }

    /**
     * Converts the SDK's record flag to "true"/"false"; the SDK is asked twice, once for the log
     * and once for the result.
     */
    public static String ReqIsHaveRecord(){
        Log.e(TAG, "ReqIsHaveRecord:"+ AppSDK.isHaveRecord());
        return AppSDK.isHaveRecord() ? "true" : "false";
    }

    /**
     * Expects "path|scene"; for example "/sdcard/shot.png|1" gives that path and scene 1. A
     * missing "|" or a non-numeric scene throws here. The file is decoded on the calling thread,
     * and if it cannot be read or decoded, OnShareComplete "false" is sent without calling the
     * SDK.
     */
    public static String wechatImgShare(String msg){

        String[] values = msg.split("\\|");


        String picPath = values[0];
        Integer scene = Integer.parseInt(values[1]);
        Bitmap bitmap = getLocalBitmap(picPath);

        Log.e(TAG, "wechatImgPathShare:"+picPath+",scene:"+scene);
        if(bitmap != null){
            AppSDK.wechatImgShare(bitmap, scene,  new CompletionHandler() {
                @Override
                public void completed(Object extra, Command.CommandMeta meta) {
                    // A null meta counts as success; only a non-zero errCode reports failure.
                    if(meta != null && meta.errCode != 0){
                        UnityPlayer.UnitySendMessage(CALLBACK_KEY,"OnShareComplete", "false");
                        Log.e(TAG, "分享失败："+meta.errMsg);
                    }else{
                        UnityPlayer.UnitySendMessage(CALLBACK_KEY,"OnShareComplete", "true");
                    }
                }
            });
        }else{
            UnityPlayer.UnitySendMessage(CALLBACK_KEY,"OnShareComplete", "false");
        }

        return "";
    }

    /**
     * Expects "link|scene|title|description", so the title and description cannot contain "|".
     * Fewer than four parts, or a non-numeric scene, throws here. The app icon is decoded and used
     * as the share thumbnail.
     */
    public static String wechatUrlShare(String msg){
        String[] values = msg.split("\\|");

        String link = values[0];
        int scene = Integer.parseInt(values[1]);
        String msg_title = values[2];
        String msg_desc = values[3];

        Log.e(TAG, "wechatTextShare:"+msg_title+",scene:"+scene);
        Resources res  = ACTIVITY.getResources();
        Bitmap bmap = BitmapFactory.decodeResource(res, R.mipmap.app_icon);

        AppSDK.wechatUrlShare(link, msg_title, msg_desc, bmap, scene, new CompletionHandler() {
            @Override
            public void completed(Object extra, Command.CommandMeta meta) {
                if(meta != null && meta.errCode != 0){
                    UnityPlayer.UnitySendMessage(CALLBACK_KEY,"OnShareComplete", "false");
                    Log.e(TAG, "分享失败："+meta.errMsg);
                }else{
                    UnityPlayer.UnitySendMessage(CALLBACK_KEY,"OnShareComplete", "true");
                }
            }
        });

        return "";

    }

    /**
     * Returns null when the file cannot be opened or read, and also after an out-of-memory error
     * while decoding, since bitmap is still null then. BitmapFactory can also return null for data
     * it cannot decode. The stream is closed by try-with-resources.
     */
    private static Bitmap getLocalBitmap(String url) {
        Bitmap bitmap = null;
        try (FileInputStream fis = new FileInputStream(url)) {
            bitmap = BitmapFactory.decodeStream(fis);   ///把流转化为Bitmap图片
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }catch (OutOfMemoryError oomError){
            System.gc();
        }
        return bitmap;
    }


    /**
     * Shows the ad on the UI thread and sends OnVideoComplete "true" only for errCode 0. The
     * full-screen and interaction methods below use the same message name, so Unity must keep
     * track of which ad it asked for.
     */
    public static String PlayRewardAD(String adid){
        Log.e(TAG, "PlayRewardAD:"+adid);
        UnityPlayer.currentActivity.runOnUiThread(()-> {
            AppSDK.showRewardVideoAd(adid, (extra, meta) -> {
                Log.e(TAG, "PlayRewardAD extra: " + extra);
                Log.e(TAG, "PlayRewardAD meta: " + meta.errCode + " : " + meta.errMsg);
                if (meta.errCode != 0) {
                    UnityPlayer.UnitySendMessage(CALLBACK_KEY,"OnVideoComplete", "false");
                } else {
                    UnityPlayer.UnitySendMessage(CALLBACK_KEY,"OnVideoComplete", "true");
                }
            });
        });
        return "";
    }

    public static String PlayFullAD(String adid){
        Log.e(TAG, "PlayFullAD:"+adid);
        UnityPlayer.currentActivity.runOnUiThread(()-> {
            AppSDK.showFullVideoAd(adid, (extra, meta) -> {
                Log.e(TAG, "PlayFullAD extra: " + extra);
                Log.e(TAG, "PlayFullAD meta: " + meta.errCode + " : " + meta.errMsg);
                if (meta.errCode != 0) {
                    UnityPlayer.UnitySendMessage(CALLBACK_KEY, "OnVideoComplete", "false");
                } else {
                    UnityPlayer.UnitySendMessage(CALLBACK_KEY, "OnVideoComplete", "true");
                }
            });
        });
        return "";
    }

    public static String PlayInteractionAD(String adid){
        Log.e(TAG, "PlayInteractionAD:"+adid);
        UnityPlayer.currentActivity.runOnUiThread(()-> {
            AppSDK.showInteractionAd(adid, null, (extra, meta) -> {
                Log.e(TAG, "PlayInteractionAD extra: " + extra);
                Log.e(TAG, "PlayInteractionAD meta: " + meta.errCode + " : " + meta.errMsg);
                if (meta.errCode != 0) {
                    UnityPlayer.UnitySendMessage(CALLBACK_KEY, "OnVideoComplete", "false");
                } else {
                    UnityPlayer.UnitySendMessage(CALLBACK_KEY, "OnVideoComplete", "true");
                }
            });
        });
        return "";
    }

    /**
     * Opens the release build of a fixed mini program at the path given by Unity. The call is made
     * on the caller's thread, not posted to the UI thread, and LaunchMiniProgramResult is "true"
     * only for errCode 0.
     */
    public static String LaunchMiniProgram(String spath){
        Log.e(TAG, "LaunchMiniProgram");
        String appId = "YOUR_MINI_PROGRAM_ID";
        int type = AppSDK.Mini_Program_Type_Release;
        AppSDK.launchMiniProgram(appId, spath, type, (extra, meta)-> {

                    Log.e(TAG, "LaunchMiniProgram extra: " + extra);
                    Log.e(TAG, "LaunchMiniProgram meta: " + meta.errCode + " : " + meta.errMsg);
                    if (meta.errCode != 0) {
                        UnityPlayer.UnitySendMessage(CALLBACK_KEY, "LaunchMiniProgramResult", "false");
                    } else {
                        UnityPlayer.UnitySendMessage(CALLBACK_KEY, "LaunchMiniProgramResult", "true");
                    }
                });

        return "";

    }

    /**
     * Reports whether WeChat is installed, as "true" or "false".
     */
    public static String IsWxAppInstalled(){
        return AppSDK.isWxAppInstalled() ? "true" : "false";
    }

    /**
     * Sends WechatLoginResult a JSON object that may contain userInfo (the user JSON nested as a
     * string, not as an object) and error (the non-zero errCode). A success with no user sends
     * "{}".
     */
    public static String WechatLogin(){
        Log.e(TAG, "WechatLogin");
        AppSDK.wechatLogin((info, meta)->{

            Log.e(TAG, "WechatLogin extra: " + info);
            Log.e(TAG, "WechatLogin meta: " + meta.errCode + " : " + meta.errMsg);
            JSONObject jsonObject = new JSONObject();
            // instanceof is false for null, so a login with no user adds no userInfo key.
            if (info instanceof UserInfo) {
                String result = SDKManager.convertToJSON(info);
                try {
                    jsonObject.put("userInfo",result);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }

            }
            if (meta.errCode != 0) {
                try {
                    jsonObject.put("error",meta.errCode);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }

            }
            UnityPlayer.UnitySendMessage(CALLBACK_KEY,"WechatLoginResult", jsonObject.toString());

        });
        return "";
    }

    /**
     * Whole seconds since boot, counting deep sleep; for example 125999 ms gives "125". Changes to
     * the wall clock do not affect it.
     */
    public static String SystemElapsedTime(){
        long t = SystemClock.elapsedRealtime()/1000;
        return String.valueOf(t);
    }

    /**
     * Sends a registration event with method "track_register"; TrackerLogin does the same with
     * "track_login".
     */
    public static String TrackerRegister(){

        UserTrackData data = new UserTrackData();
        data.method = "track_register";
        AppSDK.trackRegister(data);
        return "";
    }

    public static String TrackerLogin(){
        UserTrackData data = new UserTrackData();
        data.method = "track_login";
        AppSDK.trackLogin(data);
        return "";
    }
   
    /**
     * Sends RealNameShow with the Boolean result as "true" or "false"; meta is not checked here.
     */
    public static String showRealNameView(){
        AppSDK.showRealNameView(new CompletionHandler<Boolean>() {
            @Override
            public void completed(Boolean extra, Command.CommandMeta meta) {
                UnityPlayer.UnitySendMessage(CALLBACK_KEY,"RealNameShow", extra ? "true" : "false");
                Log.d("AppSDK", extra ? "实名认证成功" : "实名认证失败");
            }
        });
        return "";
    }

    public static String tryStartRealNameAuth(){
        AppSDK.tryStartRealNameAuth();
        return "";
    }

    /**
     * A non-zero errCode sends RealNameState "false" whatever extra holds. Otherwise the Boolean
     * result is passed on.
     */
    public static String checkUserRealNameAuth(){
        AppSDK.checkUserRealNameAuth(new CompletionHandler<Boolean>() {
            @Override
            public void completed(Boolean extra, Command.CommandMeta meta) {

                if (meta.errCode != 0) {
                    String msg = "检查实名认证失败，errCode=" + meta.errCode + " errMsg=" + meta.errMsg;
                    Log.d("AppSDK", msg);
                    UnityPlayer.UnitySendMessage(CALLBACK_KEY,"RealNameState", "false");
                } else {
                    UnityPlayer.UnitySendMessage(CALLBACK_KEY,"RealNameState", extra ? "true" : "false");
                }

            }
        });
        return "";
    }

    /**
     * Switches to the given user ID and sends WechatSwitchResult "true" only when errCode is 0.
     */
    public static String WechatSwitchUser(String userID){
        AppSDK.switchUser(userID, new CompletionHandler() {
            @Override
            public void completed(Object extra, Command.CommandMeta meta) {
                if (meta.errCode != 0) {
                    String msg = "switch user failed, errMsg=" + meta.errMsg;
                    Log.d(TAG, msg);
                    UnityPlayer.UnitySendMessage(CALLBACK_KEY,"WechatSwitchResult", "false");
                } else {
                    UnityPlayer.UnitySendMessage(CALLBACK_KEY,"WechatSwitchResult", "true");
                }
            }
        });

        return  "";
    }


    /**
     * Expects "goodsId,type"; for example "gem_60,1" buys gem_60 with WeChat Pay and "gem_60,2"
     * with Alipay. Any other type starts no payment and sends nothing. Both payment paths send
     * PurchaseResult as "goodsId,errCode,errMsg", so Unity has to read the code to tell success
     * from failure, and commas inside errMsg add extra fields.
     */
    public static String StartPurchase(String sdata){

        String[] values = sdata.split("\\,");

        String type = values[1];
        String goodsid = values[0];
        Log.e(TAG,"StartPurchase type:"+type+",goodsid:"+goodsid+","+type.equals("1"));
        AppSDK.PayData pdata = new AppSDK.PayData();
        pdata.goodsId = goodsid;
        pdata.ext = "";

        // "1" = WeChat Pay, "2" = Alipay
        if(type.equals("1")){

            AppSDK.wxPay(pdata, new CompletionHandler() {
                @Override
                public void completed(Object extra, Command.CommandMeta meta) {
                    Log.d("Main", "JS wxPay extra: "+extra + " : "+meta);
                    if (meta != null && meta.errCode != 0) {
                        Log.e(TAG, "微信支付失败！" + meta.errMsg);
                        UnityPlayer.UnitySendMessage(CALLBACK_KEY,"PurchaseResult", goodsid+","+meta.errCode+","+meta.errMsg);
                    }else{
                        UnityPlayer.UnitySendMessage(CALLBACK_KEY,"PurchaseResult", goodsid+","+meta.errCode+","+meta.errMsg);
                        Log.e(TAG, "微信支付成功！");
                    }
                }
            });
        }else if(type.equals("2")){
    
            AppSDK.aliPay(pdata,  new CompletionHandler() {
                @Override
                public void completed(Object extra, Command.CommandMeta meta) {
                    Log.d("Main", "JS alipay extra: "+extra + " : "+meta);
                    if (meta != null && meta.errCode != 0) {
                        Log.e(TAG, "支付宝支付失败！" + meta.errMsg);
                        UnityPlayer.UnitySendMessage(CALLBACK_KEY,"PurchaseResult", goodsid+","+meta.errCode+","+meta.errMsg);
                    }else{
                        Log.e(TAG, "支付宝支付成功！");
                        UnityPlayer.UnitySendMessage(CALLBACK_KEY,"PurchaseResult", goodsid+","+meta.errCode+","+meta.errMsg);
                    }
                }
            });
        }

        return  "";
    }

    public static String toMarket(String gid,String market_pacakge) {
        Uri uri = Uri.parse("market://details?id=" + gid);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Needed because the intent is started from the application context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!market_pacakge.equals("")) {
            intent.setPackage(market_pacakge);
        }
        try {
            CONTEXT.startActivity(intent);
            return "true";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "false";
    }

    /**
     * Downloads an APK from the URL to Downloads/app.apk with the system DownloadManager. When
     * that download completes, it starts the package installer and finishes the current activity.
     * Returns "" at once, because everything else runs on the UI thread and in the receiver.
     */
    public static String GetApk(String url){
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            Activity activity = UnityPlayer.currentActivity;
            //apk下载的本地目标地址
            String strDestPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
            final String savePath = strDestPath + "app.apk";
            final Uri destinationUri  = Uri.parse("file://" + savePath);

            // Deletes any older app.apk first, so the file check in the receiver refers to this
            // download.
            File file = new File(savePath);
            if (file.exists()) {
                file.delete();
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDestinationUri(destinationUri);
            DownloadManager downManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

            // The receiver compares against this ID to ignore completion broadcasts for other
            // downloads.
            final long downloadId = downManager.enqueue(request);
            //构建广播接受者，用于安装APP

            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts for other downloads return here and leave the receiver
                    // registered.
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                        return;
                    }
                    if (!file.exists()) { //下载失败，不安装
                        activity.unregisterReceiver(this);
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判断版本是否在7.0以上
                        Uri apkUri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID +
                                ".fileprovider", file);
                        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        install.setData(apkUri);
                        install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //添加这一句表示对目标应用临时授权该Uri所代表的文件

                        activity.startActivity(install);

                        activity.unregisterReceiver(this);
                        activity.finish();
                    } else {
                        // Before Android 7.0 a plain file URI with the APK MIME type is accepted.
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

                        activity.startActivity(install);

                        activity.unregisterReceiver(this);
                        activity.finish();
                    }
                }
            };
            //注册广播接受者，在apk下载完毕之后，进行apk安装
            activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        });
        return "";
    }



}
