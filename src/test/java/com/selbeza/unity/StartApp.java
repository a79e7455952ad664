package com.selbeza.unity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/**
 * The start (README's start command; not part of the test run). It does the Unity scripts' part
 * and no more: launches MainActivity under Robolectric, with the game-server stand-in, then makes
 * each SDKManager call of the calls file on the main thread, lets the app work until it has been
 * quiet for a while, and prints each return value; the messages the game receives print as
 * "UnitySendMessage NativeCallback <method> <text>". The calls file holds one call a line: the
 * method name and its string arguments, separated by tabs. -Dcalls=<file> picks another file than
 * start.calls.
 */
public class StartApp extends AppTestBase {
    /**
     * A call's work counts as done after 2 s with no new output, and waiting is cut off after 30
     * s.
     */
    private static final long QUIET_MS = 2000;
    private static final long BOUND_MS = 30000;

    @Test
    public void run() throws Exception {
        launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "start.calls")))) {
            // Blank lines and lines starting with # are skipped.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\t");
            // Every argument is a String, one for each tab-separated field after the name. The
            // method must be static, because it is invoked on null.
            Class<?>[] types = new Class<?>[parts.length - 1];
            Arrays.fill(types, String.class);
            Method call = SDKManager.class.getMethod(parts[0], types);
            Object result = call.invoke(null, (Object[]) Arrays.copyOfRange(parts, 1, parts.length));
            System.out.println("call " + String.join(" ", parts) + " -> \"" + result + "\"");
            settle();
        }
    }

    private static void settle() throws InterruptedException {
        long start = System.currentTimeMillis();
        // Quiet time counts from the later of the call's start and the last printed line.
        while (System.currentTimeMillis() - Math.max(start, lastLineAt) < QUIET_MS
                && System.currentTimeMillis() - start < BOUND_MS) {
            // Each pass runs 50 ms of main-looper time, and the short real sleep lets other
            // threads post their work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
