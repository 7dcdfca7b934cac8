package com.welraria.papercloud.business;

import com.alibaba.fastjson.JSONObject;
import com.welraria.papercloud.model.UserInfoModel;

/**
 * Login by SMS code. Calls block: make them on a worker thread.
 */
public class UserManager {
    public static UserInfoModel currentUserInfo;

    /** Asks the server to send a code to the phone; true when sent. */
    public static boolean getCode(String phone) {
        return HttpUtil.post("/user/code", new JSONObject().fluentPut("phone", phone)) != null;
    }

    /** Logs in with the code; the user (with its token) is kept in currentUserInfo. Null when refused. */
    public static UserInfoModel userLogin(String phone, String code) {
        JSONObject result = HttpUtil.post("/user/login", new JSONObject().fluentPut("phone", phone).fluentPut("code", code));
        if (result == null) {
            return null;
        }
        currentUserInfo = result.getObject("data", UserInfoModel.class);
        return currentUserInfo;
    }
}
