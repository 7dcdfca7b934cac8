/*
 * Serializable bean for one metadata box on a template page: the page it sits on, its position and
 * size as doubles, a sign flag and the property shown inside. Each field is read and written only
 * through its own getter and setter, and no range is checked.
 */
package com.welraria.papercloud.model;

import java.io.Serializable;

/**
 * 模板元数据区域(页码、位置、是否签章区、显示的字段)
 */
public class TemplateMetadataModel implements Serializable {
    private int pageNum;
    private double x;
    private double y;
    private double width;
    private double height;
    /**
     * Kept as an int flag rather than a boolean, so parsed values other than 0 and 1 stay as
     * given.
     */
    private int isSign;
    private String metadataProperty;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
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

    public int getIsSign() {
        return isSign;
    }

    public void setIsSign(int isSign) {
        this.isSign = isSign;
    }

    public String getMetadataProperty() {
        return metadataProperty;
    }

    public void setMetadataProperty(String metadataProperty) {
        this.metadataProperty = metadataProperty;
    }
}
