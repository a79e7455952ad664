/*
 * Shared string constants for the app SDK plugin: command action names matched in processors'
 * digest switches, keys for values kept in SDK storage, and server request paths appended to a
 * host URL. The account paths are built by concatenation on PATH_CODE_LOGIN, so changing that
 * prefix moves each of them with it.
 */
package com.lanbero.gamesdk.plugin.appsdk;

public class Consts {

    /**
     * Action strings must match exactly what a command carries in its action field. OrderProcessor
     * switches on REQ_ACTION_APP_PAY and REQ_ACTION_ORDER_STATUS.
     */
    public static final String REQ_ACTION_USER_GETIMEI = "user-getIMEI";
    public static final String REQ_ACTION_SWITCH_USER = "switch-user";
    public static final String REQ_ACTION_ORDER_STATUS = "order-status";

    //Android native 事件
    public static final String REQ_ACTION_ON_USER_LOGIN = "on_user_logined";

    public static final String REQ_ACTION_USER_VISITORLOGIN = "user-visitorlogin";
    public static final String REQ_ACTION_USER_TOKENLOGIN = "user-tokenlogin";
    public static final String REQ_ACTION_USER_CODELOGIN = "user-codelogin";
    public static final String REQ_ACTION_USER_GETUSERINFO = "user-getuserinfo";

    //账号系统
    public static final String REQ_ACTION_USER_SEND_VERIFY_CODE = "user-send-verify-code";
    public static final String REQ_ACTION_USER_ACCOUNT_LOGIN = "user-account-login";
    public static final String REQ_ACTION_USER_ACCOUNT_REGISTER = "user-account-register";
    public static final String REQ_ACTION_USER_ACCOUNT_RETRIEVE_PWD = "user-account-retri-pwd";
    public static final String REQ_ACTION_USER_ACCOUNT_RESET_PWD = "user-account-reset-pwd";
    public static final String REQ_ACTION_USER_MOBILE_LOGIN = "user-mobile-login";

    //支付
    public static final String REQ_ACTION_APP_PAY = "app-pay";

    /**
     * OrderManager reads the logged-in user map under STORAGE_KEY_USERINFO to add uniqueId to
     * order requests.
     */
    public static final String STORAGE_KEY_TOKEN = "__app_sdk_TokenInfo";
    public static final String STORAGE_KEY_PUSH_ALIAS = "__app_sdk_PushAlias";
    public static final String STORAGE_KEY_USERINFO = "__app_sdk_UserInfo";


    public static final String PATH_CODE_LOGIN = "/ucenter-app-server/api/v1/login";
    /**
     * Example: this resolves to "/ucenter-app-server/api/v1/login/token".
     */
    public static final String PATH_TOKEN_LOGIN = PATH_CODE_LOGIN + "/token";
    public static final String PATH_SEND_VERIFY_CODE = PATH_CODE_LOGIN + "/verify/code";
    public static final String PATH_ACCOUNT_USER_REGISTER = PATH_CODE_LOGIN + "/account/number/register";
    public static final String PATH_ACCOUNT_RETRIEVE_PASSWORD = PATH_CODE_LOGIN + "/account/number/getbackPass";
    public static final String PATH_ACCOUNT_RESET_PASSWORD = PATH_CODE_LOGIN + "/account/number/resetPass";

    /**
     * OrderManager joins these to HostUtils.getPayCenterHost. The basic path creates the order,
     * the pay path creates its payment, and the status path is polled.
     */
    public static final String PATH_BASE_ORDER = "/pay-app-server/api/v1/order/basic";
    public static final String PATH_PAY_ORDER = "/pay-app-server/api/v1/order/pay";
    public static final String PATH_ORDER_STATUS = "/pay-app-server/api/v1/order/status";

}
