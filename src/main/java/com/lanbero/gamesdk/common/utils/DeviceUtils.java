/*
 * Keeps a stable device identifier in two places: a private SharedPreferences file and a text file
 * under external storage that can outlive the app's own data. getDeviceID reads preferences first,
 * then the storage files. Only when both are empty does it create a new random ID and write it to
 * both. getCacheDeviceID does the same lookup without ever creating or writing. The public ID
 * methods are static synchronized and so share one class-wide lock. The same preferences file also
 * holds a first-seen install timestamp.
 */
package com.lanbero.gamesdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

public class DeviceUtils {

    /**
     * Shared by the device ID and the install timestamp; StorageUtil uses a separate file.
     */
    private static final String PREFS_FILE = "sdk_device_id.xml";
    private static final String PREFS_DEVICE_ID = "sdk_device_id";
    private static final String PREFS_INSTALL_TIMESTAMP = "install_time_stamp";
    private static final String SDCARD_DEVICE_DIR = "/.selbeza/";
    private static final String SDCARD_DEVICE_FILE = SDCARD_DEVICE_DIR + "cyxxc.id";

    /**
     * Returns null only if UUID generation failed. In that case nothing is saved, so the next call
     * tries again.
     */
    public synchronized static String getDeviceID(Context context) {
        String localDeviceID = getLocalDeviceID(context);
        Log.d("DeviceUtils", "localDeviceID=" + localDeviceID);
        if (!TextUtils.isEmpty(localDeviceID)) {
            return localDeviceID;
        }
        String deviceID = createDeviceID();
        if (!TextUtils.isEmpty(deviceID)) {
            saveDeviceID(context, deviceID);
        }
        return deviceID;
    }

    /**
     * 从sdcard文件读取设备id，先读 /.selbeza/<包名>.id，再读 /.selbeza/cyxxc.id
     */
    @Nullable
    public synchronized static String getDeviceIDFromSDCard(Context context) {
        String deviceID = null;
        // Example: package com.a.b reads "/.selbeza/com.a.b.id" relative to the external storage
        // root.
        String filename = String.format("%s%s.id", SDCARD_DEVICE_DIR, context.getPackageName());
        deviceID = readFromSDCard(filename);
        if (!TextUtils.isEmpty(deviceID)) {
            return deviceID;
        }
        // This shared file is only a fallback. This class reads and clears it but never writes it.
        deviceID = readFromSDCard(SDCARD_DEVICE_FILE);
        return deviceID;
    }

    /**
     * 保存指定的 deviceID 到 SDCard 与 SharedPreferences
     */
    public synchronized static void setDeviceID(Context context, String deviceID) {
        saveDeviceID(context, deviceID);
    }

    /**
     * 获取本地缓存（SDCard & SharedPreferences）中的 DeviceID 值
     */
    public synchronized static String getCacheDeviceID(Context context) {
        // Unlike getDeviceID, a preferences hit is not copied to storage and a storage hit is not
        // copied into preferences. Returns null when neither holds an ID.
        String deviceID = getPrefDeviceID(context);
        if (!TextUtils.isEmpty(deviceID)) {
            return deviceID;
        }

        String sdcardDeviceID = getDeviceIDFromSDCard(context);
        Log.d("DeviceUtils", "sdcardDeviceID=" + sdcardDeviceID);
        return sdcardDeviceID;
    }

    private static String createDeviceID() {
        String deviceID = getUDID();
        if (!TextUtils.isEmpty(deviceID)) {
            return deviceID;
        }
        return null;
    }

