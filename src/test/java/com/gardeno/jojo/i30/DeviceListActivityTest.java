/*
 * Runs DeviceListActivity under Robolectric, once started from BluetoothChat's scan item and once
 * on its own. The tests check the address it returns for a paired device and for one found by a
 * scan. pick() clicks a row and reads the result back; the first test hands that result to the
 * main screen to check that the address is saved and a connection begins.
 */
package com.gardeno.jojo.i30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Choosing the car's Bluetooth module. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private static String pick(DeviceListActivity screen, int list, int position) {
        ListView view = screen.findViewById(list);
        // The row view itself is passed because the click listener reads the address from the
        // view's text, not from the adapter.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
    }

    @Test
    public void pickedPairedDeviceIsSavedAndConnected() throws Exception {
        new TestCar();
        BluetoothChat chat = Robolectric.buildActivity(BluetoothChat.class).setup().get();
        shadowOf(chat).clickMenuItem(R.id.scan);
        Intent scan = shadowOf(chat).getNextStartedActivityForResult().intent;

        DeviceListActivity screen = Robolectric.buildActivity(DeviceListActivity.class, scan).setup().get();
        assertEquals(TestCar.ADDRESS, pick(screen, R.id.paired_devices, 0));
        shadowOf(chat).receiveResult(scan, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals(TestCar.ADDRESS, TestCar.settings().getString("Last_address", null));
        // At least 2: the result starts ConnectThread, which may already have reached 3 by the
        // time the state is read.
        assertTrue(TestCar.state(chat) >= 2);
    }

    @Test
    public void scanAddsFoundDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is turned on without a TestCar, so nothing is bonded here.
        adapter.enable();
        DeviceListActivity screen = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView found = screen.findViewById(R.id.new_devices);
        screen.findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());
        // A finished broadcast with no device found leaves the none_found placeholder as the first
        // row.
        screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.none_found), found.getAdapter().getItem(0));

        // The second scan clears the placeholder, and the unbonded device found then becomes the
        // only row.
        screen.findViewById(R.id.button_scan).performClick();
        BluetoothDevice device = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("66:77:88:99:AA:BB", pick(screen, R.id.new_devices, 0));
    }
}
