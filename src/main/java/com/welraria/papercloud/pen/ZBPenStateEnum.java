/*
 * HomeActivity picks its starting pen icon from ZBPenManager.penState().
 */
package com.welraria.papercloud.pen;

/**
 * 智能笔连接状态
 */
public enum ZBPenStateEnum {
    UnConnected,
    Connecting,
    Connected
}
