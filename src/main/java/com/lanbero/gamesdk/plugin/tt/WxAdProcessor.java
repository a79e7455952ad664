/*
 * register may run more than once. The ad service is initialised only when the configured app id
 * is non-empty and differs from the last one, while preloading runs whenever an app id is known.
 * Preloaded ads wait in mReadyAds, keyed by slot id. digest routes each action to showAd or
 * showBanner, and both go through getAd, which takes a preloaded ad or loads one under a timeout
 * posted on the main-thread handler. Only one banner view is tracked, and showing another removes
 * the previous one first.
 */
package com.lanbero.gamesdk.plugin.tt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAd;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.logs.HTLogUtils;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.common.utils.SafeMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ad plugin for ad type 0 ("tt-ad-" actions). WxAdAppID starts the ad service and the preload
 * slot ids are loaded ahead; an ad that is not loaded within VideoAdMaxWaitTime fails with -40002,
 * a load error with -40001. Every show and finish is reported through HTLogUtils.
 */
public class WxAdProcessor extends BaseCommandProcessor {
    private static final String TAG = "WxAdProcessor";
    /**
     * The prefix is stripped from actions to get the ad type reported to HTLogUtils; for example,
     * "tt-ad-rewardedvideo" gives "rewardedvideo".
     */
    private static final String ACTION_PREFIX = "tt-ad-";

    /**
     * Continuation that getAd runs once it has an ad; getAd reports failures itself, so they never
     * reach this.
     */
    private interface AdReady {
        void onReady(TTAd ad);
    }

    private GameSDKConfig mConfig;
    private String mAppId;
    /**
     * getAd removes an entry when it uses it, so each preloaded ad is shown once and a later show
     * for that slot loads a fresh ad.
     */
    private final Map<String, TTAd> mReadyAds = new HashMap<>();
    /**
     * Main-looper handler that runs the load timeouts.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The banner currently attached, or null; removeBanner clears it.
     */
    private View mBannerView;

    public WxAdProcessor(Context context) {
        super(context);
    }

    @Override
    public void register(GameSDKConfig config) {
        mConfig = config;
        // Calling register again with the same app id does not initialise the service twice, and
        // an empty id keeps the earlier one.
        if (!TextUtils.isEmpty(config.WxAdAppID) && !config.WxAdAppID.equals(mAppId)) {
            mAppId = config.WxAdAppID;
            TTAdSdk.init(mContext, mAppId);
        }
        // If no app id has ever been set, nothing is preloaded.
        if (mAppId != null) {
            preload(config.PreloadRVSlotIDs);
            preload(config.PreloadFSVSlotIDs);
        }
    }

    private void preload(List<String> slotIds) {
        if (slotIds == null) {
            return;
        }
        for (final String slotId : slotIds) {
            // A slot that already holds a loaded ad is skipped.
            if (mReadyAds.containsKey(slotId)) {
                continue;
            }
            TTAdSdk.loadAd(slotId, new TTAdSdk.LoadListener() {
                @Override
                public void onLoaded(TTAd ad) {
                    // A load error leaves the slot absent from the map, so a later show loads it
                    // on demand through getAd.
                    mReadyAds.put(slotId, ad);
                }

                @Override
                public void onError(int code, String message) {
                    Log.d(TAG, "preload " + slotId + " failed: " + code + " " + message);
                }
            });
        }
    }

    @Override
    public boolean digest(Command cmd, ICommandProxy proxy) {
        // Returning false tells the caller that this processor did not take the action.
        switch (cmd.action) {
            case "tt-ad-rewardedvideo":
            case "tt-ad-fullscreenvideo":
            case "tt-ad-interaction":
            case "tt-ad-splash":
                // A missing or non-string slotId becomes the empty string, which is still passed
                // on to the ad service.
                showAd(cmd.action, SafeMap.transformTo(cmd.extra, "slotId", ""), proxy);
                return true;
            case "tt-ad-showbanner":
                showBanner(cmd.extra, proxy);
                return true;
            case "tt-ad-hidebanner":
                removeBanner();
                // Hiding answers success even when no banner was shown.
                proxy.sendCommand(CommandUtil.buildSuccess(cmd.action));
                return true;
        }
        return false;
    }

