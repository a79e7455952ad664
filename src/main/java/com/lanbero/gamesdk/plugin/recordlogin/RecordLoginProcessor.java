/*
 * Enforces play-time rules for players who must verify a real name: a full-screen login view that
 * gates entry by age and hour, real-name check and verification requests, and a repeating timer
 * that adds each user's online time to a daily total in storage. Commands arrive through digest,
 * which answers later through the proxy, and through syncDigest, which returns a ProcessorResult
 * at once. A login event from EventBus fixes the real-name switch for the run and sets mUniqueId,
 * mPlayerAge and mIsVisitor. startCheckLive and saveLiveTime read these fields to decide whether
 * to track time and when to warn. register must run first, because it creates mHandler, mRunnable
 * and mStorager.
 */
package com.lanbero.gamesdk.plugin.recordlogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.lanbero.gamesdk.CompletionHandler;
import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.IHttpHelper;
import com.lanbero.gamesdk.common.RealNameAuthListener;
import com.lanbero.gamesdk.common.StorageHelper;
import com.lanbero.gamesdk.common.UserInfo;
import com.lanbero.gamesdk.common.foundation.EventBus;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.common.utils.DeviceUtils;
import com.lanbero.gamesdk.common.utils.HostUtils;
import com.lanbero.gamesdk.common.utils.HttpHandler;
import com.lanbero.gamesdk.common.utils.SafeMap;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens for EVENT_USER_LOGINED through onEvent. One instance holds the current player's state in
 * its fields, and the commands, timer ticks and lifecycle callbacks all share that state.
 */
public class RecordLoginProcessor extends BaseCommandProcessor implements EventBus.EventBusObserver<Map> {

    private static final String TAG = "RecordLogin";

    /**
     * Players of this age or older are never timed (see checkAge). Players younger than CHILD_AGE
     * are turned away at login and get a level-3 warning on each tick.
     */
    private static int ADULT_AGE = 18;
    private static int CHILD_AGE = 8;

    // 未成年人在线时长检查间隔, 1分钟
    private static int CHECK_INTERVAL = 1000 * 60;
    /**
     * Used instead of CHECK_INTERVAL whenever config.env is not the release value.
     */
    private static int CHECK_INTERVAL_DEBUG = 1000 * 20;

    // 未成年人可玩游戏时间段
    private static int CHECK_TIME_EARLIEST = 8;
    /**
     * Hours are on the 24-hour clock, and minors may play only while the hour is in [8, 22). For
     * example, 21:59 is allowed, while 22:00 and 07:59 are blocked.
     */
    private static int CHECK_TIME_LATEEST = 22;

    // 未成年人每天游戏时间上限
    private static float MAX_ONLINE_TIME = 1.5F;
    /**
     * Limits are in hours and become milliseconds as hours * 60 * 60 * 1000. For example, 1.5
     * gives 5,400,000 ms and the debug value 0.1 gives 360,000 ms (6 minutes).
     */
    private static float MAX_ONLINE_TIME_DEBUG = 0.1F;

    // 节假日游戏时间上限
    private static float MAX_HOLIDAY_ONLINE_TIME = 3F;
    /**
     * Applies on Saturdays and Sundays (see isHoliday); 3 hours becomes 10,800,000 ms.
     */
    private static float MAX_HOLIDAY_ONLINE_TIME_DEBUG = 0.2F;

    // 游客体验时间上限
    private static boolean ENABLE_VISITOR_POLICY = true;
    private static float MAX_VISITOR_ONLINE_TIME = 1F;
    /**
     * 0.05 hours is 180 seconds, or 180,000 ms.
     */
    private static float MAX_VISITOR_ONLINE_TIME_DEBUG = 0.05F;
    /**
     * Set from !user.authed, both in onEvent and in handleTryStartAuth.
     */
    private boolean mIsVisitor = false;

