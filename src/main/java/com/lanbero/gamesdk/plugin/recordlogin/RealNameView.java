/*
 * Collects a real name and an ID card number, checks them locally, then verifies them over HTTP
 * and reports the result through the completion handler. Local checks run in a fixed order:
 * handler set, both fields filled, ID format, and a minimum age of CHILD_AGE taken from the birth
 * date in the ID. Without "bindUser" in extra, three fixed name/ID pairs complete at once, and
 * other input goes to the SApi endpoint. With "bindUser", the request goes to the user-center
 * endpoint. While a request runs, a full-window overlay blocks touches; showLoading and
 * hideLoading share mLoadingView and touch the window only on the UI thread.
 */
package com.lanbero.gamesdk.plugin.recordlogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lanbero.gamesdk.CompletionHandler;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.IHttpHelper;
import com.lanbero.gamesdk.common.utils.HostUtils;
import com.lanbero.gamesdk.common.utils.HttpHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 实名验证界面
 */
public class RealNameView extends LinearLayout {
    private static final String TAG = "RealName";
    private final Context mContext;
    private View mView;

    private CompletionHandler<Map> completion;

    private final Activity mActivity;
    private IHttpHelper mHttpHelper;
    private GameSDKConfig mConfig;

    private EditText realnameEt;
    private EditText idcardEt;
    /**
     * The loading overlay shown during a request; it is set and cleared only inside UI-thread
     * runnables.
     */
    private View mLoadingView;
    private Button submitBtn;
    private Button submitBtn2;
    private Button closeBtn;

    /**
     * Ages below this value are rejected before any request; for example, an age of 7 gets the
     * "under 8" alert.
     */
    private static int CHILD_AGE = 8; // 可进行实名认证的最低年龄

    /**
     * Caller options: "bindUser" selects the endpoint and disables the fixed pairs, and "uniqueId"
     * is sent with the user-center request.
     */
    private Map mExtra;

    /**
     * forceRealname shows one of two bottom bars and hides the other. Both submit buttons share
     * one listener, so either bar submits the same way.
     */
    public RealNameView(Context context, Activity mActivity, Map extra,
                        GameSDKConfig config, boolean forceRealname) {
        super(context);

        this.mContext = context;
        this.mExtra = extra;
        this.mActivity = mActivity;
        this.mConfig = config;

        mHttpHelper = new IHttpHelper(config);

        final LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = factory.inflate(R.layout.recordlogin_realname_layout, this);

        realnameEt = (EditText) mView.findViewById(R.id.rlogin_rn_et_realname);
        idcardEt = (EditText) mView.findViewById(R.id.rlogin_rn_et_idcard);

        submitBtn = (Button) mView.findViewById(R.id.rlogin_rn_btn_submit);
        submitBtn2 = (Button) mView.findViewById(R.id.rlogin_rn_btn_submit2);
        closeBtn = (Button) mView.findViewById(R.id.rlogin_rn_btn_close);

        mView.findViewById(R.id.rlogin_layout_force_realname_bottom_view).setVisibility(forceRealname ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.rlogin_layout_realname_bottom_view).setVisibility(forceRealname ? View.GONE : View.VISIBLE);

        initClick();
    }

    /**
     * Must be set before submitting, or the submit click only alerts. Success delivers realName,
     * idCard and birthDay, plus isRealNameAuth true after a request; the close button delivers
     * only isRealNameAuth false.
     */
    public void setHandler(CompletionHandler<Map> completion) {
        this.completion = completion;
    }

    private OnClickListener mSubmitClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                final String realname = RealNameView.this.realnameEt.getText().toString().trim();
                final String idcard = RealNameView.this.idcardEt.getText().toString().trim();

                // The handler is checked before the input, so no request can start without a
                // receiver.
                if (completion == null) {
                    Log.e(TAG, "未设置实名认证回调");
                    alert("未设置实名认证回调");
                    return;
                }

