/*
 * Runs HTTP requests through HttpUtils on a three-thread pool and unwraps the {"meta", "data"}
 * response envelope before calling the caller's handler. A non-zero meta.errCode becomes a fail
 * with an error map built by HttpUtils.newError. Otherwise the caller gets success with the "data"
 * map. The four public methods differ only in the POST/GET and JSON flags they pass to request.
 */
package com.lanbero.gamesdk.common;

import android.util.Log;

import com.lanbero.gamesdk.common.utils.HttpHandler;
import com.lanbero.gamesdk.common.utils.HttpUtils;
import com.lanbero.gamesdk.common.utils.SafeMap;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IHttpHelper {

    private static final String TAG = "HttpHelper";

    /**
     * Used when the config is null; otherwise config.RequestTimeout is copied as is, including 0.
     */
    private Number timeout = 10 * 1000;
    /**
     * At most three requests run at once; further tasks wait in the pool's queue.
     */
    private ExecutorService fixedThreadPool = Executors.newFixedThreadPool(3);

    public IHttpHelper(GameSDKConfig config) {
        if(config != null){
            timeout = config.RequestTimeout;
        }
    }

    private void request(Boolean isPOST, Boolean isJSON, String baseUrl, Map<String, Object> paramsMap, final HttpHandler handle) {
        final HttpHandler nHandler = new HttpHandler() {
            @Override
            public void success(Map<String, Object> data) {
                // A null response body is reported to the caller as a fail with "response is
                // null".
                if (null == data) {
                    Map<String, Object> error = HttpUtils.newError("response is null", null);
                    handle.fail(error);
                } else {

                    Map meta = SafeMap.transformTo(data, "meta", null, Map.class);
                    Map resData = SafeMap.transformTo(data, "data", null, Map.class);

                    Log.d(TAG, "success " + meta + " data: " + resData);
                    if (meta != null) {
                        Number errCode =  SafeMap.transformTo(meta, "errCode", null, Number.class);
                        String errMsg = SafeMap.transformTo(meta, "errMsg", null);
                        // Example: meta {errCode: 1001} with no errMsg gives fail("something
                        // error", 1001); errCode 0 or a missing errCode or meta falls through to
                        // success.
                        if (errCode !=null && errCode.intValue() != 0) {
                            if (errMsg == null) { errMsg = "something error"; }
                            Map<String, Object> error = HttpUtils.newError(errMsg, errCode);
                            handle.fail(error);
                            return;
                        }
                    }
                    // resData is null when the body has no "data" map.
                    handle.success(resData);
                }
            }
                @Override
                public void fail (Map<String, Object> data){
                    // Normalises transport failures: a missing errMsg becomes "something is
                    // error", and errCode may stay null.
                    Number errCode = SafeMap.transformTo(data, "errCode", null, Number.class);
                    String errMsg = SafeMap.transformTo(data, "errMsg", "something is error", String.class);
                    Map<String, Object> error = HttpUtils.newError(errMsg, errCode);
                    handle.fail(error);
                }
            };

            // The timeout is read when the request is submitted, not when the task runs.
            Number defTimeout = timeout;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (isPOST) {
                        HttpUtils.postRequest(baseUrl, paramsMap, isJSON, defTimeout,nHandler);
                    } else {
                        HttpUtils.getRequest(baseUrl, paramsMap, isJSON, defTimeout,nHandler);
                    }
                }
            };
            // Returns at once; the request and its handler calls happen off the caller's thread.
            fixedThreadPool.execute(task);
        }

        public void postRequest (String baseUrl, Map <String, Object> paramsMap, HttpHandler
            handle){
            request(true, false, baseUrl, paramsMap, handle);
        }

        public void postJSON (String baseUrl, Map <String, Object> paramsMap, HttpHandler handle){
            request(true, true, baseUrl, paramsMap, handle);
        }

        public void getRequest (String baseUrl, Map <String, Object> paramsMap, HttpHandler handle){
            request(false, false, baseUrl, paramsMap, handle);
        }

        public void getJSON (String baseUrl, Map <String, Object> paramsMap, HttpHandler handle){
            request(false, true, baseUrl, paramsMap, handle);
        }
    }