    private static String getPrefDeviceID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(PREFS_DEVICE_ID, null);
    }

    private static void setPrefDeviceID(Context context, String id) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        sp.edit().putString(PREFS_DEVICE_ID, id).apply();
    }

    private static void clearPrefDeviceID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        sp.edit().remove(PREFS_DEVICE_ID).apply();
    }

    private static String getUDID() {
        StringBuilder buf = new StringBuilder();
        try {
            String deviceId = UUID.randomUUID().toString();
            if (!TextUtils.isEmpty(deviceId)) {
                // The result is "UD-" followed by the 36-character UUID text, 39 characters in
                // all.
                buf.append("UD-").append(deviceId);
                return buf.toString();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getLocalDeviceID(Context context) {
        String deviceID = getPrefDeviceID(context);
        if (!TextUtils.isEmpty(deviceID)) {
            // A preferences hit rewrites the package-specific storage file on every lookup, which
            // restores it if the storage copy was deleted.
            saveSDCardDeviceID(context, deviceID);
            return deviceID;
        }
        // When preferences are empty, for example after app data was cleared, the lookup falls
        // back to the storage files. An ID found there is not written back to preferences, so
        // later calls keep reading storage.
        return getDeviceIDFromSDCard(context);
    }

    private static void saveDeviceID(Context context, String deviceID) {
        // Storage is written first, then preferences. apply writes the preferences asynchronously,
        // though the in-memory value is visible at once.
        saveSDCardDeviceID(context, deviceID);
        setPrefDeviceID(context, deviceID);
    }

    /**
     * Removes both storage files and the preference entry. If the deletes succeed, the next
     * getDeviceID finds nothing and creates a fresh ID.
     */
    public static void clearDeviceID(Context context) {
        clearFromSDCard(String.format("%s%s.id", SDCARD_DEVICE_DIR, context.getPackageName()));
        clearFromSDCard(SDCARD_DEVICE_FILE);
        clearPrefDeviceID(context);
    }

    private static void saveSDCardDeviceID(Context context, String deviceID) {
        String filename = String.format("%s%s.id", SDCARD_DEVICE_DIR, context.getPackageName());
        saveToSDCard(filename, deviceID);
    }

    /**
     * 保存deviceid到共享目录，即sdcard上
     */
    private static void saveToSDCard(String filename, String deviceID) {
        FileOutputStream out = null;
        try {
            String state = Environment.getExternalStorageState();
            // Nothing is written unless external storage is mounted. Any I/O or permission failure
            // is printed and swallowed, which leaves the preferences copy as the only one.
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                return;
            }
            File f = new File(Environment.getExternalStorageDirectory(), filename);
            if (!f.exists()) {
                f.getParentFile().mkdirs();
                f.createNewFile();
            }
            // append=false overwrites any previous ID. The bytes use the platform default charset,
            // the same one readFromSDCard decodes with.
            out = new FileOutputStream(f, false);
            out.write(deviceID.getBytes());
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void clearFromSDCard(String filename) {
        try {
            String state = Environment.getExternalStorageState();
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                return;
            }
            File f = new File(Environment.getExternalStorageDirectory(), filename);
            if (f.exists()) {
                f.delete();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static @Nullable String readFromSDCard(String filename) {
        String text = null;
        FileInputStream in = null;
        try {
            String state = Environment.getExternalStorageState();
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                return null;
            }
            // A missing file makes FileInputStream throw; the catch reports that as null rather
            // than as an error.
            File f = new File(Environment.getExternalStorageDirectory(), filename);
            in = new FileInputStream(f);
            byte[] buf = new byte[in.available()];
            in.read(buf);
            // The text is decoded with the platform default charset and returned untrimmed.
            text = new String(buf);
            //直接返回
            return text;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }


    public static void saveInstallTimeStamp(Context context) {
        final SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        final long current = sp.getLong(PREFS_INSTALL_TIMESTAMP, 0);
        // The first write wins: once a nonzero value is stored, later calls leave it alone. The
        // value therefore records the first call since the preferences were created, not each
        // launch.
        if (current != 0) {
            return;
        }
        // The timestamp is stored in seconds, not milliseconds.
        final long installTime = System.currentTimeMillis() / 1000;
        sp.edit().putLong(PREFS_INSTALL_TIMESTAMP, installTime).apply();
    }

    public static long getInstallTimeStamp(Context context) {
        final SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // A result of 0 means saveInstallTimeStamp has not run since the preferences were created.
        return sp.getLong(PREFS_INSTALL_TIMESTAMP, 0);
    }

}