    /**
     * Answers when the ad closes, with isPlayFinish telling whether it played to its end.
     */
    private void showAd(final String action, final String slotId, final ICommandProxy proxy) {
        final String adType = action.substring(ACTION_PREFIX.length());
        // The begin event is logged before an ad is in hand; if loading then fails, fail logs the
        // matching failed event.
        HTLogUtils.onAdShowBegin(adType, slotId);
        getAd(action, slotId, proxy, new AdReady() {
            @Override
            public void onReady(TTAd ad) {
                ad.show(mContainerAct, new TTAd.AdListener() {
                    // There is one listener per show, so this flag belongs to this play only.
                    private boolean finished;

                    @Override
                    public void onAdShow() {
                        HTLogUtils.onAdShowEnd(adType, slotId);
                    }

                    @Override
                    public void onAdComplete() {
                        finished = true;
                    }

                    @Override
                    public void onAdClose() {
                        // Reports 0 when the ad completed and 1 when it was closed early. The
                        // game's reply is sent only here, on close, not when showing starts.
                        HTLogUtils.onAdFinishByCompleted(adType, slotId, finished ? 0 : 1);
                        Map<String, Object> extra = new HashMap<>();
                        extra.put("slotId", slotId);
                        extra.put("isPlayFinish", finished);
                        proxy.sendCommand(CommandUtil.build(action, extra));
                    }
                });
            }
        });
    }

    /**
     * The style map places the banner on the activity: left and top margins, width and height in
     * pixels; without a width it spans the screen.
     */
    private void showBanner(Map extra, final ICommandProxy proxy) {
        final String slotId = SafeMap.transformTo(extra, "slotId", "");
        // Uses the explicit Map.class overload, so a style value that is not a map becomes null
        // and every size falls back to its default.
        final Map style = SafeMap.transformTo(extra, "style", null, Map.class);
        HTLogUtils.onAdShowBegin("showbanner", slotId);
        getAd("tt-ad-showbanner", slotId, proxy, new AdReady() {
            @Override
            public void onReady(TTAd ad) {
                // Any earlier banner is taken off first, so at most one banner stays attached.
                removeBanner();
                // For example, style {left:10, top:20, width:300, height:50} gives a 300×50 view
                // at margins 10 and 20. An empty style gives MATCH_PARENT width and WRAP_CONTENT
                // height at 0,0.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        pixels(style, "width", ViewGroup.LayoutParams.MATCH_PARENT),
                        pixels(style, "height", ViewGroup.LayoutParams.WRAP_CONTENT));
                params.leftMargin = pixels(style, "left", 0);
                params.topMargin = pixels(style, "top", 0);
                mBannerView = ad.createAdView(mContainerAct);
                ((ViewGroup) mContainerAct.getWindow().getDecorView()).addView(mBannerView, params);
                HTLogUtils.onAdShowEnd("showbanner", slotId);
                proxy.sendCommand(CommandUtil.buildSuccess("tt-ad-showbanner"));
            }
        });
    }

    private static int pixels(Map style, String key, int defaultValue) {
        // Any Number type is accepted, so a JSON double such as 300.0 truncates to 300. A
        // non-number value or a null style gives the default.
        Number value = SafeMap.transformTo(style, key, null, Number.class);
        return value == null ? defaultValue : value.intValue();
    }

    private void removeBanner() {
        // A view without a parent is already detached; the field is cleared either way.
        if (mBannerView != null && mBannerView.getParent() != null) {
            ((ViewGroup) mBannerView.getParent()).removeView(mBannerView);
        }
        mBannerView = null;
    }

    /**
     * A preloaded ad is used at once; otherwise one is loaded, and one that arrives after the wait
     * is dropped.
     */
    private void getAd(final String action, final String slotId, final ICommandProxy proxy, final AdReady ready) {
        // remove rather than get, so the same preloaded ad cannot be shown twice.
        TTAd preloaded = mReadyAds.remove(slotId);
        if (preloaded != null) {
            ready.onReady(preloaded);
            return;
        }
        // A one-element array lets the timeout and the load listener share a flag. Whichever of
        // load, error or timeout runs first answers the game, and the load callbacks that come
        // after it return without answering.
        final boolean[] answered = {false};
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                answered[0] = true;
                fail(action, slotId, -40002, "ad not ready in " + mConfig.VideoAdMaxWaitTime + " ms", proxy);
            }
        };
        // For example, with VideoAdMaxWaitTime 100 the runnable fails the request with -40002
        // after 100 ms unless a load answer came first and removed it.
        mHandler.postDelayed(timeout, mConfig.VideoAdMaxWaitTime);
        TTAdSdk.loadAd(slotId, new TTAdSdk.LoadListener() {
            @Override
            public void onLoaded(TTAd ad) {
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                // Cancels the pending timeout so it cannot send a second reply.
                mHandler.removeCallbacks(timeout);
                ready.onReady(ad);
            }

            @Override
            public void onError(int code, String message) {
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                mHandler.removeCallbacks(timeout);
                // A load error reports -40001, with the ad service's own code and message in the
                // text.
                fail(action, slotId, -40001, code + " " + message, proxy);
            }
        });
    }

    private void fail(String action, String slotId, int code, String message, ICommandProxy proxy) {
        // Uses the same prefix strip as showAd, so "tt-ad-showbanner" is logged as "showbanner",
        // matching its begin event.
        HTLogUtils.onAdFinishByFailed(action.substring(ACTION_PREFIX.length()), slotId, code);
        proxy.sendCommand(CommandUtil.buildError(action, code, message));
    }
}
