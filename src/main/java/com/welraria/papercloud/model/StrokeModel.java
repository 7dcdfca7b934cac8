/*
 * Serializable bean for one pen stroke as exchanged with the server: colour, width, start point,
 * page, timing, SVG path, erase flag and the point list, bound by fastjson through its getters and
 * setters.
 */
package com.welraria.papercloud.model;

import com.welraria.common.ZBStrokePoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 笔迹：颜色c、粗细t、起点x1/y1、页码n、开始时间st、时长d、SVG路径p、擦除标记e(1已擦除)、点
 */
public class StrokeModel implements Serializable {
    /**
     * Starts empty, so getPoints is non-null unless setPoints is given null.
     */
    private List<ZBStrokePoint> points = new ArrayList<>();
    /**
     * A colour string for Color.parseColor; ZBCanvasFrame draws an empty or null one as black.
     */
    private String c;
    /**
     * Width in stroke units, multiplied by the draw scale, with a minimum pixel width when drawn.
     */
    private int t;
    private int x1;
    private int y1;
    private int n;
    /**
     * The key StrokeManager.deleteTaskStroke uses to pick strokes to erase.
     */
    private long st;
    private long d;
    private String p;
    /**
     * StrokeManager.getPageImage skips any stroke whose e is not 0.
     */
    private int e;

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public int getT() {
        return t;
    }

    public void setT(int t) {
        this.t = t;
    }

    public int getX1() {
        return x1;
    }

    public void setX1(int x1) {
        this.x1 = x1;
    }

    public int getY1() {
        return y1;
    }

    public void setY1(int y1) {
        this.y1 = y1;
    }

    public int getN() {
        return n;
    }

    public void setN(int n) {
        this.n = n;
    }

    public long getSt() {
        return st;
    }

    public void setSt(long st) {
        this.st = st;
    }

    public long getD() {
        return d;
    }

    public void setD(long d) {
        this.d = d;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }

    public int getE() {
        return e;
    }

    public void setE(int e) {
        this.e = e;
    }

    public List<ZBStrokePoint> getPoints() {
        return points;
    }

    public void setPoints(List<ZBStrokePoint> points) {
        this.points = points;
    }
}
