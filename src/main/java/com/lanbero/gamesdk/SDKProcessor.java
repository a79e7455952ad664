/*
 * Routes the game-side commands for SDK start-up and device-ID handling, and answers them through
 * the given ICommandProxy. "game-init" checks the storage permission and looks for a cached device
 * ID. When an extra map is present, it also builds a GameSDKConfig from it, installs it on the
 * GameSDK singleton, and replies with the device ID and device info. The three fields are shared
 * state set during init. mExistDevice answers "check_device_records" on both the async digest path
 * and the sync syncDigest path. tryWriteDevice later uses mHavePermissions and mCurDeviceID, so it
 * depends on init having run first.
 */
package com.lanbero.gamesdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.foundation.EventBus;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.common.utils.DeviceUtils;
import com.lanbero.gamesdk.common.utils.SafeMap;
import com.lanbero.gamesdk.common.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * sdk 处理
 */
public class SDKProcessor extends BaseCommandProcessor implements IDeviceHandler {
    /**
     * True when init found a non-empty cached device ID, or when tryWriteDevice later found one on
     * the SD card; false until then.
     */
    private boolean mExistDevice;
    /**
     * Result of the WRITE_EXTERNAL_STORAGE check taken once in handleInit; it is not refreshed if
     * the user grants the permission later.
     */
    private boolean mHavePermissions;
    /**
     * Device ID fetched at init, or on first get_deviceid if still empty; tryWriteDevice persists
     * it.
     */
    private String mCurDeviceID;

    public SDKProcessor(Context context) {
        super(context);
    }

    @Override
    public boolean digest(Command cmd, ICommandProxy proxy) {
        String action = cmd.action;
        switch (action) {
            case "game-init":
                return handleInit(cmd.extra, proxy);
            case "get_deviceid":
                return handleGetDevice(cmd.extra, proxy);
            case "set_deviceid":
                return handleSetDevice(cmd.extra, proxy);
            case "check_device_records":
                return handleCheckDeviceRecords(proxy);
        }

        return false;
    }

    @Override
    public ProcessorResult syncDigest(Command cmd) {
        // Only check_device_records is answered synchronously; its result is the boxed
        // mExistDevice, and every other action comes back with handle false.
        ProcessorResult result = new ProcessorResult();
        switch (cmd.action) {
            case "check_device_records": {
                result.handle = true;
                result.result = mExistDevice;
            }
            break;

            default:
                result.handle = false;
                break;
        }

        return result;
    }

    private boolean handleInit(Map extra, ICommandProxy proxy) {
        try {
            // The permission result is stored for tryWriteDevice, which only probes the SD card
            // when it was not granted.
            mHavePermissions = checkStoragePermissions();
            mExistDevice = !TextUtils.isEmpty(DeviceUtils.getCacheDeviceID(mContext));
            Log.d("SDK", " mExistDevice=" + mExistDevice + " mHavePermissions=" + mHavePermissions);
            Map data = new HashMap();
            // With a null extra, no config is installed and the reply carries an empty data map;
            // the init event still fires.
            if (extra != null) {
                // ttTrackID appid adsInfo 是可选参数
                GameSDKConfig config = new GameSDKConfig();
                config.WeChatAppID =
                        (String) extra.get("wechatAppID");
                config.QQAppID =
                        (String) extra.get("qqAppID");
                config.TTTrackID = SafeMap.transformTo(extra, "ttTrackID", null);
                config.TTAppName = SafeMap.transformTo(extra, "ttAppName", null);
                config.AdsInfo = (ArrayList<Map>) SafeMap.transformTo(extra, "adsInfo", new ArrayList<>());
                config.WxAdAppID = SafeMap.transformTo(extra, "wxAdAppID", null);
                config.XiaomiAppID = SafeMap.transformTo(extra, "xiaomiAppID", null);
                //option
                config.GDTAppID = SafeMap.transformTo(extra, "gdtAppID", null);
                // When the key is absent, both this wait time and RequestTimeout below default to
                // 10 * 1000 = 10000.
                config.VideoAdMaxWaitTime = (int) SafeMap.transformTo(extra, "videoAdMaxWaitTime", 10 * 1000);
                config.PreloadRVSlotIDs = (List<String>) SafeMap.transformTo(extra, "rewardVideosSlotIDs", null);
                config.PreloadFSVSlotIDs = (List<String>) SafeMap.transformTo(extra, "fullVideosSlotIDs", null);


                config.RequestTimeout = (int) SafeMap.transformTo(extra, "requestTimeout", 10 * 1000);
                config.GameID = SafeMap.transformTo(extra, "gameId", null);
                config.GameVersion = SafeMap.transformTo(extra, "gameVersion", null);
                // getEnvBy calls toLowerCase, so an "env" value of null throws here; the catch
                // below turns that into a -20001 game-init error.
                config.env = getEnvBy(SafeMap.transformTo(extra, "env", null));
                config.channel = SafeMap.transformTo(extra, "channel", null);
                config.key = SafeMap.transformTo(extra, "key", null);
                config.googleDeviceId = SafeMap.transformTo(extra, "googleDeviceId", null);
                config.umengAppID = SafeMap.transformTo(extra, "umengAppId", null);
                config.isEnableLog = SafeMap.transformTo(extra, "isEnableLog", false);

                Log.d("GameSDK", String.format("%s, %s", config.WeChatAppID, config.WxAdAppID));
                Log.d("GameSDK", "JS AdsInfo: " + config.AdsInfo.toString());
                GameSDK.getInstance().setConfig(config);
                Map<String, String> deviceInfo = SystemUtils.getDeviceInfo(mContext);
                mCurDeviceID = DeviceUtils.getDeviceID(mContext);
                data.put("deviceID", mCurDeviceID);
                data.put("deviceInfo", deviceInfo);

                Log.d("GameSDK", "deviceID="+mCurDeviceID);
            }
            // Fired before the reply is sent, whether or not a config was built.
            EventBus.getInstance().notify("EVENT_SDK_INIT", null);
            // 发送复合的 game-init 命令
            proxy.sendCommand(CommandUtil.build("game-init", data));
        } catch (Exception e) {
            e.printStackTrace();
            proxy.sendCommand(CommandUtil.buildError("game-init", -20001, e.toString()));
        }

        return true;
    }

