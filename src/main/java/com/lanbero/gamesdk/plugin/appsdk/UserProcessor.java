/*
 * Handles user-account commands. digest sends each asynchronous action to a handler, which checks
 * its input, builds a JSON body and posts it to the user-center host. syncDigest answers immediate
 * queries. Login responses that succeed go through onUserLogin. It either stores the token and
 * user info, publishes EVENT_USER_LOGINED and replies, or holds the response in mTempUserRes when
 * a different user is already signed in, so that a later switch-user command can finish it.
 * register must run before any command, and replies go through the proxy saved by the latest
 * digest call.
 */
package com.lanbero.gamesdk.plugin.appsdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.IHttpHelper;
import com.lanbero.gamesdk.common.StorageHelper;
import com.lanbero.gamesdk.common.UserInfo;
import com.lanbero.gamesdk.common.foundation.EventBus;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.common.utils.DeviceUtils;
import com.lanbero.gamesdk.common.utils.HostUtils;
import com.lanbero.gamesdk.common.utils.HttpHandler;
import com.lanbero.gamesdk.common.utils.SafeMap;
import com.lanbero.gamesdk.common.utils.SystemUtils;
import com.lanbero.gamesdk.plugin.appsdk.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances keep state between commands (the cached user and a held login response), so the same
 * instance must see both the login that holds a response and the switch-user that uses it.
 */
public class UserProcessor extends BaseCommandProcessor {
    private GameSDKConfig mConfig;
    private IHttpHelper httpHelper;
    /**
     * Makes register run once: a second call keeps the first config, HTTP helper and storage
     * helper.
     */
    private boolean mIsInited;
    /**
     * In-memory copy of the stored user. It is filled on save or lazily by getUserInfo, and its
     * uniqueId is compared against each new login.
     */
    private UserInfo mUserInfo;
    private StorageHelper storager;
    /**
     * Replaced on every digest call and read by sendError and sendSuccess, including from HTTP
     * callbacks. Replies therefore go to the proxy of the most recent digest, which may differ
     * from the one that started the request.
     */
    private ICommandProxy mProxy;
    /**
     * Full login response held because a different user was signed in. A switch-user with a
     * matching uniqueId uses it and then clears it.
     */
    private Map mTempUserRes;

    private static final String TAG = "UserProcessor";

    public UserProcessor(Context cntxt) {
        super(cntxt);
    }

    @Override
    public void register(GameSDKConfig config) {
        if (mIsInited) {
            return;
        }

        mIsInited = true;
        mConfig = config;
        httpHelper = new IHttpHelper(config);
        storager = new StorageHelper(config, mContext);
    }

    @Override
    public void onResume(Activity act) {
        Log.d(TAG, "onResume");
    }

    @Override
    public boolean digest(Command cmd, ICommandProxy proxy) {
        mProxy = proxy;
        switch (cmd.action) {
            case "user-tokenlogin":
                return handleTokenLogin(cmd.extra, proxy);
            case "user-codelogin":
                return handleCodeLogin(cmd.extra, proxy);
            case "user-visitorlogin":
                return handleVisitorLogin(cmd.extra, proxy);
            case "user-account-register":
                return handleAccountRegister(cmd.extra, proxy);
            case "user-account-login":
                return handleAccountLogin(cmd.extra, proxy);
            case "user-account-reset-pwd":
                return handleAccountResetPwd(cmd.extra, proxy);
            case "user-account-retri-pwd":
                return handleAccountRetrievePwd(cmd.extra, proxy);
            case "user-send-verify-code":
                return handleSendVerifyCode(cmd.extra, proxy);
            case "user-mobile-login":
                return handleMobileLogin(cmd.extra, proxy);
            case "on_user_logined":
                return handleOnUserLogin(cmd.extra, proxy);
            case "switch-user":
                return handleSwitchUser(cmd.extra, proxy);
        }
        // Returning false reports the action as not handled by this processor.
        return false;
    }

    @Override
    public ProcessorResult syncDigest(Command cmd) {
        ProcessorResult res = new ProcessorResult();
        switch (cmd.action) {
            case "user-getuserinfo":
                res.handle = true;
                res.result = getUserInfo();
                break;
            case "user-getIMEI":
                res.handle = true;
                res.result = SystemUtils.getDeviceImei(mContainerAct);
                break;
            default:
                res.handle = false;

        }

        return res;
    }

