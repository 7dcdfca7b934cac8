/*
 * Exercises the static pen manager while a PenBindActivity is alive, with PenTestSupport preparing
 * the fake pen and Bluetooth state and recording the pen events it receives. Each test starts with
 * PEN1 made ready, the activity set up and the recorder registered; tearDown unregisters it, tears
 * the activity down and calls reset so shared state does not reach the next test. Cases cover a
 * failing init, the permission checks, auto-connect and disconnect, a cancelled scan, stroke
 * receiving, failed connections and how listeners are held.
 */
package com.welraria.papercloud.pen;

import static com.welraria.papercloud.pen.PenTestSupport.*;
import static com.welraria.papercloud.pen.ZBPenEventEnum.*;
import static com.welraria.papercloud.pen.ZBPenManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.welraria.papercloud.R;
import com.welraria.papercloud.view.activity.PenBindActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZBPenManagerTest {
    private static final String MAC = "AA:BB:CC:00:00:01";
    private ActivityController<PenBindActivity> controller;
    private PenBindActivity a;
    private final PenTestSupport rec = new PenTestSupport();

    @Before
    public void setUp() throws Exception {
        penReady(PEN1);
        a = (controller = Robolectric.buildActivity(PenBindActivity.class).setup()).get();
        // Registering after setup keeps events raised while the activity starts out of the
        // recorder's counts.
        register(rec);
    }

    @After
    public void tearDown() {
        remove(rec);
        controller.pause().stop().destroy();
        reset();
    }

    @Test
    public void initStopsAtTheRefusedLicence() throws Exception {
        init();
        assertEquals(a.getString(R.string.pen_init_fail), ShadowToast.getTextOfLatestToast());
        // A failed init leaves the static field thread unset.
        assertNull(ReflectionHelpers.getStaticField(ZBPenManager.class, "thread"));
    }

    @Test
    public void checkPermissionsAsksForBluetoothThenLocation() throws Exception {
        ShadowActivity sa = shadowOf(a);
        // With Bluetooth off the check fails and asks for Bluetooth to be enabled.
        bluetooth().setEnabled(false);
        assertFalse(checkPermissions(a));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, sa.getNextStartedActivity().getAction());

        bluetooth().setEnabled(true);
        location(false);
        assertFalse(gpsIsOpen(a));
        // With Bluetooth on, location off and coarse location denied, the check requests that
        // permission and also opens the location settings screen.
        shadowOf(a.getApplication()).denyPermissions("android.permission.ACCESS_COARSE_LOCATION");
        assertFalse(checkPermissions(a));
        assertEquals("android.permission.ACCESS_COARSE_LOCATION", sa.getLastRequestedPermission().requestedPermissions[0]);
        sa.getNextStartedActivity(); // the permission request, started last
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", sa.getNextStartedActivity().getAction());

        // Calling penReady again restores the state setUp made, after which the check passes.
        penReady(PEN1);
        assertTrue(checkPermissions(a));
    }

    @Test
    public void autoConnectDisconnectCancelScanAndReceiving() throws Exception {
        bluetooth().setEnabled(false);
        // autoConnect refuses at once while Bluetooth is off; once it is on it accepts, and the
        // connection is only seen after idling.
        assertFalse(autoConnect(MAC, "PEN-001"));
        bluetooth().setEnabled(true);
        assertTrue(autoConnect(MAC, "PEN-001"));
        idle();
        assertEquals(MAC, connectedPen.getMac());
        ZBPenManager.disconnect();
        idle();
        assertEquals(1, rec.count(onDisConnected));

        // Cancelling straight after starting means no scan-finished event reaches listeners.
        startScan();
        cancelScan();
        idle();
        assertEquals(0, rec.count(onScanFinished));

        // The receive flag follows start and stop directly, with no idling needed.
        startReceiveStroke(true);
        assertTrue(isReceiveStroke());
        stopReceiveStroke();
        assertFalse(isReceiveStroke());
    }

    @Test
    public void pairedElsewhereOrOutOfRangeFailsOnce() {
        BluetoothDevice pen = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // A pen already bonded counts as tied to another device, so connecting fails once with
        // that toast.
        shadowOf(pen).setBondState(BluetoothDevice.BOND_BONDED);
        connect("PEN-001");
        idle();
        // The bond state is set back so the next attempt is not refused for the same reason.
        shadowOf(pen).setBondState(BluetoothDevice.BOND_NONE);
        assertEquals(1, rec.count(onConnectFailed));
        assertEquals("该智能笔已和其他设备连接", ShadowToast.getTextOfLatestToast());

        // A pen other than the ready one fails with the general fail_connect message, and the
        // count rising to exactly 2 shows each failure is reported once.
        connect("PEN-005");
        idle();
        assertEquals(2, rec.count(onConnectFailed));
        assertEquals(a.getString(R.string.fail_connect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listenersAreIsolatedAndRegisteredOnce() {
        // A listener that throws must not stop delivery to the others, and registering rec twice
        // must still give it one event per scan start.
        PenTestSupport thrower = new PenTestSupport() {
            @Override
            public void doZBPenEvent(ZBPenEventObject e) {
                throw new IllegalStateException();
            }
        };
        // rec is removed first so that it is registered again after the thrower.
        remove(rec);
        register(thrower);
        register(rec);
        register(rec);
        startScan();
        idle();
        remove(thrower);
        assertEquals(1, rec.count(onScanStarted));
    }
}
