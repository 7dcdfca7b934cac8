// Stand-in for the smart-pen SDK (com.tstudy.blepenlib), a device that can't be had here. Pens "in range" come from
// the system property blepen.pens ("name@MAC,name@MAC"), read at each scan and connect. Callbacks arrive on the main
// looper. The licence is always refused: no key exists and none may be made.
package com.tstudy.blepenlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tstudy.blepenlib.callback.BleGattCallback;
import com.tstudy.blepenlib.callback.BlePenStreamCallback;
import com.tstudy.blepenlib.callback.BleScanCallback;
import com.tstudy.blepenlib.data.BleDevice;
import com.tstudy.blepenlib.exception.BleException;

import java.util.ArrayList;
import java.util.List;

public class BlePenStreamManager {
    private static final BlePenStreamManager instance = new BlePenStreamManager();
    private int scanId = 0;
    private BleDevice connected;
    private BleGattCallback gattCallback;

    public static BlePenStreamManager getInstance() {
        return instance;
    }

    /** Always false: the pen maker's key is not shipped, so the licence check refuses. */
    public boolean loadLicense(Context context, byte[] license) {
        return false;
    }

    /** The pens in range, as name → MAC pairs of the system property blepen.pens. */
    public static List<String[]> pensInRange() {
        List<String[]> pens = new ArrayList<>();
        for (String pen : System.getProperty("blepen.pens", "").split(",")) {
            int at = pen.lastIndexOf('@');
            if (at > 0) {
                pens.add(new String[]{pen.substring(0, at).trim(), pen.substring(at + 1).trim()});
            }
        }
        return pens;
    }

    public void scan(final BleScanCallback callback) {
        final int id = ++scanId;
        final List<BleDevice> found = new ArrayList<>();
        for (String[] pen : pensInRange()) {
            found.add(new BleDevice(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pen[1]), -60, null, System.currentTimeMillis()));
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onScanStarted(true);
                for (BleDevice device : found) {
                    if (id != scanId) {
                        return;
                    }
                    callback.onScanning(device);
                }
                if (id == scanId) {
                    callback.onScanFinished(found);
                }
            }
        });
    }

    /** Stops a running scan: its remaining reports are dropped. */
    public void cancelScan() {
        scanId++;
    }

    public void connect(final BleDevice device, final BleGattCallback callback, BlePenStreamCallback streamCallback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStartConnect();
                for (String[] pen : pensInRange()) {
                    if (pen[1].equalsIgnoreCase(device.getMac())) {
                        connected = device;
                        gattCallback = callback;
                        callback.onConnectSuccess(device);
                        return;
                    }
                }
                callback.onConnectFail(device, new BleException("未找到智能笔 " + device.getMac()));
            }
        });
    }

    public void disconnect(final BleDevice device) {
        if (connected == null || !connected.getMac().equals(device.getMac())) {
            return;
        }
        final BleGattCallback callback = gattCallback;
        connected = null;
        gattCallback = null;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onDisConnected(true, device);
            }
        });
    }

    // No pen data exists in the stand-in, so there is no cache to clear and no stroke stream to start or stop.
    public void clearMemoryCache() {
    }

    public void startReceiveStroke() {
    }

    public void stopReceiveStroke() {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
