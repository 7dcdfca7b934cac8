// Stand-in for the smart-pen SDK (com.tstudy.blepenlib), a device that can't be had here: the pen's data stream.
package com.tstudy.blepenlib.callback;

import com.tstudy.blepenlib.data.CoordinateInfo;

public abstract class BlePenStreamCallback {
    public abstract void onWarnActiveReport(int code);

    public abstract void onRemainBatteryAndMemory(int battery, int memory, int count);

    public abstract void onPenTimeOrPenOffTime(int type, long time);

    public abstract void onNewSession(String hardVersion, String softVersion, String syncNum);

    public abstract void onCoordDraw(CoordinateInfo coordinateInfo);
}
