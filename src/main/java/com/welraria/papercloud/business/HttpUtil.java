/*
 * Sends JSON requests to the server and returns the parsed reply only when it reports code 0. get
 * and post both go through request. request adds the logged-in user's token from UserManager when
 * there is one, writes the body for POST, and reads either the normal or the error stream. Every
 * failure, from a refused code to a network or parse error, ends in a toast and a null return, so
 * callers only test for null.
 */
package com.welraria.papercloud.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.LogUtils;
import com.welraria.papercloud.MyApp;
import com.welraria.papercloud.view.activity.AActivityBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking JSON calls to the PaperCloud server. A reply is {"code":0,"msg":"...","data":...}; a refused call
 * (code != 0 or no reply) returns null and shows the server's message as a toast on the main thread.
 */
class HttpUtil {

    static JSONObject get(String path) {
        return request("GET", path, null);
    }

    static JSONObject post(String path, Object body) {
        return request("POST", path, JSON.toJSONString(body));
    }

    /**
     * For query values; a null value also lands in the catch and gives "".
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static JSONObject request(String method, String path, String body) {
        String msg;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(MyApp.getServerUrl() + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // With no logged-in user or no token, the request is sent without the token header.
            if (UserManager.currentUserInfo != null && UserManager.currentUserInfo.getToken() != null) {
                connection.setRequestProperty("token", UserManager.currentUserInfo.getToken());
            }
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Status 400 and above reads the error stream, so a JSON error body still supplies its
            // msg.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject result = JSON.parseObject(ConvertUtils.inputStream2String(in, "UTF-8"));
            // {"code":3,"msg":"expired"} is not 0, so "expired" is shown and null returned.
            if (result.getIntValue("code") == 0) {
                return result;
            }
            msg = result.getString("msg");
        } catch (Exception e) {
            LogUtils.e(path, e.toString());
            msg = "网络请求失败";
        }
        AActivityBase.showToast(msg);
        return null;
    }
}
