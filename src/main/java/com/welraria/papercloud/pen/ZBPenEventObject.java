/*
 * Both fields are set once in the constructor and have no setters; AActivityBase reads params[1]
 * of an onConnectFailed event as a message to toast.
 */
package com.welraria.papercloud.pen;

/**
 * 智能笔事件：事件类型和参数(参数数组原样保留，监听者按事件强转为BleDevice[]、String[]或StrokeModel[])
 */
public class ZBPenEventObject {
    private ZBPenEventEnum penEventEnum;
    private Object[] eventParams;

    public ZBPenEventObject(ZBPenEventEnum penEventEnum, Object[] eventParams) {
        this.penEventEnum = penEventEnum;
        this.eventParams = eventParams;
    }

    public ZBPenEventEnum getPenEventEnum() {
        return penEventEnum;
    }

    public Object[] getEventParams() {
        return eventParams;
    }
}
