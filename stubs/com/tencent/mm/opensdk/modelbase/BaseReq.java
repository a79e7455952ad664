/*
 * Stand-in for the WeChat open SDK (the client library that talks to the WeChat app, which these
 * machines lack). A request travels to the WeChat app as the extras of an intent.
 */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public static final String KEY_TYPE = "wx_req_type";

    public String transaction;

    public abstract int getType();

    public abstract boolean checkArgs();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_TYPE, getType());
        bundle.putString("wx_transaction", transaction);
    }
}
