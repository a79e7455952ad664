/*
 * Base for Robolectric tests that boot MainActivity as the system would, with a local game server
 * whose address reaches the app through a system property. Setup starts that server once per run,
 * wipes the SDK's static state by reflection and swaps standard output for a catcher that keeps
 * every complete line. Tests then launch the app, drive it and read back game messages and server
 * prints with line, unity, allSent and printed. take removes each line it matches, so a line is
 * read only once. The waiting helpers advance the main looper in 50 ms steps, so both posted work
 * and background threads make progress.
 */
package com.selbeza.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.example.gameserver.GameServer;
import com.lanbero.gamesdk.CompletionHandler;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.utils.HostUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android would, with the game-server stand-in behind HostUtils, and reads what
 * the app sends to the game (UnitySendMessage lines) and what the stand-ins print.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The JSON the game passes to SDKInit in launchAndInit, shared by every test that launches
     * with init.
     */
    public static final String INIT_JSON =
            "{\"adType\":0,\"adAppId\":\"5001121\",\"wechatAppID\":\"wx5a2f\",\"gameID\":\"cysgj-tttf-a\"}";
    /**
     * Real-time limit for await, in milliseconds: a condition still false after 20 s fails the
     * test.
     */
    private static final long WAIT_MS = 20000;

    /**
     * Static, so one server instance serves every test in the run.
     */
    protected static GameServer server;
    private static PrintStream realOut;
    /**
     * Complete printed lines not yet taken. Guarded by its own monitor because the app's threads
     * print while the test thread reads.
     */
    private static final List<String> lines = new ArrayList<>();
    /**
     * Wall-clock time of the most recent complete line, written by LineCatcher.
     */
    protected static volatile long lastLineAt;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServerAndCapture() throws Exception {
        // Only the first test saves System.out, while it is still untouched. restoreOut puts it
        // back after each test, so no later test saves the catcher by mistake.
        if (server == null) {
            server = GameServer.start();
            realOut = System.out;
        }
        // Set again for every test, because a test may point the app at another address.
        System.setProperty(HostUtils.HOST_PROPERTY, server.baseUrl());
        resetStatics();
        // Lines from the previous test are dropped before capture starts again.
        synchronized (lines) {
            lines.clear();
        }
        System.setOut(new PrintStream(new LineCatcher(), true, "UTF-8"));
    }

    @After
    public void restoreOut() {
        // Without this, output printed after the test would still pass through the catcher.
        System.setOut(realOut);
    }

    /**
     * The app keeps its SDK in statics that outlive one test; each test starts from a new install.
     */
    protected static void resetStatics() throws Exception {
        set(Class.forName("com.lanbero.gamesdk.GameSDK"), null, "sInstance", null);
        set(Class.forName("com.lanbero.gamesdk.common.Global"), null, "sInstance", null);
        set(Class.forName("com.lanbero.gamesdk.AppSDK"), null, "currentAdType", 0);
        ((Map<?, ?>) get(Class.forName("com.lanbero.gamesdk.AppSDK"), null, "mHandlerMap")).clear();
        // The event bus object itself is kept and only its observer map is emptied, so no observer
        // from an earlier test stays registered.
        Object bus = com.lanbero.gamesdk.common.foundation.EventBus.getInstance();
        ((Map<?, ?>) get(bus.getClass(), bus, "mEventObservers")).clear();
        set(SDKManager.class, null, "isInit", false);
        set(SDKManager.class, null, "ENV", 0);
        set(SDKManager.class, null, "AD_TYPE", 0);
        // For these classes, every static field that is neither final nor primitive is set to
        // null.
        clearFields(Class.forName("com.ss.android.common.applog.TeaAgent"), null);
        clearFields(Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk"), null);
        clearFields(Class.forName("com.alipay.sdk.app.PayTask"), null);
        // An instance is passed here, so the instance fields of the object getInstance returns are
        // nulled instead of statics.
        clearFields(com.igexin.sdk.PushManager.class, com.igexin.sdk.PushManager.getInstance());
    }

    /**
     * Nulls either the static fields (instance null) or the instance fields (instance given).
     * Inherited fields are untouched because getDeclaredFields lists only the class's own.
     */
    private static void clearFields(Class<?> type, Object instance) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            boolean isStatic = Modifier.isStatic(field.getModifiers());
            // Primitive fields are skipped because Field.set with null on a primitive throws
            // IllegalArgumentException. Final fields are skipped too.
            if (!Modifier.isFinal(field.getModifiers()) && isStatic == (instance == null) && !field.getType().isPrimitive()) {
                set(type, instance, field.getName(), null);
            }
        }
    }

    /**
     * setAccessible lets private fields be read. A wrong name throws NoSuchFieldException, which
     * fails the test's setup.
     */
    private static Object get(Class<?> type, Object instance, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }

    /**
     * Same lookup as get. The value must fit the field's type, so 0 and false arrive boxed and are
     * unboxed into primitive fields.
     */
    private static void set(Class<?> type, Object instance, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(instance, value);
    }

    protected MainActivity launch() {
        // setup() runs create, start, resume and visible, so the returned activity is resumed and
        // its views are attached.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Launches the app and makes the game's SDKInit call.
     */
    protected MainActivity launchAndInit() {
        launch();
        SDKManager.SDKInit(INIT_JSON);
        return activity;
    }

    /**
     * How many loading overlays (a frame holding only a spinner) cover the game.
     */
    protected int loadingOverlays() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int count = 0;
        // Only direct children of the decor view are checked, so an overlay nested deeper is not
        // counted.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof FrameLayout && ((FrameLayout) decor.getChildAt(i)).getChildCount() == 1
                    && ((FrameLayout) decor.getChildAt(i)).getChildAt(0) instanceof ProgressBar) {
                count++;
            }
        }
        return count;
    }

    protected static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        // Once this package is installed in the shadow package manager, package queries made by
        // the app find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /**
     * The next request the app handed to the WeChat app.
     */
    protected static Intent weChatRequest() {
        // Consumes the pending started activity, so each call sees the next one in order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getPackage());
        return intent;
    }

    /**
     * Does what the WeChat app does with its answer: starts the app's entry activity with it.
     */
    protected static Activity weChatAnswers(BaseResp resp, Class<? extends Activity> entry) {
        Bundle fields = new Bundle();
        // The response writes its fields into the bundle with its own toBundle. setup() then takes
        // the entry activity through create and resume, where it receives them as extras.
        resp.toBundle(fields);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), entry).putExtras(fields);
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    /**
     * Runs the main looper for this much simulated time, letting background threads work.
     */
    protected static void pump(long millis) {
        // Steps of 50 ms, rounding up: pump(120) runs at done = 0, 50 and 100, so 150 ms of looper
        // time pass. The 2 ms real sleep per step gives other threads time to run between idles.
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(2);
        }
    }

    protected static void await(String what, BooleanSupplier condition) {
        // The deadline is measured in real time, while each pass idles the looper for 50 ms of
        // simulated time. fail throws AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(5);
        }
    }

    /**
     * The next message the app sent to the game for this method, waiting for it.
     */
    protected static String unity(String method) {
        return line("UnitySendMessage NativeCallback " + method + " ");
    }

    /**
     * The rest of the next printed line that starts with prefix, waiting for it; the line is used up.
     */
    protected static String line(String prefix) {
        // A one-element array carries the taken text out of the lambda, which cannot assign a
        // local. The condition both takes the line and tests for it.
        String[] found = new String[1];
        await(prefix, () -> (found[0] = take(prefix)) != null);
        return found[0];
    }

    /**
     * Every message sent to the game for this method until now, used up.
     */
    protected static List<String> allSent(String method) {
        List<String> sent = new ArrayList<>();
        // Takes without waiting, so only lines already printed are returned, oldest first. The
        // list is empty when none match.
        for (String text; (text = take("UnitySendMessage NativeCallback " + method + " ")) != null; ) {
            sent.add(text);
        }
        return sent;
    }

    /**
     * Looks without removing and without waiting, so lines already used up by take or allSent are
     * not seen.
     */
    protected static boolean printed(String prefix) {
        synchronized (lines) {
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static String take(String prefix) {
        synchronized (lines) {
            // The first match in print order wins and is removed, and the text after the prefix is
            // returned: unity("PurchaseResult") on the line "UnitySendMessage NativeCallback
            // PurchaseResult goods,0,ok" gives "goods,0,ok".
            for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
                String line = it.next();
                if (line.startsWith(prefix)) {
                    it.remove();
                    return line.substring(prefix.length());
                }
            }
            return null;
        }
    }

    /**
     * Collects the answer to one AppSDK call.
     */
    protected static class Reply<T> implements CompletionHandler<T> {
        public volatile T extra;
        public volatile Command.CommandMeta meta;

        @Override
        public void completed(T extra, Command.CommandMeta meta) {
            // extra is stored before meta, and both are volatile, so a reader that sees meta set
            // also sees extra.
            this.extra = extra;
            this.meta = meta;
        }

        /**
         * Returns as soon as completed has run once. A reused Reply would therefore return at once
         * with its old answer.
         */
        public Reply<T> await() {
            AppTestBase.await("a reply", () -> meta != null);
            return this;
        }

        public int code() {
            // Waits first, so code() alone both blocks and reads meta.errCode.
            return await().meta.errCode;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it, and the caller's loop simply
            // carries on.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Keeps each printed line and passes it on to the real standard output.
     */
    private static class LineCatcher extends OutputStream {
        /**
         * Bytes are buffered and decoded only at the newline, so a multi-byte UTF-8 character
         * split across write calls comes out whole.
         */
        private final ByteArrayOutputStream current = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            // Carriage returns are dropped, so CRLF and LF endings give the same line.
            if (b == '\r') {
                return;
            }
            if (b != '\n') {
                current.write(b);
                return;
            }
            // A final partial line with no newline stays in current and is never recorded.
            String line = current.toString(StandardCharsets.UTF_8);
            // Echoed to the saved real output so the test log still shows everything.
            realOut.println(line);
            lastLineAt = System.currentTimeMillis();
            synchronized (lines) {
                lines.add(line);
            }
            current.reset();
        }
    }
}
