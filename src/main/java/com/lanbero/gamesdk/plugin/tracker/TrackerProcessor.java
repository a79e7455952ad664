/*
 * Handles bridge commands that report register, login and purchase events to the TeaAgent
 * analytics library, answering each one through the ICommandProxy. register or registerApp must
 * run first: it initialises TeaAgent and sets inited, and until then every event handler replies
 * with error -60001. onResume and onPause forward Activity lifecycle only once TeaAgent reports an
 * install ID. The isResumed flag pairs each forwarded pause with an earlier forwarded resume.
 */
package com.lanbero.gamesdk.plugin.tracker;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.common.utility.Logger;
import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.ss.android.common.lib.EventUtils;

import java.util.Map;

public class TrackerProcessor extends BaseCommandProcessor {
    private static final String TAG = "GameSDK.TrackerManager";
    /**
     * Set by registerApp; guards both repeated registration and every event handler.
     */
    private boolean inited;
    /**
     * True between a forwarded onResume and the next forwarded onPause.
     */
    private boolean isResumed;

    public TrackerProcessor(Context context) {
        super(context);
        this.mContext = context;
        this.isResumed = false;
        this.inited = false;
    }

    @Override
    public void register(GameSDKConfig config) {
        // Skips registration when already inited or when no tracking ID is configured, so repeated
        // calls initialise TeaAgent at most once.
        if (!this.inited && !TextUtils.isEmpty(config.TTTrackID)) {
            this.registerApp(config.TTTrackID, config.TTAppName);
        }
    }

    public void registerApp(String appId, String appName) {
        // A non-numeric appId throws NumberFormatException here, before inited is set, so
        // registration can be attempted again.
        int aid = Integer.parseInt(appId);
        this.inited = true;
        Log.d(TAG, "register TrackerManager " + aid + ": " + appName + ": " + this.mContext);
        // The channel is fixed to selbeza whatever the config holds.
        TeaAgent.init(TeaConfigBuilder.create(this.mContext).setAppName(appName).setChannel("selbeza").setAid(aid).createTeaConfig());
        TeaAgent.setDebug(true);
        Logger.setLogLevel(0);
        Log.d("GameSDK.TrackerManager", "deviceID=" + TeaAgent.getServerDeviceId() + " SSID=" + TeaAgent.getServerSSID() + " installID=" + TeaAgent.getInstallId());
    }

    @Override
    public void onResume(Activity activity) {
        if (!TextUtils.isEmpty(TeaAgent.getInstallId())) {
            Log.d("GameSDK.TrackerManager", "onResume TrackerManager " + activity);
            TeaAgent.onResume(activity);
            this.isResumed = true;
        }

    }

    @Override
    public void onPause(Activity activity) {
        // A pause without a prior forwarded resume is ignored, which keeps the TeaAgent onResume
        // and onPause calls balanced.
        if (!TextUtils.isEmpty(TeaAgent.getInstallId()) && this.isResumed) {
            Log.d("GameSDK.TrackerManager", "onPause TrackerManager " + activity);
            TeaAgent.onPause(activity);
            this.isResumed = false;
        }

    }

    @Override
    public boolean digest(Command cmd, ICommandProxy proxy) {
        byte actionIndex;
        matched: {
            String action = cmd.action;
            // Matches on the string hash first and confirms with equals, mapping the three known
            // actions to 0, 1 and 2 and everything else to -1.
            switch (action.hashCode()) {
                case -1647193134:
                    if (action.equals("tt-track-register")) {
                        actionIndex = 0;
                        break matched;
                    }
                    break;
                case -811929446:
                    if (action.equals("tt-track-login")) {
                        actionIndex = 1;
                        break matched;
                    }
                    break;
                case 786344496:
                    if (action.equals("tt-track-purchase")) {
                        actionIndex = 2;
                        break matched;
                    }
            }

            actionIndex = -1;
        }

        // Unknown actions return false; the handlers always return true, even when they reply with
        // an error.
        switch (actionIndex) {
            case 0:
                return this.handleTrackRegisterEvent(cmd.extra, proxy);
            case 1:
                return this.handleTrackLoginEvent(cmd.extra, proxy);
            case 2:
                return this.handleTrackPurchaseEvent(cmd.extra, proxy);
            default:
                return false;
        }
    }

