/*
 * Each test drives one shared helper through its boundary cases and checks the exact value
 * returned, not only that the call succeeds. The event bus and callback manager are process-wide
 * singletons, so their tests register under their own names. Dates are built relative to the
 * current day, so the age and same-day checks hold on any run date.
 */
package com.lanbero.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.lanbero.gamesdk.common.CallbackManager;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICallback;
import com.lanbero.gamesdk.common.StorageHelper;
import com.lanbero.gamesdk.common.foundation.EventBus;
import com.lanbero.gamesdk.common.utils.CommonUtil;
import com.lanbero.gamesdk.common.utils.DeviceUtils;
import com.lanbero.gamesdk.common.utils.HttpUtils;
import com.lanbero.gamesdk.plugin.recordlogin.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The rules that the jobs rest on: ages and id cards for the real-name rules, errors, dates of the play-time count, events and the device id.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a yyyyMMdd date relative to today. For example, birthday(18, 1) is tomorrow's date
     * eighteen years back, a birthday not yet reached this year.
     */
    private static String birthday(int yearsAgo, int daysLater) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -yearsAgo);
        day.add(Calendar.DAY_OF_YEAR, daysLater);
        return new SimpleDateFormat("yyyyMMdd").format(day.getTime());
    }

    @Test
    public void ageCountsOnlyBirthdaysAlreadyReached() {
        // Turning 18 today already counts as 18, while the same date one day later still gives 17.
        assertEquals(18, Utils.getAgeByFormat(birthday(18, 0), "yyyyMMdd"));
        assertEquals(17, Utils.getAgeByFormat(birthday(18, 1), "yyyyMMdd"));
        assertEquals(8, Utils.getAgeByFormat(birthday(8, -40), "yyyyMMdd"));
        // A date still to come gives 0 rather than a negative age, and an empty string also gives
        // 0.
        assertEquals("a birthday to come", 0, Utils.getAgeByFormat(birthday(0, 2), "yyyyMMdd"));
        assertEquals("unreadable", 0, Utils.getAgeByFormat("", "yyyyMMdd"));
    }

    @Test
    public void idCardsGiveTheirBirthdayAndNeedTheRightShape() {
        // An 18-digit id holds the birthday in characters 7 to 14. A 15-digit id holds a two-digit
        // year, here 90, which is read as 1990.
        assertEquals("19900307", Utils.getBirthDay("110105199003071239"));
        assertEquals("19900307", Utils.getBirthDay("110105900307123"));
        // An id too short for either form gives an empty string.
        assertEquals("", Utils.getBirthDay("1101059003"));
        // A trailing x is accepted in either case, a 15-digit id passes, and 16 digits fail.
        assertTrue(Utils.checkIdCardValidation("11010519900307123x"));
        assertTrue(Utils.checkIdCardValidation("110105900307123"));
        assertTrue("as ids are printed", Utils.checkIdCardValidation("11010519900307123X"));
        assertFalse(Utils.checkIdCardValidation("1101051990030712"));
    }

    @Test
    public void errorsWithoutACodeGet1001() {
        // Both a null code and a zero code are replaced by 1001, while a real code such as -30001
        // is kept.
        assertEquals(1001, HttpUtils.newError("down", null).get("errCode"));
        assertEquals(1001, HttpUtils.newError("zero", 0).get("errCode"));
        assertEquals(-30001, HttpUtils.newError("no goods", -30001).get("errCode"));
    }

    @Test
    public void sameDateComparesLocalDays() {
        // Hours 1 and 23 of the same day count as the same date although they are 22 hours apart;
        // hour 1 of the next day does not.
        Calendar morning = Calendar.getInstance();
        morning.set(Calendar.HOUR_OF_DAY, 1);
        Calendar evening = (Calendar) morning.clone();
        evening.set(Calendar.HOUR_OF_DAY, 23);
        Calendar nextDay = (Calendar) morning.clone();
        nextDay.add(Calendar.DAY_OF_YEAR, 1);
        String start = String.valueOf(morning.getTimeInMillis());
        assertTrue(CommonUtil.isSameDate(start, String.valueOf(evening.getTimeInMillis())));
        assertFalse(CommonUtil.isSameDate(start, String.valueOf(nextDay.getTimeInMillis())));
        // A non-numeric timestamp gives false instead of throwing.
        assertFalse(CommonUtil.isSameDate(start, "soon"));
    }

    @Test
    public void aThrowingObserverDoesNotStopTheOthers() {
        List<Object> seen = new ArrayList<>();
        // The broken observer is registered first, so the working one sees the event only if the
        // bus keeps going past the exception.
        EventBus.EventBusObserver<String> broken = wrap -> {
            throw new IllegalStateException("broken");
        };
        EventBus.EventBusObserver<String> working = wrap -> seen.add(wrap.payload);
        EventBus.getInstance().on("EVENT_RULES", broken);
        EventBus.getInstance().on("EVENT_RULES", working);
        EventBus.getInstance().notify("EVENT_RULES", "first");
        // After off, the second notify must not reach the working observer, so exactly one payload
        // is recorded.
        EventBus.getInstance().off("EVENT_RULES", working);
        EventBus.getInstance().notify("EVENT_RULES", "second");
        assertEquals(1, seen.size());
        assertEquals("first", seen.get(0));
    }

    @Test
    public void storageForgetsWhatIsClearedAndKeepsTheCallersDefault() {
        Context context = RuntimeEnvironment.getApplication();
        StorageHelper storage = new StorageHelper(new GameSDKConfig(), context);
        // clearStorage removes the key, so the read falls back to the caller's default.
        storage.setString("alias", "player-1");
        storage.clearStorage("alias", context);
        assertEquals("gone", storage.getString("alias", "gone"));
        assertTrue("never stored", storage.getBool("flag", true));
        storage.setBool("flag", false);
        // A fresh helper on the same context still reads false, so the value outlives the instance
        // that wrote it.
        assertFalse("stored", new StorageHelper(new GameSDKConfig(), context).getBool("flag", true));
    }

    @Test
    public void aCallbackRegisteredWhileOneFiresWaitsForTheNextFire() {
        CallbackManager callbacks = CallbackManager.getsInstance();
        List<Object> seen = new ArrayList<>();
        // The first callback registers a second one while fire is running. fire 1 runs only the
        // first, fire 2 only the second, and fire 3 runs nothing, so each fire consumes the
        // callbacks registered before it started.
        callbacks.register("retry", (ICallback) (result, cmd) -> {
            seen.add("first " + result);
            callbacks.register("retry", (ICallback) (again, cmd2) -> seen.add("second " + again));
        });
        callbacks.fire("retry", 1);
        callbacks.fire("retry", 2);
        callbacks.fire("retry", 3);
        assertEquals(Arrays.asList("first 1", "second 2"), seen);
    }

    @Test
    public void theDeviceIdOutlivesItsPreferencesOnTheSdCard() {
        // Marks external storage as mounted so the id can also be written outside preferences.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        String id = DeviceUtils.getDeviceID(context);
        // Generated ids carry the UD- prefix, and the next call returns the same id.
        assertTrue(id.startsWith("UD-"));
        assertEquals(id, DeviceUtils.getDeviceID(context));
        // Clearing the preferences file alone does not lose the id; the cached copy is still
        // found.
        context.getSharedPreferences("sdk_device_id.xml", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(id, DeviceUtils.getCacheDeviceID(context));
        // clearDeviceID removes the cached copy too, so the cache read then gives null.
        DeviceUtils.clearDeviceID(context);
        assertNull(DeviceUtils.getCacheDeviceID(context));
    }
}
