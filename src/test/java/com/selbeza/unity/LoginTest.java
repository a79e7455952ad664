/*
 * Tests login and account flows against the local game server. It covers visitor and token login
 * through SDKManager.SDKLogin, a server that refuses connections, and account and mobile
 * registration, login and password reset through AppSDK. Verify codes are read from the text
 * messages the server prints. It also checks the input tests made before any request and a login
 * pushed in by the game. Results arrive either as UserLoginResult game messages or through Reply
 * objects, whose code() waits for the answer.
 */
package com.selbeza.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.example.gameserver.GameServer;
import com.lanbero.gamesdk.AppSDK;
import com.lanbero.gamesdk.GameSDK;
import com.lanbero.gamesdk.common.UserInfo;
import com.lanbero.gamesdk.common.utils.DeviceUtils;
import com.lanbero.gamesdk.common.utils.HostUtils;
import com.lanbero.gamesdk.common.utils.StorageUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public class LoginTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void sdkLoginIsAVisitorFirstThenTheStoredToken() throws Exception {
        launchAndInit();
        SDKManager.SDKLogin();
        // The first login on a new install is a visitor login tied to the cached device id.
        JSONObject visitor = new JSONObject(unity("UserLoginResult"));
        assertEquals("app-visitor", visitor.getString("loginPlatform"));
        String deviceId = DeviceUtils.getCacheDeviceID(app);
        assertEquals(deviceId, visitor.getString("deviceID"));

        // Without the device id a visitor login would make a new user: the token keeps the same one.
        DeviceUtils.clearDeviceID(app);
        SDKManager.SDKLogin();
        assertEquals(visitor.getString("uniqueId"), new JSONObject(unity("UserLoginResult")).getString("uniqueId"));
        assertEquals("token login restores the user's device id", deviceId, DeviceUtils.getCacheDeviceID(app));
    }

    @Test
    public void aServerThatRefusesEndsInAnEmptyLoginResult() throws Exception {
        // Starting and then stopping a server gives an address with nothing listening. It is set
        // after the base setup, and launchAndInit picks it up.
        GameServer down = GameServer.start();
        down.stop();
        System.setProperty(HostUtils.HOST_PROPERTY, down.baseUrl());
        launchAndInit();
        SDKManager.SDKLogin();
        // The failure still reaches the game, as an empty result and not as a missing message.
        assertEquals("", unity("UserLoginResult"));
    }

    @Test
    public void anAccountRegistersLogsInOnlyWithItsPasswordAndResetsIt() {
        launchAndInit();
        Reply<UserInfo> registered = new Reply<>();
        // A null verify code is accepted for a plain user name. A mobile number with an empty code
        // is refused in accountCallsCheckTheirInputBeforeAsking.
        AppSDK.accountRegister("player7", "secret", null, registered);
        assertEquals(0, registered.code());

        // Each call gets its own Reply, because a used one would return its old answer at once.
        Reply<UserInfo> wrong = new Reply<>();
        AppSDK.accountLogin("player7", "guess", wrong);
        assertNotEquals(0, wrong.code());
        assertNull(wrong.extra);

        Reply<Void> reset = new Reply<>();
        // Reset acts on the user now logged in, here the one just registered, and needs that
        // user's current password.
        AppSDK.resetAccountPassword("guess", "newer", reset);
        assertNotEquals("reset needs the old password", 0, reset.code());
        reset = new Reply<>();
        AppSDK.resetAccountPassword("secret", "newer", reset);
        assertEquals(0, reset.code());

        Reply<UserInfo> login = new Reply<>();
        AppSDK.accountLogin("player7", "newer", login);
        assertEquals(0, login.code());
        // A matching uniqueId shows the login found the registered account and did not create a
        // new one.
        assertEquals(registered.extra.uniqueId, login.extra.uniqueId);
    }

    @Test
    public void verifyCodesGuardMobileRegistrationLoginAndRetrieval() {
        launchAndInit();
        String mobile = "13800138000";
        String code = verifyCode(mobile, AppSDK.VERIFYCODE_REGISTER_TYPE);

        Reply<UserInfo> badCode = new Reply<>();
        // The wrong code is chosen so that it always differs from the real one.
        AppSDK.accountRegister(mobile, "pw1", "000000".equals(code) ? "111111" : "000000", badCode);
        assertNotEquals(0, badCode.code());
        Reply<UserInfo> registered = new Reply<>();
        AppSDK.accountRegister(mobile, "pw1", code, registered);
        assertEquals(0, registered.code());

        Reply<UserInfo> mobileLogin = new Reply<>();
        AppSDK.mobileLogin(mobile, verifyCode(mobile, AppSDK.VERIFYCODE_LOGIN_TYPE), mobileLogin);
        // mobileLogin with a fresh login code reaches the account registered by code.
        assertEquals(registered.extra.uniqueId, mobileLogin.await().extra.uniqueId);

        Reply<Void> retrieved = new Reply<>();
        // The second argument travels as the verify code, the third as the new password.
        AppSDK.retrieveAccountPassword(mobile, verifyCode(mobile, AppSDK.VERIFYCODE_RESETPWD_TYPE), "pw2", retrieved);
        assertEquals(0, retrieved.code());
        Reply<UserInfo> login = new Reply<>();
        AppSDK.accountLogin(mobile, "pw2", login);
        assertEquals(0, login.code());

        // An unregistered number that logs in by code gets a new account, and that account has no
        // password.
        String other = "13700137000";
        Reply<UserInfo> byCode = new Reply<>();
        AppSDK.mobileLogin(other, verifyCode(other, AppSDK.VERIFYCODE_LOGIN_TYPE), byCode);
        assertEquals(0, byCode.code());
        Reply<UserInfo> noPassword = new Reply<>();
        AppSDK.accountLogin(other, "pw", noPassword);
        assertEquals("an account made by mobile login has no password to match", 10010, noPassword.code());
    }

    /**
     * Asks for a verify code and reads it from the text message the server sent.
     */
    private static String verifyCode(String mobile, String type) {
        Reply<Void> sent = new Reply<>();
        AppSDK.sendVerifyCode(mobile, type, sent);
        assertEquals(0, sent.code());
        // The server prints each text message as a line. What follows the mobile number and type
        // is the code.
        return line("gameserver sms " + mobile + " " + type + " ");
    }

    @Test
    public void accountCallsCheckTheirInputBeforeAsking() {
        // No user has logged in, so reset fails on the client. Each later call is refused for its
        // empty or missing argument.
        launchAndInit();
        Reply<Void> reset = new Reply<>();
        AppSDK.resetAccountPassword("a", "b", reset);
        assertEquals("reset with no user", -10102, reset.code());

        Reply<UserInfo> noCode = new Reply<>();
        AppSDK.accountRegister("13900139000", "pw", "", noCode);
        assertEquals("a mobile number registers only with a code", -10101, noCode.code());

        Reply<UserInfo> empty = new Reply<>();
        AppSDK.accountLogin("", "pw", empty);
        assertEquals(-10000, empty.code());
        Reply<UserInfo> emptyMobile = new Reply<>();
        AppSDK.mobileLogin("13900139000", "", emptyMobile);
        assertEquals(-10000, emptyMobile.code());
        Reply<Void> emptyCode = new Reply<>();
        AppSDK.sendVerifyCode("", AppSDK.VERIFYCODE_LOGIN_TYPE, emptyCode);
        assertEquals(-10000, emptyCode.code());
        Reply<Void> emptyRetrieve = new Reply<>();
        AppSDK.retrieveAccountPassword("player", "", "pw", emptyRetrieve);
        assertEquals(-10000, emptyRetrieve.code());
    }

    @Test
    public void aLoginFromTheGameIsStoredAndClearUserDataClearsIt() {
        launchAndInit();
        SDKManager.SDKLogin();
        // The visitor login is awaited so its message is used up and a device id is cached before
        // the game's own login arrives.
        unity("UserLoginResult");
        Map<String, Object> user = new HashMap<>();
        user.put("uniqueId", "U-game");
        Map<String, Object> login = new HashMap<>();
        login.put("token", "t-game");
        login.put("userInfo", user);
        // The game pushes its login as an on_user_logined message carrying a map, not JSON text.
        GameSDK.getInstance().onMessage("on_user_logined", login);
        assertEquals("U-game", AppSDK.getUserInfo().uniqueId);
        // Only the token is written under the token key, as a JSON object.
        assertEquals("{\"token\":\"t-game\"}", StorageUtil.getStorage("Prod___app_sdk_TokenInfo", app));
        assertNotNull(DeviceUtils.getCacheDeviceID(app));

        // clearUserData removes the cached device id as well as the stored user and token.
        AppSDK.clearUserData();
        assertNull(DeviceUtils.getCacheDeviceID(app));
        assertNull(StorageUtil.getStorage("Prod___app_sdk_UserInfo", app));
        assertNull(StorageUtil.getStorage("Prod___app_sdk_TokenInfo", app));
    }
}