    private boolean handleTrackRegisterEvent(Map param, ICommandProxy proxy) {
        Command cmd;
        if (!this.inited) {
            Log.e("GameSDK.TrackerManager", "未实例化tracker");
            cmd = CommandUtil.buildError("tt-track-register",  -60001, "未实例化tracker");
            this.sendCommand(cmd, proxy);
            return true;
        } else {
            // Values are cast straight to String, so a non-String value throws ClassCastException;
            // a missing key gives null, which is passed on as is.
            String method = (String)param.get("method");
            String uniqueId = (String)param.get("uniqueId");

            Log.d("GameSDK.TrackerManager", "JS tracker registe " + uniqueId + " : " + method);
            TeaAgent.setUserUniqueID(uniqueId);
            EventUtils.setRegister(method, true);
            cmd = CommandUtil.buildSuccess("tt-track-register");
            this.sendCommand(cmd, proxy);
            return true;
        }
    }

    private boolean handleTrackLoginEvent(Map param, ICommandProxy proxy) {
        Command cmd;
        if (!this.inited) {
            Log.e("GameSDK.TrackerManager", "未实例化tracker");
            cmd = CommandUtil.buildError("tt-track-login",  -60001, "未实例化tracker");
            this.sendCommand(cmd, proxy);
            return true;
        } else {
            // Same flow as registration, except that the event is recorded with
            // EventUtils.setLogin.
            String method = (String)param.get("method");
            String uniqueId = (String)param.get("uniqueId");

            Log.d("GameSDK.TrackerManager", "JS tracker login " + uniqueId + " : " + method);
            TeaAgent.setUserUniqueID(uniqueId);
            EventUtils.setLogin(method, true);
            cmd = CommandUtil.buildSuccess("tt-track-login");
            this.sendCommand(cmd, proxy);
            return true;
        }
    }

    private boolean handleTrackPurchaseEvent(Map param, ICommandProxy proxy) {
        Command cmd;
        if (!this.inited) {
            Log.e("GameSDK.TrackerManager", "未实例化tracker");
            cmd = CommandUtil.buildError("tt-track-purchase",   -60001, "未实例化tracker");
            this.sendCommand(cmd, proxy);
            return true;
        } else {
            String contentType = (String)param.get("contentType");
            String contentName = (String)param.get("contentName");
            // The key is contentID with an upper-case ID, unlike the other camel-case keys.
            String contentId = (String)param.get("contentID");
            // A missing contentNumber or amount is answered with -20001.
            // Fractional amounts are truncated toward zero, so 6.9 becomes 6.
            Number contentNumber = (Number)param.get("contentNumber");
            // Casting to Number accepts any numeric boxed type, such as Integer or Double, while a
            // String value throws ClassCastException.
            Number amount = (Number)param.get("amount");
            if (contentNumber == null || amount == null) {
                cmd = CommandUtil.buildError("tt-track-purchase", -20001, "contentNumber or amount is empty");
                this.sendCommand(cmd, proxy);
                return true;
            }

            Log.d("GameSDK.TrackerManager", "JS tracker purchase " + contentType + " : " + contentId);
            // Platform and currency are fixed to android and CNY.
            EventUtils.setPurchase(contentType, contentName, contentId, contentNumber.intValue(), "android", "CNY", true, amount.intValue());
            cmd = CommandUtil.buildSuccess("tt-track-purchase");
            this.sendCommand(cmd, proxy);
            return true;
        }
    }

    /**
     * Single exit point for replies, delegating to the proxy.
     */
    private void sendCommand(Command command, ICommandProxy proxy) {
        proxy.sendCommand(command);
    }

    @Override
    public boolean digestRespCmd(Command cmd, ICommandProxy proxy) {
        return false;
    }
}
