/*
 * Serializable pen stroke point: integer x and y in stroke units, which ZBCanvasFrame and
 * StrokeManager multiply by a scale to draw, plus the pressure f.
 */
package com.welraria.common;

import java.io.Serializable;

/**
 * 笔迹点：坐标和压力
 */
public class ZBStrokePoint implements Serializable {
    private int x;
    private int y;
    private int f;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getF() {
        return f;
    }

    public void setF(int f) {
        this.f = f;
    }
}
