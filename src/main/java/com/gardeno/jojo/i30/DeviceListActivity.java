/*
 * Fills two lists that share one click listener: onCreate lists the bonded devices at once, and a
 * receiver adds the unbonded devices that discovery reports after the scan button is pressed. A
 * click reads the address back out of the row's own text and returns it as the activity result, so
 * every device row must keep the name, a line break and the address in that order. onDestroy must
 * undo what onCreate set up: it cancels discovery and unregisters the receiver.
 */
package com.gardeno.jojo.i30;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

/**
 * Lists the paired devices and the ones a scan finds; the chosen device's address is returned
 * under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
    private static final String TAG = "DeviceListActivity";

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    /**
     * Written by both the scan button and the receiver; it is created in onCreate before the
     * receiver is registered, so a broadcast never finds it null.
     */
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);

        // Leaving without a choice gives RESULT_CANCELED
        setResult(Activity.RESULT_CANCELED);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "scan");
                // Clearing first drops the rows of an earlier scan, including its placeholder, so
                // a device found again is not listed twice.
                mNewDevicesArrayAdapter.clear();
                // Discovery runs asynchronously: results come back only through mReceiver, first
                // as ACTION_FOUND broadcasts and then as one ACTION_DISCOVERY_FINISHED.
                mBtAdapter.startDiscovery();
            }
        });

        ArrayAdapter<String> pairedDevicesArrayAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Both actions go to the one receiver, which tells them apart by the intent's action.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
        }
        // With nothing bonded, the list gets a text row from resources instead; the click listener
        // acts only on rows that contain a line break.
        if (pairedDevices.isEmpty()) {
            pairedDevicesArrayAdapter.add(getText(R.string.none_paired).toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Discovery belongs to the adapter, not to this screen, so it would outlast the screen
        // unless cancelled. The receiver registered in onCreate must be unregistered here.
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    // Each device line is its name and, after the line break, its address
    private final OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            String info = ((TextView) v).getText().toString();
            // lastIndexOf keeps the split right even if a name itself holds a line break. For
            // example, "Car\n00:11:22:33:44:55" gives 3, and the address starts at index 4.
            int lineBreak = info.lastIndexOf('\n');
            if (lineBreak < 0) return;

            // Discovery is stopped as soon as a device is chosen; ConnectThread in
            // BluetoothChatService also cancels it before connecting.
            mBtAdapter.cancelDiscovery();
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(lineBreak + 1));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices already appear in the paired list, so only unbonded ones are
                // added here.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else if (mNewDevicesArrayAdapter.getCount() == 0) {
                mNewDevicesArrayAdapter.add(getText(R.string.none_found).toString());
            }
        }
    };
}
