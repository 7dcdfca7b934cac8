// Stand-in for the smart-pen SDK (com.tstudy.blepenlib), a device that can't be had here: a connection failure.
package com.tstudy.blepenlib.exception;

public class BleException extends Exception {
    public BleException(String message) {
        super(message);
    }
}
