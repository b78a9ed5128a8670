/*
 * Builds the BluetoothChat screen under Robolectric against a TestCar, whose single socket both
 * receives what the app writes and feeds it the car's replies. Before each test the preferences
 * hold the car's address and the password 1234, so building the screen reconnects by itself. The
 * service's threads post to the main looper from outside the test thread, so checks go through
 * TestCar.waitFor, which idles the looper until the condition holds. received() drains the
 * socket's sink, so each check sees only what was written since the previous one.
 */
package com.gardeno.jojo.i30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The link to the car, through the main screen that runs it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothChatServiceTest {
    /**
     * Made anew for each test; its constructor turns Bluetooth on and bonds the car.
     */
    private TestCar car;

    @Before
    public void pairTheCar() throws Exception {
        car = new TestCar();
        // Last_address is what the screen reconnects to at start, and 1234 is the prefix every
        // command checked below carries.
        TestCar.settings().edit().putString("Last_address", TestCar.ADDRESS).putString("password_save", "1234").commit();
    }

    private ActivityController<BluetoothChat> connect() throws Exception {
        // setup() runs create, start and resume. The connection is made on ConnectThread, so the
        // test waits for the connected toast rather than reading the state at once.
        ActivityController<BluetoothChat> controller = Robolectric.buildActivity(BluetoothChat.class).setup();
        TestCar.waitFor(() -> "You are connected to Car".equals(ShadowToast.getTextOfLatestToast()));
        return controller;
    }

    private ImageView tile(BluetoothChat chat, int id) {
        return chat.findViewById(id);
    }

    @Test
    public void resumingReconnectsToTheLastDevice() throws Exception {
        BluetoothChat chat = connect().get();
        // 3 is BluetoothChatService's connected state.
        assertEquals(3, TestCar.state(chat));
        assertEquals(R.drawable.connectover, TestCar.picture(tile(chat, R.id.a03_02)));
        assertEquals(R.drawable.a05_03_on, TestCar.picture(tile(chat, R.id.a05_03)));
    }

    @Test
    public void buttonsSendTheirCommands() throws Exception {
        BluetoothChat chat = connect().get();
        int[] buttons = {R.id.btn_lock, R.id.btn_unlock, R.id.btn_igup, R.id.btn_igdown, R.id.btn_function1, R.id.btn_function2};
        String[] commands = {"lockon", "lockoff", "igup", "igdown", "func1", "func2"};
        // buttons and commands pair by index. Each click must write exactly the password, a % and
        // that command.
        for (int i = 0; i < buttons.length; i++) {
            chat.findViewById(buttons[i]).performClick();
            assertEquals("1234%" + commands[i], car.received());
        }
        assertEquals(R.drawable.engine_target, TestCar.picture(tile(chat, R.id.a04_03)));
    }

    @Test
    public void notConnectedButtonsSendNothing() throws Exception {
        // Without Last_address nothing reconnects, so the service never reaches 3 and its write()
        // drops the bytes. The screen shows not_connected, and the sink stays empty.
        TestCar.settings().edit().remove("Last_address").commit();
        BluetoothChat chat = Robolectric.buildActivity(BluetoothChat.class).setup().get();
        chat.findViewById(R.id.btn_lock).performClick();
        assertEquals(chat.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals("", car.received());
    }

    @Test
    public void firstConnectionSendsTheAutoSettings() throws Exception {
        // With beenworking1 at 0 and these two auto settings on, the test expects the single
        // command 1234%101x right after connecting.
        TestCar.settings().edit().putInt("beenworking1", 0).putBoolean("auto_unlock_enabled", true)
                .putBoolean("auto_function1_enabled", true).commit();
        connect();
        assertEquals("1234%101x", car.received());
    }

    @Test
    public void repliesSetTheTiles() throws Exception {
        BluetoothChat chat = connect().get();
        // Each row holds a reply, the tile it changes and the drawable that tile must then show.
        // Replies are sent one at a time and each is awaited, because ConnectedThread posts
        // whatever bytes have arrived in one read, and two replies sent together could arrive as
        // one.
        Object[][] replies = {
            {"dl", R.id.a03_01, R.drawable.doorlocked}, {"du", R.id.a03_01, R.drawable.doorunlocked},
            {"f1o", R.id.a01_03, R.drawable.function1_on}, {"f1f", R.id.a01_03, R.drawable.a01_03},
            {"f2o", R.id.a02_03, R.drawable.function2_on}, {"f2f", R.id.a02_03, R.drawable.a02_03},
            {"i1", R.id.a03_03, R.drawable.acc_only}, {"i2", R.id.a03_03, R.drawable.engine_on},
            {"i3", R.id.a03_03, R.drawable.engine_start}, {"i0", R.id.a03_03, R.drawable.engine_off},
        };
        for (Object[] reply : replies) {
            car.send((String) reply[0]);
            TestCar.waitFor(() -> TestCar.picture(tile(chat, (int) reply[1])) == (int) reply[2]);
        }
        // getInt's default of 1 would fail this check if the key were absent, so it proves 0 is
        // stored; the next i3 must then turn it into 1.
        assertEquals(0, TestCar.settings().getInt("beenworking1", 1));
        car.send("i3");
        TestCar.waitFor(() -> TestCar.settings().getInt("beenworking1", 0) == 1);

        car.send("12.4V");
        TextView voltage = chat.findViewById(R.id.voltage_display);
        TestCar.waitFor(() -> "12.4V".equals(voltage.getText().toString()));
        car.send("wr");
        // The expected toast texts end in a space and are matched exactly.
        TestCar.waitFor(() -> "password not match!! ".equals(ShadowToast.getTextOfLatestToast()));
        car.send("sa");
        TestCar.waitFor(() -> "Save is success!! ".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newPasswordReachesTheCar() throws Exception {
        connect();
        // The password screen is built on its own. Its send button broadcasts the new digits, and
        // the connected main screen forwards them to the car as the old password, a $ and the new
        // four digits.
        PasswordSettingActivity screen = Robolectric.buildActivity(PasswordSettingActivity.class).setup().get();
        String[] digits = {"5", "6", "7", "8"};
        int[] fields = {R.id.txtPassword1_1, R.id.txtPassword1_2, R.id.txtPassword1_3, R.id.txtPassword1_4};
        for (int i = 0; i < fields.length; i++) ((EditText) screen.findViewById(fields[i])).setText(digits[i]);
        screen.findViewById(R.id.pass_send_button).performClick();
        // The broadcast is delivered on the main looper, so it is idled before the sink is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1234$5678", car.received());

        // Another app sending the same broadcast reaches nothing
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // Installing the package lets createPackageContext build a context for it.
        shadowOf(screen.getPackageManager()).installPackage(other);
        screen.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("android.intent.action.broadcast").putExtra("broadcast", "%lockoff"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", car.received());
    }

    @Test
    public void lostLinkListensAndRetriesAfterFiveSeconds() throws Exception {
        // With auto_connection_enabled on, the screen retries the last device after the link is
        // lost.
        TestCar.settings().edit().putBoolean("auto_connection_enabled", true).commit();
        BluetoothChat chat = connect().get();
        // Closing the feeder ends the socket's input stream. ConnectedThread's read then returns
        // -1 and it calls failed(), which shows the toast and restarts listening, giving state 1.
        shadowOf(car.socket).getInputStreamFeeder().close();
        TestCar.waitFor(() -> TestCar.picture(tile(chat, R.id.a03_02)) == R.drawable.a03_02);
        assertTrue(ShadowToast.showedToast("Device connection was lost"));
        assertEquals(1, TestCar.state(chat));

        ShadowToast.reset();
        // The retry is expected after five seconds: nothing has happened at 4900 ms, and 100 ms
        // later the Connecting toast is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(ShadowToast.showedToast("Connecting...."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ShadowToast.showedToast("Connecting...."));
    }

    @Test
    public void failedConnectGoesBackToListening() throws Exception {
        // The test relies on connect() throwing on the already closed socket, so ConnectThread
        // calls failed() and start() brings the state back to 1.
        car.socket.close();
        BluetoothChat chat = Robolectric.buildActivity(BluetoothChat.class).setup().get();
        TestCar.waitFor(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, TestCar.state(chat));
    }

    @Test
    public void stopEndsAtStateZero() throws Exception {
        ActivityController<BluetoothChat> controller = connect();
        BluetoothChat chat = controller.get();
        // Destroying the screen is expected to reach the service's stop(): state 0, the socket
        // closed by cancelThreads, and the latest wake lock released.
        controller.pause().stop().destroy();
        assertEquals(0, TestCar.state(chat));
        assertFalse(car.socket.isConnected());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
