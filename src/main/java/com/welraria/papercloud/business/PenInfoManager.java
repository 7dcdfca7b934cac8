package com.welraria.papercloud.business;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * Which pens the server lets this app use. Blocking: call on a worker thread.
 */
public class PenInfoManager {

    /** The given pen names the server knows; null when refused. */
    public static List<String> isPenAuthorized(List<String> names) {
        JSONObject result = HttpUtil.post("/pen/authorized", new JSONObject().fluentPut("names", names));
        return result == null ? null : result.getJSONArray("data").toJavaList(String.class);
    }
}
