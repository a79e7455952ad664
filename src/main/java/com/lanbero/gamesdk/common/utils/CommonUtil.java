/*
 * Independent static helpers: looking up one ad plugin's settings in the SDK config, converting
 * between Bitmap, PNG bytes and Base64 text, comparing two millisecond timestamps by calendar day,
 * and reading screen size. Only isSameDate depends on another member, handing its final comparison
 * to isSameDay.
 */
package com.lanbero.gamesdk.common.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lanbero.gamesdk.common.GameSDKConfig;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CommonUtil {

    /**
     * @param pluginName 广告插件的名称
     */
    public static AdsInfoMap getAdFromInfo(String pluginName, GameSDKConfig config) {
        // The first entry whose pluginName matches wins, and its keys are copied into a new map. A
        // null AdsInfo list or no match yields an empty map, so every later getValue call falls
        // back to its default.
        ArrayList<Map> adsInfo = config.AdsInfo;
        Map adInfo = new HashMap();
        if (adsInfo != null) {
            for (Map info : adsInfo) {
                String name = (String) info.get("pluginName");
                if (TextUtils.equals(name, pluginName)) {
                    adInfo.putAll(info);
                    break;
                }
            }
        }
        return new AdsInfoMap(adInfo);
    }

    /**
     * bitmap 转 byte
     */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // bitmap变成输出流，格式为CompressFormat.PNG
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling comes only after compress because a recycled Bitmap can no longer be
        // compressed or drawn. Callers that keep using the bitmap must pass false.
        if (needRecycle) {
            // 回收bitmap空间
            bitmap.recycle();
        }
        // 返回输出流输出的数组
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 将Base64位编码的图片进行解码，并转成图片
     */
    public static Bitmap base64ToBitmap(String imageBase64) {
        //将字符串转换成Bitmap类型
        byte[] imgBytes = Base64.decode(imageBase64, Base64.DEFAULT);
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException. Bytes that are not
        // a decodable image make decodeByteArray return null.
        return BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
    }

    /**
     * 两个时间戳（毫秒）是否同一天
     *
     * @return boolean
     */
    public static boolean isSameDate(String startTime, String currentTime) {
        boolean isSameDay = false;
        try {
            Calendar calendarStart = Calendar.getInstance();
            Calendar calendarCurrent = Calendar.getInstance();
            java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
            // Non-numeric strings throw NumberFormatException here, which the catch turns into
            // false. The format-then-parse round trip keeps the instant to the second in the
            // default time zone, so the day is judged by the device's local calendar.
            Long start = new Long(startTime);
            Long current = new Long(currentTime);
            String d1 = simpleDateFormat.format(start);
            String d2 = format.format(current);
            Date u1 = simpleDateFormat.parse(d1);
            Date u2 = format.parse(d2);
            calendarStart.setTime(u1);
            calendarCurrent.setTime(u2);
            // 判断是否为同一天
            isSameDay = isSameDay(calendarStart, calendarCurrent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return isSameDay;
    }

    private static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 != null && cal2 != null) {
            // Day-of-year alone would match the same date in different years, hence the year and
            // era checks.
            return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                    cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                    cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
        } else {
            return false;
        }
    }

    public static DisplayMetrics getWindowMetrics(Activity activity) {
        WindowManager wm = activity.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // 获取包含系统装饰在内的真实屏幕尺寸
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17 and later this call overwrites the first result. Older devices keep the
            // size from getMetrics.
            wm.getDefaultDisplay().getRealMetrics(outMetrics);
        }
        return outMetrics;
    }

    public static class AdsInfoMap {
        private Map mAdsInfo;

        public AdsInfoMap(Map adsInfo) {
            mAdsInfo = adsInfo;
        }

        public static final String APPID_KEY = "appId";
        public String getAppId() {
            return getValue(APPID_KEY, null);
        }

        /**
         * Delegates to SafeMap.transformTo with the copied plugin map. getAppId is this lookup
         * under "appId" with a null default.
         */
        public <T> T getValue(String key, T defaultValue) {
            return SafeMap.transformTo(mAdsInfo, key, defaultValue);
        }
    }

}
