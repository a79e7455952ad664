/*
 * Checks, through AppSDK, SDKManager and GameSDK on a launched and initialised app, four things.
 * Push keeps its alias in storage and forwards pass-through messages only while an observer is
 * registered. Tracking events carry the uniqueId of the user who logged in, and a purchase event
 * shows its content id, amount and currency. Resume and pause reach the analytics log. Errors come
 * back as JSON replies whose meta.errCode is read from the handler registered on GameSDK.
 */
package com.selbeza.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.igexin.sdk.PushManager;
import com.lanbero.gamesdk.AppSDK;
import com.lanbero.gamesdk.GameSDK;
import com.lanbero.gamesdk.common.PurchaseTrackData;
import com.lanbero.gamesdk.common.UserTrackData;
import com.lanbero.gamesdk.common.utils.StorageUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class PushTrackTest extends AppTestBase {

    @Test
    public void pushKeepsAliasAndTagsAndDeliversMessagesToTheObserver() {
        launchAndInit();
        assertTrue(AppSDK.initPush());
        assertTrue(AppSDK.bindPushAlias("player-1"));
        // Binding answers true and also writes the alias to app storage under this key.
        assertEquals("player-1", StorageUtil.getStorage("Prod___app_sdk_PushAlias", RuntimeEnvironment.getApplication()));
        Reply<Void> tags = new Reply<>();
        AppSDK.setPushTags(new String[]{"vip", "cn"}, tags);
        assertEquals(0, tags.code());
        assertTrue(AppSDK.unbindPushAlias("player-1"));

        List<String> received = new ArrayList<>();
        assertTrue(AppSDK.registerGtPenetratePush((message, cmd) -> received.add(message)));
        PushManager.getInstance().sendTransmission("{\"reward\":5}");
        // The pass-through text reaches the observer unchanged as its first argument; the cmd
        // argument is not used here.
        assertEquals("{\"reward\":5}", received.get(0));
        assertTrue(AppSDK.unregisterPenetratePush());
        PushManager.getInstance().sendTransmission("later");
        // After unregistering, "later" must not reach the list, so its size stays at the one
        // earlier message.
        assertEquals(1, received.size());
    }

    @Test
    public void trackingReportsTheLoggedInUser() throws Exception {
        launchAndInit();
        SDKManager.SDKLogin();
        // The uniqueId in the login result sent to Unity is the user that each tracked event below
        // must name.
        String uniqueId = new JSONObject(unity("UserLoginResult")).getString("uniqueId");
        SDKManager.TrackerRegister();
        assertEquals("method=track_register success=true", line("applog event register user=" + uniqueId + " "));
        SDKManager.TrackerLogin();
        assertEquals("method=track_login success=true", line("applog event login user=" + uniqueId + " "));

        PurchaseTrackData purchase = new PurchaseTrackData();
        purchase.contentType = "gem";
        purchase.contentName = "60 gems";
        purchase.contentID = "gem60";
        purchase.contentNumber = 1;
        purchase.amount = 6;
        AppSDK.trackPurchase(purchase);
        String event = line("applog event purchase ");
        // The currency is never set on the purchase data, yet the printed event must show CNY.
        assertTrue(event, event.contains("contentId=gem60") && event.contains("amount=6") && event.contains("currency=CNY"));

        List<String> replies = new ArrayList<>();
        GameSDK.getInstance().registerHandler(replies::add);
        // A tt-track-purchase message whose extra has a content id but no amount is answered with
        // errCode -20001.
        GameSDK.getInstance().onMessage("{\"action\":\"tt-track-purchase\",\"extra\":{\"contentID\":\"gem60\"}}");
        assertEquals("no amount", -20001, new JSONObject(replies.get(0)).getJSONObject("meta").getInt("errCode"));
    }

    @Test
    public void trackingBeforeTheTrackerIsSetUpAnswersAnError() throws Exception {
        launch();
        // Swapping the game id to cysgj-other leaves the tracker unset. Each of the three track
        // calls below must then send exactly one reply with errCode -60001, even with empty data.
        SDKManager.SDKInit(INIT_JSON.replace("cysgj-tttf-a", "cysgj-other"));
        List<String> replies = new ArrayList<>();
        GameSDK.getInstance().registerHandler(replies::add);
        AppSDK.trackRegister(new UserTrackData());
        AppSDK.trackLogin(new UserTrackData());
        AppSDK.trackPurchase(new PurchaseTrackData());
        assertEquals(3, replies.size());
        for (String reply : replies) {
            assertEquals(-60001, new JSONObject(reply).getJSONObject("meta").getInt("errCode"));
        }
    }

    @Test
    public void resumeAndPauseReachTheAnalyticsOnceItHasAnInstallId() {
        launchAndInit();
        controller.pause();
        // A pause with no resume before it since init is not reported.
        assertFalse("no pause reported without a resume", printed("applog onPause"));
        controller.resume();
        // The resume, and then the pause after it, each print a line ending with the activity's
        // name.
        assertTrue(line("applog onResume ").endsWith("MainActivity"));
        controller.pause();
        assertTrue(line("applog onPause ").endsWith("MainActivity"));
    }
}