    private String getDeviceID() {
        return DeviceUtils.getDeviceID(mContext);
    }

    /**
     * Logs in again with the token saved by an earlier login. The map read from storage is used as
     * the request body itself, with channel and hardwareId added. When no token is stored, it
     * replies -10002 without contacting the server. saveDeviceID is true, so a deviceId in the
     * returned user info replaces the local device ID.
     */
    private boolean handleTokenLogin(Map data, ICommandProxy proxy) {
        Map tokenInfo = getTokenFromStorage();
        Log.d(TAG, "get token: " + tokenInfo);
        if (tokenInfo == null) {
            sendError("user-tokenlogin", -10002, "token已经过期");
            return true;
        }

        if (!TextUtils.isEmpty(mConfig.channel)) {
            tokenInfo.put("channel", mConfig.channel);
        }

        String deviceImei = SystemUtils.getDeviceImei(mContainerAct);
        if (!TextUtils.isEmpty(deviceImei)) {
            tokenInfo.put("hardwareId", deviceImei);
        }

        String host = HostUtils.getUserCenterHost(mConfig);
        String url = host + "/ucenter-app-server/api/v1/login/token";
        // The handler runs when the request completes. On failure, onError passes on the server's
        // errCode, or -10001 when the body has none.
        httpHelper.postJSON(url, tokenInfo, new HttpHandler() {
            @Override
            public void success(Map res) {
                onUserLogin(res, "user-tokenlogin", true, true);
            }

            @Override
            public void fail(Map res) {
                onError(res, "user-tokenlogin", -10001);
            }
        });

        return true;
    }

    /**
     * Anonymous login keyed by the local device ID with tp app-visitor. forceSwitchUser is true,
     * so it replaces any user already signed in.
     */
    private boolean handleVisitorLogin(Map data, ICommandProxy proxy) {
        Map<String, Object> postData = new HashMap<>();
        postData.put("gameId", mConfig.GameID);
        postData.put("deviceId", getDeviceID());
        postData.put("tp", "app-visitor");
        if (!TextUtils.isEmpty(mConfig.channel)) {
            postData.put("channel", mConfig.channel);
        }

        String deviceImei = SystemUtils.getDeviceImei(mContainerAct);
        if (!TextUtils.isEmpty(deviceImei)) {
            postData.put("hardwareId", deviceImei);
        }

        String host = HostUtils.getUserCenterHost(mConfig);
        String url = host + "/ucenter-app-server/api/v1/login";
        httpHelper.postJSON(url, postData, new HttpHandler() {
            @Override
            public void success(Map res) {
                onUserLogin(res, "user-visitorlogin", true, false);
            }

            @Override
            public void fail(Map res) {
                onError(res, "user-visitorlogin", -10001);
            }
        });

        return true;
    }

    /**
     * Posts the caller's own map after adding gameId, deviceId, channel and hardwareId, so any
     * other fields the caller supplied are sent unchanged. A null map is replaced by an empty one.
     * Unlike the other logins, replacing a signed-in user is opt-in through the forceSwitchUser
     * flag.
     */
    private boolean handleCodeLogin(Map data, ICommandProxy proxy) {
        if (data == null) {
            data = new HashMap();
        }

        boolean forceSwitchUser = false;
        if (data.containsKey("forceSwitchUser")) {
            // When the key is present, its value is cast to Boolean and unboxed. When the key is
            // absent, the default stays false.
            forceSwitchUser = (Boolean) data.get("forceSwitchUser");
        }

        // gameId and deviceId overwrite any caller values under the same keys. channel and
        // hardwareId overwrite only when the config channel or the IMEI is non-empty.
        data.put("gameId", mConfig.GameID);
        data.put("deviceId", getDeviceID());
        if (!TextUtils.isEmpty(mConfig.channel)) {
            data.put("channel", mConfig.channel);
        }

        String deviceImei = SystemUtils.getDeviceImei(mContainerAct);
        if (!TextUtils.isEmpty(deviceImei)) {
            data.put("hardwareId", deviceImei);
        }

        {
            String host = HostUtils.getUserCenterHost(mConfig);
            String url = host + "/ucenter-app-server/api/v1/login";
            // Copied into a final local because the anonymous handler can capture only effectively
            // final variables, and forceSwitchUser is reassigned above.
            final boolean switchUser = forceSwitchUser;
            httpHelper.postJSON(url, data, new HttpHandler() {
                @Override
                public void success(Map res) {
                    onUserLogin(res, "user-codelogin", switchUser, false);
                }

                @Override
                public void fail(Map res) {
                    onError(res, "user-codelogin", -10001);
                }
            });
        }
        return true;
    }