    private boolean handleGetDevice(Map extra, ICommandProxy proxy) {
        try {
            // Lets get_deviceid work even when init has not run or produced no ID.
            if (TextUtils.isEmpty(mCurDeviceID)) {
                mCurDeviceID = DeviceUtils.getDeviceID(mContext);
            }

            Map data = new HashMap();
            data.put("deviceID", mCurDeviceID);

            proxy.sendCommand(CommandUtil.build("game-init", data));
        } catch (Exception e) {
            e.printStackTrace();
            proxy.sendCommand(CommandUtil.buildError("get_deviceid", -20001, e.toString()));
        }

        return true;
    }

    private boolean handleSetDevice(Map extra, ICommandProxy proxy) {
        try {
            // extra must be non-null: a null map throws, and the catch reports it as a
            // set_deviceid error. An empty or missing ID is skipped but still answered with
            // success.
            String deviceID = (String) extra.get("deviceID");
            if (!TextUtils.isEmpty(deviceID)) {
                DeviceUtils.setDeviceID(mContext, deviceID);
            }

            proxy.sendCommand(CommandUtil.buildSuccess("set_deviceid"));
        } catch (Exception e) {
            e.printStackTrace();
            proxy.sendCommand(CommandUtil.buildError("set_deviceid", -20001, e.toString()));
        }

        return true;
    }

    private boolean handleCheckDeviceRecords(ICommandProxy proxy) {
        try {
            Map data = new HashMap();
            // Before init has run, this reports false.
            data.put("existed", mExistDevice);
            proxy.sendCommand(CommandUtil.build("check_device_records", data));
        } catch (Exception e) {
            proxy.sendCommand(CommandUtil.buildError("check_device_records", -20001, e.toString()));
        }

        return true;
    }

    @Override
    public void tryWriteDevice() {
        // The SD-card lookup happens only when storage permission was missing at init and no
        // cached ID was found then; a hit flips mExistDevice to true.
        if (!mHavePermissions && !mExistDevice) {
            mExistDevice = !TextUtils.isEmpty(DeviceUtils.getDeviceIDFromSDCard(mContext));
            Log.d("SDK", " mExistDevice=" + mExistDevice);
        }

        if (!TextUtils.isEmpty(mCurDeviceID)) {
            DeviceUtils.setDeviceID(mContext, mCurDeviceID);
        }
    }

    /**
     * Case-insensitive: "DEV" or "dev" maps to development, "Test" maps to test, and any other
     * string maps to release. envType must not be null.
     */
    private int getEnvBy(String envType) {
        switch (envType.toLowerCase()) {
            case "dev":
                return GameSDKConfig.App_Env_Type_Development;
            case "test":
                return GameSDKConfig.App_Env_Type_Test;
            default:
                return GameSDKConfig.App_Env_Type_Release;
        }
    }


    private boolean checkStoragePermissions() {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int checkPermission = ContextCompat.checkSelfPermission(mContext, permission);
        return checkPermission == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean digestRespCmd(Command cmd, ICommandProxy proxy) {
        return false;
    }
}
