/*
 * Exposes a static facade that turns game-side calls into named action messages for the GameSDK
 * singleton and routes its asynchronous replies back to per-call handlers. Setup starts with
 * initialize, which prepares GameSDK, installs the reply handler and sends game-init. The other
 * init methods then read, patch and write back the shared GameSDKConfig, so they rely on GameSDK
 * having been prepared first. Asynchronous requests go through callBack, which parks one
 * CompletionHandler per action string in a static map; sendMsg decodes each reply into a Command,
 * runs the parked handler and frees the slot. Login, payment and jump flows chain several actions,
 * each step built from the previous reply, and ad calls pick their action string from the ad type
 * stored by initAd.
 */
package com.lanbero.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.lanbero.gamesdk.common.AdInteractionOption;
import com.lanbero.gamesdk.common.AppSDKAdConfig;
import com.lanbero.gamesdk.common.AppSDKConfig;
import com.lanbero.gamesdk.common.AppSDKTrackConfig;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.Command.CommandMeta;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.HTLog;
import com.lanbero.gamesdk.common.ICallback;
import com.lanbero.gamesdk.common.IObserver;
import com.lanbero.gamesdk.common.PurchaseTrackData;
import com.lanbero.gamesdk.common.RealNameAuthListener;
import com.lanbero.gamesdk.common.UserInfo;
import com.lanbero.gamesdk.common.UserTrackData;
import com.lanbero.gamesdk.common.interf.BackPressedSink;
import com.lanbero.gamesdk.common.utils.JsonHelper;
import com.lanbero.gamesdk.common.utils.SafeMap;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSDK {

    /**
     * Source-only marker for the int mini program type passed to launchMiniProgram; the values
     * used with it are the Mini_Program_Type_ constants declared below (0, 1 and 2).
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MiniProgramType {
    }

    /**
     * Goods id and free-form ext string that both payment flows send with the "app-pay" order
     * request.
     */
    public static class PayData {
        public String ext;
        public String goodsId;

        /**
         * Parses a JSON object string into a PayData, reading "ext" and "goodsId" with null
         * defaults. Any exception, including malformed JSON, is swallowed and yields null. The
         * String overloads of wxPay and aliPay turn that null into an immediate -10000 error
         * without sending anything.
         */
        public static PayData transform(String json) {
            try {
                Map<String, Object> dictJson = JsonHelper.toMap(new JSONObject(json));
                PayData payData = new PayData();
                payData.ext = SafeMap.transformTo(dictJson, "ext", null);
                payData.goodsId = SafeMap.transformTo(dictJson, "goodsId", null);
                return payData;
            }catch (Exception e){}
            return null;
        }
    }



    /**
     * Allowed values for the verifyCodeType entry that sendVerifyCode forwards unchanged.
     */
    public static final String VERIFYCODE_REGISTER_TYPE = "register";
    public static final String VERIFYCODE_LOGIN_TYPE = "login";
    public static final String VERIFYCODE_BINDING_TYPE = "binding";
    public static final String VERIFYCODE_RESETPWD_TYPE = "resetPass";
    /**
     * Marker for the verify-code type parameter. It declares no retention, so the Java default of
     * class-file retention applies, and nothing here checks the value at runtime.
     */
    public @interface VerifyCodeType {
    }

    public static final int Mini_Program_Type_Release = 0;
    public static final int Mini_Program_Type_Test = 1;
    public static final int Mini_Program_Type_Preview = 2;



    /**
     * Pending reply handlers keyed by action string, with at most one per action. callBack fills a
     * slot and sendMsg empties it after the reply is delivered. A filled slot makes a new request
     * for the same action fail at once with errCode 1001. A null handler reads as an empty slot,
     * so it never blocks.
     */
    private static Map<String, CompletionHandler> mHandlerMap = new HashMap<>();


    /**
     * Ad network index stored by initAd. It starts at 0 until initAd runs, and the
     * getXxxActionByType helpers use it to choose the action string for banner, interaction,
     * splash and reward video calls.
     */
    private static int currentAdType;


    private static final String TAG = "AppSDK";


    /**
     * Parses one JSON config and hands each optional top-level section to its own init method.
     * appConfig is handled first because it prepares GameSDK, which the later sections read and
     * write through gameConfig() and setConfig. If appConfig is absent, those later calls depend
     * on GameSDK having been prepared elsewhere. Only JSONException is caught, so other failures
     * propagate to the caller.
     */
    public static void initialize(Context context, String jsonConfig) {
        Log.d("AppSDK", "initialize json=" + jsonConfig);
        try {
            AppSDKConfig appSDKConfig = new AppSDKConfig();
            Map<String, Object> dictJson = JsonHelper.toMap(new JSONObject(jsonConfig));
            if (dictJson.containsKey("appConfig")) {
                Map<String, Object> subJson = SafeMap.transformTo(dictJson, "appConfig", null);

                appSDKConfig.gameID = SafeMap.transformTo(subJson, "gameId", null);
                appSDKConfig.gameVersion = SafeMap.transformTo(subJson, "gameVersion", null);
                appSDKConfig.requestTimeout = SafeMap.transformTo(subJson, "requestTimeout", 0);
                appSDKConfig.env = SafeMap.transformTo(subJson, "env", 0);
                appSDKConfig.key = SafeMap.transformTo(subJson, "key", null);
                appSDKConfig.channel = SafeMap.transformTo(subJson, "channel", null);
                appSDKConfig.isEnableLog = SafeMap.transformTo(subJson, "isEnableLog", false);
                AppSDK.initialize(context, appSDKConfig);
            }
            if (dictJson.containsKey("wechatConfig")) {
                Map<String, Object> subJson = SafeMap.transformTo(dictJson, "wechatConfig", null);
                String wechatID = SafeMap.transformTo(subJson, "wechatAppId", null);
                // The wechat section is skipped when wechatAppId is missing, whereas the qq
                // section below calls initQQ even with a null id.
                if(wechatID != null) {
                    AppSDK.initWechat(wechatID);
                }
            }

            if (dictJson.containsKey("adConfig")) {

                Map<String, Object> subJson = SafeMap.transformTo(dictJson, "adConfig", null);
                AppSDKAdConfig adConfig = new AppSDKAdConfig();
                adConfig.preloadRewardVideoSlotIDs = SafeMap.transformTo(subJson, "preloadRewardVideoSlotIds", null);
                adConfig.preloadFullVideoSlotIDs   = SafeMap.transformTo(subJson, "preloadFullVideoSlotIds", null);
                adConfig.adAppId = SafeMap.transformTo(subJson, "adAppId", null);
                adConfig.adType = SafeMap.transformTo(subJson, "adType", 0);
                // Defaults to -1 when the key is absent. Other missing ad keys become null or 0,
                // and 0 selects ad type 0.
                adConfig.videoAdMaxWaitTime = SafeMap.transformTo(subJson, "videoAdMaxWaitTime", -1);


                AppSDK.initAd(adConfig);
            }
            if (dictJson.containsKey("trackConfig")) {
                Map<String, Object> subJson = SafeMap.transformTo(dictJson, "trackConfig", null);
                AppSDKTrackConfig trackConfig = new AppSDKTrackConfig();
                trackConfig.TTTrackID = SafeMap.transformTo(subJson, "TtTrackID", null);
                trackConfig.TTAppName = SafeMap.transformTo(subJson, "TtAppName", null);

                AppSDK.initTrack(trackConfig);
            }

            if (dictJson.containsKey("qqConfig")) {

                Map<String, Object> subJson = SafeMap.transformTo(dictJson, "qqConfig", null);
                String qqID = SafeMap.transformTo(subJson, "appId", null);
                AppSDK.initQQ(qqID);
            }

            if (dictJson.containsKey("umengConfig")) {
                Map<String, Object> subJson = SafeMap.transformTo(dictJson, "umengConfig", null);
                String appID    = SafeMap.transformTo(subJson, "appId", null);
                String channel = SafeMap.transformTo(subJson, "channel", null);
                // An empty or missing umeng channel falls back to appConfig's channel. When there
                // is no appConfig section, that is whatever a fresh AppSDKConfig holds.
                if(TextUtils.isEmpty(channel)){
                    channel = appSDKConfig.channel;
                }
                AppSDK.initUMeng(appID, channel);
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 初始化游戏SDK游戏信息
     */
    public static void initialize(Context context, AppSDKConfig config) {
        // Copies the public config fields one by one into the GameSDKConfig that GameSDK keeps.
        // Fields not copied here, such as the app ids set by initWechat, initQQ and initAd, start
        // out as a new GameSDKConfig leaves them.
        GameSDKConfig gameSDKConfig = new GameSDKConfig();
        gameSDKConfig.GameID = config.gameID;
        gameSDKConfig.GameVersion = config.gameVersion;
        gameSDKConfig.RequestTimeout = config.requestTimeout;
        gameSDKConfig.env = config.env;
        gameSDKConfig.channel = config.channel;
        gameSDKConfig.key = config.key;
        gameSDKConfig.isEnableLog = config.isEnableLog;


        // Prepare runs before getInstance so that the setConfig and registerHandler calls that
        // follow have an instance to act on.
        GameSDK.Prepare(context);
        GameSDK.getInstance().setConfig(gameSDKConfig);

        // Single entry point for asynchronous replies. Each message is JSON that Jackson maps onto
        // Command, whose action names the slot in mHandlerMap to complete with command.extra and
        // command.meta.
        GameSDK.getInstance().registerHandler(new GameSDKHandler() {
            @Override
            public void sendMsg(String msg) {
                Log.d(TAG, "JS s sendMsg" + msg);

                ObjectMapper mapper = new ObjectMapper();
                try {
                    Command command = mapper.readValue(msg, Command.class);
                    CompletionHandler handler = mHandlerMap.get(command.action);
                    if (handler != null) {
                        // Exceptions thrown by the game's handler are caught here so that the slot
                        // is still released below. Without this, one failing callback would leave
                        // its action blocked with 1001 from then on.
                        try {
                            handler.completed(command.extra, command.meta);
                        } catch (Throwable e) {
                            //无需处理业务异常
                            e.printStackTrace();
                        }

                    }
                    // Every action except "cross-ad-changed" frees its slot after one reply.
                    // Removal happens after the handler returns, so a handler that re-issues its
                    // own action from inside the callback would be rejected with 1001.
                    if (!"cross-ad-changed".equals(command.action)) {
                        mHandlerMap.remove(command.action);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // "game-init" is sent once the reply handler is registered, so its reply is routed too.
        GameSDK.getInstance().onMessage("game-init", null);
    }

    /**
     * The lifecycle and activity wrappers skip silently when GameSDK has no instance yet.
     */
    public static void pause(Activity activity) {
        if (GameSDK.getInstance() != null) {
            GameSDK.getInstance().onPauseActivity(activity);
        }
    }

    public static void resume(Activity activity) {
        if (GameSDK.getInstance() != null) {
            GameSDK.getInstance().onResumeActivity(activity);
        }
    }
    public static void bindActivity(Activity activity) {
        if (GameSDK.getInstance() != null) {
            GameSDK.getInstance().bindActivity(activity);
        }
    }
    public static void unbindActivity() {
        if (GameSDK.getInstance() != null) {
            GameSDK.getInstance().unbindActivity();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        GameSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获取sdk version号
     */
    public static String sdkVersion() {
        // Reads the SDKVERSION field through the instance, so GameSDK must be prepared before this
        // is called.
        return GameSDK.getInstance().SDKVERSION;
    }

    /**
     * Synchronous query: only a Boolean reply is returned as is, and any other reply, including
     * null, reads as false.
     */
    public static boolean isHaveRecord() {
        Object ret = GameSDK.getInstance().onSyncMessage("check_device_records", null);
        if (ret instanceof Boolean) {
            return (boolean) ret;
        }
        return false;
    }

    /**
     * Returns the current user only when the synchronous reply really is a UserInfo; otherwise it
     * returns null. getTrackData and the real-name methods use this to pick up the uniqueId.
     */
    public static UserInfo getUserInfo() {
        Object ret = GameSDK.getInstance().onSyncMessage("user-getuserinfo", null);
        if (ret instanceof UserInfo) {
            return (UserInfo) ret;
        }
        return null;
    }

    @Nullable
    public static String getIMEI() {
        Object ret = GameSDK.getInstance().onSyncMessage("user-getIMEI", null);
        if (ret instanceof String) {
            return (String) ret;
        }

        return null;
    }

    //region login
    public static void tryLogin(final CompletionHandler<UserInfo> completionHandler) {
        callBack("user-tokenlogin", null, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, CommandMeta meta) {
                if (ret == null) {
                    completionHandler.completed(null, meta);
                    return;
                }
                UserInfo userInfo = UserInfo.transFormToUserInfo(ret);
                completionHandler.completed(userInfo, meta);
            }
        });
    }

    public static void visitorLogin(final CompletionHandler<UserInfo> completionHandler) {
        callBack("user-visitorlogin", null, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, CommandMeta meta) {
                if (ret == null) {
                    completionHandler.completed(null, meta);
                    return;
                }
                UserInfo userInfo = UserInfo.transFormToUserInfo(ret);
                completionHandler.completed(userInfo, meta);
            }
        });
    }

    public static void mobileLogin(String mobile, String smsCode, final CompletionHandler<UserInfo> completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("mobile", mobile);
        dictJson.put("smsCode", smsCode);
        callBack("user-mobile-login", dictJson, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, CommandMeta meta) {
                if (ret == null) {
                    completionHandler.completed(null, meta);
                    return;
                }
                UserInfo userInfo = UserInfo.transFormToUserInfo(ret);
                completionHandler.completed(userInfo, meta);
            }
        });
    }

    /**
     * The mobile number goes out under the "account" key, and the type should be one of the
     * VERIFYCODE_ constants.
     */
    public static void sendVerifyCode(String mobile, @VerifyCodeType String verifyCodeType, final CompletionHandler<Void> completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("account", mobile);
        dictJson.put("verifyCodeType", verifyCodeType);
        callBack("user-send-verify-code", dictJson, completionHandler);
    }

    public static void accountLogin(String name, String pwd, final CompletionHandler<UserInfo> completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("accountName", name);
        dictJson.put("accountPwd", pwd);
        callBack("user-account-login", dictJson, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, CommandMeta meta) {
                if (ret == null) {
                    completionHandler.completed(null, meta);
                    return;
                }
                UserInfo userInfo = UserInfo.transFormToUserInfo(ret);
                completionHandler.completed(userInfo, meta);
            }
        });
    }

    public static void accountRegister(String name, String pwd, String smsCode, final CompletionHandler<UserInfo> completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("accountName", name);
        dictJson.put("accountPwd", pwd);
        dictJson.put("smsCode", smsCode);
        callBack("user-account-register", dictJson, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, CommandMeta meta) {
                if (ret == null) {
                    completionHandler.completed(null, meta);
                    return;
                }
                UserInfo userInfo = UserInfo.transFormToUserInfo(ret);
                completionHandler.completed(userInfo, meta);
            }
        });
    }

    public static void resetAccountPassword(String oldPwd, String newPwd, final CompletionHandler<Void> completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("oldPwd", oldPwd);
        dictJson.put("newPwd", newPwd);
        callBack("user-account-reset-pwd", dictJson, completionHandler);
    }

    public static void retrieveAccountPassword(String name, String pwd, String smsCode, final CompletionHandler<Void> completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("accountName", name);
        dictJson.put("verifyCode", pwd);
        dictJson.put("newPwd", smsCode);
        callBack("user-account-retri-pwd", dictJson, completionHandler);
    }


    /**
     * The reply has no payload worth converting, so the caller's handler is parked directly and
     * receives the raw reply with meta.
     */
    public static void switchUser(String uniqueId, final CompletionHandler<Void> completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("uniqueId", uniqueId);
        callBack("switch-user", dictJson, completionHandler);
    }


    //endregion

    //region weChat
    public static void initWechat(String wechatID) {
        // Read-modify-write on the shared GameSDKConfig. Only WeChatAppID changes, and setConfig
        // stores the same object back. initQQ, initAd and initTrack follow the same pattern.
        GameSDKConfig sdkConfig = GameSDK.getInstance().gameConfig();
        sdkConfig.WeChatAppID = wechatID;
        GameSDK.getInstance().setConfig(sdkConfig);
    }

    public static boolean isWxAppInstalled() {
        Object ret = GameSDK.getInstance().onSyncMessage("wx-isinstalled", null);
        if (ret instanceof Boolean) {
            return (boolean) ret;
        }
        return false;
    }


    /**
     * Two-step login: "wx-getcode" returns a code, and that code is sent with tp "app-we" to
     * "user-codelogin". qqLogin and googleLogin use the same "user-codelogin" slot, so only one of
     * these three can be in its second step at a time; another attempt meanwhile gets 1001.
     */
    public static void wechatLogin(final CompletionHandler<UserInfo> completionHandler) {
        AppSDK.callBack("wx-getcode", null, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, CommandMeta meta) {
                if (ret == null) {
                    Log.d(TAG, "getCode error");
                    completionHandler.completed(null, meta);
                    return;
                }
                String code = (String) ret.get("code");
                Map<String, Object> dictJson = new HashMap<>();
                dictJson.put("code", code);
                dictJson.put("tp", "app-we");
                AppSDK.callBack("user-codelogin", dictJson, new CompletionHandler<Map>() {
                    @Override
                    public void completed(Map ret, CommandMeta meta) {
                        if (ret == null) {
                            Log.d(TAG, "login request error");
                            completionHandler.completed(null, meta);
                            return;
                        }
                        UserInfo userInfo = UserInfo.transFormToUserInfo(ret);
                        completionHandler.completed(userInfo, meta);
                    }
                });
            }
        });
    }

    /**
     * The mini program id is sent under "wechatID", and the type is one of the Mini_Program_Type_
     * values. clickCrossAd and goWallTask also go through this method, so they share the
     * "wx-jump-miniprogram" slot with direct calls.
     */
    public static void launchMiniProgram(String miniProgramID, String path, @MiniProgramType int miniProgramType, final CompletionHandler completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("wechatID", miniProgramID);
        dictJson.put("path", path);
        dictJson.put("type", miniProgramType);
        AppSDK.callBack("wx-jump-miniprogram", dictJson, completionHandler);
    }

    public static void wechatTextShare(String text, int scene, final CompletionHandler completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("text", text);
        dictJson.put("scene", scene);
        AppSDK.callBack("wx-share-text", dictJson, completionHandler);
    }

    /**
     * This and wechatImgShareByBase64 use the same "wx-share-img" action and differ only in
     * sending "bitmap" or "imgBase64". A share from either one blocks the other until its reply
     * arrives.
     */
    public static void wechatImgShare(Bitmap bitmap, int scene, final CompletionHandler completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("bitmap", bitmap);
        dictJson.put("scene", scene);
        AppSDK.callBack("wx-share-img", dictJson, completionHandler);
    }


    public static void wechatImgShareByBase64(String imgBase64, int scene, final CompletionHandler completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("imgBase64", imgBase64);
        dictJson.put("scene", scene);
        AppSDK.callBack("wx-share-img", dictJson, completionHandler);
    }

    public static void wechatImgPathShare(String imgPath, int scene, final CompletionHandler completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("imgPath", imgPath);
        dictJson.put("scene", scene);
        AppSDK.callBack("wx-share-imgpath", dictJson, completionHandler);
    }

    public static void wechatUrlShare(String url, String title, String description, Bitmap bitmap, int scene, final CompletionHandler completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("url", url);
        dictJson.put("title", title);
        dictJson.put("description", description);
        dictJson.put("bitmap", bitmap);
        dictJson.put("scene", scene);
        AppSDK.callBack("wx-share-url", dictJson, completionHandler);
    }

    /**
     * Same "wx-share-url" action as the Bitmap overload, with the thumbnail sent as "imgBase64"
     * instead of "bitmap". The two overloads therefore share one pending slot.
     */
    public static void wechatUrlShare(String url, String title, String description, String imgBase64, int scene, final CompletionHandler completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("url", url);
        dictJson.put("title", title);
        dictJson.put("description", description);
        dictJson.put("imgBase64", imgBase64);
        dictJson.put("scene", scene);
        AppSDK.callBack("wx-share-url", dictJson, completionHandler);
    }

    //endregion

    private static void createOrder(Map<String, Object> dictJson, CompletionHandler completionHandler) {
        // Both payment flows create orders through the single "app-pay" slot, so a wx order and an
        // ali order cannot be pending at the same time.
        AppSDK.callBack("app-pay", dictJson, completionHandler);
    }

    /**
     * Three chained steps. "app-pay" creates the order; its "wxPayInfo" map, or an empty map if
     * that key is absent, becomes the params of "wx-pay"; finally the original order map is sent
     * to "order-status", and the caller's handler receives that last reply. A null order reply
     * ends the chain at once with the order step's meta.
     */
    public static void wxPay(PayData payData, final CompletionHandler completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("goodsId", payData.goodsId);
        dictJson.put("ext", payData.ext);
        dictJson.put("payType", "wxPay");

        createOrder(dictJson, new CompletionHandler<Map>() {
            @Override
            public void completed(final Map orderInfo, CommandMeta meta) {
                Log.d(TAG, "payCompletionHandler " + orderInfo + " : " + meta);
                if (orderInfo == null) {
                    completionHandler.completed(null, meta);
                    return;
                }
                Map<String, Object> wxPayInfo = SafeMap.transformTo(orderInfo, "wxPayInfo", new HashMap());
                AppSDK.callBack("wx-pay", wxPayInfo, new CompletionHandler<Map>() {
                    @Override
                    public void completed(Map ret, CommandMeta meta) {

                        Log.d(TAG, "checkCompletionHandler " + ret + " : " + meta);
                        // Only errCode 0 or -20010, or a null meta, go on to the status query. For
                        // example, errCode -20010 still reaches "order-status", while -1 completes
                        // the caller with null. aliPay continues only on errCode 0.
                        if (meta != null && meta.errCode != 0 && meta.errCode != -20010) {
                            completionHandler.completed(null, meta);
                            return;

                        }

                        //查询订单
                        AppSDK.callBack("order-status", orderInfo, completionHandler);
                    }
                });
            }
        });
    }


    /**
     * Synchronous validation path: an unparsable JSON string completes the handler at once with
     * errCode -10000 and never touches mHandlerMap. aliPay(String, ...) behaves the same way.
     */
    public static void wxPay(String payDataJson, CompletionHandler<Map<String, Object>> completionHandler) {
        PayData payData = PayData.transform(payDataJson);
        if (payData == null) {
            Command.CommandMeta meta = new Command.CommandMeta();
            meta.errCode = -10000;
            meta.errMsg = "payData format invalid";
            completionHandler.completed(null, meta);
        } else {
            wxPay(payData, completionHandler);
        }

    }


    public static void aliPay(String payDataJson, CompletionHandler<Map<String, Object>> completionHandler) {
        PayData payData = PayData.transform(payDataJson);
        if (payData == null) {
            Command.CommandMeta meta = new Command.CommandMeta();
            meta.errCode = -10000;
            meta.errMsg = "payData format invalid";
            completionHandler.completed(null, meta);
        } else {
            aliPay(payData, completionHandler);
        }


    }
    /**
     * Same chain as wxPay, but the order reply's "aliPayInfo" string is wrapped as "orderInfo" for
     * the "ali-pay" step. If that key is missing, the value sent is null.
     */
    public static void aliPay(PayData payData, final CompletionHandler completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("goodsId", payData.goodsId);
        dictJson.put("ext", payData.ext);
        dictJson.put("payType", "aliPay");

        createOrder(dictJson, new CompletionHandler<Map>() {
            @Override
            public void completed(final Map orderMsg, CommandMeta meta) {
                Log.d(TAG, "payCompletionHandler " + orderMsg + " : " + meta);
                if (orderMsg == null) {
                    completionHandler.completed(null, meta);
                    return;
                }
                String aliPayInfo = SafeMap.transformTo(orderMsg, "aliPayInfo", null);
                Map<String, Object> dictJson = new HashMap<>();
                dictJson.put("orderInfo", aliPayInfo);
                AppSDK.callBack("ali-pay", dictJson, new CompletionHandler<Map>() {
                    @Override
                    public void completed(Map ret, CommandMeta meta) {
                        Log.d(TAG, "checkCompletionHandler " + ret + " : " + meta);
                        if (meta != null && meta.errCode != 0) {
                            completionHandler.completed(null, meta);
                            return;
                        }
                        //查询订单
                        AppSDK.callBack("order-status", orderMsg, completionHandler);
                    }
                });
            }
        });
    }

    // 游戏SDK触发界面事件
    public static void showLoading() {
        // Fire-and-forget UI commands: onMessage is used without a parked handler, so no slot is
        // taken and repeated calls are never rejected.
        GameSDK.getInstance().onMessage("show_loading", null);
    }

    public static void hideLoading() {
        GameSDK.getInstance().onMessage("hide_loading", null);
    }
    public static void onBackPressed(BackPressedSink sink){
        if (GameSDK.getInstance() != null) {
            GameSDK.getInstance().onBackPressed(sink);
        }
    }

    //region ad
    public static void initAd(AppSDKAdConfig config){
        GameSDKConfig sdkConfig = GameSDK.getInstance().gameConfig();
        sdkConfig.PreloadRVSlotIDs = config.preloadRewardVideoSlotIDs;
        sdkConfig.PreloadFSVSlotIDs = config.preloadFullVideoSlotIDs;
        sdkConfig.VideoAdMaxWaitTime = config.videoAdMaxWaitTime;
        currentAdType = config.adType;
        switch (currentAdType){
            case 0:
                sdkConfig.WxAdAppID = config.adAppId;

                break;
            case 1:
                sdkConfig.GDTAppID = config.adAppId;
                break;
            case 2:
                sdkConfig.XiaomiAppID = config.adAppId;
                break;
            case 3:
                sdkConfig.VivoAppID = config.adAppId;
                break;
            case 4:
                sdkConfig.a4399AppID = config.adAppId;
                break;
            case 5:
                sdkConfig.OppoAppID = config.adAppId;
                break;
            case 6:
                sdkConfig.GoogleAppID = config.adAppId;
                break;
            case 7:
                sdkConfig.ApplovinAppID = config.adAppId;
                break;
        }
        GameSDK.getInstance().setConfig(sdkConfig);
    }

    /**
     * Lets Jackson bind the JSON onto AppSDKAdConfig's own fields. Any parse error is printed and
     * swallowed, leaving both the config and currentAdType unchanged.
     */
    public static void initAd(String jsonConfig) {
        AppSDKAdConfig appSDKConfig = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            appSDKConfig = mapper.readValue(jsonConfig, AppSDKAdConfig.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (appSDKConfig != null) {
            initAd(appSDKConfig);
        }
    }

    /**
     * The loading indicator is shown before the request and hidden in the wrapper callback. A
     * request rejected with 1001 also runs that wrapper synchronously, so the indicator is hidden
     * on that path too.
     */
    public static void showRewardVideoAd(String slotID, final CompletionHandler<Map> completionHandler) {
        String videoAdAction = getVideoAdActionByType(currentAdType);
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("slotId", slotID);
        AppSDK.showLoading();
        AppSDK.callBack(videoAdAction, dictJson, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, CommandMeta meta) {
                AppSDK.hideLoading();
                completionHandler.completed(ret, meta);
            }
        });
    }

    /**
     * Always uses "tt-ad-fullscreenvideo" whatever currentAdType is. The result is reduced to the
     * reply's isPlayFinish, which defaults to false when the key is missing; a null reply gives
     * null.
     */
    public static void showFullVideoAd(String slotID, final CompletionHandler<Boolean> completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("slotId", slotID);
        AppSDK.showLoading();
        AppSDK.callBack("tt-ad-fullscreenvideo", dictJson, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, CommandMeta meta) {
                AppSDK.hideLoading();
                if (ret == null) {
                    completionHandler.completed(null, meta);
                    return;
                }
                Boolean isPlayFinish = false;
                if (ret.containsKey("isPlayFinish")) {
                    isPlayFinish = (Boolean) ret.get("isPlayFinish");
                }
                completionHandler.completed(isPlayFinish, meta);
            }
        });
    }

    /**
     * The action is chosen by currentAdType, for example 1 gives "gdt-showbanner", while adSize is
     * always sent as 2.
     */
    public static void showBannerAd(String slotID, final Map<String, Number> style, final CompletionHandler completionHandler) {
        String showBannerAdAction = getShowBannerAdActionByType(currentAdType);
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("slotId", slotID);
        dictJson.put("style", style);
        dictJson.put("adSize", 2);
        AppSDK.callBack(showBannerAdAction, dictJson, completionHandler);
    }


    public static void hideBannerAd(final CompletionHandler completionHandler) {
        String hideBannerAdAction = getHideBannerAdActionByType(currentAdType);
        AppSDK.callBack(hideBannerAdAction, null, completionHandler);
    }

    /**
     * With a null option, the "mute" and "isAutoPlay" keys are left out of the params rather than
     * sent as defaults.
     */
    public static void showInteractionAd(String slotId, final AdInteractionOption adInteractionOption, final CompletionHandler completionHandler) {
        String showInteractionAdAction = getShowInteractionAdActionByType(currentAdType);
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("slotId", slotId);
        if (adInteractionOption != null) {
            dictJson.put("mute", adInteractionOption.isMute);
            dictJson.put("isAutoPlay", adInteractionOption.isAutoPlay);
        }
        AppSDK.callBack(showInteractionAdAction, dictJson, completionHandler);
    }

    public static void showInteractionAd(String slotID, final CompletionHandler completionHandler) {
        showInteractionAd(slotID, null, completionHandler);
    }

    /**
     * Only types 0 and 1 have their own splash action; every other type uses the type-0
     * "tt-ad-splash".
     */
    public static void showSplashAd(String slotID, CompletionHandler completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("slotId", slotID);
        AppSDK.callBack(getShowSplashAdActionByType(currentAdType), dictJson, completionHandler);
    }

    // region gdtAd
    public static void showNativeExpressAd(String slotID, final Map<String, Number> style, final CompletionHandler completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("slotId", slotID);
        dictJson.put("style", style);
        AppSDK.callBack("gdt-native-express", dictJson, completionHandler);
    }

    public static void hideNativeExpressAd() {
        AppSDK.callBack("gdt-native-express-close", null, null);
    }

    public static void showUnifiedVideoAd(String slotID, final Map<String, Number> style, final CompletionHandler completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("slotId", slotID);
        dictJson.put("style", style);
        AppSDK.callBack("gdt-native-unified-video", dictJson, completionHandler);
    }

    public static void hideUnifiedVideoAd() {
        AppSDK.callBack("gdt-native-unified-close-video", null, null);
    }

    //endregion

    //endregion

    //region track
    public static void initTrack(AppSDKTrackConfig config) {
        GameSDKConfig sdkConfig = GameSDK.getInstance().gameConfig();
        sdkConfig.TTTrackID = config.TTTrackID;
        sdkConfig.TTAppName = config.TTAppName;

        GameSDK.getInstance().setConfig(sdkConfig);
    }

    /**
     * Builds the uniqueId/method pair for track events. Non-empty values in data win, otherwise
     * the current user's values are used, otherwise "". For example, an empty data.uniqueId with a
     * logged-in user "u1" gives "u1", and with no user it gives "".
     */
    private static Map getTrackData(UserTrackData data) {
        Map<String, Object> dictJson = new HashMap<>();

        UserInfo userInfo = AppSDK.getUserInfo();

        String uniQueID = userInfo != null ? userInfo.uniqueId : "";
        String method = userInfo != null ? userInfo.loginPlatform : "";

        String finalUniQueId = !TextUtils.isEmpty(data.uniqueId) ? data.uniqueId : uniQueID;
        String finalMethod = !TextUtils.isEmpty(data.method) ? data.method : method;

        dictJson.put("uniqueId", finalUniQueId);
        dictJson.put("method", finalMethod);

        return dictJson;
    }

    public static void trackRegister(UserTrackData data) {
        Map<String, Object> dictJson = getTrackData(data);
        GameSDK.getInstance().onMessage("tt-track-register", dictJson);
    }

    public static void trackLogin(UserTrackData data) {
        Map<String, Object> dictJson = getTrackData(data);
        GameSDK.getInstance().onMessage("tt-track-login", dictJson);
    }

    /**
     * Copies the purchase fields into the message as they are; like the other track calls, it
     * sends without a handler.
     */
    public static void trackPurchase(PurchaseTrackData data) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("contentType", data.contentType);
        dictJson.put("contentName", data.contentName);
        dictJson.put("contentID", data.contentID);
        dictJson.put("contentNumber", data.contentNumber);
        dictJson.put("amount", data.amount);

        GameSDK.getInstance().onMessage("tt-track-purchase", dictJson);
    }
    //endregion

    //region cross ad

    public static void createCrossAd(String positionKey, int channelId, @Nullable String source, @Nullable String userType, final CompletionHandler handler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("adsId", positionKey);
        dictJson.put("sex", String.valueOf(channelId));
        if (source != null) {
            dictJson.put("channel", source);
        }
        if (userType != null) {
            dictJson.put("origChannel", userType);
        }
        AppSDK.callBack("cross-create-ads", dictJson, handler);
    }

    public static void destroyCrossAd(String actionUniqueId) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("actionUniqueId", actionUniqueId);
        // Sent with a null handler, so the request takes no slot and any reply is ignored.
        AppSDK.callBack("cross-destroy", dictJson, null);
    }

    /**
     * The observer object itself travels in the params of a synchronous message. sendMsg keeps
     * handler slots for "cross-ad-changed" across replies instead of freeing them.
     */
    public static void registerAdChanged(String actionUniqueId, IObserver<Map> observer) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("actionUniqueId", actionUniqueId);
        dictJson.put("observer", observer);
        GameSDK.getInstance().onSyncMessage("cross-ad-changed", dictJson);
    }

    public static void unregisterAdChanged(String actionUniqueId) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("actionUniqueId", actionUniqueId);
        GameSDK.getInstance().onSyncMessage("cross-unbind-ad-changed", dictJson);
    }

    public static void resetCrossAd(String actionUniqueId) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("actionUniqueId", actionUniqueId);
        GameSDK.getInstance().onMessage("cross-reset", dictJson);

    }

    /**
     * After a successful "cross-jump", a reply without appUrl launches a mini program using its
     * wechatId, path and envVersion (default 0), and a reply with appUrl is forwarded whole to
     * "cross-app-download". Either way, "cross-jump-result" reports 1 for errCode 0 and 0
     * otherwise, and the caller gets null with the last step's meta.
     */
    public static void clickCrossAd(final String prId, String actionUniqueId, final CompletionHandler completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("prId", prId);
        dictJson.put("actionUniqueId", actionUniqueId);
        AppSDK.callBack("cross-jump", dictJson, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, CommandMeta meta) {
                //返回错误
                if (meta.errCode != 0) {
                    completionHandler.completed(null, meta);
                    return;
                }
                String appUrl = null;
                if (ret.containsKey("appUrl")) {
                    appUrl = (String) ret.get("appUrl");
                }

                // 无下载地址时跳转小程序，否则下载应用，结果都上报 cross-jump-result
                if (TextUtils.isEmpty(appUrl)) {
                    AppSDK.launchMiniProgram(SafeMap.transformTo(ret, "wechatId", null),
                            SafeMap.transformTo(ret, "path", null),
                            SafeMap.transformTo(ret, "envVersion", 0),
                            new CompletionHandler() {
                                @Override
                                public void completed(Object ret, CommandMeta meta) {
                                    Map<String, Object> dictJson = new HashMap<>();
                                    // A launch rejected because "wx-jump-miniprogram" is still
                                    // pending arrives here with errCode 1001 and is reported as
                                    // result 0.
                                    dictJson.put("result", meta.errCode == 0 ? 1 : 0);
                                    dictJson.put("prId", prId);
                                    GameSDK.getInstance().onMessage("cross-jump-result", dictJson);
                                    completionHandler.completed(null, meta);
                                }
                            });
                } else {
                    // The jump reply map, including appUrl, is reused as the download params
                    // without being copied.
                    Map<String, Object> dictJson = ret;
                    AppSDK.callBack("cross-app-download", dictJson, new CompletionHandler<Map>() {
                        @Override
                        public void completed(Map ret, CommandMeta meta) {
                            Map<String, Object> dictJson = new HashMap<>();
                            dictJson.put("result", meta.errCode == 0 ? 1 : 0);
                            dictJson.put("prId", prId);
                            GameSDK.getInstance().onMessage("cross-jump-result", dictJson);
                            completionHandler.completed(null, meta);
                        }
                    });
                }


            }
        });
    }

    public static void startTimerAd(String actionUniqueId) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("actionUniqueId", actionUniqueId);
        GameSDK.getInstance().onMessage("cross-start-timer-ad", dictJson);
    }

    public static void stopTimerAd(String actionUniqueId) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("actionUniqueId", actionUniqueId);
        GameSDK.getInstance().onMessage("cross-stop-timer-ad", dictJson);
    }

    /**
     * Any exception while logging, including one from a missing GameSDK instance, is dropped so
     * that it never reaches the caller.
     */
    public static void logShowDrawerAd(String aid){
        try{
            Map<String, Object> dictJson = new HashMap<>();
            dictJson.put("actionUniqueId", aid);
            GameSDK.getInstance().onMessage("cross-log", dictJson);
        }catch (Exception e){}
    }
    //endregion

    //region wall API

    /**
     * 获取任务
     */
    public static void getWallTasks(final CompletionHandler completionHandler) {
        AppSDK.callBack("wall-get-tasks", null, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, Command.CommandMeta meta) {
                if (meta.errCode == 0) {
                    completionHandler.completed(ret, meta);
                } else {
                    completionHandler.completed(null, meta);
                }
            }
        });

    }

    /**
     * The user type goes out under "sex" and the uid under "gameServerId".
     */
    public static void setWallLogined(int userType, String uid) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("sex", userType);
        dictJson.put("gameServerId", uid);
        GameSDK.getInstance().onMessage("wall-logined", dictJson);
    }

    public static void logOpenWallTaskPanel() {
        GameSDK.getInstance().onMessage("wall-open-log", null);
    }

    /**
     * Mirrors clickCrossAd: itemId is sent under "channel" and channel under "origChannel". The
     * result reported to "wall-jump-result" carries the last step's reply as "go_task" instead of
     * a prId.
     */
    public static void goWallTask(final String taskId, final String itemId, final String channel, final CompletionHandler completionHandler) {

        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("taskId", taskId);
        dictJson.put("channel", itemId);
        dictJson.put("origChannel", channel);
        AppSDK.callBack("wall-go-task", dictJson, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, CommandMeta meta) {
                //返回错误
                if (meta.errCode != 0) {
                    completionHandler.completed(null, meta);
                    return;
                }
                String appUrl = null;
                if (ret.containsKey("appUrl")) {
                    appUrl = (String) ret.get("appUrl");
                }

                // 无下载地址时跳转小程序，否则下载应用，结果都上报 wall-jump-result
                if (TextUtils.isEmpty(appUrl)) {
                    AppSDK.launchMiniProgram(SafeMap.transformTo(ret, "wechatId", null),
                            SafeMap.transformTo(ret, "path", null),
                            SafeMap.transformTo(ret, "envVersion", 0),
                            new CompletionHandler() {
                                @Override
                                public void completed(Object ret, CommandMeta meta) {
                                    Map<String, Object> dictJson = new HashMap<>();
                                    dictJson.put("result", meta.errCode == 0 ? 1 : 0);
                                    dictJson.put("go_task", ret);
                                    GameSDK.getInstance().onMessage("wall-jump-result", dictJson);
                                    completionHandler.completed(null, meta);
                                }
                            });
                } else {
                    Map<String, Object> dictJson = ret;
                    AppSDK.callBack("wall-app-download", dictJson, new CompletionHandler<Map>() {
                        @Override
                        public void completed(Map ret, CommandMeta meta) {
                            Map<String, Object> dictJson = new HashMap<>();
                            dictJson.put("result", meta.errCode == 0 ? 1 : 0);
                            dictJson.put("go_task", ret);
                            GameSDK.getInstance().onMessage("wall-jump-result", dictJson);
                            completionHandler.completed(null, meta);
                        }
                    });
                }


            }
        });

    }
    /**
     * The caller's handler is parked directly, so the raw status reply and its meta are passed
     * through.
     */
    public static void checkWallTaskStatus(CompletionHandler completionHandler) {
        AppSDK.callBack("wall-check-task", null, completionHandler);
    }
    /**
     * 领取奖励
     */
    public static void getWallAward(String taskId, final CompletionHandler completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("taskId", taskId);
        AppSDK.callBack("wall-get-award", dictJson, completionHandler);
    }
    //endregion

    //region googlePlay
    public static void googleLogin(String serverId, final CompletionHandler completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("googleSignInID", serverId);
        callBack("google-login", dictJson, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, CommandMeta meta) {
                if (meta.errCode != 0) {
                    Log.d(TAG, "googleLogin error:" + meta.errMsg);
                    completionHandler.completed(null, meta);
                    return;
                }
                String idToken = (String) ret.get("idToken");
                Map<String, Object> userLoginDict = new HashMap<>();
                userLoginDict.put("idToken", idToken);
                userLoginDict.put("tp", "app-google");
                AppSDK.callBack("user-codelogin", userLoginDict, new CompletionHandler<Map>() {
                    @Override
                    public void completed(Map ret, CommandMeta meta) {
                        if (ret == null) {
                            Log.d(TAG, "login request error");
                            completionHandler.completed(null, meta);
                            return;
                        }
                        UserInfo userInfo = UserInfo.transFormToUserInfo(ret);
                        completionHandler.completed(userInfo, meta);
                    }
                });

            }
        });
    }
    //endregion

    /**
     * 防沉迷
     */
    public static void setRealNameAuthListener(RealNameAuthListener realNameAuthListener) {
        // The listener object is passed in the params of a synchronous message.
        Map<String, Object> data = new HashMap<>();
        data.put("listener", realNameAuthListener);
        GameSDK.getInstance().onSyncMessage("real_set_listener", data);
    }

    public static boolean isNeedRealNameAuth() {
        Object ret = GameSDK.getInstance().onSyncMessage("real_name_is_need", null);
        if (ret instanceof Boolean) {
            return (boolean) ret;
        }
        return false;
    }

    /**
     * Uses "" as uniqueId when no user is logged in. The reply is reduced to its isRealName flag,
     * which defaults to false.
     */
    public static void checkUserRealNameAuth( final CompletionHandler<Boolean> completionHandler) {
        UserInfo userInfo = getUserInfo();
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("uniqueId", userInfo == null ? "" : userInfo.uniqueId);
        callBack("real_name_check", dictJson, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, CommandMeta meta) {
                boolean isRealName = SafeMap.transformTo(ret, "isRealName", false);
                completionHandler.completed(isRealName, meta);
            }
        });
    }

    public static void showRealNameView( final CompletionHandler<Boolean> completionHandler) {
        UserInfo userInfo = getUserInfo();
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("uniqueId", userInfo == null ? "" : userInfo.uniqueId);
        callBack("real_name_show_auth", dictJson, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, CommandMeta meta) {
                boolean isRealNameAuthed = SafeMap.transformTo(ret, "isRealNameAuthed", false);
                completionHandler.completed(isRealNameAuthed, meta);
            }
        });
    }

    /**
     * A null handler means this request takes no slot and its reply is discarded.
     */
    public static void tryStartRealNameAuth(){
        callBack("real_name_start_auth", null, null);
    }

    public static void bindUserRealNameAuth(String name, String idCode, final CompletionHandler<Boolean> completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("name", name);
        dictJson.put("idCard", idCode);
        callBack("real_name_save", dictJson, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, CommandMeta meta) {
                boolean isRealNameAuthed = SafeMap.transformTo(ret, "isRealNameAuthed", false);
                completionHandler.completed(isRealNameAuthed, meta);
            }
        });
    }

    /**
     * Convenience overload that supplies a fixed array of nine authUsers entries and passes the
     * handler on unchanged.
     */
    public static void recordLoginShow( int bgResID, CompletionHandler handler){
        String[] users = {"1:123456","2:123456","3:123456","4:123456","5:123456","6:123456","7:123456","8:123456","9:123456"};
        recordLoginShow(bgResID,users, handler);
    }
    public static void recordLoginShow( int bgResID, String[] authUsers, final CompletionHandler<UserInfo> completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("bgResId", bgResID);
        dictJson.put("authUsers", authUsers);
        callBack("recordlogin-show", dictJson, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, CommandMeta meta) {
                if (ret == null) {
                    completionHandler.completed(null, meta);
                    return;
                }
                UserInfo userInfo = UserInfo.transFormToUserInfo(ret);
                completionHandler.completed(userInfo, meta);
            }
        });
    }

    public static void tryWriteSdcard(){
        GameSDK.getInstance().tryWriteSdcard();
    }

    /**
     * qq
     */
    //region qq
    public static void initQQ(String qqID) {
        GameSDKConfig sdkConfig = GameSDK.getInstance().gameConfig();
        sdkConfig.QQAppID = qqID;
        GameSDK.getInstance().setConfig(sdkConfig);
    }

    //qq登录
    public static void qqLogin( final CompletionHandler<UserInfo> completionHandler) {
        AppSDK.callBack("qq_login", null, new CompletionHandler<Map>() {
            @Override
            public void completed(Map ret, CommandMeta meta) {
                if (ret == null) {
                    Log.d(TAG, "qqLogin error");
                    completionHandler.completed(null, meta);
                    return;
                }
                Map<String, Object> dictJson = new HashMap<>();
                dictJson.putAll(ret);
                dictJson.put("tp", "app-qq");
                AppSDK.callBack("user-codelogin", dictJson, new CompletionHandler<Map>() {
                    @Override
                    public void completed(Map ret, CommandMeta meta) {
                        if (ret == null) {
                            Log.d(TAG, "qqlogin request error");
                            completionHandler.completed(null, meta);
                            return;
                        }
                        UserInfo userInfo = UserInfo.transFormToUserInfo(ret);
                        completionHandler.completed(userInfo, meta);
                    }
                });
            }
        });
    }
    //endregion

    /**
     * umeng
     */
    //region umeng
    public static void initUMeng(String umengID, String channel) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("appId", umengID);
        dictJson.put("channel", channel);
        // Sent synchronously, so it runs during initialize without waiting on a reply slot.
        GameSDK.getInstance().onSyncMessage("umeng-init", dictJson);
    }
    /**
     * 获取umeng 信息
     */
    public static void getUMengDeviceInfo( final CompletionHandler<Map> completionHandler) {
        callBack("umeng-get-device", null, completionHandler);
    }
    /**
     * A negative eventCount is sent as a null duration; for example, -1 gives null and 5 gives 5.
     */
    public static void umengEvent(String eventId, Map eventMap, int eventCount, final CompletionHandler<Void> completionHandler) {
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("eventId", eventId);
        dictJson.put("attributes", eventMap);
        dictJson.put("duration", eventCount < 0 ? null : eventCount);
        callBack("umeng-event", dictJson, completionHandler);
    }
    //endregion

    /**
     * 调用SDK基础方法
     */
    //region call Func

    private static <T> void callBack(String action, @Nullable Map params, CompletionHandler<T> completionHandler) {
        if (mHandlerMap.get(action) != null) {
            Command.CommandMeta meta = new Command.CommandMeta();
            meta.errCode = 1001;
            meta.errMsg = "上次回调未完成！";
            completionHandler.completed(null, meta);
            return;
        }
        mHandlerMap.put(action, completionHandler);
        GameSDK.getInstance().onMessage(action, params);
    }
    //endregion

    /**
     * 消息Push
     */
    //region GT Push
    public static boolean initPush() {
        return GameSDK.getInstance().initPush();
    }

    public static boolean registerGtPenetratePush(IObserver<String> observer) {
        return GameSDK.getInstance().registerPenetratePush(observer);
    }

    public static boolean unregisterPenetratePush() {
        return GameSDK.getInstance().unregisterPenetratePush();
    }

    /**
     * Adapts the ICallback result to CompletionHandler, passing only cmd.meta. A null handler is
     * allowed here.
     */
    public static void setPushTags(String[] tags, CompletionHandler<Void> completionHandler){
        GameSDK.getInstance().setPushTags(tags, new ICallback() {
            @Override
            public void onCompleted(Object result, Command cmd) {
                if(completionHandler != null) {
                    completionHandler.completed(null, cmd.meta);
                }

            }
        });
    }
    public static boolean bindPushAlias(String alias) {
        return GameSDK.getInstance().bindPushAlias(alias);
    }
    public static boolean unbindPushAlias(String alias){
        return GameSDK.getInstance().unbindPushAlias(alias);
    }
    //endregion
    /**
     * 清理
     */
    //region clear
    public static void clearUserData() {
        GameSDK.getInstance().clearUserData();
    }
    //endregion

    /**
     * debug
     */
    //region debug
    public static void reportLog(HTLog log){
        // Wraps a single log in a list so that one report path serves both methods.
        ArrayList<HTLog> logs = new ArrayList<>();
        logs.add(log);
        reportLogs(logs);
    }
    public static void reportLogs(List<HTLog> logs){
        Map<String, Object> dictJson = new HashMap<>();
        dictJson.put("logs", logs);
        GameSDK.getInstance().onMessage("htlog-report", dictJson);
    }
    //endregion

    /**
     * 对象与json互相转换
     */
    //region json
    public static String convertToJSON(Object obj) {
        // Null input and any Jackson failure both yield null, so a null result does not say which
        // of the two happened.
        if (obj == null) {
            return null;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            String json = mapper.writeValueAsString(obj);
            Log.d(TAG, "obj=" + obj.getClass() + " json=" + json);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * objType must be a fully qualified class name that Class.forName can load. An unknown class
     * or bad JSON is printed and yields null.
     */
    public static Object convertToJavaObject(String json, String objType) {
        try {
            Log.d(TAG, "json=" + json + "  className=" + objType);
            Class<?> clazz = Class.forName(objType);
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    //endregion

    private static String getHideBannerAdActionByType(int adType) {
        // Each action helper starts from the type-0 string, so any adType without its own case
        // behaves like type 0.
        String action = "tt-ad-hidebanner";
        switch (adType){
            case 0:
                action = "tt-ad-hidebanner";
                break;
            case 1:
                action = "gdt-hidebanner";
                break;
            case 2:
                action = "xiaomi-hidebanner";
                break;
            case 3:
                action = "vivo-hidebanner";
                break;
            case 4:
                action = "4399-ad-hidebanner";
                break;
            case 5:
                action = "oppo-hidebanner";
                break;
            case 6:
                action = "google-hidebanner";
                break;
            case 7:
                action = "applovin-hidebanner";
                break;
        }
        return action;
    }
    private static String getShowBannerAdActionByType(int adType) {
        String action = "tt-ad-showbanner";
        switch (adType){
            case 0:
                action = "tt-ad-showbanner";
                break;
            case 1:
                action = "gdt-showbanner";
                break;
            case 2:
                action = "xiaomi-showbanner";
                break;
            case 3:
                action = "vivo-showbanner";
                break;
            case 4:
                action = "4399-ad-showbanner";
                break;
            case 5:
                action = "oppo-showbanner";
                break;
            case 6:
                action = "google-showbanner";
                break;
            case 7:
                action = "applovin-showbanner";
                break;
        }
        return action;
    }
    private static String getShowInteractionAdActionByType(int adType) {
        String action = "tt-ad-interaction";
        switch (adType){
            case 0:
                action = "tt-ad-interaction";
                break;
            case 1:
                action = "gdt-show-interaction";
                break;
            case 2:
                action = "xiaomi-show-interaction";
                break;
            case 3:
                action = "vivo-show-interaction";
                break;
            case 4:
                action = "4399-ad-interaction";
                break;
            case 5:
                action = "oppo-ad-interaction";
                break;
            case 6:
                action = "google-ad-interaction";
                break;
            case 7:
                action = "applovin-ad-interaction";
                break;
        }
        return action;
    }

    private static String getShowSplashAdActionByType(int adType) {
        String action = "tt-ad-splash";
        switch (adType){
            case 0:
                action = "tt-ad-splash";
                break;
            case 1:
                action = "gdt-splash-ad";
                break;
        }
        return action;
    }

    /**
     * Types 0 to 7 each map to their own reward video action, and any other value gets
     * "tt-ad-rewardedvideo".
     */
    private static String getVideoAdActionByType(int adType) {
        String action = "tt-ad-rewardedvideo";
        switch (adType){
            case 0:
                action = "tt-ad-rewardedvideo";
                break;
            case 1:
                action = "gdt-rewardedvideo";
                break;
            case 2:
                action = "xiaomi-rewardedvideo";
                break;
            case 3:
                action = "vivo-rewardedvideo";
                break;
            case 4:
                action = "4399-ad-rewardedvideo";
                break;
            case 5:
                action = "oppo-rewardedvideo";
                break;
            case 6:
                action = "google-rewardedvideo";
                break;
            case 7:
                action = "applovin-rewardedvideo";
                break;
        }
        return action;
    }
}
