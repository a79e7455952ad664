/*
 * Drives the ad flows through the public SDK entry points on a launched activity. The tests check
 * the replies seen by the game, the count of loading overlays, the events posted on the EventBus
 * and the views added to the activity's decor view.
 */
package com.selbeza.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanbero.gamesdk.AppSDK;
import com.lanbero.gamesdk.common.consts.EventConsts;
import com.lanbero.gamesdk.common.foundation.EventBus;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AdTest extends AppTestBase {

    private ViewGroup decor() {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    /**
     * Returns the first TextView among the decor view's direct children, or null when none is
     * attached.
     */
    private TextView banner() {
        for (int i = 0; i < decor().getChildCount(); i++) {
            if (decor().getChildAt(i) instanceof TextView) {
                return (TextView) decor().getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void videoAndInteractionAdsPlayToTheirEnd() {
        launchAndInit();
        List<String> events = new ArrayList<>();
        // Each event is recorded as name, slot id and step; for example, "EVENT_AD_SHOW 945001
        // begin".
        EventBus.EventBusObserver<Map> observer = wrap -> events.add(wrap.event + " " + wrap.payload.get("slotID")
                + " " + wrap.payload.get("eventStep"));
        EventBus.getInstance().on(EventConsts.EVENT_AD_SHOW, observer);
        EventBus.getInstance().on(EventConsts.EVENT_AD_FINISH, observer);

        SDKManager.PlayRewardAD("945001");
        // One loading overlay is up while the reward ad is pending, and it is gone once the
        // completion reply arrives.
        assertEquals(1, loadingOverlays());
        assertEquals("true", unity("OnVideoComplete"));
        assertEquals(0, loadingOverlays());
        assertTrue(events.contains("EVENT_AD_SHOW 945001 begin"));
        assertTrue(events.contains("EVENT_AD_FINISH 945001 complete"));
        SDKManager.PlayFullAD("945002");
        assertEquals("true", unity("OnVideoComplete"));
        SDKManager.PlayInteractionAD("945003");
        assertEquals("true", unity("OnVideoComplete"));

        // An empty slot id fails. The reply is false, and a fail event with an empty slot is
        // recorded, which gives the double space in the string checked below.
        SDKManager.PlayRewardAD("");
        assertEquals("false", unity("OnVideoComplete"));
        assertTrue(events.contains("EVENT_AD_FINISH  fail"));
        assertEquals(0, loadingOverlays());
    }

    @Test
    public void preloadedAdsShowAtOnceAndOthersMustLoadInTime() {
        launchAndInit();
        // Slot 945010 is preloaded, and ads that are not preloaded get 100 ms to load.
        AppSDK.initAd("{\"adType\":0,\"adAppId\":\"5001121\",\"preloadRewardVideoSlotIDs\":[\"945010\"],"
                + "\"videoAdMaxWaitTime\":100}");
        pump(400);
        SDKManager.PlayRewardAD("945010");
        assertEquals("true", unity("OnVideoComplete"));
        // Slot 945011 was not preloaded, so it must load within 100 ms; the false reply shows it
        // did not.
        SDKManager.PlayRewardAD("945011");
        assertEquals("false", unity("OnVideoComplete"));
    }

    @Test
    public void theBannerGoesWhereTheStylePutsItAndSplashShows() {
        launchAndInit();
        // Each value is expected to reappear unchanged as the banner's margin or size in pixels.
        Map<String, Number> style = new TreeMap<>();
        style.put("left", 10);
        style.put("top", 20);
        style.put("width", 300);
        style.put("height", 50);
        Reply<Object> shown = new Reply<>();
        AppSDK.showBannerAd("945020", style, shown);
        assertEquals(0, shown.code());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner().getLayoutParams();
        assertNotNull(banner());
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(50, params.height);

        Reply<Object> hidden = new Reply<>();
        // Hiding detaches the banner, so the search of the decor view finds nothing.
        AppSDK.hideBannerAd(hidden);
        assertEquals(0, hidden.code());
        assertNull(banner());

        Reply<Object> splash = new Reply<>();
        AppSDK.showSplashAd("945030", splash);
        assertEquals(0, splash.code());
    }
}