    /**
     * Empty means no tracked user, so checkAge stops all tracking. The value is also the suffix of
     * the storage key that holds the daily online total.
     */
    private String mUniqueId = "";
    /**
     * Zero stands for an unknown age. In that case startCheckLive and saveLiveTime apply only the
     * visitor policy.
     */
    private int mPlayerAge = 0;

    private GameSDKConfig mConfig;
    /**
     * Wall-clock milliseconds of the last accumulation, where 0 means the next interval starts
     * now. It is reset on pause and destroy, so time spent in the background is not added.
     */
    private long lastLiveTimeStamp = 0L;
    private StorageHelper mStorager;
    private Handler mHandler;
    private Runnable mRunnable;

    /**
     * These four values are chosen in register from config.env.
     */
    private int mCheckInterval;
    private float mHolidayMaxOnlineTime;
    private float mMaxOnlineTime;
    private float mVistorMaxOnlineTime;

    /**
     * Tri-state value: null until the first login event, then fixed for the rest of the run,
     * because setOpenRealName ignores later calls.
     */
    private Boolean mOpenRealName = null;
    private static final String STORAGE_KEY_OPEN_REAL_NAME_AUTH = "real_name_auth";

    private static final String STORAGE_KEY_USER_BIRTHDAY = "real_name_user_birthday";

    /**
     * Keeps at most one RealNameView on screen at a time. It is cleared when the view completes
     * with data, or when the user turns out to be already verified.
     */
    private boolean mIsRealViewsShowed = false;
    private boolean mIsRealNameAuthed = false;
    /**
     * Set by the real_set_listener command. It can take over warnings and the real-name prompt,
     * which suppresses the built-in dialogs.
     */
    private RealNameAuthListener mListener;

    public RecordLoginProcessor(final Context context) {
        super(context);
    }

