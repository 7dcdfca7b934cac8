/*
 * Serializable bean for one recognised check cell, filled by fastjson in
 * StrokeManager.getDiscernStroke. Each field has a plain getter and setter whose names must match
 * the reply's JSON keys. The cell's page, row and column locate it in the form, and x, y, width
 * and height give its box as doubles.
 */
package com.welraria.papercloud.model;

import java.io.Serializable;

/**
 * 识别结果：检查格的位置、识别值、修正值和范围
 */
public class DiscernModel implements Serializable {
    private String checkId;
    private int pageNum;
    private int rowNum;
    private int columnNum;
    private double x;
    private double y;
    private double width;
    private double height;
    /**
     * Boxed, unlike the other numbers, so a reply with no value or a null one keeps null instead
     * of 0; changeValue works the same way.
     */
    private Double value;
    private Double changeValue;
    /**
     * minValue and maxValue read 0 when the reply omits them, giving a range of 0 to 0.
     */
    private double minValue;
    private double maxValue;
    /**
     * isChange and isFiltration are int flags that read 0 when absent.
     */
    private int isChange;
    private int isFiltration;

    public String getCheckId() {
        return checkId;
    }

    public void setCheckId(String checkId) {
        this.checkId = checkId;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public int getColumnNum() {
        return columnNum;
    }

    public void setColumnNum(int columnNum) {
        this.columnNum = columnNum;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public Double getChangeValue() {
        return changeValue;
    }

    public void setChangeValue(Double changeValue) {
        this.changeValue = changeValue;
    }

    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public int getIsChange() {
        return isChange;
    }

    public void setIsChange(int isChange) {
        this.isChange = isChange;
    }

    public int getIsFiltration() {
        return isFiltration;
    }

    public void setIsFiltration(int isFiltration) {
        this.isFiltration = isFiltration;
    }
}
