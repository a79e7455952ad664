/*
 * Serves the "app-pay" and "order-status" commands by driving OrderManager and answering through
 * the proxy of the most recent command. A pay request makes two chained server calls: the base
 * order response becomes the input of the pay order request, and only the pay order response is
 * sent back as success. A status request runs OrderManager's bounded poll and reports its result
 * with the orderId added. register must run before digest, since it creates orderManager.
 */
package com.lanbero.gamesdk.plugin.appsdk;

import android.content.Context;
import android.util.Log;

import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.Command;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICommandProxy;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.common.utils.HttpHandler;
import com.lanbero.gamesdk.common.utils.SafeMap;

import java.util.Map;

public class OrderProcessor extends BaseCommandProcessor {

    private static final String TAG = "Order";
    /**
     * Guards register so repeated calls keep the first OrderManager and its thread instead of
     * starting another.
     */
    private boolean mIsInited;
    private OrderManager orderManager;
    /**
     * Replaced on every digest call, so replies to earlier requests that finish later go to this
     * latest proxy.
     */
    private ICommandProxy mProxy;

    public OrderProcessor(Context context) {
        super(context);
    }

    @Override
    public void register(GameSDKConfig config) {
        if (mIsInited) {
            return;
        }
        mIsInited = true;

        orderManager = new OrderManager(mContext, config);
    }

    @Override
    public boolean digest(Command cmd, ICommandProxy proxy) {
        mProxy = proxy;

        String action = cmd.action;
        switch (action) {
            case Consts.REQ_ACTION_APP_PAY:
                return handlePay(cmd.extra);
            case Consts.REQ_ACTION_ORDER_STATUS:
                return handleCheckOrder(cmd.extra);
        }
        return false;
    }

    private boolean handlePay(Map map) {
        final String orderRealPlatType = SafeMap.transformTo(map, "payType", null);
        // A missing payType falls back to "wxPay"; handleCheckOrder uses the same default.
        final String platType = orderRealPlatType == null ? "wxPay" : orderRealPlatType;

        HttpHandler onCreatePayOrder = new HttpHandler() {
            @Override
            public void success(Map resp) {
                Log.d(TAG, "JS create pay order " + resp);
                sendSuccess(Consts.REQ_ACTION_APP_PAY, resp);
            }

            @Override
            public void fail(Map resp) {
                // Both creation steps report failure with -30020 and the failure map's text as the
                // message.
                sendError(Consts.REQ_ACTION_APP_PAY, -30020, resp.toString());
            }
        };

        HttpHandler onCreateOrder = new HttpHandler() {
            @Override
            public void success(Map resp) {
                Log.d(TAG, "JS create base order " + resp);
                // The base order response is passed unchanged, so it must carry an orderId.
                // Without one, createPayOrder fails at once and onCreatePayOrder reports -30020.
                orderManager.createPayOrder(resp, platType, onCreatePayOrder);
            }

            @Override
            public void fail(Map resp) {
                sendError(Consts.REQ_ACTION_APP_PAY, -30020, resp.toString());
            }
        };
        orderManager.createBaseOrder(map, onCreateOrder);
        return true;
    }

    private boolean handleCheckOrder(final Map map) {
        final String orderRealPlatType = SafeMap.transformTo(map, "payType", null);
        // orderId is not checked here; a null value is sent in the status request and added back
        // on success.
        final String orderId = SafeMap.transformTo(map, "orderId", null);
        final String platType = (orderRealPlatType == null ? "wxPay" : orderRealPlatType);
        OrderCallback callback = new OrderCallback() {
            @Override
            public void success(Map resp) {
                // Changes the response map itself so the reply carries the order it answers.
                resp.put("orderId", orderId);
                sendSuccess(Consts.REQ_ACTION_ORDER_STATUS, resp);
            }

            @Override
            public void fail(Map resp) {
                sendError(Consts.REQ_ACTION_ORDER_STATUS, -30003, resp.toString());
            }
        };
        orderManager.checkOrderStatus(orderId, platType, callback);
        return true;
    }

    private void sendError(String action, int errorCode, String message) {
        Command checkCmd = CommandUtil.buildError(action, errorCode, message);
        mProxy.sendCommand(checkCmd);
    }

    private void sendSuccess(String action, Map map) {
        Command payCmd = CommandUtil.build(action, map);
        mProxy.sendCommand(payCmd);
    }


}
