/*
 * Stand-in for the WeChat open SDK: opens a mini program inside the WeChat app.
 */
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXLaunchMiniProgram {
    public static final int TYPE = 19;

    public static class Req extends BaseReq {
        public String userName;
        public String path;
        // 0 release, 1 test, 2 preview
        public int miniprogramType;

        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public boolean checkArgs() {
            return !TextUtils.isEmpty(userName) && miniprogramType >= 0 && miniprogramType <= 2;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("wx_userName", userName);
            bundle.putString("wx_path", path);
            bundle.putInt("wx_miniprogramType", miniprogramType);
        }
    }
}
