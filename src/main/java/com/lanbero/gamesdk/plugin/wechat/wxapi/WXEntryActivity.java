/*
 * The activity exists to pass one intent to the WeChat API. onCreate and onNewIntent both hand the
 * current intent to handleIntent, which calls back onReq or onResp on this object, and every path
 * ends in finish. The API is created with the app id from the SDK held by Global, so that SDK must
 * be set before WeChat opens this activity.
 */
package com.lanbero.gamesdk.plugin.wechat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.Global;
import com.lanbero.gamesdk.common.ISDK;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat answers here (and in WXPayEntryActivity for payments). A sign-in answer becomes a
 * "wx-getcode" command carrying the code, a payment answer a "wx-pay" command; an error keeps
 * WeChat's errCode. Either goes to the SDK's response path, then the activity finishes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ISDK sdk = Global.getInstance().sdk();
        mApi = WXAPIFactory.createWXAPI(this, sdk.config().WeChatAppID, false);
        // An intent that WeChat does not recognise closes the activity straight away.
        if (!mApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent when the activity is reused.
        setIntent(intent);
        if (!mApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Stays null for answer kinds other than sign-in and payment, which are then dropped
        // without any command before the activity finishes.
        String action = null;
        Map extra = new HashMap();
        if (resp instanceof SendAuth.Resp) {
            action = "wx-getcode";
            extra.put("code", ((SendAuth.Resp) resp).code);
        } else if (resp instanceof PayResp) {
            action = "wx-pay";
            extra.put("prepayId", ((PayResp) resp).prepayId);
        }
        if (action != null) {
            // Only ERR_OK builds a command carrying the extra. Any other code, such as a user
            // cancel, becomes an error command with WeChat's own code and text.
            Command cmd = resp.errCode == BaseResp.ErrCode.ERR_OK ? CommandUtil.build(action, extra)
                    : CommandUtil.buildError(action, resp.errCode, resp.errStr);
            Global.getInstance().sdk().onRespMessage(cmd);
        }
        finish();
    }
}
