/*
 * Routes game commands through a chain of command processors held by one shared instance. Prepare
 * builds it once: two built-in processors come first, then each plugin class that can be loaded,
 * in PLUGINS order, and the ad plugins among them are also indexed by class name. Incoming
 * messages become Command objects that are offered to each processor in turn until one handles
 * them. Replies leave through CommandProxy as JSON to the registered GameSDKHandler. Activity and
 * lifecycle events are fanned out to every processor, and setConfig must run before calls that
 * need storage, such as clearUserData.
 */
package com.lanbero.gamesdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.Global;
import com.lanbero.gamesdk.common.ICallback;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.IObserver;
import com.lanbero.gamesdk.common.ISDK;
import com.lanbero.gamesdk.common.StorageHelper;
import com.lanbero.gamesdk.common.interf.BackPressedSink;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.common.utils.DeviceUtils;
import com.lanbero.gamesdk.plugin.gt.PushProcessor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class GameSDK implements ISDK {

    public static String SDKVERSION = "1.1.21";

    private Context mContext;
    private List<BaseCommandProcessor> mProcs;
    private CommandProxy mProxy;
    private GameSDKHandler mHandler;
    private GameSDKConfig mConfig;
    /**
     * Keyed by plugin class name and filled in addAdProcessor, so it holds only ad plugins that
     * actually loaded.
     */
    private Map<String, BaseCommandProcessor> adProcessors = new HashMap<String, BaseCommandProcessor>();
    StorageHelper storageHelper;

    /**
     * Guards only the creation of the instance in Prepare.
     */
    private static Object sLocker = new Object();

    public static final String USER_PROCESSOR = "com.lanbero.gamesdk.plugin.appsdk.UserProcessor";
    public static final String ORDER_PROCESSOR = "com.lanbero.gamesdk.plugin.appsdk.OrderProcessor";
    public static final String GDT_AD_PROCESSOR = "com.lanbero.gamesdk.plugin.gdt.GDTAdProcessor";
    public static final String MIMO_PROCESSOR = "com.lanbero.gamesdk.plugin.xiaomi.MimoProcessor";
    public static final String ALI_PROCESSOR = "com.lanbero.gamesdk.plugin.ali.AliProcessor";
    public static final String WECHAT_PROCESSOR = "com.lanbero.gamesdk.plugin.wechat.WeChatProcessor";
    public static final String WX_AD_PROCESSOR = "com.lanbero.gamesdk.plugin.tt.WxAdProcessor";
    public static final String TRACKER_PROCESSOR = "com.lanbero.gamesdk.plugin.tracker.TrackerProcessor";
    public static final String VIVO_PROCESSOR = "com.lanbero.gamesdk.plugin.vivo.VivoProcessor";
    public static final String PUSH_PROCESSOR = "com.lanbero.gamesdk.plugin.gt.PushProcessor";
    public static final String AD4399_PROCESSOR = "com.lanbero.gamesdk.plugin.a4399.Ad4399Processor";
    public static final String OPPO_PROCESSOR = "com.lanbero.gamesdk.plugin.oppo.OPPOProcessor";
    public static final String GOOGLE_PROCESSOR = "com.lanbero.gamesdk.plugin.google.GoogleProcessor";
    public static final String CROSS_PROCESSOR = "com.lanbero.gamesdk.plugin.cross.CrossProcessor";
    public static final String STANDINGS_PROCESSOR = "com.lanbero.gamesdk.plugin.standings.StandingsProcessor";
    public static final String RECORDLOGIN_PROCESSOR = "com.lanbero.gamesdk.plugin.recordlogin.RecordLoginProcessor";

    public static final String APPLOVIN_PROCESSOR = "com.lanbero.gamesdk.plugin.applovin.ApplovinProcessor";

    public static final String QQ_PROCESSOR = "com.lanbero.gamesdk.plugin.qq.QQProcessor";

    public static final String UMENG_PROCESSOR = "com.lanbero.gamesdk.plugin.umeng.UMengProcessor";


    public static final String HTLOG_PROCESSOR = "com.lanbero.gamesdk.plugin.htlog.HTLogProcessor";

    private static volatile GameSDK sInstance;

    // Plugins are loaded by class name; missing ones are skipped
    private static String[] PLUGINS = new String[]{
            USER_PROCESSOR,
            ORDER_PROCESSOR,
            GDT_AD_PROCESSOR,
            MIMO_PROCESSOR,
            ALI_PROCESSOR,
            WECHAT_PROCESSOR,
            WX_AD_PROCESSOR,
            TRACKER_PROCESSOR,
            VIVO_PROCESSOR,
            PUSH_PROCESSOR,
            AD4399_PROCESSOR,
            OPPO_PROCESSOR,
            GOOGLE_PROCESSOR,
            CROSS_PROCESSOR,
            STANDINGS_PROCESSOR,
            RECORDLOGIN_PROCESSOR,
            APPLOVIN_PROCESSOR,
            QQ_PROCESSOR,
            UMENG_PROCESSOR,
            HTLOG_PROCESSOR
    };

    /**
     * Double-checked creation: the unlocked check skips the lock once the instance is built, and
     * the check inside the lock stops two racing threads from both building one. sInstance is
     * volatile, so the second thread sees the finished object. Later calls with another context
     * are ignored.
     */
    public static void Prepare(Context context) {
        if (sInstance != null)
            return;
        synchronized (sLocker) {
            if (sInstance != null)
                return;
            sInstance = new GameSDK(context);
        }
    }

    /**
     * Returns null until Prepare has run.
     */
    public static GameSDK getInstance() {
        return sInstance;
    }

    private GameSDK(Context context) {
        DeviceUtils.saveInstallTimeStamp(context);
        mContext = context;
        mProcs = new ArrayList<>();
        mProxy = new CommandProxy();
        mConfig = new GameSDKConfig();
        Global.getInstance().setSDK(this);
        // The two built-in processors go first, so they see every command before any plugin does;
        // neither gets setProxy here, unlike the plugins below.
        mProcs.add(new SDKProcessor(context));
        mProcs.add(new LoadingProcessor(context));
        for (String plugin : PLUGINS) {
            BaseCommandProcessor proc = createPlugin(mContext, plugin);
            if (proc != null) {
                Log.d(TAG, "Add proc" + plugin);
                // Plugins get the shared proxy up front, so they can send commands before any
                // digest call hands it to them.
                proc.setProxy(mProxy);
                mProcs.add(proc);
                addAdProcessor(plugin,proc);
            }
        }

        // Falls back to the passed context when getApplicationContext returns null; either way the
        // cast needs an Application.
        Application app = (Application) context.getApplicationContext();
        if (app == null) {
            app = (Application) context;
        }
        // Only created and destroyed events are forwarded to the processors; the other callbacks
        // are left empty.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d(TAG, "onActivityCreated activity=" + activity);
                getInstance().onActivityCreated(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                GameSDK sdk = GameSDK.getInstance();
                sdk.onActivityDestroyed(activity);
            }
        });
    }

    /**
     * Only the five ad plugin names are stored; any other name returns without change.
     */
    private void addAdProcessor(String procName,BaseCommandProcessor proc) {
        boolean isAd = false;
        switch (procName) {
            case GDT_AD_PROCESSOR:
            case MIMO_PROCESSOR:
            case GOOGLE_PROCESSOR:
            case APPLOVIN_PROCESSOR:
            case WX_AD_PROCESSOR:
                isAd = true;
                break;
        }
        if(!isAd)return;
        adProcessors.put(procName,proc);
    }

    ////////////////////////////////////UMeng初始化
    public boolean initUMeng(String appId, String channel) {
        // Sent as a synchronous "umeng-init" command; returns true whether or not a processor
        // handled it.
        Map<String,String> map = new HashMap<>();
        map.put("appId",appId);
        map.put("channel",channel);
        onSyncMessage("umeng-init",map);
        return true;
    }

    ///////////////////////////////////Push

    public boolean initPush() {
        boolean exec = true;
        // If no PushProcessor loaded, findProcessorByClassType gives null and the call below
        // throws; the catch turns that into false. The other push methods follow the same pattern.
        try {
            PushProcessor processor = findProcessorByClassType(PushProcessor.class);
            processor.initPush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return exec;
    }

    public boolean registerPenetratePush(IObserver<String> observer) {
        boolean exec = true;
        try {
            PushProcessor processor = findProcessorByClassType(PushProcessor.class);
            processor.registerPenetratePush(observer);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return exec;
    }

    public boolean unregisterPenetratePush() {
        boolean exec = true;
        try {
            PushProcessor processor = findProcessorByClassType(PushProcessor.class);
            processor.unregisterPenetratePush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return exec;
    }

    public void setPushTags(String[] tags, ICallback cb) {
        try {
            PushProcessor processor = findProcessorByClassType(PushProcessor.class);
            processor.setPushTages(tags, cb);
        } catch (Exception e) {
            e.printStackTrace();
            // A missing module is reported to the callback with code -20002 instead of a thrown
            // exception.
            cb.onCompleted(null, CommandUtil.buildError("setPushTag", -20002, "模块未加载"));
        }
    }

    public boolean bindPushAlias(String token) {
        try {
            PushProcessor processor = findProcessorByClassType(PushProcessor.class);
            // Returns the processor's own result; false only comes from here when the module is
            // missing or throws.
            return processor.bindPushAlias(token);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "[AppSDk]:push 模块未加载");
        }
        return false;
    }

    public boolean unbindPushAlias(String token) {
        try {
            PushProcessor processor = findProcessorByClassType(PushProcessor.class);
            return processor.unbindPushAlias(token, true);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "[AppSDk]:push 模块未加载");
        }
        return false;
    }

    public GameSDKConfig gameConfig() {
        return mConfig;
    }

    /**
     * Must be set before any reply is sent, since CommandProxy.sendMsg calls it without a check.
     */
    public void registerHandler(GameSDKHandler h) {
        mHandler = h;
    }

    public void bindActivity(Activity activity) {
        // Forwarded to every processor, built-ins and plugins alike, in list order.
        for (BaseCommandProcessor p : mProcs) {
            p.bindActivity(activity);
        }
    }

    public void unbindActivity() {
        for (BaseCommandProcessor p : mProcs) {
            p.unbindActivity();
        }
    }

    public void onActivityCreated(Activity activity) {
        for (BaseCommandProcessor p : mProcs) {
            p.onActivityCreated(activity);
        }
    }

    public void onActivityDestroyed(Activity activity) {
        for (BaseCommandProcessor p : mProcs) {
            p.onActivityDestroyed(activity);
        }
    }

    public void onResumeActivity(Activity activity) {
        for (BaseCommandProcessor p : mProcs) {
            p.onResume(activity);
        }
    }

    public void onPauseActivity(Activity activity) {
        for (BaseCommandProcessor p : mProcs) {
            p.onPause(activity);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseCommandProcessor p : mProcs) {
            p.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed(BackPressedSink sink) {
        Log.d(TAG, "onBackPressed");
        // One shared sink: succeeds once every processor agreed, fails on the first refusal
        BackPressedSink shared = new BackPressedSink() {
            int count = 0;
            boolean hasFired = false;

            @Override
            public void onCompleted(boolean res) {
                // Example with three processors: true, true, true calls sink with true on the
                // third reply; true then false calls it with false, and hasFired drops any later
                // reply.
                if (hasFired) return;
                if (!res) {
                    hasFired = true;
                    sink.onCompleted(false);
                } else {
                    count++;
                    if (count >= mProcs.size()) {
                        sink.onCompleted(true);
                    }
                }
            }
        };
        // Each processor receives the same shared sink, so the count runs across all of them.
        for (BaseCommandProcessor p : mProcs) {
            p.bindBackPressed(shared);
        }
    }

    public void tryWriteSdcard() {
        for (BaseCommandProcessor p : mProcs) {
            // Only processors that implement IDeviceHandler are asked; others are skipped.
            if (p instanceof IDeviceHandler) {
                ((IDeviceHandler) p).tryWriteDevice();
            }
        }
    }

    /**
     * Parses the JSON into a Command with Jackson; a message that fails to parse is printed and
     * dropped, with no error reply.
     */
    public void onMessage(String msg) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            Command cmd = mapper.readValue(msg, Command.class);
            dispatchCommand(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onMessage(String action, @Nullable Map params) {
        // Builds the Command straight from action and params, with no JSON step.
        Command cmd = CommandUtil.build(action, params);
        dispatchCommand(cmd);
    }

    /**
     * Returns the result of the first processor whose syncDigest marks handle true, stopping
     * there; returns null when none does, which callers can't tell apart from a handled null
     * result.
     */
    public Object onSyncMessage(String action, @Nullable Map params) {
        Command cmd = CommandUtil.build(action, params);
        for (BaseCommandProcessor p : mProcs) {
            BaseCommandProcessor.ProcessorResult res = p.syncDigest(cmd);
            if (res != null && res.handle) {
                return res.result;
            }
        }
        return null;
    }

    public void setConfig(GameSDKConfig cfg) {
        mConfig = cfg;
        this.storageHelper = new StorageHelper(cfg, mContext);
        // Defaults are applied before register, so each processor sees them: a RequestTimeout of 0
        // becomes 10000, while 5000 stays 5000. mConfig is the same object, so it shows the
        // defaults too.
        cfg.VideoAdMaxWaitTime = cfg.VideoAdMaxWaitTime > 0 ? cfg.VideoAdMaxWaitTime : 10000;
        cfg.RequestTimeout = cfg.RequestTimeout > 0 ? cfg.RequestTimeout : 10000;
        for (BaseCommandProcessor proc : mProcs) {
            proc.register(cfg);
        }
    }

    @Override
    public GameSDKConfig config() {
        return mConfig;
    }

    @Override
    public void onRespMessage(Command cmd) {
        dispatchRespCommand(cmd);
    }

    /**
     * Offers the command to processors in list order, and the first digest returning true ends the
     * walk. If none takes it, an error with code -20002 for the same action is sent back.
     */
    private void dispatchCommand(Command cmd) {
        for (BaseCommandProcessor proc : mProcs) {

            if (proc.digest(cmd, mProxy)) {
                return;
            }
        }
        mProxy.sendCommand(CommandUtil.buildError(cmd.action, -20002, "方法未定义"));
    }

    /**
     * Same first-match walk as dispatchCommand, but through digestRespCmd.
     */
    private void dispatchRespCommand(Command cmd) {
        for (BaseCommandProcessor proc : mProcs) {
            if (proc.digestRespCmd(cmd, mProxy)) {
                return;
            }
        }
        mProxy.sendCommand(CommandUtil.buildError(cmd.action, -20002, "方法未定义"));
    }

    /**
     * Single outgoing path for every processor: a Command is serialized to JSON with Jackson and
     * passed to sendMsg, and a serialization failure is printed with nothing sent.
     */
    private class CommandProxy implements ICommandProxy {
        @Override
        public void sendCommand(Command cmd) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                sendMsg(mapper.writeValueAsString(cmd));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void sendMsg(String msg) {
            Log.d(TAG, "Send message=" + msg);
            mHandler.sendMsg(msg);
        }
    }

    /**
     * Needs a public constructor taking one Context. Any Throwable yields null, so the plugin is
     * left out: a missing class, a failing constructor or a failed cast.
     */
    private BaseCommandProcessor createPlugin(Context context, String classPath) {
        try {
            Class<?> pluginClass = Class.forName(classPath);
            Constructor<?> constructor = pluginClass.getConstructor(Context.class);
            return (BaseCommandProcessor) constructor.newInstance(context);
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Matches the exact runtime class, so a subclass of type isn't found. Returns the first match,
     * or null when none is present.
     */
    private <T extends BaseCommandProcessor> T findProcessorByClassType(Class<T> type) {
        T ret = null;
        for (BaseCommandProcessor proc : mProcs) {
            if (proc.getClass().equals(type)) {
                ret = (T) proc;
                break;
            }
        }
        return ret;
    }

    private static final String TAG = "GameSDK";


    /**
     * Relies on storageHelper, which stays null until setConfig has run.
     */
    public void clearUserData() {
        //把设备uuid清除
        DeviceUtils.clearDeviceID(mContext);
        //把用户信息清除
        clearUserInfo();
        //把token清除
        clearTokenFromStorage();
    }

    /**
     * Both helpers clear one named storage entry through the StorageHelper built in setConfig.
     */
    private void clearUserInfo() {
        storageHelper.clearStorage("__app_sdk_UserInfo", mContext);
    }

    private void clearTokenFromStorage() {
        storageHelper.clearStorage("__app_sdk_TokenInfo", mContext);
    }
}
