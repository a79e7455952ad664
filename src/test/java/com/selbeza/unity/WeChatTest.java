/*
 * Checks the WeChat paths of the SDK against a simulated WeChat app. It covers whether WeChat
 * counts as installed, and login by trading the auth code that WXEntryActivity receives. It also
 * covers the errors when WeChat is missing, denies or never answers, the various shares,
 * mini-program launch, and a WeChat login that meets a different logged-in user. Results reach the
 * game as Unity messages read with unity(). weChatRequest gives the intent the SDK sent to WeChat,
 * whose extras the tests check.
 */
package com.selbeza.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import com.lanbero.gamesdk.AppSDK;
import com.lanbero.gamesdk.common.UserInfo;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class WeChatTest extends AppTestBase {

    /**
     * Builds the auth answer WeChat sends back, with the given error code and auth code.
     */
    private static SendAuth.Resp auth(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    /**
     * userInfo in a login result is itself a JSON string, so it is parsed a second time.
     */
    private static JSONObject userOf(JSONObject result) throws Exception {
        return new JSONObject(result.getString("userInfo"));
    }

    @Test
    public void weChatIsInstalledOnlyWhenItsPackageIs() {
        launchAndInit();
        // Without WeChat's package the answer is the string false.
        assertEquals("false", SDKManager.IsWxAppInstalled());
        installWeChat();
        assertEquals("true", SDKManager.IsWxAppInstalled());
    }

    @Test
    public void weChatLoginTradesTheCodeForAUser() throws Exception {
        launchAndInit();
        installWeChat();
        SDKManager.WechatLogin();
        // The request asks WeChat for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", weChatRequest().getStringExtra("wx_scope"));

        // The entry activity finishes after handing the answer on.
        Activity entry = weChatAnswers(auth(BaseResp.ErrCode.ERR_OK, "code-17"), WXEntryActivity.class);
        assertTrue(entry.isFinishing());
        JSONObject result = new JSONObject(unity("WechatLoginResult"));
        assertEquals("app-we", userOf(result).getString("loginPlatform"));
        // A successful login has no error field, and its user's loginPlatform is app-we.
        assertTrue(!result.has("error"));
    }

    @Test
    public void aDeniedOrMissingAnswerEndsTheLoginWithItsError() throws Exception {
        launchAndInit();
        SDKManager.WechatLogin();
        // Without WeChat installed, the login ends with -20003 straight away.
        assertEquals(-20003, new JSONObject(unity("WechatLoginResult")).getInt("error"));

        installWeChat();
        SDKManager.WechatLogin();
        weChatAnswers(auth(BaseResp.ErrCode.ERR_AUTH_DENIED, null), WXEntryActivity.class);
        // A denied answer passes WeChat's own error code through.
        assertEquals(BaseResp.ErrCode.ERR_AUTH_DENIED, new JSONObject(unity("WechatLoginResult")).getInt("error"));

        SDKManager.WechatLogin();
        controller.pause();
        controller.resume();
        // The app comes back to the front with no answer, and after 2100 ms more the login ends
        // with -20006.
        pump(2100);
        assertEquals(-20006, new JSONObject(unity("WechatLoginResult")).getInt("error"));
    }

    @Test
    public void sharesAreHandedToWeChat() throws Exception {
        launchAndInit();
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The argument is the image path and the scene, separated by |.
        SDKManager.wechatImgShare(image.getPath() + "|0");
        assertEquals("no WeChat", "false", unity("OnShareComplete"));

        installWeChat();
        SDKManager.wechatImgShare(image.getPath() + "|0");
        assertEquals("true", unity("OnShareComplete"));
        assertEquals(0, weChatRequest().getIntExtra("wx_scene", -1));
        // A missing file fails the share even with WeChat installed.
        SDKManager.wechatImgShare(image.getPath() + ".missing|0");
        assertEquals("false", unity("OnShareComplete"));
        // A link share takes the url first, then further |-separated fields; the scene is 1 here.
        SDKManager.wechatUrlShare("https://game.example/invite|1|Come|Play with me");
        assertEquals("true", unity("OnShareComplete"));
        Intent request = weChatRequest();
        assertEquals("https://game.example/invite", request.getStringExtra("wx_webpageUrl"));
        // No thumbnail is passed, so its bytes come from the app icon.
        assertTrue("thumbnail from the app icon", request.getByteArrayExtra("wx_thumbData").length > 0);

        Reply<Object> text = new Reply<>();
        AppSDK.wechatTextShare("hello", 0, text);
        assertEquals(0, text.code());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Reply<Object> base64 = new Reply<>();
        AppSDK.wechatImgShareByBase64(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), 1, base64);
        assertEquals(0, base64.code());
        Reply<Object> path = new Reply<>();
        AppSDK.wechatImgPathShare(image.getPath(), 0, path);
        assertEquals(0, path.code());
        // A path share hands the path itself to WeChat.
        assertEquals(image.getPath(), weChatRequest().getStringExtra("wx_imagePath"));
    }

    @Test
    public void miniProgramLaunchesOnlyWithWeChat() {
        launchAndInit();
        SDKManager.LaunchMiniProgram("pages/index?from=game");
        // The mini program launches only once WeChat is present, and its path goes to WeChat as
        // given.
        assertEquals("false", unity("LaunchMiniProgramResult"));
        installWeChat();
        SDKManager.LaunchMiniProgram("pages/index?from=game");
        assertEquals("true", unity("LaunchMiniProgramResult"));
        assertEquals("pages/index?from=game", weChatRequest().getStringExtra("wx_path"));
    }

    @Test
    public void anotherWeChatUserConflictsUntilTheGameSwitchesToItAndThenBuys() throws Exception {
        launchAndInit();
        installWeChat();
        SDKManager.SDKLogin();
        String visitor = new JSONObject(unity("UserLoginResult")).getString("uniqueId");
        SDKManager.StartPurchase("goods,2");
        // The visitor's order names the visitor.
        assertTrue(line("gameserver order ").endsWith(" user=" + visitor));

        SDKManager.WechatLogin();
        weChatAnswers(auth(BaseResp.ErrCode.ERR_OK, "code-other"), WXEntryActivity.class);
        JSONObject result = new JSONObject(unity("WechatLoginResult"));
        // The WeChat code belongs to another user, so the login answers -10003 and the current
        // user stays the visitor.
        assertEquals(-10003, result.getInt("error"));
        String weChatUser = userOf(result).getString("uniqueId");
        assertEquals(visitor, AppSDK.getUserInfo().uniqueId);

        SDKManager.WechatSwitchUser("someone-else");
        // Switching to an id that the conflict did not return is refused.
        assertEquals("false", unity("WechatSwitchResult"));
        SDKManager.WechatSwitchUser(weChatUser);
        assertEquals("true", unity("WechatSwitchResult"));
        UserInfo current = AppSDK.getUserInfo();
        assertEquals(weChatUser, current.uniqueId);
        SDKManager.StartPurchase("goods,2");
        // After the switch, new orders go to the WeChat user.
        assertTrue("the order is the new user's", line("gameserver order ").endsWith(" user=" + weChatUser));
    }
}
