// Stand-in for the smart-pen SDK (com.tstudy.blepenlib), a device that can't be had here: one pen point.
package com.tstudy.blepenlib.data;

public class CoordinateInfo {
    public int state;
    public String pageAddress;
    public int coordX;
    public int coordY;
    public int coordForce;
}
