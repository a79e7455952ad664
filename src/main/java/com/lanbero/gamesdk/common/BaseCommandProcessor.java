/*
 * Base class for command processors, with no-op defaults that subclasses override for the hooks
 * they need. bindActivity and unbindActivity set and clear the container activity, and setProxy
 * stores the proxy. digest and digestRespCmd report "not handled" by returning false.
 */
package com.lanbero.gamesdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanbero.gamesdk.common.interf.BackPressedSink;

public class BaseCommandProcessor {
    protected Activity mContainerAct;
    protected ICommandProxy mProxy;
    protected Context mContext;

    public BaseCommandProcessor(Context context) {
        mContext = context;
    }

    public void register(GameSDKConfig config) {
    }

    public void setProxy(ICommandProxy proxy) {
        mProxy = proxy;
    }

    /**
     * 绑定Activity
     *
     * @param activity
     */
    public void bindActivity(Activity activity) {
        mContainerAct = activity;
    }

    /**
     * 注销Activity
     */
    public void unbindActivity() {
        mContainerAct = null;
    }

    public void bindBackPressed(BackPressedSink sink) {
        // The default completes the sink at once with true.
        sink.onCompleted(true);
    }

    public void onActivityCreated(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * 处理命令
     *
     * @param cmd
     * @param proxy
     * @return
     */
    public boolean digest(Command cmd, ICommandProxy proxy) {
        return false;
    }

    /**
     * 处理响应命令
     *
     * @param cmd
     * @param proxy
     * @return
     */
    public boolean digestRespCmd(Command cmd, ICommandProxy proxy) {
        return false;
    }


    /**
     * 同步处理命令
     *
     * @param cmd
     * @return
     */
    public ProcessorResult syncDigest(Command cmd) {
        // The default returns null, not a ProcessorResult with handle false, so a caller must
        // handle both forms.
        return null;
    }

    /**
     * 处理结果包装类
     */
    public static class ProcessorResult {
        /**
         * 是否已经处理
         */
        public boolean handle;

        /**
         * 返回值
         */
        public Object result;
    }
}
