/*
 * Converts between durations, date strings and ages, and pulls a birth date out of an ID number.
 * getAgeByFormat chains str2Date into getAgeByBirth and turns any failure into an age of 0. The
 * other helpers stand alone and keep no state.
 */
package com.lanbero.gamesdk.plugin.recordlogin;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {
    public Utils() {
    }

    /**
     * Splits the duration into days, hours, minutes and seconds by integer division, dropping
     * leftover milliseconds; the day field appears only when nonzero, e.g. 90061000 gives
     * 1:01:01:01 and 3661000 gives 01:01:01.
     */
    public static String millis2Str(long millis) {
        long intMillis = millis / 1000;
        long day = intMillis / 86400;
        intMillis = intMillis % 86400;
        long hour = intMillis / 3600;
        intMillis = intMillis % 3600;
        long minute = intMillis / 60;
        long second = intMillis % 60;
        String result;
        if (0L < day) {
            result = String.format("%d:%02d:%02d:%02d", day, hour, minute, second);
        } else {
            result = String.format("%02d:%02d:%02d", hour, minute, second);
        }
        return result;
    }

    /**
     * Returns 0 when parsing fails or the birthday lies after the current time, since every
     * Exception and Error is caught here; a null format falls back to yyyy-MM-dd in str2Date.
     */
    public static int getAgeByFormat(String birthday, String format) {
        int age = 0;
        try {
            age = getAgeByBirth(str2Date(birthday, format));
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return age;
    }

    public static int getAgeByBirth(Date birthday) throws ParseException {
        Calendar cal = Calendar.getInstance();
        // A birthday later than now throws instead of producing a negative age.
        if (cal.getTime().before(birthday)) {
            throw new IllegalArgumentException("The birthDay is before Now.It's unbelievable!");
        }
        int yearNow = cal.get(Calendar.YEAR);
        int monthNow = cal.get(Calendar.MONTH);
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);
        cal.setTime(birthday);
        int yearBirth = cal.get(Calendar.YEAR);
        int monthBirth = cal.get(Calendar.MONTH);
        int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);
        // Starts from the plain year difference and subtracts one when the current month is
        // earlier than the birth month, or is the same month with an earlier day.
        int age = yearNow - yearBirth;
        // Birthday not yet reached this year
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) {
                    --age;
                }
            } else {
                --age;
            }
        }

        return age;
    }

    public static Date str2Date(String str, String format) throws ParseException {
        if (format == null) {
            format = "yyyy-MM-dd";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.parse(str);
    }

    public static String getNowDayStr() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    public static boolean checkIdCardValidation(String idNO) {
        // Accepts exactly 15 or 18 digits, or 17 digits followed by an x in either case.
        return idNO.matches("[0-9]{17}[xX]") || idNO.matches("[0-9]{15}") || idNO.matches("[0-9]{18}");
    }

    public static String getBirthDay(String idNumber) {
        String day = "";

        // Null, empty or shorter-than-15 input returns an empty string; 15 characters take the six
        // yyMMdd characters at index 6 and prefix 19, while any longer input takes eight
        // characters from index 6.
        if(!TextUtils.isEmpty(idNumber))
        {
            if (idNumber.length() >= 15){
                String birthDay = "";
                if (idNumber.length() == 15)
                {
                    birthDay = "19" + idNumber.substring(6, 12);
                }
                else
                {
                    birthDay = idNumber.substring(6, 14);
                }

                day = birthDay;
            }
        }

        return day;
    }
}
