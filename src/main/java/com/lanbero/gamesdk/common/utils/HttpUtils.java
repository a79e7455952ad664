/*
 * Blocking HTTP client built on HttpURLConnection. It sends a parameter map as a GET query or POST
 * body and turns the JSON response into a Map through Jackson. Both request methods report through
 * the handler: success with the parsed body on status 200, fail with the parsed error body on any
 * other status, and fail with a newError map when an exception is thrown. They run on the calling
 * thread, so callers must keep them off Android's main thread, where the platform rejects network
 * access.
 */
package com.lanbero.gamesdk.common.utils;

import android.util.Log;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class HttpUtils {
    private final static String TAG = "Http-helper";

    //http 请求返回json 转 map
    public static Map streamToMap(InputStream inStream) {
        try {
            // Reads the whole stream in 1 KB chunks, closes it, decodes it with the platform
            // default charset and parses it as a JSON object. A read or parse failure, or a null
            // stream, returns null instead of throwing.
            ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = inStream.read(buffer)) != -1) {
                outSteam.write(buffer, 0, len);
            }
            outSteam.close();
            inStream.close();
            byte[] data = outSteam.toByteArray();
            String str = new String(data);
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(str, Map.class);
        } catch (Exception error) {
            return null;
        }
    }

    private static String mapToQuery(Map<String, Object> map) {
        try {
            StringBuilder query = new StringBuilder();
            boolean isfirst = true;
            for (String key : map.keySet()) {
                // Example: {a=1, b=null, c="x y"} gives a=1&b=&c=x+y in the map's iteration order.
                // Values are URL-encoded as UTF-8, but keys are not encoded.
                if (isfirst) {
                    isfirst = false;
                } else {
                    query.append("&");
                }
                if (map.get(key) != null) {
                    query.append(String.format("%s=%s", key,
                            URLEncoder.encode(map.get(key).toString(), "utf-8")));

                } else {
                    query.append(String.format("%s=%s", key, ""));
                }
            }
            return query.toString();
        } catch (Exception error) {
            // A null map or an encoding failure ends in an empty string.
            error.printStackTrace();
        }
        return "";
    }

    private static String mapToJSONStr(Map<String, Object> map) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(map);
        } catch (Exception error) {
            // A serialization failure returns an empty string, so the request still goes out with
            // empty parameters.
            error.printStackTrace();
        }
        return "";
    }

    private static String resetUrlWithParams(String url, String params) {
        // Example: "/list" with "a=1" becomes "/list?a=1", and "/list?x=2" with "a=1" becomes
        // "/list?x=2&a=1". A null params value leaves the URL untouched.
        if (params == null) {
            return url;
        }
        if (url.contains("?")) {
            return String.format("%s&%s", url, params);
        } else {
            return String.format("%s?%s", url, params);
        }
    }

    private static String getContentType(Boolean withJSON) {
        if (withJSON) {
            return "application/json; charset=utf-8";
        } else {
            return "application/x-www-form-urlencoded;charset=utf-8";
        }
    }

    public static Map<String, Object> newError(String message, @Nullable Number code) {
        Map<String, Object> errInfo = new HashMap<>();
        // errCode falls back to 1001 when no code is given. A literal null argument selects this
        // Number overload.
        errInfo.put("errCode", code == null ? 1001 : code);
        errInfo.put("errMsg", message);
        return errInfo;
    }

    public static Map newError(String message, int code) {
        Map errInfo = new HashMap();
        // Here 0 also maps to 1001. For example, newError("x", 0) yields errCode 1001, while
        // newError("x", 7) keeps 7.
        errInfo.put("errCode", code == 0 ? 1001 : code);
        errInfo.put("errMsg", message);
        return errInfo;
    }

    public static void getRequest(String url, Map<String, Object> params,
                                  Boolean withJSON, Number timeout, final HttpHandler
                                          handler) {
        try {
            // Unboxing withJSON throws when it is null, and the catch turns that into
            // handler.fail. The serialized params become the query string appended to the URL.
            String postData = withJSON ? HttpUtils.mapToJSONStr(params) : HttpUtils.mapToQuery
                    (params);
            String contentType = HttpUtils.getContentType(withJSON);
            url = HttpUtils.resetUrlWithParams(url, postData);
            // The default is 5000 ms when timeout is null, applied separately to connecting and to
            // reading.
            int waitTime = 5000;
            if (timeout != null) {
                waitTime = timeout.intValue();
            }

            URL requestUrl = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setConnectTimeout(waitTime);
            connection.setReadTimeout(waitTime);
            connection.setUseCaches(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", contentType);
            connection.addRequestProperty("Connection", "Keep-Alive");
            connection.connect();
            // Only 200 counts as success; 201 or 204 go to fail. A 200 whose body is not JSON
            // reaches success with a null map. An exception thrown inside handler.success is
            // caught below, which then also calls fail.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Map res = HttpUtils.streamToMap(connection.getInputStream());
                Log.d(TAG, "RequestSuccess(GET) " + res);
                handler.success(res);
            } else {
                // getErrorStream can be null when the server sent no body. streamToMap then
                // returns null, so fail may receive null.
                Map eInfo = HttpUtils.streamToMap(connection.getErrorStream());
                Log.e(TAG, "RequestFailed(GET) " + eInfo);
                handler.fail(eInfo);
            }
            connection.disconnect();
        } catch (Exception error) {
            Log.e(TAG, error.toString());
            handler.fail(HttpUtils.newError(error.toString(), null));
        }
    }

    public static void postRequest(String url, Map<String, Object> params,
                                   Boolean withJSON, Number timeout, final HttpHandler
                                           handler) {
        try {
            String postData = withJSON ? HttpUtils.mapToJSONStr(params) : HttpUtils.mapToQuery
                    (params);
            String contentType = HttpUtils.getContentType(withJSON);
            // A null params argument keeps the URL unchanged; the serialized params travel in the
            // body instead.
            url = HttpUtils.resetUrlWithParams(url, null);
            int waitTime = 5000;
            if (timeout != null) {
                waitTime = timeout.intValue();
            }

            URL requestUrl = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setConnectTimeout(waitTime);
            connection.setReadTimeout(waitTime);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false); // 不使用缓存
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(true); // 重定向
            connection.setRequestProperty("Content-Type", contentType);
            connection.connect();

            //准备post数据
            Log.d(TAG, "Request(" + url + ") params: " + postData);
            byte[] writebytes = postData.getBytes();
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write(writebytes);
            out.flush();
            out.close();

            // Status handling matches getRequest, except that the parsed success body is not
            // logged.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Map res = HttpUtils.streamToMap(connection.getInputStream());
                handler.success(res);
            } else {
                Map eInfo = HttpUtils.streamToMap(connection.getErrorStream());
                Log.e(TAG, "RequestFailed " + eInfo);
                handler.fail(eInfo);
            }
            connection.disconnect();
        } catch (Exception error) {
            error.printStackTrace();
            Log.e(TAG, "http error " + error.toString());
            handler.fail(HttpUtils.newError(error.toString(), null));
        }
    }
}
