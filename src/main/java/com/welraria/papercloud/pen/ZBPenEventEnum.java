/*
 * Event kinds wrapped by ZBPenEventObject; HomeActivity switches on the connect and disconnect
 * ones.
 */
package com.welraria.papercloud.pen;

/**
 * 智能笔事件
 */
public enum ZBPenEventEnum {
    onScanStarted,
    onScanning,
    onScanFinished,
    onStartConnect,
    onConnectSuccess,
    onConnectFailed,
    onDisConnected,
    onBatteryChanged,
    onPointWrite,
    onPageStrokeChanged
}
