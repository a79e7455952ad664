/*
 * Bridges SDK commands to the WeChat Open SDK for init, login code, install check, payment, text,
 * image and link sharing, and mini-program launch. digest sends each action string to a handler,
 * and the handler replies with a success or error Command through sendCommand. syncDigest answers
 * only the install check, and returns its value directly. Login and payment finish later: the
 * handler sets a pending flag, digestRespCmd clears it and forwards WeChat's response, and
 * onResume reports the request as failed if no response arrives within two seconds. The API must
 * be registered, from the config or by "wx-init", before any other handler can do more than reply
 * with an error.
 */
package com.lanbero.gamesdk.plugin.wechat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.common.utils.CommonUtil;
import com.lanbero.gamesdk.common.utils.SafeMap;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class WeChatProcessor extends BaseCommandProcessor {
    /**
     * Null until the first register call with a non-empty app ID, and never replaced after that.
     * It is set even when registerApp returns false, because that result is only logged.
     */
    private IWXAPI wxAPI;
    private WeChatShare weChatShare;
    /**
     * Proxy from the latest digest call. sendCommand uses it when a caller passes null, as the
     * delayed timeout reports do.
     */
    private ICommandProxy mProxy;
    private String appID;
    /**
     * True while a login request waits for WeChat's reply. A response, a refused request or the
     * onResume timeout clears it.
     */
    private boolean mGetCodeRequested;
    /**
     * Set only after WeChat accepts a payment request. A response or the onResume timeout clears
     * it.
     */
    private boolean mPayRequested;

    /**
     * The delayed timeout check reads and clears both pending flags while holding this lock.
     */
    private Object mLocker = new Object();
    /**
     * Bound to the Looper of the thread that constructs the processor, so the delayed check runs
     * on that thread.
     */
    private Handler mHandler = new Handler();

    public WeChatProcessor(Context context) {
        super(context);
    }

    @Override
    public void register(GameSDKConfig config) {
        register(config.WeChatAppID);
    }

    /**
     * Only the first call with a non-empty ID has any effect. Later calls, even with a different
     * ID, keep the existing API, share helper and appID.
     */
    private void register(String appID) {
        if (wxAPI == null && !TextUtils.isEmpty(appID)) {
            wxAPI = WXAPIFactory.createWXAPI(mContext, null, false);
            boolean success = wxAPI.registerApp(appID);
            Log.d("Wechat", " success=" + success + " appID=" + appID);
            // The share helper wraps the same API instance, so sharing works only after
            // registration.
            weChatShare = new WeChatShare(wxAPI);
            this.appID = appID;
        }
    }

    /**
     * A WeChat response that arrives within 2000 ms clears its flag through digestRespCmd, so the
     * delayed check then sends nothing. If both flags are set, one run reports only the login and
     * clears only that flag.
     */
    @Override
    public void onResume(Activity activity) {
        Log.d("WechatProcessor", "onResume mGetCodeRequested=" + mGetCodeRequested + " mPayRequested=" + mPayRequested);
        if (!mGetCodeRequested && !mPayRequested) {
            return;
        }
        // If no WeChat response arrived shortly after returning, treat the request as cancelled
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (mLocker) {
                    if (mGetCodeRequested) {
                        // A null proxy makes sendCommand fall back to mProxy, the proxy from the
                        // last digest.
                        sendCommand(CommandUtil.buildError("wx-getcode", -20006
                                , "用户已取消授权"), null);
                        mGetCodeRequested = false;
                    } else if (mPayRequested) {
                        sendCommand(CommandUtil.buildError("wx-pay", -20010
                                , ""), null);
                        mPayRequested = false;
                    }
                }
            }
        }, 2000);
    }

    /**
     * The proxy is stored before dispatch so later asynchronous replies can reach it. Every known
     * action returns its handler's result, which is true on every path, and an unknown action
     * returns false.
     */
    @Override
    public boolean digest(Command cmd, ICommandProxy proxy) {
        mProxy = proxy;
        switch (cmd.action) {
            case "wx-init":
                return handleInit(cmd.extra, proxy);
            case "wx-getcode":
                return handleGetCode(cmd.extra, proxy);
            case "wx-isinstalled":
                return handleIsInstalledWXApp(cmd.extra, proxy);
            case "wx-pay":
                return handleWXPay(cmd.extra, proxy);
            case "wx-share-img":
                return handleWXShareImg(cmd.extra, proxy);
            case "wx-share-text":
                return handleWXShareText(cmd.extra, proxy);
            case "wx-share-imgpath":
                return handleWXShareImgPath(cmd.extra, proxy);
            case "wx-share-url":
                return handleWXShareUrl(cmd.extra, proxy);
            case "wx-jump-miniprogram":
                return handlerJumpWXMiniProgram(cmd.extra,proxy);
        }
        return false;
    }

    /**
     * Only "wx-isinstalled" is handled here. It returns the boolean directly and sends no command,
     * so an unregistered API and a missing app both give false.
     */
    @Override
    public ProcessorResult syncDigest(Command cmd) {
        ProcessorResult result = new ProcessorResult();
        int action = -1;
        switch (cmd.action) {
            case "wx-isinstalled":
                action = 0;
                break;
        }
        switch (action) {
            case 0:
                result.handle = true;
                result.result = isInstalledWXApp(cmd.extra);
                break;
            default:
                result.handle = false;
        }
        return result;
    }

    /**
     * Clearing the pending flag here keeps the delayed onResume check from also reporting a
     * cancellation. Any action other than login or pay returns false and is left unhandled.
     */
    @Override
    public boolean digestRespCmd(Command cmd, ICommandProxy proxy) {
        int action = -1;
        Command nextCmd = null;
        switch (cmd.action) {
            case "wx-getcode":
                action = 0;
                mGetCodeRequested = false;
                // Both responses are forwarded as received, so WeChat's error code reaches the
                // caller along with the extra map.
                nextCmd = cmd;
                break;
            case "wx-pay":
                action = 1;
                mPayRequested = false;
                nextCmd = cmd;
                break;
        }
        switch (action) {
            case 0:
            case 1:
                sendCommand(nextCmd, proxy);
                return true;
            default:
                return false;
        }
    }

    /**
     * This always returns true, even on failure. A missing or non-String "appID" value, with no API
     * registered yet, ends in the "please init first" error rather than propagating.
     */
    private boolean handleInit(Map extra, ICommandProxy proxy) {
        try {
            String appID = (String) extra.get("appID");
            // If an API already exists this does nothing, so a wx-init carrying a different appID
            // still gets success while the first ID stays in use.
            register(appID);
            if (wxAPI == null) {
                sendUnInitError("wx-init", proxy);
                return true;
            }
            sendCommand(CommandUtil.buildSuccess("wx-init"), proxy);
        } catch (Exception e) {
            e.printStackTrace();
            sendUnInitError("wx-init", proxy);
        }
        return true;
    }

    /**
     * On failure this sends nothing: each caller answers with its own error under its own action.
     */
    private boolean checkValid(ICommandProxy proxy) {
        if (wxAPI == null) {
            return false;
        }
        return true;
    }

    private void sendUnInitError(String action, ICommandProxy proxy) {
        sendCommand(CommandUtil.buildError(action, -20007, "please init first"), proxy);
    }

    /**
     * Only failures are answered here. A successful login code arrives later as a response command
     * through digestRespCmd.
     */
    private boolean handleGetCode(Map extra, ICommandProxy proxy) {
        if (wxAPI == null) {
            sendUnInitError("wx-getcode", proxy);
            return true;
        }
        try {
            if (!wxAPI.isWXAppInstalled()) {
                sendCommand(CommandUtil.buildError("wx-getcode", -20003, "未安装微信"), proxy);
                return true;
            }
            // The flag is set before sendReq, so a later onResume with no response will report the
            // login as cancelled. A request that WeChat refuses is answered at once instead.
            mGetCodeRequested = true;
            final SendAuth.Req req = new SendAuth.Req();
            // Scope and state are fixed values. The reply in digestRespCmd is forwarded unchanged,
            // so any check of the state is left to the receiver.
            req.scope = "snsapi_userinfo";
            req.state = "sdk_auth";
            if (!wxAPI.sendReq(req)) {
                mGetCodeRequested = false;
                sendCommand(CommandUtil.buildError("wx-getcode", -20003, "请求微信登录失败"), proxy);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception message may be null, and it is passed into the error as it is.
            sendCommand(CommandUtil.buildError("wx-getcode", -20003, e.getMessage()), proxy);
        }
        return true;
    }

    /**
     * Returns false for an unregistered API, a thrown exception and a missing app alike, and sends
     * nothing.
     */
    private boolean isInstalledWXApp(Map extra) {
        if (wxAPI == null) {
            return false;
        }
        try {
            return wxAPI.isWXAppInstalled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The asynchronous variant replies with a map such as {"isInstalled": true}. Unlike the
     * synchronous one, it reports an unregistered API as the init error.
     */
    private boolean handleIsInstalledWXApp(Map extra, ICommandProxy proxy) {
        if (wxAPI == null) {
            sendUnInitError("wx-isinstalled", proxy);
            return true;
        }
        try {
            boolean isInstalled = wxAPI.isWXAppInstalled();
            Map result = new HashMap();
            result.put("isInstalled", isInstalled);
            sendCommand(CommandUtil.build("wx-isinstalled", result), proxy);
        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("wx-isinstalled", -20003, e.getMessage()), proxy);
        }
        return true;
    }

    private boolean handlerJumpWXMiniProgram(Map extra, ICommandProxy proxy) {
        if (wxAPI == null) {
            sendUnInitError("wx-jump-miniprogram", proxy);
            return true;
        }
        try {
            if (!wxAPI.isWXAppInstalled()) {
                sendCommand(CommandUtil.buildError("wx-jump-miniprogram", -20005, "please install wechat app first!"), proxy);
                return true;
            }
            // Expects a String under "wechatID" and "path" and a Number under "type". A missing
            // "type" throws at intValue, and the catch reports that as error -20005.
            String wxMiniProgramId = (String) extra.get("wechatID");
            String path = (String) extra.get("path");
            Number type = (Number) extra.get("type");
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = wxMiniProgramId;
            req.path = path;                  ////拉起小程序页面的可带参路径，不填默认拉起小程序首页
            req.miniprogramType = type.intValue();
            // Success means only that WeChat accepted the request, not that the mini program
            // opened.
            Boolean ret = wxAPI.sendReq(req);
            if(ret){
                sendCommand(CommandUtil.buildSuccess("wx-jump-miniprogram"),proxy);
            }else {
                sendCommand(CommandUtil.buildError("wx-jump-miniprogram", -20005, "jump wx miniprogram fail"),proxy);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("wx-jump-miniprogram", -20005, e.getMessage()), proxy);
        }
        return true;
    }

    private boolean handleWXPay(Map extra, ICommandProxy proxy) {
        // Uncommon among these handlers, an unregistered API here gives -20003 with a WeChat-init
        // message instead of the -20007 "please init first" error.
        if (!checkValid(proxy)) {
            sendCommand(CommandUtil.buildError("wx-pay", -20003, "微信初始化失败"), proxy);
            return true;
        }
        try {
            if (!wxAPI.isWXAppInstalled()) {
                sendCommand(CommandUtil.buildError("wx-pay", -20003, "未安装微信"), proxy);
                return true;
            }
            PayReq payReq = new PayReq();
            // Each value must be a String or absent. Any other type throws ClassCastException, and
            // the catch turns that into error -20009.
            payReq.appId = (String) extra.get("app_id");
            payReq.partnerId = (String) extra.get("partnerId");
            payReq.prepayId = (String) extra.get("prepayId");
            payReq.nonceStr = (String) extra.get("nonce_str");
            payReq.timeStamp = (String) extra.get("timestamp");
            payReq.packageValue = (String) extra.get("package");
            payReq.sign = (String) extra.get("sign");
            payReq.extData = "app data";
            // On acceptance no success is sent. The payment result comes later through
            // digestRespCmd, or as error -20010 from the onResume timeout.
            Boolean success = wxAPI.sendReq(payReq);
            if (!success) {
                sendCommand(CommandUtil.buildError("wx-pay", -20009, "请求微信支付失败"), proxy);
            } else {
                mPayRequested = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getMessage();
            if (TextUtils.isEmpty(msg)) {
                // Used when the exception has no message, so the error always carries some text.
                msg = "调取错误";
            }
            sendCommand(CommandUtil.buildError("wx-pay", -20009, msg), proxy);
        }
        return true;
    }

    private boolean handleWXShareText(Map extra, ICommandProxy proxy) {
        if (!checkValid(proxy)) {
            sendCommand(CommandUtil.buildError("wx-share-text", -20003, "微信初始化失败"), proxy);
            return true;
        }
        try {
            if (!wxAPI.isWXAppInstalled()) {
                sendCommand(CommandUtil.buildError("wx-share-text", -20003, "未安装微信"), proxy);
                return true;
            }
            // Passes "" and 0 as the defaults for text and scene. The helper's boolean decides
            // between error -20020 and success.
            String text = SafeMap.transformTo(extra, "text", "");
            int scene = SafeMap.transformTo(extra,"scene",0);
            if(!weChatShare.shareText(text,scene)){
                sendCommand(CommandUtil.buildError("wx-share-text", -20020, "share failed"), proxy);
            }else{
                sendCommand(CommandUtil.buildSuccess("wx-share-text"), proxy);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("wx-share-text", -20020, e.getMessage()), proxy);
        }
        return true;
    }

    private boolean handleWXShareImg(Map extra, ICommandProxy proxy) {
        if (wxAPI == null) {
            sendUnInitError("wx-share-img", proxy);
            return true;
        }
        Bitmap bitmap = null;
        boolean bitmapByBase64 = false;
        try {
            if (!wxAPI.isWXAppInstalled()) {
                sendCommand(CommandUtil.buildError("wx-share-img", -20003, "未安装微信"), proxy);
                return true;
            }
            // The image comes from a Bitmap under "bitmap" first. Only when that is absent is it
            // decoded from a non-empty "imgBase64" string.
            bitmap = SafeMap.transformTo(extra, "bitmap", null);
            String base64 = null;
            if (bitmap == null) {
                base64 = SafeMap.transformTo(extra, "imgBase64", null);

                if (!TextUtils.isEmpty(base64)) {
                    bitmap = CommonUtil.base64ToBitmap(base64);
                    // Marks the bitmap as created here, so only this one, and not a
                    // caller-supplied bitmap, is recycled below.
                    bitmapByBase64 = true;
                }
            }
            if (bitmap == null) {
                // Reached when neither key supplied an image, or when the Base64 decode gave null.
                // It uses code -20003, the same code as a missing app.
                sendCommand(CommandUtil.buildError("wx-share-img", -20003, "图片不能为空"), proxy);
                return true;
            }
            int scene = SafeMap.transformTo(extra,"scene",0);
            // appID is passed along with the bitmap and scene.
            boolean success = weChatShare.shareImage(bitmap,scene,appID);
            if (success) {
                sendCommand(CommandUtil.buildSuccess("wx-share-img"), proxy);
                return true;
            } else {
                sendCommand(CommandUtil.buildError("wx-share-img", -20020, "share failed"), proxy);
            }
            // The decoded bitmap is recycled to free its pixels, but a bitmap supplied in "bitmap"
            // is left to the caller.
            if (bitmapByBase64) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap.isRecycled();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("wx-share-img", -20020, e.getMessage()), proxy);
        }
        return true;
    }

    private boolean handleWXShareImgPath(Map extra, ICommandProxy proxy) {
        if (wxAPI == null) {
            sendUnInitError("wx-share-imgpath", proxy);
            return true;
        }
        try {
            if (!wxAPI.isWXAppInstalled()) {
                sendCommand(CommandUtil.buildError("wx-share-imgpath", -20003, "未安装微信"), proxy);
                return true;
            }
            // The default path "" names no existing file, so a missing "imgPath" ends in the
            // path-not-found error below.
            String imgPath = SafeMap.transformTo(extra,"imgPath","");
            int scene = SafeMap.transformTo(extra,"scene",0);
            // Checking the file first gives a specific error instead of leaving the failure to the
            // share helper.
            if(!new File(imgPath).exists()){
                sendCommand(CommandUtil.buildError("wx-share-imgpath", -20020, "图片路径资源不存在"), proxy);
                return true;
            }
            boolean success = weChatShare.shareImage(imgPath,scene,appID);
            if (success) {
                sendCommand(CommandUtil.buildSuccess("wx-share-imgpath"), proxy);
            } else {
                sendCommand(CommandUtil.buildError("wx-share-imgpath", -20020, "share failed"), proxy);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("wx-share-imgpath", -20020, e.getMessage()), proxy);
        }
        return true;
    }

    /**
     * Shares a link with a required thumbnail. The thumbnail is resolved from "bitmap" or
     * "imgBase64" exactly as in the image share.
     */
    private boolean handleWXShareUrl(Map extra, ICommandProxy proxy) {
        if (wxAPI == null) {
            sendUnInitError("wx-share-url", proxy);
            return true;
        }
        Bitmap bitmap = null;
        boolean bitmapByBase64 = false;
        try {
            if (!wxAPI.isWXAppInstalled()) {
                sendCommand(CommandUtil.buildError("wx-share-url", -20003, "未安装微信"), proxy);
                return true;
            }
            bitmap = SafeMap.transformTo(extra, "bitmap", null);
            String base64 = null;
            if (bitmap == null) {
                base64 = SafeMap.transformTo(extra, "imgBase64", null);
                if (!TextUtils.isEmpty(base64)) {
                    bitmap = CommonUtil.base64ToBitmap(base64);
                    bitmapByBase64 = true;
                }
            }
            if (bitmap == null) {
                sendCommand(CommandUtil.buildError("wx-share-url", -20003, "图片不能为空"), proxy);
                return true;
            }
            int scene = SafeMap.transformTo(extra, "scene", 0);
            // A missing url, title or description is passed on as "", so only the thumbnail is
            // required here.
            String url = SafeMap.transformTo(extra,"url","");
            String title = SafeMap.transformTo(extra,"title","");
            String description = SafeMap.transformTo(extra,"description","");
            boolean success = weChatShare.shareUrl(url, title, description, bitmap, scene);
            if (success) {
                sendCommand(CommandUtil.buildSuccess("wx-share-url"), proxy);
            } else {
                sendCommand(CommandUtil.buildError("wx-share-url", -20020, "share failed"), proxy);
            }
            // Here the recycle runs after either outcome has been reported, because neither branch
            // above returns.
            if (bitmapByBase64) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap.isRecycled();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("wx-share-url", -20020, e.getMessage()), proxy);
        }
        return true;
    }

    /**
     * An explicit proxy wins, and null falls back to the last digest proxy. If neither exists, as
     * when onResume fires before any digest, the command is dropped without notice.
     */
    private void sendCommand(Command cmd,ICommandProxy proxy){
        ICommandProxy target = proxy;
        if(target == null){
            target = mProxy;
        }
        if(target != null){
            target.sendCommand(cmd);
        }
    }
}
