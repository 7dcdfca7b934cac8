// Stand-in for the smart-pen SDK (com.tstudy.blepenlib), a device that can't be had here: a pen seen by a scan.
// Its name is the one blepen.pens gives its MAC (what the pen would advertise).
package com.tstudy.blepenlib.data;

import android.bluetooth.BluetoothDevice;

import com.tstudy.blepenlib.BlePenStreamManager;

public class BleDevice {
    private final BluetoothDevice device;
    private final String name;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        this.device = device;
        String found = null;
        for (String[] pen : BlePenStreamManager.pensInRange()) {
            if (pen[1].equalsIgnoreCase(device.getAddress())) {
                found = pen[0];
            }
        }
        this.name = found;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