    /**
     * Reads mobile and smsCode from the map with String casts. If either is missing or empty, it
     * replies -10000 before any request is made.
     */
    private boolean handleMobileLogin(Map data, ICommandProxy proxy) {
        String mobile = (String) data.get("mobile");
        String smsCode = (String) data.get("smsCode");

        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(smsCode)) {
            sendError("user-mobile-login", -10000, "mobile or smsCode is empty");
            return true;
        }

        Map<String, Object> postData = new HashMap<>();
        postData.put("gameId", mConfig.GameID);
        postData.put("deviceId", getDeviceID());
        postData.put("tp", "app-mobile");
        postData.put("mobile", mobile);
        postData.put("smsCode", smsCode);
        if (!TextUtils.isEmpty(mConfig.channel)) {
            postData.put("channel", mConfig.channel);
        }

        String deviceImei = SystemUtils.getDeviceImei(mContainerAct);
        if (!TextUtils.isEmpty(deviceImei)) {
            postData.put("hardwareId", deviceImei);
        }

        String host = HostUtils.getUserCenterHost(mConfig);
        String url = host + "/ucenter-app-server/api/v1/login";
        httpHelper.postJSON(url, postData, new HttpHandler() {
            @Override
            public void success(Map res) {
                onUserLogin(res, "user-mobile-login", true, false);
            }

            @Override
            public void fail(Map res) {
                onError(res, "user-mobile-login", -10001);
            }
        });