                // 检测输入是否为空
                if (idcard.equals("") || realname.equals("")) {
                    alert("请输入姓名和身份证号码");
                    return;
                }

                // 验证身份证格式
                if (!Utils.checkIdCardValidation(idcard)) {
                    alert("身份证格式错误");
                    return;
                }

                // 验证年龄是否满足8岁
                String birthDay = Utils.getBirthDay(idcard);
                // birthDay is the ID's birth date as a yyyyMMdd string, and the same value is
                // returned as "birthDay" in every success map.
                int age = Utils.getAgeByFormat(birthDay, "yyyyMMdd");
                if (age < CHILD_AGE) {
                    alert("对不起，您未满" + CHILD_AGE + "岁，无法进行实名认证");
                    return;
                }

                // These fixed pairs apply only without "bindUser". They return a map without
                // "isRealNameAuth" and never show the loading overlay.
                if (mExtra.containsKey("bindUser") == false) {

                    // 测试使用.只是用在版号环境
                    if (realname.equals("未成年人") && idcard.equals("111111201801011111")) {
                        Map ret = new HashMap();
                        ret.put("realName", realname);
                        ret.put("idCard", idcard);
                        ret.put("birthDay", birthDay);
                        Command.CommandMeta meta = new Command.CommandMeta(0, "ok");
                        completion.completed(ret, meta);
                        return;
                    }
                    if (realname.equals("成年人") && idcard.equals("111111200001011111")) {
                        Map ret = new HashMap();
                        ret.put("realName", realname);
                        ret.put("idCard", idcard);
                        ret.put("birthDay", birthDay);
                        Command.CommandMeta meta = new Command.CommandMeta(0, "ok");
                        completion.completed(ret, meta);
                        return;
                    }
                    if (realname.equals("18岁") && idcard.equals("111111201001011111")) {
                        Map ret = new HashMap();
                        ret.put("realName", realname);
                        ret.put("idCard", idcard);
                        ret.put("birthDay", birthDay);
                        Command.CommandMeta meta = new Command.CommandMeta(0, "ok");
                        completion.completed(ret, meta);
                        return;
                    }
                }

                // 发起请求
                showLoading();

