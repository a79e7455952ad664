/*
 * Drives the real-name and minor-protection flows on a launched game. It covers the real-name
 * screen's input checks and server binding, the state and show answers sent to Unity, the
 * listener's ask and warning calls, curfew and daily-cap alerts for minors, and the record-login
 * screen's age checks. Tests set the local hour by moving the default time zone, which restoreZone
 * puts back after each test. Online time is written straight into storage under the key the SDK
 * reads. restartTestGame stops the activity and launches again without clearing storage, so the
 * new start sees what the earlier one stored.
 */
package com.selbeza.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanbero.gamesdk.AppSDK;
import com.lanbero.gamesdk.common.RealNameAuthListener;
import com.lanbero.gamesdk.common.UserInfo;
import com.lanbero.gamesdk.common.utils.StorageUtil;
import com.lanbero.gamesdk.plugin.recordlogin.LoginView;
import com.lanbero.gamesdk.plugin.recordlogin.R;
import com.lanbero.gamesdk.plugin.recordlogin.RealNameView;
import com.lanbero.gamesdk.plugin.recordlogin.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class RealNameTest extends AppTestBase {
    /**
     * Real-naming with this id gives the birthday 19900307, as the record-login test reads back
     * from the server's answer.
     */
    private static final String ADULT_ID = "110105199003071239";
    private static final String MINOR_BIRTHDAY = "20120601";
    // born 2012-06-01, printed with an upper-case check character
    private static final String MINOR_ID = "11010520120601009X";
    /**
     * Kept so that restoreZone can undo localHour, which changes the JVM-wide default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Levels passed to onWarning, in call order.
     */
    private final List<Integer> warnings = new ArrayList<>();
    private int askedToRealName;
    /**
     * Counts each real-name request and records each warning level for the tests to assert on.
     */
    private final RealNameAuthListener listener = new RealNameAuthListener() {
        @Override
        public boolean onRealNameAuth() {
            askedToRealName++;
            return true;
        }

        @Override
        public void onUserAuthed(String birthDay) {
        }

        @Override
        public boolean onWarning(int level, String message) {
            warnings.add(level);
            return true;
        }
    };

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Moves the device's clock into a time zone where it is now this hour.
     */
    private static void localHour(int hour) {
        // Only the hour of the current UTC time is used; minutes are left as they are.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Java's % keeps the sign, so the offset is taken mod 24 twice to land in 0..23. For hour
        // 2 at 20 UTC: (2 - 20) % 24 = -18, then +24 = 6, then % 24 = 6, giving GMT+6.
        int offset = ((hour - utcHour) % 24 + 24) % 24;
        // Offsets above 12 become negative, so the zone id stays within -11..+12. For hour 2 at 5
        // UTC the offset 21 becomes GMT-3, and 5 - 3 = 2.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
    }

    private <T extends View> T onTop(Class<T> type) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Children are scanned from the last one, which is drawn on top, so the newest matching
        // screen is returned; null means none of that type is showing.
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (type.isInstance(decor.getChildAt(i))) {
                return type.cast(decor.getChildAt(i));
            }
        }
        return null;
    }

    private static void fill(View form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    private static String alert() {
        // Waits only until some alert exists. If one was shown earlier, the latest dialog is read
        // at once.
        await("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Ends the app and starts a new process of it, which finds what the last one stored.
     */
    private void restartTestGame() throws Exception {
        // The activity goes through pause, stop and destroy in that order, as on a real exit.
        controller.pause().stop().destroy();
        // Lifecycle callbacks that the previous run registered on the shared Application object
        // are cleared, so they don't react to the new activity.
        Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacks.setAccessible(true);
        ((List<?>) callbacks.get(RuntimeEnvironment.getApplication())).clear();
        // Static state is reset but app storage is not. The tests below rely on that for stored
        // online time and the stored user.
        resetStatics();
        launchTestGame();
    }

    /**
     * Opens the record-login screen and logs in on it.
     */
    private LoginView recordLogin(String user, String password, Reply<UserInfo> answer) {
        // The screen is looked up right after the show call. The answer reply receives the login
        // result.
        AppSDK.recordLoginShow(0, answer);
        LoginView screen = onTop(LoginView.class);
        fill(screen, R.id.rlogin_et_username, user);
        fill(screen, R.id.rlogin_et_psw, password);
        screen.findViewById(R.id.rlogin_btn_login).performClick();
        return screen;
    }

    /**
     * Registers an account and real-names it with this id card; the game's next SDKLogin brings
     * the real name and birthday from the server.
     */
    private static String realNamedAccount(String name, String idCard) {
        Reply<UserInfo> account = new Reply<>();
        // Registering leaves the new account logged in, so the bind below applies to it; binding
        // with no user fails with -80001.
        AppSDK.accountRegister(name, "pw", null, account);
        assertEquals(0, account.code());
        Reply<Boolean> bound = new Reply<>();
        AppSDK.bindUserRealNameAuth("张三", idCard, bound);
        assertEquals(0, bound.code());
        return account.extra.uniqueId;
    }

    private static void sdkLogin() {
        // Each login's UserLoginResult is read here so the login has finished before the test goes
        // on.
        SDKManager.SDKLogin();
        unity("UserLoginResult");
    }

    private static void onlineToday(String uniqueId, long millis) {
        // Stores today's online time for the user in milliseconds, as JSON with day and online
        // fields. The day comes from Utils.getNowDayStr so the record counts as today. The Test_
        // prefix matches the test environment that cysgj-test selects.
        StorageUtil.setStorage("Test_rLoginOnlineInfo_" + uniqueId,
                "{\"day\":\"" + Utils.getNowDayStr() + "\",\"online\":" + millis + "}", RuntimeEnvironment.getApplication());
    }

    private void launchTestGame() {
        launch();
        // cysgj-test puts the SDK into its test environment, where config().env is 1.
        SDKManager.SDKInit(INIT_JSON.replace("cysgj-tttf-a", "cysgj-test"));
    }

    @Test
    public void theRealNameScreenChecksItsInputThenBindsTheUser() throws Exception {
        launchAndInit();
        sdkLogin();
        SDKManager.checkUserRealNameAuth();
        // The user is logged in but not yet real-named.
        assertEquals("false", unity("RealNameState"));

        SDKManager.showRealNameView();
        RealNameView screen = onTop(RealNameView.class);
        // The force bottom view is visible on this screen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlogin_layout_force_realname_bottom_view).getVisibility());
        screen.findViewById(R.id.rlogin_rn_btn_submit).performClick();
        // Submitting with both fields empty is refused with an alert before anything is sent.
        assertEquals("请输入姓名和身份证号码", alert());
        fill(screen, R.id.rlogin_rn_et_realname, "张三");
        // A ten-character id fails the format check, and the screen stays open.
        fill(screen, R.id.rlogin_rn_et_idcard, "1101051990");
        screen.findViewById(R.id.rlogin_rn_btn_submit).performClick();
        assertEquals("身份证格式错误", alert());
        assertNotNull(onTop(RealNameView.class));

        fill(screen, R.id.rlogin_rn_et_idcard, ADULT_ID);
        screen.findViewById(R.id.rlogin_rn_btn_submit).performClick();
        // A valid id closes the screen and sends true as RealNameShow.
        assertEquals("true", unity("RealNameShow"));
        await("the screen to close", () -> onTop(RealNameView.class) == null);
        SDKManager.checkUserRealNameAuth();
        assertEquals("true", unity("RealNameState"));
        SDKManager.showRealNameView();
        // Showing the screen again for a real-named user answers true at once and opens no screen.
        assertEquals("already real-named", "true", unity("RealNameShow"));
        assertNull(onTop(RealNameView.class));
    }

    @Test
    public void aWrongIdCardIsRefusedByTheServerAndCloseGivesFalse() {
        launchAndInit();
        sdkLogin();
        SDKManager.showRealNameView();
        RealNameView screen = onTop(RealNameView.class);
        fill(screen, R.id.rlogin_rn_et_realname, "张三");
        // Only the last character differs from ADULT_ID, so the local format check passes and the
        // refusal alert comes from the server.
        fill(screen, R.id.rlogin_rn_et_idcard, ADULT_ID.substring(0, 17) + "0");
        screen.findViewById(R.id.rlogin_rn_btn_submit).performClick();
        await("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "实名认证失败，请填写真实信息".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // Closing after a refusal reports false to Unity.
        screen.findViewById(R.id.rlogin_rn_btn_close).performClick();
        assertEquals("false", unity("RealNameShow"));
    }

    @Test
    public void withoutAUserTheRealNameStateIsFalse() {
        launchAndInit();
        SDKManager.checkUserRealNameAuth();
        assertEquals("false", unity("RealNameState"));
    }

    @Test
    public void bindingChecksUserAndInputThenAsksTheServer() {
        launchAndInit();
        // Before any login, real-name mode is off.
        assertFalse(AppSDK.isNeedRealNameAuth());
        Reply<Boolean> noUser = new Reply<>();
        AppSDK.bindUserRealNameAuth("张三", ADULT_ID, noUser);
        // -80001 is the answer when no user is logged in.
        assertEquals(-80001, noUser.code());

        sdkLogin();
        assertTrue("the server's login answer turns real-name mode on", AppSDK.isNeedRealNameAuth());
        Reply<Boolean> empty = new Reply<>();
        AppSDK.bindUserRealNameAuth("", ADULT_ID, empty);
        // An empty name gives -20001.
        assertEquals(-20001, empty.code());
        Reply<Boolean> malformed = new Reply<>();
        AppSDK.bindUserRealNameAuth("张三", "1101051990030712", malformed);
        // A sixteen-character id gives -80002.
        assertEquals(-80002, malformed.code());

        Reply<Boolean> bound = new Reply<>();
        AppSDK.bindUserRealNameAuth("张三", ADULT_ID, bound);
        assertEquals(0, bound.code());
        assertTrue(bound.extra);
    }

    @Test
    public void aVisitorPastTheVisitorCapMustRealNameThoughTheGameResumedBeforeLogin() throws Exception {
        launchTestGame();
        // A pause and resume before any login must not stop the later visitor check.
        controller.pause().resume();
        SDKManager.SDKLogin();
        String visitor = new JSONObject(unity("UserLoginResult")).getString("uniqueId");
        // The fresh visitor has no stored online time yet, so no real-name screen appears.
        assertTrue(AppSDK.isNeedRealNameAuth());
        assertNull(onTop(RealNameView.class));

        // Three minutes (180000 ms) of today's play are stored for the visitor. After the restart,
        // logging in opens the forced real-name screen.
        onlineToday(visitor, 180000);
        restartTestGame();
        sdkLogin();
        await("the real-name screen", () -> onTop(RealNameView.class) != null);
        RealNameView screen = onTop(RealNameView.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlogin_layout_force_realname_bottom_view).getVisibility());
    }

    @Test
    public void anAccountWithoutRealNameIsAskedOnceAfterItsLogin() {
        launchAndInit();
        AppSDK.setRealNameAuthListener(listener);
        Reply<UserInfo> login = new Reply<>();
        AppSDK.accountRegister("realname-asked", "pw", null, login);
        assertEquals(0, login.code());
        // Registering logs the new account in, and the listener is asked exactly once.
        assertEquals(1, askedToRealName);
    }

    @Test
    public void aGameWithRealNameOffAsksNothing() {
        // The server answers this game id with real-name turned off.
        server.turnOffRealName("cysgj-tttf-off");
        launch();
        SDKManager.SDKInit(INIT_JSON.replace("cysgj-tttf-a", "cysgj-tttf-off"));
        AppSDK.setRealNameAuthListener(listener);
        Reply<UserInfo> login = new Reply<>();
        AppSDK.accountRegister("realname-off", "pw", null, login);
        assertEquals(0, login.code());
        assertEquals(0, askedToRealName);
        assertFalse(AppSDK.isNeedRealNameAuth());
    }

    @Test
    public void aMinorLoggedInDuringTheCurfewGetsOneWarningAlert() {
        launchTestGame();
        // The local hour becomes 2, inside the curfew.
        localHour(2);
        realNamedAccount("minor-night", MINOR_ID);
        sdkLogin();
        SDKManager.tryStartRealNameAuth();
        assertTrue(alert().contains("22"));
        // Even after 100 ms more, only one dialog has been shown, so the warning is not repeated.
        pump(100);
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void aMinorIsWarnedPastTheDailyCap() {
        launchTestGame();
        localHour(12);
        AppSDK.setRealNameAuthListener(listener);
        // Twelve minutes (720000 ms) played today at noon puts the minor past the daily cap.
        // onWarning must be called once, with level 2.
        onlineToday(realNamedAccount("minor-cap", MINOR_ID), 720000);
        sdkLogin();
        assertEquals(Arrays.asList(2), warnings);
    }

    @Test
    public void anAdultIsNotTracked() {
        launchTestGame();
        localHour(2);
        AppSDK.setRealNameAuthListener(listener);
        String adult = realNamedAccount("adult-night", ADULT_ID);
        sdkLogin();
        assertTrue(warnings.isEmpty());
        // No online record is written for an adult.
        assertNull(StorageUtil.getStorage("Test_rLoginOnlineInfo_" + adult, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void tryStartRealNameAuthWarnsTheStoredMinorAtTheNextStartDuringTheCurfew() throws Exception {
        launchTestGame();
        localHour(12);
        AppSDK.setRealNameAuthListener(listener);
        realNamedAccount("minor-later", MINOR_ID);
        sdkLogin();

        // The hour moves to 2 before the restart, so the new start finds the stored minor inside
        // the curfew.
        localHour(2);
        restartTestGame();
        SDKManager.tryStartRealNameAuth();
        assertTrue(alert().contains("22"));
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void theRecordLoginScreenChecksTheAccountThenRealNames() throws Exception {
        launchAndInit();
        Reply<UserInfo> login = new Reply<>();
        LoginView screen = recordLogin("1", "654321", login);
        // A wrong password for account 1 is refused with an alert.
        assertEquals("账号或密码错误", alert());

        fill(screen, R.id.rlogin_et_psw, "123456");
        screen.findViewById(R.id.rlogin_btn_login).performClick();
        // With the right password, the login moves on to the real-name screen.
        RealNameView realName = onTop(RealNameView.class);
        fill(realName, R.id.rlogin_rn_et_realname, "张三");
        fill(realName, R.id.rlogin_rn_et_idcard, ADULT_ID);
        realName.findViewById(R.id.rlogin_rn_btn_submit).performClick();
        assertEquals(0, login.code());
        // originData holds the server's JSON: the uniqueId, the birthday taken from the id card,
        // the game id and a device id.
        JSONObject answer = new JSONObject(login.extra.originData);
        assertEquals("1", answer.getString("uniqueId"));
        assertEquals("19900307", answer.getString("birthDay"));
        assertEquals("cysgj-tttf-a", answer.getString("gameId"));
        assertTrue(answer.has("deviceId"));
        await("the screens to close", () -> onTop(LoginView.class) == null && onTop(RealNameView.class) == null);
    }

    @Test
    public void theRecordLoginScreenTurnsAwayYoungPlayersAndTheCurfew() {
        launchAndInit();
        // Stored real-name records give account 2 a birthday in 2022 and account 3 the minor's
        // birthday. The keys use the Prod_ prefix of the default game.
        StorageUtil.setStorage("Prod_realname_2", "{\"birthDay\":\"20220101\"}", RuntimeEnvironment.getApplication());
        StorageUtil.setStorage("Prod_realname_3", "{\"birthDay\":\"" + MINOR_BIRTHDAY + "\"}", RuntimeEnvironment.getApplication());
        Reply<UserInfo> young = new Reply<>();
        recordLogin("2", "123456", young);
        // Account 2 is refused with 8100 at the current hour; account 3 gets the same code once
        // the hour is 2.
        assertEquals(8100, young.code());
        assertTrue(alert().contains("未满8岁"));

        localHour(2);
        Reply<UserInfo> night = new Reply<>();
        recordLogin("3", "123456", night);
        assertEquals(8100, night.code());
    }
}