        return true;
    }

    /**
     * Registers an account and, with isAutoLogin set, treats the response as a login that replaces
     * any current user. Name and password are required (-10000). When Utils.isMobile judges the
     * name to be a mobile number, an SMS code is also required (-10101). A code given with a
     * non-mobile name is still sent as verifyCode.
     */
    private boolean handleAccountRegister(Map data, ICommandProxy proxy) {
        String accountName = SafeMap.transformTo(data, "accountName", null);
        String accountPwd = SafeMap.transformTo(data, "accountPwd", null);
        if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(accountPwd)) {
            sendError("user-account-register", -10000, "account's name or account's password is empty");
            return true;
        }

        String smsCode = SafeMap.transformTo(data, "smsCode", null);
        if (Utils.isMobile(accountName) && TextUtils.isEmpty(smsCode)) {
            sendError("user-account-register", -10101, "smsCode is empty");
            return true;
        }

        Map<String, Object> postData = new HashMap<>();
        postData.put("gameId", mConfig.GameID);
        postData.put("deviceId", getDeviceID());
        postData.put("accountNum", accountName);
        postData.put("accountPassword", accountPwd);
        postData.put("isAutoLogin", true);
        if (!TextUtils.isEmpty(smsCode)) {
            postData.put("verifyCode", smsCode);
        }

        if (!TextUtils.isEmpty(mConfig.channel)) {
            postData.put("channel", mConfig.channel);
        }

        String deviceImei = SystemUtils.getDeviceImei(mContainerAct);
        if (!TextUtils.isEmpty(deviceImei)) {
            postData.put("hardwareId", deviceImei);
        }

        String host = HostUtils.getUserCenterHost(mConfig);
        String url = host + "/ucenter-app-server/api/v1/login/account/number/register";
        httpHelper.postJSON(url, postData, new HttpHandler() {
            @Override
            public void success(Map res) {
                onUserLogin(res, "user-account-register", true, false);
            }

            @Override
            public void fail(Map res) {
                // Registration failures without a server errCode report -20001, unlike the -10001
                // of the login endpoints.
                onError(res, "user-account-register", -20001);
            }
        });
        return true;
    }

    /**
     * Password login with tp app-pwd on the same login endpoint as the visitor, code and mobile
     * flows. Only the tp value and the account fields tell the server which kind it is.
     */
    private boolean handleAccountLogin(Map data, ICommandProxy proxy) {
        String accountName = SafeMap.transformTo(data, "accountName", null);
        String accountPwd = SafeMap.transformTo(data, "accountPwd", null);
        if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(accountPwd)) {
            sendError("user-account-login", -10000, "account's name or account's password is empty");
            return true;
        }

        Map<String, Object> postData = new HashMap<>();
        postData.put("gameId", mConfig.GameID);
        postData.put("deviceId", getDeviceID());
        postData.put("tp", "app-pwd");
        postData.put("accountNum", accountName);
        postData.put("accountPassword", accountPwd);

        if (!TextUtils.isEmpty(mConfig.channel)) {
            postData.put("channel", mConfig.channel);
        }

        String deviceImei = SystemUtils.getDeviceImei(mContainerAct);
        if (!TextUtils.isEmpty(deviceImei)) {
            postData.put("hardwareId", deviceImei);
        }

        String host = HostUtils.getUserCenterHost(mConfig);
        String url = host + "/ucenter-app-server/api/v1/login";
        httpHelper.postJSON(url, postData, new HttpHandler() {
            @Override
            public void success(Map res) {
                onUserLogin(res, "user-account-login", true, false);
            }

            @Override
            public void fail(Map res) {
                onError(res, "user-account-login", -10001);
            }
        });

        return true;
    }

    /**
     * Changes the password of the signed-in user, whose uniqueId comes from the cache or storage.
     * With nobody stored, it replies -10102 before the passwords are checked. On success, the
     * reply carries no data and the response body is only checked for null.
     */
    private boolean handleAccountResetPwd(Map data, ICommandProxy proxy) {
        UserInfo user = getUserInfo();
        if (user == null || TextUtils.isEmpty(user.uniqueId)) {
            sendError("user-account-reset-pwd", -10102, "uniqueId is empty");
            return true;
        }

        String oldPwd = SafeMap.transformTo(data, "oldPwd", null);
        String newPwd = SafeMap.transformTo(data, "newPwd", null);
        // Both the old and the new password must be non-empty. Their values are not compared or
        // checked any further before they are sent.
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
            sendError("user-account-reset-pwd", -10000, "old pwd or new pwd is empty");
            return true;
        }

        Map<String, Object> postData = new HashMap<>();
        postData.put("gameId", mConfig.GameID);
        postData.put("deviceId", getDeviceID());
        postData.put("uniqueId", user.uniqueId);
        postData.put("accountOldPassword", oldPwd);
        postData.put("accountNewPassword", newPwd);

        String host = HostUtils.getUserCenterHost(mConfig);
        String url = host + "/ucenter-app-server/api/v1/login/account/number/resetPass";
        httpHelper.postJSON(url, postData, new HttpHandler() {
            @Override
            public void success(Map res) {
                if (res == null) {
                    sendError("user-account-reset-pwd", -20001, "response is null");
                    return;
                }

                sendSuccess("user-account-reset-pwd", null);
            }

            @Override
            public void fail(Map res) {
                onError(res, "user-account-reset-pwd", -20001);
            }
        });

        return true;
    }

    /**
     * Sets a new password through a verification code, sent with verifyCodeTp resetPass. The
     * account name, code and new password are all required and are cast straight from the map. No
     * signed-in user is needed, unlike in handleAccountResetPwd.
     */
    private boolean handleAccountRetrievePwd(Map data, ICommandProxy proxy) {
        String accountName = (String) data.get("accountName");
        String verifyCode = (String) data.get("verifyCode");
        String newAccountPwd = (String) data.get("newPwd");

        if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(verifyCode) || TextUtils.isEmpty(newAccountPwd)) {
            sendError("user-account-retri-pwd", -10000, "account or verifycode or new password is empty");
            return true;
        }

        Map<String, Object> postData = new HashMap<>();
        postData.put("gameId", mConfig.GameID);
        postData.put("deviceId", getDeviceID());
        postData.put("accountNum", accountName);
        postData.put("verifyCode", verifyCode);
        postData.put("verifyCodeTp", "resetPass");
        postData.put("accountPassword", newAccountPwd);

        String host = HostUtils.getUserCenterHost(mConfig);
        String url = host + "/ucenter-app-server/api/v1/login/account/number/getbackPass";
        httpHelper.postJSON(url, postData, new HttpHandler() {
            @Override
            public void success(Map res) {
                if (res == null) {
                    sendError("user-account-retri-pwd", -20001, "respons is null");
                    return;
                }

                sendSuccess("user-account-retri-pwd", null);
            }

            @Override
            public void fail(Map res) {
                onError(res, "user-account-retri-pwd", -20001);
            }
        });

        return true;
    }

    /**
     * Asks the server to send a verification code. verifyCodeType is passed through as
     * verifyCodeTp. For example, a caller about to retrieve a password would pass resetPass, the
     * type handleAccountRetrievePwd sends with the code.
     */
    private boolean handleSendVerifyCode(Map data, ICommandProxy proxy) {
        String account = (String) data.get("account");
        String verifyCodeType = (String) data.get("verifyCodeType");
        // If either value is empty, it replies -10000, and no request is made.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(verifyCodeType)) {
            sendError("user-send-verify-code", -10000, "account or verify type is empty");
            return true;
        }

        Map<String, Object> postData = new HashMap<>();
        postData.put("gameId", mConfig.GameID);
        postData.put("deviceId", getDeviceID());
        postData.put("accountNum", account);
        postData.put("verifyCodeTp", verifyCodeType);

        String host = HostUtils.getUserCenterHost(mConfig);
        String url = host + "/ucenter-app-server/api/v1/login/verify/code";
        httpHelper.postJSON(url, postData, new HttpHandler() {
            @Override
            public void success(Map res) {
                if (res == null) {
                    sendError("user-send-verify-code", -20001, "respons is null");
                    return;
                }
                sendSuccess("user-send-verify-code", null);
            }

            @Override
            public void fail(Map res) {
                onError(res, "user-send-verify-code", -20001);
            }
        });

        return true;
    }

    /**
     * Records a login that was completed outside this class: the caller supplies the token and
     * userInfo, and no server call is made. An empty token or null userInfo is skipped on its own,
     * so the earlier stored value remains. There is no user-switch check here; the event carries
     * the incoming map as it is.
     */
    private boolean handleOnUserLogin(Map data, ICommandProxy proxy) {
        Map userInfo = SafeMap.transformTo(data, "userInfo", null);
        String token = SafeMap.transformTo(data, "token", null);
        Log.d(TAG, "JS login info" + userInfo);
        // 保存token
        saveTokenToStorage(token);
        // 保存userInfo
        saveUserInfoToStorage(userInfo);
        EventBus.getInstance().notify("EVENT_USER_LOGINED", data);

        sendSuccess("on_user_logined", null);
        return true;
    }

    /**
     * Finishes a login held in mTempUserRes. If the cached user already has the requested
     * uniqueId, it succeeds at once. Otherwise a held response must exist and its userInfo must
     * carry the same uniqueId, or it replies -20001.
     */
    private boolean handleSwitchUser(Map data, ICommandProxy proxy) {
        String uniqueId = SafeMap.transformTo(data, "uniqueId", null, String.class);
        UserInfo currentUser = getUserInfo();
        if (currentUser != null && currentUser.uniqueId.equals(uniqueId)) {
            // 用户已经登录
            sendSuccess("switch-user", null);
            return true;
        }

        if (mTempUserRes == null) {
            sendError("switch-user", -20001, "user is empty");
            return true;
        }

        // The held response is converted again here, so its userInfo is read the same way
        // onUserLogin read it when it held the response.
        UserInfo userInfo = UserInfo.transFormToUserInfo(SafeMap.transformTo(mTempUserRes, "userInfo", null));

        if (userInfo != null && userInfo.uniqueId.equals(uniqueId)) {
            // Replayed with forceSwitchUser true so that the uniqueId comparison that held it is
            // skipped, and with saveDeviceID true so that any deviceId it carries is stored.
            onUserLogin(mTempUserRes, "switch-user", true, true);
            // Cleared after the replay, so a held response completes only once. On a mismatch it
            // is kept for a later attempt.
            mTempUserRes = null;
        } else {
            sendError("switch-user", -20001, "user match failed");

        }

        return true;
    }

    /**
     * Updates the cache and storage together so that getUserInfo and the stored copy agree. A null
     * map leaves both unchanged.
     */
    private void saveUserInfoToStorage(Map userInfo) {
        if (userInfo != null) {
            mUserInfo = UserInfo.transFormToUserInfo(userInfo);

            storager.setStorage("__app_sdk_UserInfo", userInfo);
        }
    }

    /**
     * Returns the cached user or, on first use, loads it from storage and caches it. It returns
     * null when neither exists. Nothing in this class sets the cache back to null, so once loaded
     * it changes only when a later save replaces it.
     */
    private UserInfo getUserInfo() {
        if (mUserInfo != null) {
            return mUserInfo;
        }

        Map userMap = storager.getStorage("__app_sdk_UserInfo");
        if (userMap != null) {
            mUserInfo = UserInfo.transFormToUserInfo(userMap);
            return mUserInfo;
        }

        return null;
    }

    /**
     * Stores the token wrapped in a one-entry map. That is the same shape handleTokenLogin later
     * reads back and posts. An empty token leaves the token stored before it in place.
     */
    private void saveTokenToStorage(String token) {
        Log.d(TAG, "JS set token " + token);
        if (TextUtils.isEmpty(token)) {
            return;
        }

        Map tokenInfo = new HashMap();
        tokenInfo.put("token", token);
        storager.setStorage("__app_sdk_TokenInfo", tokenInfo);
    }

    private Map getTokenFromStorage() {
        return storager.getStorage("__app_sdk_TokenInfo");
    }

    /**
     * Builds the error command through CommandUtil and sends it through mProxy, so digest must
     * have run at least once before any reply is possible.
     */
    private void sendError(String action, int code, String msg) {
        Command cmd = CommandUtil.buildError(action, code, msg);
        mProxy.sendCommand(cmd);
    }

    private void sendSuccess(String action, Map data) {
        Command cmd = CommandUtil.build(action, data);
        mProxy.sendCommand(cmd);
    }

    /**
     * Shared success path for logins. A null body, needLogin set to true, or userInfo that is
     * missing or cannot be converted all reply -10001. With saveDeviceID, a deviceId in the user
     * info is stored before the switch check. The login is accepted when it is forced, when nobody
     * is signed in, or when the same uniqueId returns. Otherwise the response is held.
     */
    private void onUserLogin(Map result, String action, boolean forceSwitchUser, boolean saveDeviceID) {
        if (result == null) {
            sendError(action, -10001, "response is null");
            return;
        }
        Map userInfo = SafeMap.transformTo(result, "userInfo", null);
        boolean needLogin = SafeMap.transformTo(result, "needLogin", false);
        String token = SafeMap.transformTo(result, "token", null);
        UserInfo usr = UserInfo.transFormToUserInfo(userInfo);
        Log.d(TAG, "JS login info" + userInfo);
        if (needLogin || userInfo == null || usr == null) {
            sendError(action, -10001, "need login");
            return;
        }

        // Only the token-login and switch-user paths pass true here. A non-empty deviceId from the
        // server then replaces the local ID that later requests read through getDeviceID.
        if (saveDeviceID) {
            // 保存deviceID
            String deviceID = SafeMap.transformTo(userInfo, "deviceId", null);
            if (!TextUtils.isEmpty(deviceID)) {
                DeviceUtils.setDeviceID(mContext, deviceID);
            }
        }

        UserInfo currentUser = getUserInfo();

        // Example: with user A stored, a visitor login that returns B is forced and replaces A. A
        // code login without forceSwitchUser that returns B goes to the else branch instead. If
        // the login returns A again, it is accepted either way.
        if (forceSwitchUser || currentUser == null || currentUser.uniqueId.equals(usr.uniqueId)) {
            // 保存token
            saveTokenToStorage(token);
            // 保存userInfo
            saveUserInfoToStorage(userInfo);

            // Storage is updated before the event and the reply, so a listener that calls
            // getUserInfo sees the new user.
            EventBus.getInstance().notify("EVENT_USER_LOGINED", result);
            sendSuccess(action, userInfo);
        } else {
            // Only one response is held at a time, so a newer conflict replaces an older held one.
            // The reply carries -10003 with the new user's info in extra, and nothing is stored
            // yet.
            mTempUserRes = result;
            Command errCmd = CommandUtil.buildError(action, -10003, "account has been taken");
            errCmd.extra = userInfo;
            mProxy.sendCommand(errCmd);
        }
    }

    /**
     * Reads errCode as any Number and converts it to int. When it is absent, the handler's default
     * code is used instead. errMsg is passed through as it is and may be null.
     */
    private void onError(Map result, String action, int defaultError) {
        Number errCode = (Number) result.get("errCode");
        String errMsg = (String) result.get("errMsg");
        sendError(action, errCode == null ? defaultError : errCode.intValue(), errMsg);
    }
}
