/*
 * Shows a username/password form over a background image and reports the user through the
 * completion handler when the pair matches an allowed entry. A login click runs checkPassword,
 * then checkIsReal, which looks up a stored identity record for that username. Without a record, a
 * RealNameView is laid over the whole window, and its result is stored before the user is
 * reported. The username and birthDay fields carry state between these steps, so callback must run
 * after checkIsReal or the real-name handler has set birthDay.
 */
package com.lanbero.gamesdk.plugin.recordlogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanbero.gamesdk.CompletionHandler;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.StorageHelper;
import com.lanbero.gamesdk.common.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LoginView extends LinearLayout {
    private static final String TAG = "RecordLogin";
    private Context mContext;
    private View mView;

    private CompletionHandler<Map> completion;

    private Activity mActivity;

    private GameSDKConfig mConfig;

    private EditText usernameEt;

    private EditText passwordEt;

    private Button loginBtn;

    private StorageHelper mStorager;
    /**
     * Caller options, read for "bgResId" in the constructor and for "authUsers" in checkPassword,
     * so the map must not be null.
     */
    private Map mExtra;

    private String username;
    private String password;
    private String birthDay;

    /**
     * 默认用户名密码
     */
    private static final String[] DEFAULT_AUTH_USERS = {
            "1:123456",
            "2:123456",
            "3:123456",
            "4:123456",
            "5:123456",
            "6:123456",
            "7:123456",
            "8:123456",
            "9:123456",
    };

    /**
     * Inflates the layout into this view itself, so the widgets found below are children of
     * LoginView.
     */
    public LoginView(Context context, Activity mActivity, Map extra, GameSDKConfig config) {
        super(context);

        this.mContext = context;
        this.mExtra = extra;
        this.mActivity = mActivity;
        this.mConfig = config;

        mStorager = new StorageHelper(mConfig, mContext);

        final LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = factory.inflate(R.layout.recordlogin_login_layout, this);

        usernameEt = (EditText) mView.findViewById(R.id.rlogin_et_username);
        passwordEt = (EditText) mView.findViewById(R.id.rlogin_et_psw);
        loginBtn = (Button) mView.findViewById(R.id.rlogin_btn_login);

        // 设置默认的背景
        int bgResId = R.drawable.rlogin_bg;
        // A "bgResId" entry replaces the default drawable unless it is 0; the value must be an
        // Integer, since the cast unboxes it.
        if (extra.containsKey("bgResId")) {
            int tmpBgResId = (int) extra.get("bgResId");
            if (tmpBgResId != 0) {
                bgResId = tmpBgResId;
            }
        }
        Log.d(TAG, "bgResId=" + bgResId + " extra=" + extra);

        // 屏幕尺寸
        int screenWidth = SystemUtils.getWindowMetrics(context).widthPixels;

        BitmapFactory.Options op = new BitmapFactory.Options();
        // Decoding fills op.outWidth and op.outHeight with the drawable's pixel size, which is
        // used below to keep its aspect ratio.
        BitmapFactory.decodeResource(getResources(), bgResId, op);

        ImageView bgImgView = (ImageView) mView.findViewById(R.id.rlogin_bg);
        bgImgView.setImageResource(bgResId);

        Log.d("LoginView", "width=" + op.outWidth + " " + op.outHeight);

        // A width of 0 means no size was read, and skipping avoids a division by zero. Otherwise
        // the image fills the screen width and its height scales with it: a 720x1280 image on a
        // 1080-pixel screen gets 1080*1280/720 = 1920. Multiplying before dividing leaves integer
        // truncation to the last step.
        if (op.outWidth != 0) {
            ViewGroup.LayoutParams para;
            para = bgImgView.getLayoutParams();
            para.width = screenWidth;
            para.height = screenWidth * op.outHeight / op.outWidth;
            bgImgView.setLayoutParams(para);
        }

        initClick();
    }

    /**
     * The handler receives a map with "uniqueId" and "birthDay" on success; if it is still null
     * when login completes, callback shows an alert instead.
     */
    public void setHandler(CompletionHandler<Map> completion) {
        this.completion = completion;
    }

    private void initClick() {
        loginBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both inputs are trimmed, so spaces around the typed name or password never
                    // affect the match.
                    LoginView.this.username = LoginView.this.usernameEt.getText().toString().trim();
                    LoginView.this.password = LoginView.this.passwordEt.getText().toString().trim();
                    Log.d(TAG, "登录 用户名：" + LoginView.this.username);

                    // The password check comes first, then the stored real-name lookup, which also
                    // loads birthDay for callback.
                    if (!checkPassword(LoginView.this.username, LoginView.this.password)) {
                        alert("账号或密码错误");
                        return;
                    }

                    // Without a stored record, the flow continues asynchronously in the real-name
                    // overlay, whose handler calls callback itself.
                    if (!checkIsReal()) {
                        Log.d(TAG, "未经过实名认证");
                        showRealNameView();
                        return;
                    }

                    callback();
                } catch (Error | Exception exception) {
                    Log.e(TAG, "onLoginClick 异常", exception);
                }
            }
        });
    }

    /**
     * Reports success with code 0. uniqueId is the typed username, and birthDay is whatever the
     * last lookup or real-name result set, possibly null.
     */
    private void callback() {
        if (completion == null) {
            Log.e(TAG, "未设置版号登录回调");
            alert("未设置版号登录回调");
            return;
        }

        Map userInfo = new HashMap();
        userInfo.put("uniqueId", username);
        userInfo.put("birthDay", birthDay);

        // 成功
        Command.CommandMeta meta = new Command.CommandMeta(0, "ok");
        completion.completed(userInfo, meta);
    }

    /**
     * Entries are "name:password" strings. "authUsers" in extra may be a String[] or an ArrayList
     * of strings; null, any other type, or a failed conversion falls back to DEFAULT_AUTH_USERS.
     */
    private boolean checkPassword(String username, String password) {
        Object authUsers = mExtra.get("authUsers");
        String[] users = null;

        if (authUsers == null) {
            users = DEFAULT_AUTH_USERS;
            Log.e(TAG, "使用默认用户认证信息");
        } else if (authUsers instanceof String[]) {
            users = (String[]) authUsers;
        } else if (authUsers instanceof ArrayList) {
            try {
                // The unchecked cast itself cannot fail; a non-String element throws only when
                // assigned into the String array, and the catch then switches to the default list.
                ArrayList<String> list = (ArrayList<String>) authUsers;
                users = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    users[i] = list.get(i);
                }
            } catch (Error | Exception exception) {
                users = DEFAULT_AUTH_USERS;
                Log.e(TAG, "转换ArrayList错误，使用默认用户认证信息");
            }
        } else {
            users = DEFAULT_AUTH_USERS;
            Log.e(TAG, "未知类型，使用默认用户认证信息");
        }

        // Each entry is split on ":". With "5:123456", "5" must equal the username and "123456"
        // the password. "5:a:b" gives three parts and is skipped, and so is "5:", since split
        // drops the trailing empty part. A later entry with the same name is still tried if an
        // earlier one does not match.
        for (String user : users) {
            if (user.equals("")) {
                continue;
            }
            String[] parts = user.split(":");
            if (parts[0].equals(username)) {
                if (parts.length != 2) {
                    continue;
                }
                if (parts[1].equals(password)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the record stored under "realname_" plus the username, the same key showRealNameView
     * writes. A record without "birthDay" counts as not verified; otherwise its birthDay is kept
     * for callback.
     */
    private boolean checkIsReal() {
        Log.d(TAG, "检查是否有实名认证:" + username);
        Map authInfo = mStorager.getStorage("realname_" + username);
        if (authInfo == null) {
            return false;
        }
        if (authInfo.containsKey("birthDay") == false) {
            return false;
        }

        this.birthDay = (String) authInfo.get("birthDay");
        return true;
    }

    /**
     * Builds the overlay with forceRealname false and the username as "uniqueId". It is added to
     * the window's decor view at full size, so it covers the whole screen.
     */
    private void showRealNameView() {
        try {
            Map extra = new HashMap();
            extra.put("uniqueId", username);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            final ViewGroup mainView = (ViewGroup) mActivity.getWindow().getDecorView();

            final RealNameView view = new RealNameView(mContext, mActivity, extra, mConfig, false);

            // Created on the thread running the click, so later posts run there even if the
            // real-name result arrives on another thread.
            final Handler handler = new Handler();
            view.setHandler(new CompletionHandler<Map>() {
                        @Override
                        public void completed(Map realnameInfo, Command.CommandMeta meta) {
                            // A non-null result is stored under the key checkIsReal reads, so the
                            // next login skips the overlay when the result carries "birthDay"; a
                            // present birthDay also replaces the field's value.
                            if (realnameInfo == null) {
                                Log.d(TAG, "实名认证失败");
                            } else {
                                Log.d(TAG, "实名认证成功. " + username);
                                if (realnameInfo.containsKey("birthDay")) {
                                    birthDay = (String) realnameInfo.get("birthDay");
                                }
                                mStorager.setStorage("realname_" + username, realnameInfo);
                            }

                            // The overlay is removed and callback runs in both branches, after the
                            // storage write above.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mainView.removeView(view);
                                    callback();
                                }
                            });
                        }
                    }
            );
            mainView.addView(view, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a modal dialog that only its OK button dismisses; it builds views, so it must be
     * called on the UI thread.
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
}
