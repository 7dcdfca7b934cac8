/*
 * Serializable bean of login name, display name and token; nothing is checked or derived, so null
 * values from parsed data come back unchanged from the getters.
 */
package com.welraria.papercloud.model;

import java.io.Serializable;

/**
 * 用户信息
 */
public class UserInfoModel implements Serializable {
    private String loginName;
    private String userName;
    private String token;

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
