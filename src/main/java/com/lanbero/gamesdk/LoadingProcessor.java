/*
 * Shows and hides a blocking loading overlay on the bound activity in answer to the "show_loading"
 * and "hide_loading" commands. Every other command and every response returns false, which leaves
 * them to later processors. bindActivity and unbindActivity set the activity the overlay is built
 * on, and mShadeView tracks the one overlay currently shown. Each handled command is answered
 * through the proxy from the latest digest call.
 */
package com.lanbero.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.utils.CommandUtil;

public class LoadingProcessor extends BaseCommandProcessor {

    private ICommandProxy mProxy;
    private View mShadeView;

    public LoadingProcessor(Context context) {
        super(context);
    }

    @Override
    public boolean digest(Command cmd, ICommandProxy proxy) {
        // Stored on every call, handled or not, so sendCommand uses the proxy from the most recent
        // dispatch.
        mProxy = proxy;
        switch (cmd.action) {
            case "hide_loading":
                return handleHideLoading();
            case "show_loading":
                return handleShowLoading();
            default:
                return false;
        }
    }

    @Override
    public boolean digestRespCmd(Command cmd, ICommandProxy proxy) {
        return false;
    }

    @Override
    public void bindActivity(Activity c) {
        mContainerAct = c;
    }

    @Override
    public void unbindActivity() {
        mContainerAct = null;
    }


    private boolean handleShowLoading() {
        // Needs a bound activity, since a null mContainerAct fails here. While an overlay is
        // shown, another show adds none, so one hide always removes it.
        if (mShadeView != null) {
            sendCommand("show_loading", null);
            return true;
        }
        FrameLayout props = new FrameLayout(mContainerAct);
        // Consumes every touch so nothing beneath the overlay reacts while it is up.
        props.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        ProgressBar progressBar = new ProgressBar(mContainerAct);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.gravity = Gravity.CENTER;
        props.addView(progressBar, ll);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Black at alpha 200 of 255 dims the screen behind the centred spinner.
        props.setBackgroundColor(Color.argb(200, 0, 0, 0));
        ViewGroup decorView = (ViewGroup) (mContainerAct.getWindow().getDecorView());
        // Added to the window's decor view with MATCH_PARENT on both axes, so it covers the whole
        // window, including any bars drawn there.
        decorView.addView(props, params);
        mShadeView = props;
        sendCommand("show_loading", null);
        return true;
    }

    /**
     * Safe to call with nothing shown: it still replies with success. The overlay is taken off the
     * decor view it was added to, even once the activity is unbound.
     */
    private boolean handleHideLoading() {
        if (mShadeView != null) {
            ViewGroup decorView = (ViewGroup) mShadeView.getParent();
            decorView.removeView(mShadeView);
            mShadeView=null;
        }
        sendCommand("hide_loading", null);
        return true;
    }

    /**
     * A null msg yields a success reply and any text yields an error with code -20001; both
     * callers here pass null.
     */
    private void sendCommand(String action, String msg) {
        Command cmd = (msg == null ? CommandUtil.buildSuccess(action)
                : CommandUtil.buildError(action, -20001, msg));
        mProxy.sendCommand(cmd);
    }
}
