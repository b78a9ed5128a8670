/*
 * Checks BluetoothChat's layout, its Bluetooth checks at start, its menu, and the password and
 * extra settings screens it opens, all under Robolectric. Tests that need the adapter on create a
 * TestCar first, which turns Bluetooth on and bonds the car. Without one, the adapter stays off
 * and the screen asks for it to be enabled. The settings screens are built from the intent the
 * menu started, and the tests read their results back from the same Save_settings preferences
 * through TestCar.settings().
 */
package com.gardeno.jojo.i30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen, its menu and the two settings screens. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothChatTest {
    private BluetoothChat startWithBluetoothOn() throws Exception {
        new TestCar();
        BluetoothChat chat = Robolectric.buildActivity(BluetoothChat.class).setup().get();
        // Runs what start-up posted to the main looper; with no Last_address stored, the service
        // ends up only listening.
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    @Test
    public void startShowsTheScreenAndListens() throws Exception {
        BluetoothChat chat = startWithBluetoothOn();
        assertEquals(5, ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().size());
        for (int row = 1; row <= 5; row++) {
            for (int column = 1; column <= 3; column++) {
                // Tile ids follow the a0R_0C pattern for five rows and three columns. They are
                // looked up by name, so all fifteen must exist and show a drawable.
                int id = chat.getResources().getIdentifier("a0" + row + "_0" + column, "id", chat.getPackageName());
                assertNotNull(((ImageView) chat.findViewById(id)).getDrawable());
            }
        }
        for (int id : new int[] {R.id.btn_lock, R.id.btn_unlock, R.id.btn_igup, R.id.btn_igdown,
                R.id.btn_function1, R.id.btn_function2}) {
            assertTrue(chat.findViewById(id).hasOnClickListeners());
        }
        assertTrue(chat.findViewById(R.id.voltage_display).isShown());
        // setup() lays the window out, so a positive height shows the ad view takes up room.
        assertTrue(chat.findViewById(R.id.adView).getHeight() > 0);
        assertEquals(1, TestCar.state(chat));
    }

    @Test
    public void noBluetoothClosesTheScreen() {
        // With Bluetooth reported as unsupported, create() alone is enough for the screen to show
        // the toast and finish.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothChat chat = Robolectric.buildActivity(BluetoothChat.class).create().get();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        // No TestCar here, so Bluetooth is off and setup() starts the enable request for a result.
        BluetoothChat refused = Robolectric.buildActivity(BluetoothChat.class).setup().get();
        Intent request = shadowOf(refused).getNextStartedActivityForResult().intent;
        // A new password sent before the link is set up finds it not connected
        refused.sendBroadcast(new Intent("android.intent.action.broadcast").putExtra("broadcast", "$1030"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(refused.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Refusing the request makes the screen show bt_not_enabled_leaving and finish.
        shadowOf(refused).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(refused.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        BluetoothChat allowed = Robolectric.buildActivity(BluetoothChat.class).setup().get();
        assertNotNull(shadowOf(allowed).getNextStartedActivityForResult());
        // The first screen's request intent is passed back; it has the same action as the one this
        // screen just started.
        shadowOf(allowed).receiveResult(request, Activity.RESULT_OK, null);
        assertNotNull(ReflectionHelpers.getField(allowed, "mChatService"));
        assertFalse(allowed.isFinishing());
    }

    @Test
    public void backGoesHomeAndKeepsRunning() throws Exception {
        BluetoothChat chat = startWithBluetoothOn();
        // Back opens the home screen instead of finishing the activity.
        chat.onBackPressed();
        assertTrue(shadowOf(chat).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(chat.isFinishing());
    }

    @Test
    public void passwordScreenSavesAndBroadcasts() throws Exception {
        BluetoothChat chat = startWithBluetoothOn();
        shadowOf(chat).clickMenuItem(R.id.passwordsetting);
        Intent started = shadowOf(chat).getNextStartedActivity();
        PasswordSettingActivity screen = Robolectric.buildActivity(PasswordSettingActivity.class, started).setup().get();
        ((EditText) screen.findViewById(R.id.txtPassword1_1)).setText("1");
        ((EditText) screen.findViewById(R.id.txtPassword1_3)).setText("3");
        // Only the first and third fields are filled, and the stored and sent value is 1030, so
        // blank fields count as 0. The broadcast adds a leading $.
        screen.findViewById(R.id.pass_send_button).performClick();
        assertEquals("1030", TestCar.settings().getString("password_save", null));
        Intent sent = shadowOf(screen.getApplication()).getBroadcastIntents().get(0);
        assertEquals("$1030", sent.getStringExtra("broadcast"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void extraSettingsScreenShowsSavesAndCancels() throws Exception {
        String[] keys = {"auto_start_enabled", "auto_unlock_enabled", "auto_function1_enabled", "auto_connection_enabled"};
        int[] boxes = {R.id.check_autostart, R.id.check_autounlock, R.id.check_autolamp, R.id.check_autoconnection};
        // keys and boxes pair by index; only the even positions start true.
        TestCar.settings().edit().putBoolean(keys[0], true).putBoolean(keys[2], true).commit();
        BluetoothChat chat = startWithBluetoothOn();
        shadowOf(chat).clickMenuItem(R.id.extrasetting);
        Intent started = shadowOf(chat).getNextStartedActivity();

        // Cancel first: the second screen still shows what was stored, then Save stores the toggles
        for (int button : new int[] {R.id.btn_extracancel, R.id.btn_extrasettingsave}) {
            ExtraSettingActivity screen = Robolectric.buildActivity(ExtraSettingActivity.class, started).setup().get();
            for (int i = 0; i < boxes.length; i++) {
                CheckBox box = screen.findViewById(boxes[i]);
                // Each screen must first show the stored values and then toggles every box. Cancel
                // stores nothing, so the second screen still shows the even boxes checked, and
                // Save leaves only the odd keys true.
                assertEquals(i % 2 == 0, box.isChecked());
                box.toggle();
            }
            screen.findViewById(button).performClick();
            assertTrue(screen.isFinishing());
        }
        for (int i = 0; i < keys.length; i++) {
            assertEquals(i % 2 == 1, TestCar.settings().getBoolean(keys[i], false));
        }
    }

    @Test
    public void menuShowsAboutScansAndExits() throws Exception {
        BluetoothChat chat = startWithBluetoothOn();
        // The note item is expected to open a dialog.
        shadowOf(chat).clickMenuItem(R.id.note);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(chat).clickMenuItem(R.id.scan);
        // The scan item starts DeviceListActivity for a result.
        Intent scan = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), scan.getComponent().getClassName());

        shadowOf(chat).clickMenuItem(R.id.exit_app);
        assertTrue(chat.isFinishing());
    }
}
