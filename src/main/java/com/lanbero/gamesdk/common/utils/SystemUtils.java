/*
 * Static helpers that read device and window facts for the SDK: screen metrics from the default
 * display, a map of app version and device fields, and the phone's device ID behind a runtime
 * permission check. The methods share no state. Only the ID lookup can show a permission prompt,
 * and it returns an empty string until the permission is granted.
 */
package com.lanbero.gamesdk.common.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class SystemUtils {

    /**
     * Request code sent with the READ_PHONE_STATE prompt; the activity's permission result
     * callback receives this same value.
     */
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 999;

    /**
     * 获取屏幕/窗口尺寸
     */
    public static DisplayMetrics getWindowMetrics(Context context) {
        // The metrics describe the default display at the moment of the call, so they reflect the
        // current orientation.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * 获取设备信息
     */
    public static Map<String, String> getDeviceInfo(Context context){
        Map<String, String> deviceMap = new HashMap<>();
        try{
            // getPackageInfo runs before any put, so if it throws, the catch leaves the map empty
            // rather than partly filled, and the method still returns it, never null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            deviceMap.put("version", packageInfo.versionName);
            deviceMap.put("build", String.valueOf(packageInfo.versionCode));
            deviceMap.put("platform", "android");
            deviceMap.put("system", "Android " +android.os.Build.VERSION.RELEASE);
            deviceMap.put("brand", android.os.Build.BRAND);
            // Example: model "X" on release "13" gives "X <Android13>", with no space after
            // Android.
            deviceMap.put("model", android.os.Build.MODEL + " <Android" +android.os.Build.VERSION.RELEASE + ">");
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return deviceMap;
    }

    /**
     * 获取设备IMEI
     */
    public static String getDeviceImei(Activity context){
        try{
            // Below API 23 permissions are granted at install, so the check is skipped. From 23
            // on, a missing grant shows the prompt and returns an empty result, and the caller
            // must ask again after the user answers.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED){
                context.requestPermissions(new String[]{
                        Manifest.permission.READ_PHONE_STATE},
                        PERMISSIONS_REQUEST_READ_PHONE_STATE);
                return "";
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getDeviceId();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return "";
    }

}
