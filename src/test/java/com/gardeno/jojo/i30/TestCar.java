package com.gardeno.jojo.i30;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The car's serial module for the tests: a paired device, with Bluetooth on, whose socket the tests feed and read. */
class TestCar {
    static final String ADDRESS = "00:11:22:33:44:55";
    final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    final BluetoothSocket socket;

    TestCar() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(device).setName("Car");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Every device hands out this one socket
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Save_settings", 0);
    }

    /** What the app has written to the car since the last call. */
    String received() throws IOException {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    void send(String reply) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write(reply.getBytes());
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    static int state(BluetoothChat chat) {
        return ((BluetoothChatService) ReflectionHelpers.getField(chat, "mChatService")).getState();
    }

    static int picture(ImageView tile) {
        return shadowOf(tile.getDrawable()).getCreatedFromResId();
    }

    /** Runs what the service's threads post until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
