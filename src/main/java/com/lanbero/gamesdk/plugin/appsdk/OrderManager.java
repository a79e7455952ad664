/*
 * Creates orders and polls their status on the pay center server, adding the current user's
 * uniqueId and the configured game ID to order requests. createBaseOrder and createPayOrder each
 * check one required field, fail the handler locally if it is empty, and otherwise post JSON
 * through IHttpHelper. checkOrderStatus starts a bounded poll that schedules each attempt on a
 * private HandlerThread after the next delay from checkFreq. A failed request, or a response
 * without a true "success" field, moves on to the next delay until the list runs out.
 */
package com.lanbero.gamesdk.plugin.appsdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.IHttpHelper;
import com.lanbero.gamesdk.common.StorageHelper;
import com.lanbero.gamesdk.common.UserInfo;
import com.lanbero.gamesdk.common.utils.HostUtils;
import com.lanbero.gamesdk.common.utils.HttpHandler;
import com.lanbero.gamesdk.common.utils.HttpUtils;
import com.lanbero.gamesdk.common.utils.SafeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OrderManager {

    private static final String TAG = "OrderM";
    private GameSDKConfig mConfig;
    private IHttpHelper httpHelper;
    private StorageHelper storager;

    /**
     * Holds the last user read from storage. getUserInfo overwrites it on each read and leaves it
     * unchanged when nothing is stored, returning null in that case.
     */
    private UserInfo muserInfo;

    /**
     * Looper started in the constructor; every delayed status check runs on it, so polling delays
     * never block the caller's thread.
     */
    private HandlerThread mThread;
    private Handler mHandler;

    /**
     * Delays in milliseconds before each status check, one entry per attempt: four attempts and at
     * least 4500 ms of waiting in total, plus request time, before the poll gives up.
     */
    private int[] checkFreq = {500, 1000, 1000, 2000};

    public OrderManager(Context context, GameSDKConfig config) {
        this.mConfig = config;
        this.httpHelper = new IHttpHelper(config);
        this.storager = new StorageHelper(config, context);

        mThread = new HandlerThread("order_thread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }


    /**
     * The user info is read from storage on each call, so an order carries the user who is logged
     * in when it is made.
     */
    private UserInfo getUserInfo() {
        Map infoMap = storager.getStorage(Consts.STORAGE_KEY_USERINFO);
        if (null != infoMap) {
            muserInfo = UserInfo.transFormToUserInfo(infoMap);
            return muserInfo;
        }
        return null;
    }


    private Map resetWithDef(Map map) {
        // Copies the map so the caller's map is not changed. gameId is always set from config and
        // replaces any given value, while uniqueId is added only when stored user info exists.
        Map newMap = new HashMap(map);
        UserInfo userInfo = getUserInfo();
        if (null != userInfo) {
            newMap.put("uniqueId", userInfo.uniqueId);
        }
        newMap.put("gameId", mConfig.GameID);
        Log.d(TAG, "JS resetWithDef " + newMap);
        return newMap;
    }

    public void createBaseOrder(Map map, HttpHandler handler) {
        //判断商品ID不能为空
        String productID = SafeMap.transformTo(map, "goodsId", null);
        if (TextUtils.isEmpty(productID)) {
            handler.fail(HttpUtils.newError("goodsId 不能为空", -30001));
            return;
        }
        String url = HostUtils.getPayCenterHost(mConfig) + Consts.PATH_BASE_ORDER;
        Map sendMap = resetWithDef(map);
        httpHelper.postJSON(url, sendMap, handler);
    }


    public void createPayOrder(Map map, String platType, HttpHandler handler) {
        //判断orderID不能为空
        String orderID = SafeMap.transformTo(map, "orderId", null);
        if (TextUtils.isEmpty(orderID)) {
            handler.fail(HttpUtils.newError("orderId 不能为空", -30002));
            return;
        }
        String url = HostUtils.getPayCenterHost(mConfig) + Consts.PATH_PAY_ORDER;
        Map sendMap = resetWithDef(map);
        // platType is added after resetWithDef, so it replaces any platType already in the input
        // map.
        sendMap.put("platType", platType);
        httpHelper.postJSON(url, sendMap, handler);
    }

    public void checkOrderStatus(String orderID, String plateType, OrderCallback callback) {
        // Copied into a new list on each call because loopCheck consumes entries by removing them,
        // so every poll gets all four attempts.
        ArrayList<Integer> arry = new ArrayList<>();
        for (int f : checkFreq) {
            arry.add(f);
        }
        Log.d(TAG, "JS arry " + arry.toString());

        Map map = new HashMap();
        map.put("orderId", orderID);
        map.put("platType", plateType);

        loopCheck(arry, map, callback);
    }

    private void loopCheck(ArrayList<Integer> mfreqs, Map order, OrderCallback callback) {
        int size = mfreqs.size();
        Log.d(TAG, "JS loop checkorder size " + size);
        // Reached after the check for the last delay has also failed. The callback gets -30003
        // once and polling stops.
        if (size == 0) {
            //规定时间内订单结果未返回
            callback.fail(HttpUtils.newError("查询订单状态失败！", -30003));
        } else {
            Log.d(TAG, "JS loop checkorder " + order);
            // Example: [500, 1000, 1000, 2000] sends the first check after 500 ms and leaves
            // [1000, 1000, 2000] for the retries triggered by its response.
            int delay = mfreqs.get(0);
            mfreqs.remove(0);
            HttpHandler onCheckOrder = new HttpHandler() {
                @Override
                public void success(Map resp) {
                    Log.d(TAG, "JS checkorder success " + resp);
                    // A response counts only when its "success" field is true; a missing or false
                    // field retries just as a failed request does.
                    if (SafeMap.transformTo(resp, "success", false)) {
                        callback.success(resp);
                    } else {
                        loopCheck(mfreqs, order, callback);
                    }
                }

                @Override
                public void fail(Map resp) {
                    Log.d(TAG, "JS checkorder fail " + resp);
                    loopCheck(mfreqs, order, callback);
                }
            };
            // The next loopCheck runs from the HTTP callback, so each following delay starts only
            // after the previous response arrives.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkOrder(order, onCheckOrder);
                }
            }, delay);
        }
    }

    private void checkOrder(Map map, HttpHandler handler) {
        String url = HostUtils.getPayCenterHost(mConfig) + Consts.PATH_ORDER_STATUS;
        httpHelper.postJSON(url, map, handler);
    }
}