    @Override
    public void register(GameSDKConfig config) {

        mConfig = config;

        // A Handler built with no Looper argument binds to the calling thread's Looper, so the
        // timer runnable runs on the thread that called register.
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "在线时长任务，记录时间");
                // startCheckLive posts this runnable again, so each run adds the elapsed time and
                // schedules the next tick.
                startCheckLive();
            }
        };

        mStorager = new StorageHelper(config, mContext);

        // For example, with a non-release env the timer fires every 20 seconds and the weekday
        // limit is 6 minutes.
        mCheckInterval = config.env == GameSDKConfig.App_Env_Type_Release ? CHECK_INTERVAL : CHECK_INTERVAL_DEBUG;
        mMaxOnlineTime = config.env == GameSDKConfig.App_Env_Type_Release ? MAX_ONLINE_TIME : MAX_ONLINE_TIME_DEBUG;
        mHolidayMaxOnlineTime = config.env == GameSDKConfig.App_Env_Type_Release ? MAX_HOLIDAY_ONLINE_TIME : MAX_HOLIDAY_ONLINE_TIME_DEBUG;
        mVistorMaxOnlineTime = config.env == GameSDKConfig.App_Env_Type_Release ? MAX_VISITOR_ONLINE_TIME : MAX_VISITOR_ONLINE_TIME_DEBUG;

        // Login events set up real-name mode and time tracking, as handled in onEvent. register
        // runs on each setConfig, so the observer is taken off first to stay registered once.
        EventBus.getInstance().off("EVENT_USER_LOGINED", this);
        EventBus.getInstance().on("EVENT_USER_LOGINED", this);
    }

    @Override
    public void bindActivity(Activity mContainerAct) {
        this.mContainerAct = mContainerAct;
    }

    @Override
    public void unbindActivity() {
        this.mContainerAct = null;
    }

    @Override
    public boolean digest(final Command command, final ICommandProxy proxy) {

        // The proxy is kept as a fallback for later replies made with a null proxy, such as the
        // real-name view opened from a timer tick. Any action not listed returns false.
        mProxy = proxy;
        switch (command.action) {
            case "recordlogin-show":
                return handleShowLogin(command.extra, proxy);

            case "real_name_show_auth":
                return handleShowRealName(command.extra, proxy);

            case "real_name_check":
                return handleCheckRealName(command.extra, proxy);

            case "real_name_start_auth":
                return handleTryStartAuth(command.extra, proxy);

            case "real_name_save":
                return handleBindUserAuth(command.extra, proxy);
        }

        return false;
    }

    @Override
    public ProcessorResult syncDigest(final Command command) {

        // Returns null for any action not listed here.
        switch (command.action) {
            case "real_name_is_need":
                return handleNeedRealNameAuth(command.extra);

            case "real_set_listener":
                return handlerSetListener(command.extra);
        }
        return null;
    }

    @Override
    public boolean digestRespCmd(final Command command, final ICommandProxy proxy) {

        return false;
    }

    private boolean handleShowLogin(final Map params, final ICommandProxy proxy) {

        Log.d(TAG, "版号登录 handleShowLogin");
        try {
            final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // The login view covers the whole decor view of the bound activity. If no activity is
            // bound, the exception is caught below and error -20001 is sent.
            final ViewGroup mainView = (ViewGroup) mContainerAct.getWindow().getDecorView();
            final LoginView view = new LoginView(mContext, mContainerAct, params, mConfig);
            view.setHandler(new CompletionHandler<Map>() {
                @Override
                public void completed(Map data, Command.CommandMeta meta) {

                    Command result = null;

                    // Null data produces a plain recordlogin-show reply that carries only the
                    // meta.
                    if (data == null) {
                        result = new Command("recordlogin-show");
                        result.meta = meta;
                        sendCommand(result, proxy);
                    } else {

                        if (data.containsKey("birthDay")) {
                            // A player under 8, or a minor during the barred hours, gets a closing
                            // dialog and error 8100. Those returns skip removeView, so the login
                            // view stays behind the dialog.
                            mPlayerAge = Utils.getAgeByFormat((String) data.get("birthDay"), "yyyyMMdd");

                            if (mPlayerAge < CHILD_AGE) {
                                String alertMsg = "对不起，您未满" + CHILD_AGE + "岁，无法进入游戏";
                                showExitAlert(alertMsg, true);

                                result = CommandUtil.buildError("recordlogin-show", 8100, alertMsg);
                                sendCommand(result, proxy);
                                return;
                            }

                            if (mPlayerAge < ADULT_AGE) {

                                long now = System.currentTimeMillis();
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(now);
                                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                // For example, hour 22 fails on the first test and hour 6 fails on
                                // the second; hour 12 passes.
                                if (hour >= CHECK_TIME_LATEEST || hour < CHECK_TIME_EARLIEST) {
                                    String alertMsg = "根据国家法律法规有关规定，未成年人每日22点至次日8点禁止进入游戏";
                                    showExitAlert(alertMsg, true);

                                    result = CommandUtil.buildError("recordlogin-show", 8100, "未成年人每日22点至次日8点禁止进入游戏");
                                    sendCommand(result, proxy);
                                    return;
                                }
                            }
                        }

                        if (data.containsKey("uniqueId")) {
                            mUniqueId = (String) data.get("uniqueId");
                        }

                        // The device id and game id are added to the map that the caller receives
                        // as the success result.
                        data.put("deviceId", DeviceUtils.getCacheDeviceID(mContext));
                        data.put("gameId", mConfig.GameID);

                        // Tracking actually begins only if the real-name switch is on and a
                        // uniqueId arrived in the data (see checkAge).
                        startCheckLive();
                        result = CommandUtil.build("recordlogin-show", data);
                        sendCommand(result, proxy);
                    }
                    mainView.removeView(view);
                }
            });

            mainView.addView(view, layoutParams);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            sendCommand(CommandUtil.buildError("recordlogin-show", -20001, e.getMessage()), proxy);
        }
        return true;
    }

    private boolean handleShowRealName(final Map map, final ICommandProxy proxy) {

        String uniqueId = SafeMap.transformTo(map, "uniqueId", null);
        // Returns an error with -80001 when uniqueId is absent or empty, before any view is shown.
        if (TextUtils.isEmpty(uniqueId)) {
            sendCommand(CommandUtil.buildError("real_name_show_auth", -80001, "uniqueID is empty!"), proxy);
            return true;
        }

        showRealNameView(uniqueId, proxy);
        return true;
    }

    private boolean handleCheckRealName(final Map map, final ICommandProxy proxy) {

        String uniqueId = SafeMap.transformTo(map, "uniqueId", null);
        if (TextUtils.isEmpty(uniqueId)) {
            sendCommand(CommandUtil.buildError("real_name_check", -80001, "uniqueID is empty!"), proxy);
            return true;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("uniqueId", uniqueId);

        // Sends a GET request with only uniqueId. On success the server map is forwarded as is; on
        // failure its errCode and errMsg become the error reply.
        String url = HostUtils.getUserCenterHost(mConfig) + "/ucenter-app-server/api/v1/account/name/check";
        Log.d(TAG, "url=" + url);
        IHttpHelper helper = new IHttpHelper(mConfig);

        helper.getRequest(url, params, new HttpHandler() {
            @Override
            public void success(Map data) {
                Log.e(TAG, "实名认证结果:" + data.toString());
                sendCommand(CommandUtil.build("real_name_check", data), proxy);
            }

            @Override
            public void fail(Map data) {
                Log.e(TAG, "实名认证失败:" + data.toString());

                int errCode = (int) data.get("errCode");
                String errMsg = (String) data.get("errMsg");
                sendCommand(CommandUtil.buildError("real_name_check", errCode, errMsg), proxy);
            }
        });

        return true;
    }

    private boolean handleTryStartAuth(final Map map, final ICommandProxy proxy) {

        Log.d(TAG, "handleTryStartAuth");

        // Does nothing when a user is already tracked. This command sends no reply in either case
        // and always returns true.
        if (!TextUtils.isEmpty(mUniqueId)) {
            return true;
        }

        UserInfo user = getUserInfo();
        if (user != null) {
            mIsVisitor = !user.authed;
            mUniqueId = user.uniqueId;

            // Prefers the birthday in the stored user info. Otherwise it uses the one saved by
            // setUserBirthDay after an earlier successful real-name view for the same user.
            String birthday = !TextUtils.isEmpty(user.birthday) ? user.birthday : getUserBirthDay(user.uniqueId);
            mPlayerAge = Utils.getAgeByFormat(birthday, "yyyyMMdd");
        }

        startCheckLive();

        return true;
    }

    private boolean handleBindUserAuth(final Map map, final ICommandProxy proxy) {

        final String name = SafeMap.transformTo(map, "name", null);
        final String idCard = SafeMap.transformTo(map, "idCard", null);

        final UserInfo user = getUserInfo();
        // Checks run in order: a stored user exists, name and id card are non-empty, then the id
        // card format is valid. Only after all three does the POST go out.
        if (user == null) {
            sendCommand(CommandUtil.buildError("real_name_save", -80001, "uniqueID is empty!"), proxy);
            return true;
        }

        if (TextUtils.isEmpty(idCard) || TextUtils.isEmpty(name)) {
            sendCommand(CommandUtil.buildError("real_name_save", -20001, "id card or name is empty"), proxy);
            return true;
        }

        if(!Utils.checkIdCardValidation(idCard)) {
            sendCommand(CommandUtil.buildError("real_name_save", -80002, "idCard format error"), proxy);
            return true;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("idCard", idCard);
        params.put("gameId", mConfig.GameID);
        params.put("uniqueId", user.uniqueId);

        String url = HostUtils.getUserCenterHost(mConfig) + "/ucenter-app-server/api/v1/account/name/verification";

        IHttpHelper helper = new IHttpHelper(mConfig);
        helper.postJSON(url, params, new HttpHandler() {
            @Override
            public void success(Map data) {
                Log.e(TAG, "实名认证结果:" + data.toString());

                // Success only tells the caller. mIsRealNameAuthed, mPlayerAge and the timer stay
                // as they were.
                Map<String, Object> result = new HashMap<>();
                result.put("isRealNameAuthed", true);

                Command cmd = CommandUtil.build("real_name_save", result);

                sendCommand(cmd, proxy);
            }

            @Override
            public void fail(Map data) {
                Log.e(TAG, "实名认证失败:" + data.toString());

                int errCode = (int) data.get("errCode");

                String msg = "实名认证失败，请重新尝试";
                // Maps error codes to messages. For example, 500 gives the network message, 10022
                // asks for real details, and 3000 falls through to the generic retry message.
                if(errCode < 2000) {
                    msg = "网络请求失败，请稍后重试";
                } else if(errCode == 10022) {
                    msg = "实名认证失败，请填写真实信息";
                }

                Command cmd = CommandUtil.buildError("real_name_save", errCode, msg);
                sendCommand(cmd, proxy);
            }
        });

        return true;
    }

    /**
     * This returns the flag as it is: null until the first login event of this run.
     */
    private ProcessorResult handleNeedRealNameAuth(final Map params) {

        ProcessorResult res = new ProcessorResult();
        res.handle = true;
        res.result = mOpenRealName;
        return res;
    }

    private ProcessorResult handlerSetListener(final Map params) {

        // Replaces any earlier listener, and it becomes null if the map has no "listener" entry.
        mListener = (RealNameAuthListener) params.get("listener");
        ProcessorResult res = new ProcessorResult();
        res.handle = true;
        return res;
    }

    /**
     * Starts or restarts the timer, then records time at once. It is called from login, auth
     * success, onResume and each tick.
     */
    private void startCheckLive() {

        Log.d(TAG, "startCheckLive openRealName=" + getOpenRealName() + " playerAge=" + mPlayerAge + " uniqueID=" + mUniqueId + " isVisitor=" + mIsVisitor);

        // 仅用于日志输出
        float vTime = mVistorMaxOnlineTime * 60 * 60;
        float aTime = mMaxOnlineTime * 60 * 60;
        Log.d(TAG, "游客: " + vTime + "秒 18岁: " + aTime + "秒 间隔: " + mCheckInterval);

        if (checkAge()) {
            Log.d(TAG, "未登录或成年人不检查在线时长");
            return;
        }

        // Without a known age, tracking goes on only for a visitor while the visitor policy is
        // enabled.
        if (mPlayerAge == 0) {
            if (!ENABLE_VISITOR_POLICY || !mIsVisitor) {
                return;
            }
        }

        // Removing the runnable before posting keeps at most one tick pending, however many
        // callers start the timer.
        stopCheckLive();
        mHandler.postDelayed(mRunnable, mCheckInterval);

        saveLiveTime();
    }

    private void stopCheckLive() {

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    private void saveLiveTime() {

        // Repeats the guard because onPause and onActivityDestroyed call this method directly,
        // without going through startCheckLive.
        if (checkAge()) {
            Log.d(TAG, "未登录或成年人不检查在线时长");
            return;
        }

        long onlineTime = calcOnlineTime();

        Log.d(TAG, "Online Time: " + onlineTime);

        // Visitors are compared only against the visitor limit, so the age rules below apply only
        // when the age is known.
        if (mPlayerAge == 0) {

            if (ENABLE_VISITOR_POLICY && mIsVisitor) {
                // For example, the release limit of 1 hour is 3,600,000 ms. When the limit is
                // reached the timer stops, and the reply falls back to mProxy because the proxy
                // passed is null.
                float maxVisitorOnlineTime = mVistorMaxOnlineTime * 60 * 60 * 1000; // 毫秒

                if (onlineTime >= maxVisitorOnlineTime) {

                    stopCheckLive();
                    showRealNameView(mUniqueId, null);
                }
            }

            return;
        }

        // Age checks run in a fixed order: under 8 (level 3), then barred hours (level 1), then
        // the daily limit (level 2). Each of the first two returns before the next.
        if (mPlayerAge < CHILD_AGE) {
            warnAlert(3, String.format("对不起，您未满 %d 岁，无法进入游戏", CHILD_AGE));
            return;
        }

        int hour = getCurrentHour();
        if (hour >= CHECK_TIME_LATEEST || hour < CHECK_TIME_EARLIEST) {
            warnAlert(1, String.format("根据国家法律法规有关规定，未成年人每日 %d 点至次日 %d 点禁止进入游戏", CHECK_TIME_LATEEST, CHECK_TIME_EARLIEST));
            return;
        }

        boolean isHoliday = isHoliday();
        float maxOnlineTime = isHoliday ? mHolidayMaxOnlineTime : mMaxOnlineTime;
        // For example, on a weekday the limit is 1.5 * 3,600,000 = 5,400,000 ms and the message
        // shows "1.5". On a weekend it is 10,800,000 ms and shows "3".
        float maxTime = maxOnlineTime * 60 * 60 * 1000;
        if (onlineTime >= maxTime) {
            String holidayTips = "根据国家法律法规有关规定，未成年人在节假日游戏时间不能超过%.0f小时。";
            String tips = "根据国家法律法规有关规定，未成年人每天游戏时间不能超过%.1f小时。";
            String msg = String.format(isHoliday ? holidayTips : tips, maxOnlineTime);

            warnAlert(2, msg);
        }

    }

    private boolean checkAge() {

        // Returns true when tracking should be skipped: the switch is off, the player is an adult,
        // or no user is set.
        return !getOpenRealName() || (mPlayerAge >= ADULT_AGE) || TextUtils.isEmpty(mUniqueId);
    }

    private void showExitAlert(final String message, final boolean exit) {

        Log.d(TAG, "showExitAlert=" + mContainerAct + " message=" + message);
        // The timer stops before the dialog shows, so no time is added while it is up.
        stopCheckLive();

        // Builds the dialog on the UI thread and makes it non-cancelable, so the only way out is
        // the button.
        mContainerAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(mContainerAct)
                        .setTitle("健康提示")
                        .setMessage(message)
                        .setPositiveButton(exit ? "关闭游戏" : "确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With exit true, the button finishes the activity and ends the process.
                        // Otherwise the same dialog comes back 100 ms after each tap.
                        if (exit) {

                            mContainerAct.finish();
                            try {
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(0);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        } else {

                            // Runs inside onClick on the UI thread, so this Handler posts back to
                            // that thread.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showExitAlert(message, exit);
                                }
                            }, 100);
                        }
                    }
                });
                builder.setCancelable(false);
                builder.create();
                builder.show();
            }
        });
    }

    private long calcOnlineTime() {

        long now = System.currentTimeMillis();
        // A zero stamp makes diff 0, so the first call after a reset only re-saves the stored
        // total.
        if (lastLiveTimeStamp == 0) {
            lastLiveTimeStamp = now;
        }

        long diff = now - lastLiveTimeStamp;

        String todayStr = Utils.getNowDayStr();
        String liveKey = "rLoginOnlineInfo_" + mUniqueId;

        long diffSaved = -1L;
        Map storage = mStorager.getStorage(liveKey);
        // The stored total counts only if it was saved today. For example, a stored online value
        // of 120,000 plus a diff of 60,000 saves and returns 180,000.
        if (storage != null && todayStr.equals((String) storage.get("day"))) {
            diffSaved = ((Number) storage.get("online")).longValue() + diff;
        }

        // On the first call of a new day the total restarts from diff alone. For example, a diff
        // of 60,000 stores and returns 60,000.
        diff = diffSaved < 0 ? diff : diffSaved;

        Map newStorage = new HashMap();
        newStorage.put("day", todayStr);
        newStorage.put("online", diff);
        mStorager.setStorage(liveKey, newStorage);

        // Moving the stamp forward makes the next call count only the time after now.
        lastLiveTimeStamp = now;

        return diff;
    }

    @Override
    public void onResume(Activity activity) {

        Log.d(TAG, "onResume");
        // The timer resumes only when startCheckLive's guards allow it.
        startCheckLive();
    }

    @Override
    public void onPause(Activity activity) {

        Log.d(TAG, "onPause");
        // The timer stops first, so no tick fires while the activity is in the background.
        stopCheckLive();
        // Elapsed time is flushed only for a known minor aged 1 to 17 with a user set.
        if (mPlayerAge < 18 && mPlayerAge != 0 && mUniqueId != null && !mUniqueId.equals("")) {
            saveLiveTime();
        }
        // Without this reset, the next calcOnlineTime would count the whole paused period.
        lastLiveTimeStamp = 0L;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        Log.d(TAG, "onDestroyed");

        super.onActivityDestroyed(activity);

        // Uses the same rule as onPause: the last stretch is saved for a known minor before the
        // stamp is cleared.
        if (mPlayerAge < 18 && mPlayerAge != 0 && mUniqueId != null && !mUniqueId.equals("")) {
            saveLiveTime();
        }

        lastLiveTimeStamp = 0L;
    }

    private void sendCommand(final Command command, final ICommandProxy proxy) {

        // Uses the given proxy, else the last one from digest. If both are null the command is
        // dropped.
        ICommandProxy p = proxy != null ? proxy : mProxy;
        if (p != null) {
            p.sendCommand(command);
        }
    }

    @Override
    public void onEvent(final EventBus.EventWrap<Map> wrap) {

        final Map data = wrap.payload;
        Log.d(TAG, "onEvent data=" + data);

        final Map userInfo = SafeMap.transformTo(data, "userInfo", null);

        // Only the first login event of a run fixes the switch, and a missing value counts as
        // false.
        boolean openRealName = SafeMap.transformTo(data, "openRealName", false);
        setOpenRealName(openRealName);

        final UserInfo user = UserInfo.transFormToUserInfo(userInfo);

        // Nothing happens unless the switch is on and the payload's userInfo yields a user.
        if (getOpenRealName() && user != null) {
            mIsVisitor = !user.authed;
            // A real-named user or a visitor is adopted and timed straight away, with the age
            // taken from the event's birthday.
            if (user.isRealName || (ENABLE_VISITOR_POLICY && mIsVisitor)) {

                mUniqueId = user.uniqueId;
                mPlayerAge = Utils.getAgeByFormat(user.birthday, "yyyyMMdd");

                startCheckLive();
                return;
            }

            // The listener can claim the prompt by returning true. With no listener, or on false,
            // the built-in real-name view is shown.
            boolean waitForAuth = false;
            if(mListener != null) {
                waitForAuth = mListener.onRealNameAuth();
            }

            if(!waitForAuth) {

                showRealNameView(user.uniqueId, mProxy);
            }
        }
    }

    private void showRealNameView(final String uniqueId, final ICommandProxy proxy) {

        mContainerAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "mIsRealViewsShowed=" + mIsRealViewsShowed);
                // The check and the flag update both run on the UI thread, so two posts cannot
                // both add a view.
                if (mIsRealViewsShowed) {
                    return;
                }

                mIsRealViewsShowed = true;

                UserInfo user = getUserInfo();

                // Returns success without a view if this run already verified the user, or if the
                // stored user info says so.
                if (mIsRealNameAuthed || (user != null && user.isRealName)) {
                    Log.d(TAG, "The user already authed!");
                    mIsRealViewsShowed = false;

                    Map result = new HashMap<>();
                    result.put("isRealNameAuthed", true);

                    sendCommand(CommandUtil.build("real_name_show_auth", result), proxy);
                    return;
                }

                final Map params = new HashMap<>();
                params.put("bindUser", true);
                params.put("uniqueId", uniqueId);

                final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                final ViewGroup mainView = (ViewGroup) mContainerAct.getWindow().getDecorView();
                final RealNameView view = new RealNameView(mContext, mContainerAct, params, mConfig, getOpenRealName());

                view.setHandler(new CompletionHandler<Map>() {
                    @Override
                    public void completed(final Map data, Command.CommandMeta meta) {

                        if (data == null) {

                            Log.d(TAG, "实名认证失败");
                            return;
                        }

                        // A missing isRealNameAuth counts as false. The flag is still cleared, so
                        // the view can be shown again later.
                        boolean isRealNameAuth = SafeMap.transformTo(data, "isRealNameAuth", false);

                        mIsRealViewsShowed = false;
                        mIsRealNameAuthed = isRealNameAuth;

                        // On success, the birthday is saved per user for handleTryStartAuth, the
                        // age and id are taken on, and timing restarts.
                        String birthDay = SafeMap.transformTo(data, "birthDay", "");
                        if (isRealNameAuth) {
                            setUserBirthDay(uniqueId, birthDay);

                            mPlayerAge = Utils.getAgeByFormat(birthDay, "yyyyMMdd");
                            mUniqueId = uniqueId;
                            Log.d(TAG, "实名认证成功. " + uniqueId + " mPlayerAge=" + mPlayerAge);

                            startCheckLive();
                            if (mListener != null) {
                                mListener.onUserAuthed(birthDay);
                            }
                        }

                        Map result = new HashMap<>();
                        result.put("isRealNameAuthed", isRealNameAuth);
                        sendCommand(CommandUtil.build("real_name_show_auth", result), proxy);

                        // Removal is posted to the UI thread and skipped if the view has no
                        // parent.
                        mContainerAct.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(view.getParent() != null) {
                                    ((ViewGroup) view.getParent()).removeView(view);
                                }
                            }
                        });
                    }
                });

                mainView.addView(view, layoutParams);
            }
        });
    }

    private void warnAlert(int level, String message) {

        // With no listener, the dialog is shown. A listener returning true takes over the warning
        // and suppresses the dialog.
        boolean waitForNext = true;
        if(mListener != null) {
            waitForNext = !mListener.onWarning(level, message);
        }

        if(waitForNext) {

            showExitAlert(message, false);
        }
    }

    private void setOpenRealName(boolean openRealName) {

        // The first call wins, and the value is persisted so that getOpenRealName can read it in a
        // later run before any login event.
        if (mOpenRealName != null) {
            return;
        }

        mOpenRealName = openRealName;
        mStorager.setBool(STORAGE_KEY_OPEN_REAL_NAME_AUTH, mOpenRealName);
    }

    /**
     * Returns false before register has created the storage helper. Until the first login event
     * sets the flag, the one stored by an earlier run is read, without keeping it.
     */
    private boolean getOpenRealName() {

        if (mStorager == null) {
            return false;
        }

        if (mOpenRealName == null) {
            return mStorager.getBool(STORAGE_KEY_OPEN_REAL_NAME_AUTH, false);
        }
        return mOpenRealName;
    }

    private void setUserBirthDay(String uniqueId, String birthDay) {

        // The key has the form real_name_user_birthday_ followed by the uniqueId, one entry per
        // user.
        String key = String.format(STORAGE_KEY_USER_BIRTHDAY + "_%s", uniqueId);
        mStorager.setString(key, birthDay);
    }

    private String getUserBirthDay(String uniqueId) {

        String key = String.format(STORAGE_KEY_USER_BIRTHDAY + "_%s", uniqueId);
        return mStorager.getString(key, null);
    }

    private int getCurrentHour() {

        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        return hour;
    }

    private boolean isHoliday() {

        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        // Only Saturdays and Sundays count; no holiday calendar is consulted.
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        // 周末视为节假日
        return day == Calendar.SUNDAY || day == Calendar.SATURDAY;
    }

    private UserInfo getUserInfo() {

        if (mStorager == null) {
            return null;
        }

        // Returns null when there is no storage helper yet or when nothing is stored under this
        // key.
        Map userInfo = mStorager.getStorage("__app_sdk_UserInfo");
        if (userInfo != null) {
            return UserInfo.transFormToUserInfo(userInfo);
        }
        return null;
    }
}
