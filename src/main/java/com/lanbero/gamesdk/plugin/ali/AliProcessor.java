/*
 * Handles the "ali-pay" command by starting a PayTask checkout on a background thread and
 * reporting the outcome through the command proxy as a success or error command. digest routes the
 * action to handlePay, which stores the proxy so that onActivityDestroyed can report an error when
 * the payment web activity closes. Outcomes map to codes: success, -50001 for a user cancel, and
 * -50002 for empty order info, any other status, an exception while starting, or leaving the
 * payment page.
 */
package com.lanbero.gamesdk.plugin.ali;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.common.utils.SafeMap;

import java.util.Map;

public class AliProcessor extends BaseCommandProcessor {

    private static final String TAG = AliProcessor.class.getSimpleName();

    private static final String PAY_STATUS_OK = "9000";//支付成功
    private static final String PAY_STATUS_CANCEL = "6001";//用户中途取消

    /**
     * Proxy of the most recent pay request. handlePay sets it, and onActivityDestroyed reads it
     * and does nothing while it is still null.
     */
    private ICommandProxy aliPayProxy;

    public AliProcessor(Context context) {
        super(context);
    }

    @Override
    public boolean digest(Command cmd, ICommandProxy proxy) {
        String action = cmd.action;
        switch (action) {
            case "ali-pay":
                return handlePay(cmd.extra, proxy);
        }
        // Any other action returns false, meaning this processor did not handle the command.
        return false;
    }

    private boolean handlePay(Map extra, final ICommandProxy proxy){
        try{
            aliPayProxy = proxy;
            final String orderInfo = SafeMap.transformTo(extra, "orderInfo", "");
            Log.i(TAG, "orderInfo: " + orderInfo);
            if(TextUtils.isEmpty(orderInfo)){
                sendCommand(CommandUtil.buildError("ali-pay",
                        -50002, "订单信息为空"), proxy);
                // Returns true even on this error, because the command is consumed and the reply
                // has already been sent.
                return true;
            }
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    // payV2 blocks until checkout finishes, which is why it runs on its own
                    // thread. The result commands are therefore sent from that worker thread, not
                    // the main thread.
                    PayTask aliPay = new PayTask(mContainerAct);
                    Map<String, String> result = aliPay.payV2(orderInfo, true);
                    Log.i(TAG, result.toString());
                    PayResult payResult = new PayResult(result);
                    String resultInfo = payResult.getResult();
                    Log.i(TAG, "resultInfo: " + resultInfo);
                    String resultStatus = payResult.getResultStatus();
                    String resultMessage = payResult.getMemo();
                    // resultStatus 为"9000"则代表支付成功
                    if(TextUtils.equals(PAY_STATUS_OK, resultStatus)){
                        sendCommand(CommandUtil.buildSuccess("ali-pay"), proxy);
                    }else if (TextUtils.equals(PAY_STATUS_CANCEL, resultStatus)){
                        sendCommand(CommandUtil.buildError("ali-pay",
                                -50001, "user cancel"), proxy);
                    }else{
                        //上游没有反馈失败信息则使用默认文案；
                        resultMessage = TextUtils.isEmpty(resultMessage) ? "支付失败" : resultMessage;
                        // Any status other than the two constants, for example an empty status
                        // with an empty memo, sends -50002 with the default text; a non-empty memo
                        // is passed through as the message.
                        sendCommand(CommandUtil.buildError("ali-pay",
                                -50002, resultMessage), proxy);
                    }
                }
            };
            new Thread(payRunnable).start();
        }catch (Exception ex){
            ex.printStackTrace();
            sendCommand(CommandUtil.buildError("ali-pay",
                    -50002, "pay failed"), proxy);
        }
        return true;
    }

    private void sendCommand(Command cmd, ICommandProxy proxy) {
        proxy.sendCommand(cmd);
    }

    @Override
    public void onActivityDestroyed(Activity context){
        // Matched by the suffix of the local class name, so any destroyed activity whose name ends
        // in H5PayActivity triggers the error once a pay request has stored a proxy.
        if(context.getLocalClassName().endsWith("H5PayActivity") && aliPayProxy != null){
            sendCommand(CommandUtil.buildError("ali-pay",
                    -50002, "leave app"), aliPayProxy);
        }
    }

    @Override
    public boolean digestRespCmd(Command cmd, ICommandProxy proxy) {
        // Response commands are not handled by this processor.
        return false;
    }
}
