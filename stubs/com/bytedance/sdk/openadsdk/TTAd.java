/*
 * Stand-in for the ad service's client: one loaded ad. Its creative is a placeholder, a solid
 * panel with the word "AD". Shown over an activity, it reports shown, plays to its end
 * (finished, which rewards a rewarded video) on the next turn of the main looper, then closes.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TTAd {
    public interface AdListener {
        void onAdShow();

        void onAdComplete();

        void onAdClose();
    }

    /**
     * The ad as a view that the app places itself, as a banner is.
     */
    public View createAdView(Context context) {
        TextView view = new TextView(context);
        view.setText("AD");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x8E, 0x24, 0xAA));
        return view;
    }

    public void show(Activity activity, final AdListener listener) {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final View view = createAdView(activity);
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onAdShow();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdComplete();
                decor.removeView(view);
                listener.onAdClose();
            }
        });
    }
}