                HttpHandler handler = new HttpHandler() {
                    @Override
                    public void success(Map response) {
                        Log.e(TAG, "实名认证结果:" + response.toString());
                        // The response body is only logged: any success callback counts as
                        // verified and returns the typed values plus isRealNameAuth true.
                        Map userRealInfo = new HashMap();
                        userRealInfo.put("realName", realname);
                        userRealInfo.put("idCard", idcard);
                        userRealInfo.put("birthDay", birthDay);
                        userRealInfo.put("isRealNameAuth", true);

                        Command.CommandMeta meta = new Command.CommandMeta(0, "ok");
                        completion.completed(userRealInfo, meta);
                        hideLoading();
                    }

                    @Override
                    public void fail(Map response) {
                        Log.e(TAG, "实名认证失败:" + response.toString());
                        // errCode must be present as an Integer, since the cast unboxes it.
                        final int errCode = (int) response.get("errCode");
                        final String errMsg = (String) response.get("errMsg");

                        // The alert is posted to the main looper, so its dialog is built on the UI
                        // thread whatever thread fail runs on.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String showTips = "";
                                // errCode picks the message: 500 gives the network retry text,
                                // 10022 asks for real details, and 3000 gives the generic retry
                                // text.
                                if (errCode < 2000) {
                                    showTips = "网络请求失败，请稍后重试";
                                } else if (errCode == 10022) {
                                    showTips = "实名认证失败，请填写真实信息";
                                } else {
                                    showTips = "实名认证失败，请重新尝试";
                                }
                                alert(showTips);
                            }
                        });
                        hideLoading();
                    }
                };

                Map param = new HashMap();
                param.put("name", realname);
                param.put("idCard", idcard);

                // With "bindUser", the configured game ID and the caller's "uniqueId" are added
                // and the map is sent as JSON to the user-center endpoint; otherwise only name and
                // idCard go to the SApi endpoint.
                if (mExtra.containsKey("bindUser")) {
                    String gameId = mConfig.GameID;
                    param.put("gameId", gameId);
                    param.put("uniqueId", mExtra.get("uniqueId"));
                    requestUCenterVerif(param, handler);
                } else {
                    requestSApiVerif(param, handler);
                }
            } catch (Error | Exception exception) {
                // The catch also hides the overlay, so a throw after showLoading does not leave
                // the screen blocked.
                Log.e(TAG, "onLoginClick 异常", exception);
                hideLoading();
            }
        }
    };

    /**
     * Reports a declined verification with code 0 and no identity data; with no handler set, the
     * click does nothing.
     */
    private OnClickListener mCloseClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Map userRealInfo = new HashMap();
            userRealInfo.put("isRealNameAuth", false);

            Command.CommandMeta cmeta = new Command.CommandMeta(0, "ok");
            if (completion != null) {
                completion.completed(userRealInfo, cmeta);
            }
        }
    };

    private void initClick() {
        submitBtn.setOnClickListener(mSubmitClickListener);
        submitBtn2.setOnClickListener(mSubmitClickListener);
        closeBtn.setOnClickListener(mCloseClickListener);

        mView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 什么也不干，只是防止点击穿透
            }
        });
    }

    /**
     * Posts name and idCard to the ID-card verification path on the SApi host taken from the
     * config.
     */
    private void requestSApiVerif(Map param, HttpHandler handler) {
        String host = HostUtils.getSApiHost(mConfig);
        String url = host + "/sapi/v1/idCard/verification";

        mHttpHelper.postRequest(url, param, handler);
    }

    /**
     * Sends the map as JSON to the account name-verification path on the user-center host.
     */
    private void requestUCenterVerif(Map param, HttpHandler handler) {
        String host = HostUtils.getUserCenterHost(mConfig);
        String url = host + "/ucenter-app-server/api/v1/account/name/verification";

        mHttpHelper.postJSON(url, param, handler);
    }

    /**
     * Modal dialog closed only by its OK button; the fail path posts to the main looper before
     * calling it.
     */
    private void alert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle("提示")
                .setMessage(msg).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * The overlay is built in a runnable on the UI thread, so mLoadingView is set only when that
     * runnable runs, not when showLoading returns.
     */
    private void showLoading() {
        if (mActivity == null) {
            return;
        }
        final Activity activity = mActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout frameLayout = new FrameLayout(activity);
                // Returning true consumes every touch, so nothing beneath the overlay reacts while
                // the request runs.
                frameLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });

                ProgressBar progressBar = new ProgressBar(activity);
                progressBar.setIndeterminate(true);
                FrameLayout.LayoutParams progressLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                progressLayout.gravity = Gravity.CENTER;
                frameLayout.addView(progressBar, progressLayout);

                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // An alpha of 200 out of 255 dims the screen while leaving it faintly visible.
                frameLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));

                ViewGroup mainView = (ViewGroup) activity.getWindow().getDecorView();
                mainView.addView(frameLayout, lp);

                mLoadingView = frameLayout;
            }
        });
    }

    /**
     * The outer check skips the UI post when no overlay is recorded. The inner check repeats it
     * because an earlier posted runnable may already have removed the overlay and cleared the
     * field.
     */
    private void hideLoading() {

        if (mActivity == null) {
            return;
        }

        if (mLoadingView == null) {
            return;
        }

        final Activity activity = mActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingView != null) {
                    ViewGroup parent = (ViewGroup) mLoadingView.getParent();
                    // The overlay is removed from its actual parent, the decor view it was added
                    // to. The field is then cleared, so a second call does nothing.
                    parent.removeView(mLoadingView);
                    mLoadingView = null;
                }
            }
        });
    }
}
