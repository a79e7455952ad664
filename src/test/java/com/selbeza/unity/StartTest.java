/*
 * Checks app start and SDK init. Launching makes MainActivity current for both the app and
 * UnityPlayer and ties the network receiver to resume and pause. SDKInit fills GameSDK's config
 * from the init JSON, and the game id picks the environment and whether a tracker is set up. A
 * stored token is moved into SDK storage at start, and a second call of a pending action is
 * answered with 1001.
 */
package com.selbeza.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.lanbero.gamesdk.AppSDK;
import com.lanbero.gamesdk.GameSDK;
import com.lanbero.gamesdk.common.UserInfo;
import com.lanbero.gamesdk.common.utils.StorageUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTestBase {

    /**
     * Looks for a NetWorkStateReceiver among the receivers Robolectric records as registered on
     * the application.
     */
    private boolean receiverRegistered() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof NetWorkStateReceiver);
    }

    @Test
    public void startsTheGameThenSdkInitSetsUpTheSdk() {
        launch();
        assertSame(activity, MainActivity.curActivity);
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue("network receiver registered on resume", receiverRegistered());

        SDKManager.SDKInit(INIT_JSON);
        assertTrue(SDKManager.isInit);
        // These config values come from INIT_JSON; env 0 is the environment for this game id.
        assertEquals("cysgj-tttf-a", GameSDK.getInstance().config().GameID);
        assertEquals("wx5a2f", GameSDK.getInstance().config().WeChatAppID);
        assertEquals("5001121", GameSDK.getInstance().config().WxAdAppID);
        assertEquals(0, GameSDK.getInstance().config().env);
        // A tttf game sets up the tracker, whose init line begins with aid=100000.
        assertTrue("tracker set up for a tttf game", line("applog init ").startsWith("aid=100000"));
        assertTrue("the game-init reply reaches AppSDK's handler", ShadowLog.getLogsForTag("AppSDK").stream()
                .anyMatch(log -> log.msg.contains("\"action\":\"game-init\"")));

        controller.pause();
        assertTrue("network receiver unregistered on pause", !receiverRegistered());
        controller.resume();
        assertTrue(receiverRegistered());
    }

    @Test
    public void aTestGameIdSelectsTheTestEnvironment() {
        launch();
        SDKManager.SDKInit(INIT_JSON.replace("cysgj-tttf-a", "cysgj-test"));
        assertEquals(1, GameSDK.getInstance().config().env);
        assertNull("no tracker for other games", GameSDK.getInstance().config().TTTrackID);
    }

    @Test
    public void anOldTokenIsMovedIntoTheSdkStorageOnStart() {
        Context app = RuntimeEnvironment.getApplication();
        // A token left in an older preferences file must end up in the SDK's storage once the app
        // starts.
        app.getSharedPreferences("team5-apk.lanbero.com", 0).edit()
                .putString("Prod___app_sdk_TokenInfo", "{\"token\":\"old\"}").commit();
        launch();
        assertEquals("{\"token\":\"old\"}", StorageUtil.getStorage("Prod___app_sdk_TokenInfo", app));
        // The move must not print the token's JSON to the log.
        assertTrue("the token stays out of the log", ShadowLog.getLogsForTag("Storagefix").stream()
                .noneMatch(log -> log.msg.contains("{\"token\"")));
    }

    @Test
    public void repliesReachTheirHandlerAndASecondPendingCallGets1001() {
        launchAndInit();
        Reply<UserInfo> first = new Reply<>();
        Reply<UserInfo> second = new Reply<>();
        AppSDK.visitorLogin(first);
        // The second call comes while the first is still unanswered, so it gets 1001 at once.
        AppSDK.visitorLogin(second);
        assertEquals(1001, second.code());
        assertEquals(0, first.code());
        assertNotNull(first.extra.uniqueId);
        Reply<UserInfo> third = new Reply<>();
        AppSDK.visitorLogin(third);
        // Once the first call is answered, the action is free again, and the third login returns
        // the same uniqueId as the first.
        assertEquals("the answered action is free again", first.extra.uniqueId, third.await().extra.uniqueId);
    }
}
