/*
 * Runs the main screen of a Bluetooth car remote: buttons become password-prefixed text commands
 * written through a BluetoothChatService, and replies come back through mHandler to check_input,
 * which redraws a grid of ImageViews and a voltage readout. Connection states arrive as codes 0 to
 * 3 that switch the grid between off and on images and set the static connected flag. When the
 * service drops back to listening and auto connection is enabled in the Save_settings preferences,
 * a 5-second Handler loop restarts the service and reconnects to the saved Last_address until
 * state 3 arrives. image_settings_start must bind the views in onCreate before any image update,
 * and setupChat must run before sendMessage can write.
 */
package com.gardeno.jojo.i30;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/**
 * Main screen of the Bluetooth remote control.
 */
public class BluetoothChat extends Activity {
	/**
	 * Receiver for the app's custom broadcast; created and registered in onCreate, unregistered in
	 * onDestroy.
	 */
	BroadcastReceiver rcvIncomming = null;
	/**
	 * MAC address of the last chosen device, reloaded from Last_address before each reconnect
	 * attempt.
	 */
	public String last_address;
	/**
	 * Latest reply text from the device, set in the MESSAGE_READ branch just before check_input
	 * scans it.
	 */
	public String checkmessage;
	private String message = null;
	private String mConnectedDeviceName = null;
	/**
	 * Created in setupChat and emptied after every write in sendMessage.
	 */
	private StringBuffer mOutStringBuffer;
	private AdView mAdView;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothChatService mChatService = null;
	/**
	 * Static so it outlives this instance; set true when onStart sets up the chat and false again
	 * in onDestroy.
	 */
	public static boolean inprocess;
	/**
	 * Prefix of every outgoing command; refreshed from password_save in onResume, process and
	 * keep_connection.
	 */
	public String password;
	/**
	 * Set together by check_input from the i0 to i3 codes, each code setting all three, so at most
	 * one is 1; they pick the picture in image3_3.
	 */
	private int Igon = 0;
	private int Acc = 0;
	private int igstart = 0;
	/**
	 * Grid cells named row_column, bound in image_settings_start and redrawn for connection state
	 * and device replies.
	 */
	public ImageView image1_1;
	public ImageView image1_2;
	public ImageView image1_3;
	public ImageView image2_1;
	public ImageView image2_2;
	public ImageView image2_3;
	public ImageView image3_1;
	public ImageView image3_2;
	public ImageView image3_3;
	public ImageView image4_1;
	public ImageView image4_2;
	public ImageView image4_3;
	public ImageView image5_1;
	public ImageView image5_2;
	public ImageView image5_3;
	/**
	 * True while the reconnect runnable should keep rescheduling itself.
	 */
	private boolean started = false;
	/**
	 * Schedules the reconnect runnable; bound to the looper of the thread that builds the
	 * activity.
	 */
	private Handler handler = new Handler ();
	private Button mbtn_lock;
	private Button mbtn_unlock;
	private Button mbtn_igup;
	private Button mbtn_igdown;
	private Button mbtn_function1;
	private Button mbtn_function2;
	/**
	 * Keeps repeated listening states from starting a second reconnect loop; changes together with
	 * started.
	 */
	private boolean connectionstart = false;
	private TextView voltage_display;

	private static final String TAG = "Auto connect";
	/**
	 * Turns on the logging guarded by if(D).
	 */
	private static final boolean D = true;

	// Message types sent from the BluetoothChatService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothChatService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Static; 1 only while the service reports state 3, and the button handlers check it before
	 * highlighting a target.
	 */
	public static int connected = 0;

	/**
	 * Set in onDestroy so a later listening state cannot restart the reconnect loop.
	 */
	private boolean ondestroy = false;
	/**
	 * True from onStop until the next onCreate, onResume or Start; while true the handler leaves
	 * the images alone.
	 */
	private boolean screenoff = false;
	/**
	 * Partial wake lock held from onCreate to onDestroy so the CPU keeps running for the
	 * connection while the screen is off.
	 */
	private PowerManager.WakeLock wl;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public synchronized void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(D) Log.e(TAG, "+++ ON CREATE +++");
		screenoff = false;
		// Set up the window layout
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
		setActionBar(tb);
		// screenoff was just cleared, so the views are always bound here; every later image update
		// depends on these lookups.
		if (screenoff == false){
			Log.i(TAG, "image set off: "                                 );
			image_settings_start();
		}

		// Keeps the display on while this window is visible; the wake lock below covers the CPU
		// once it is not.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
		// Acquired without a timeout and released only in onDestroy.
		wl.acquire();
		//banner ad setting
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		mAdView.loadAd(adRequest);

		voltage_display = (TextView) findViewById(R.id.voltage_display);

		IntentFilter disconlockfilter = new IntentFilter();
		disconlockfilter.addAction("android.intent.action.broadcast");

		// Forwards the broadcast's text extra as a raw command with the password in front; a
		// missing extra sends nothing.
		rcvIncomming = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e(TAG,"+++ successfully receives auto broadcast signal");
				String text = intent.getStringExtra("broadcast");
				if (text != null) sendMessage(password+text);
			}
		};
		// Only apps signed like this one, holding the permission, can have text sent to the car
		registerReceiver (rcvIncomming, disconlockfilter, "com.gardeno.jojo.i30.permission.BROADCAST", null);

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			// Calling finish inside onCreate makes the system skip onStart and onResume, which
			// would otherwise use the null adapter.
			finish();
			return;
		}

	}

	/**
	 * Called once the device name arrives after a connection. If the last ignition code stored was
	 * i0 (beenworking1 is 0; it defaults to 1), sends the saved automation choices as one packet:
	 * password, '%', three '0'/'1' flags for auto unlock, auto start and function 1, then 'x'.
	 * Example: only auto start enabled gives password + "%010x".
	 */
	public void Start() {
		if(D) Log.e(TAG, "+++ start");
		SharedPreferences settings = getSharedPreferences("Save_settings", MODE_PRIVATE);
		screenoff = false;

		// Resets rows 3 to 5 to their off images unless the connected state has already been
		// recorded.
		if (connected == 0 && screenoff == false){
			Log.i(TAG, "image set off: "                                 );
			image_settings_off();
		}

		if (settings.getInt("beenworking1",1) == 0) {
			char initial_send[] = {'0' , '0', '0' , 'x'};

			if (settings.getBoolean("auto_unlock_enabled" , false)){
				initial_send[0] = '1';
			}

			if (settings.getBoolean("auto_start_enabled" , false)){
				initial_send[1] = '1';
			}

			if (settings.getBoolean("auto_function1_enabled" , false)){
				initial_send[2] = '1';
			}

			String send_string = new String (initial_send);

			sendMessage(password + "%" + send_string);
		}
	}

	/**
	 * Every test is a substring match, so one reply can fire several branches; for example "i2dl"
	 * stores beenworking1 = 1, sets Igon, shows the locked door and then the engine_on picture.
	 */
	public void check_input() {
		Log.e(TAG,"check_input entered");
		if ((checkmessage.contains("wr"))) {
			Toast.makeText(this, "password not match!! ", Toast.LENGTH_LONG).show();
		}
		// i0 means engine off; storing 0 makes the next Start send the automation packet.
		if ((checkmessage.contains("i0"))){
			SharedPreferences settings = getSharedPreferences("Save_settings", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("beenworking1", 0);
			editor.commit();
			Acc = 0;
			Igon = 0;
			igstart = 0;
		}
		// i1 to i3 each store 1 and raise one flag; if a reply holds several codes, the last
		// matching block wins.
		if ((checkmessage.contains("i1"))){
			SharedPreferences settings = getSharedPreferences("Save_settings", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("beenworking1", 1);
			editor.commit();
			Acc = 1;
			Igon = 0;
			igstart = 0;
		}
		if ((checkmessage.contains("i2"))){
			SharedPreferences settings = getSharedPreferences("Save_settings", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("beenworking1", 1);
			editor.commit();
			Acc = 0;
			Igon = 1;
			igstart = 0;
		}
		if ((checkmessage.contains("i3"))){
			SharedPreferences settings = getSharedPreferences("Save_settings", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("beenworking1", 1);
			editor.commit();
			Acc = 0;
			Igon = 0;
			igstart = 1;
			Toast.makeText(this, "Start Engine!! ", Toast.LENGTH_LONG).show();
		}

		if ((checkmessage.contains("sa"))) {
			Toast.makeText(this, "Save is success!! ", Toast.LENGTH_LONG).show();
		}
		if ((checkmessage.contains("dl"))) {
			image3_1.setImageResource(R.drawable.doorlocked);
		}
		if ((checkmessage.contains("du"))) {
			image3_1.setImageResource(R.drawable.doorunlocked);
		}
		if ((checkmessage.contains("f1o"))) {
			image1_3.setImageResource(R.drawable.function1_on);
		}
		if ((checkmessage.contains("f1f"))) {
			image1_3.setImageResource(R.drawable.a01_03);
		}
		if ((checkmessage.contains("f2o"))) {
			image2_3.setImageResource(R.drawable.function2_on);
		}
		if ((checkmessage.contains("f2f"))) {
			image2_3.setImageResource(R.drawable.a02_03);
		}
		// The flags persist between replies, so image3_3 is redrawn from the previous state even
		// when this reply carries no i code; later tests override earlier ones.
		if (Acc == 1){
			image3_3.setImageResource(R.drawable.acc_only);
		}
		if (Igon == 1){
			image3_3.setImageResource(R.drawable.engine_on);
		}
		if (igstart == 1){
			image3_3.setImageResource(R.drawable.engine_start);
		}
		if (Acc == 0 && Igon == 0 && igstart ==0){
			image3_3.setImageResource(R.drawable.engine_off);
		}
		// Any reply containing an upper-case V is treated as a voltage report and shown whole.
		if (checkmessage.contains("V")) {
			voltage_display.setText(checkmessage);
		}
	}

	/**
	 * Turns a button name into a command: reloads the password, picks the matching %-prefixed text
	 * and sends password + text. Matching is by reference; the handlers pass the same literals,
	 * which Java interns, so they match. An unknown name leaves message empty and sends only the
	 * password.
	 */
	void process(String receiveorder){

		SharedPreferences settings = getSharedPreferences("Save_settings", MODE_PRIVATE);
		password = settings.getString("password_save", password);

		message = "";
		if (receiveorder == "lockon"){
			message = "%lockon";
		}
		if (receiveorder == "igup"){
			message = "%igup";
		}
		if (receiveorder == "igdown"){
			message = "%igdown";
		}
		if (receiveorder == "lockoff") {
			message = "%lockoff";
		}
		if (receiveorder == "func1") {
			message = "%func1";
		}
		if (receiveorder == "func2") {
			message = "%func2";
		}

		Log.e(TAG,message);
		sendMessage(password + message);

		// Cleared so the field holds no command between calls.
		message = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		if(D) Log.e(TAG, "++ ON START ++");

		// If BT is not on, request that it be enabled.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Otherwise, setup the chat session
		} else {
			// Creates the service only once; after an enable request, setupChat runs from
			// onActivityResult instead.
			if (mChatService == null){
				inprocess = true; Log.d(TAG,"inprocess true to start listening!!");
				setupChat();}
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		if(D) Log.e(TAG, "+ ON RESUME +");
		screenoff = false;


		SharedPreferences settings = getSharedPreferences("Save_settings", MODE_PRIVATE);
		password = settings.getString("password_save", password);
		// mChatService stays null until setupChat has run, so a resume before Bluetooth is enabled
		// does nothing more.
		if (mChatService != null) {
			// state 0: service not running
			if (mChatService.getState() == 0) {
				// Start the Bluetooth chat services
				mChatService.start();
			}


			// Keeps the current address if none is stored; with no address at all the connect loop
			// is skipped and connect keeps being issued only while the service still reports
			// listening.
			last_address = settings.getString("Last_address", last_address);
			// state 1: listening, try the last used device
			while (mChatService.getState() == 1&& last_address != null) {
				// Get the BluetoothDevice object
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(last_address);
				// Attempt to connect to the device
				mChatService.connect(device);
			}

		}
	}


	/**
	 * Binds the six command buttons to process and creates the service with mHandler, which lets
	 * sendMessage write and lets state changes reach this screen. Runs from onStart, or from
	 * onActivityResult once the enable request succeeds.
	 */
	private void setupChat() {
		Log.d(TAG, "setupChat()");

		mbtn_lock = (Button) findViewById(R.id.btn_lock);
		mbtn_lock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, "lock clicked");

				String buttonsend = "lockon";

				process(buttonsend);

				// Highlights the door target only when connected; the door picture itself changes
				// only when a dl or du reply arrives.
				if (connected == 1) {
					image4_1.setImageResource(R.drawable.door_tartget);
					image4_3.setImageResource(R.drawable.a04_03_on);
				}

			}
		});

		mbtn_unlock = (Button) findViewById(R.id.btn_unlock);
		mbtn_unlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, "unlock clicked");

				String buttonsend = "lockoff";

				process(buttonsend);

				if (connected == 1) {
					image4_1.setImageResource(R.drawable.door_tartget);
					image4_3.setImageResource(R.drawable.a04_03_on);}

			}
		});

		mbtn_igup = (Button) findViewById(R.id.btn_igup);
		mbtn_igup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, "igup clicked");

				String buttonsend = "igup";

				process(buttonsend);

				// Ignition up and down highlight the engine target instead of the door.
				if (connected == 1){
					image4_1.setImageResource(R.drawable.a04_01_on);
					image4_3.setImageResource(R.drawable.engine_target);

				}
			}
		});



		mbtn_igdown = (Button) findViewById(R.id.btn_igdown);
		mbtn_igdown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, "igdown clicked");

				String buttonsend = "igdown";

				process(buttonsend);

				if (connected == 1) {
					image4_1.setImageResource(R.drawable.a04_01_on);
					image4_3.setImageResource(R.drawable.engine_target);
				}
			}
		});



		// The function buttons only send; their on and off pictures come from f1o/f1f and f2o/f2f
		// replies.
		mbtn_function1 = (Button) findViewById(R.id.btn_function1);
		mbtn_function1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, "function1 clicked");

				String buttonsend = "func1";

				process(buttonsend);
			}
		});


		mbtn_function2 = (Button) findViewById(R.id.btn_function2);
		mbtn_function2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, "function2 clicked");

				String buttonsend = "func2";

				process(buttonsend);
			}
		});

		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothChatService(this, mHandler);

		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");
	}

	/**
	 * Off images for rows 3 to 5, used for every state except connected; rows 1 and 2 are left as
	 * they are.
	 */
	void image_settings_off() {
		image3_1.setImageResource(R.drawable.a03_01);
		image3_2.setImageResource(R.drawable.a03_02);
		image3_3.setImageResource(R.drawable.a03_03);
		image4_1.setImageResource(R.drawable.a04_01);
		image4_2.setImageResource(R.drawable.a04_02);
		image4_3.setImageResource(R.drawable.a04_03);
		image5_1.setImageResource(R.drawable.a05_01);
		image5_2.setImageResource(R.drawable.a05_02);
		image5_3.setImageResource(R.drawable.a05_03);
	}
	/**
	 * Connected images; image3_1 is left untouched, so the door picture stays as last reported.
	 */
	void image_settings_on() {
		image3_3.setImageResource(R.drawable.door);
		image3_2.setImageResource(R.drawable.connectover);
		image4_1.setImageResource(R.drawable.a04_01_on);
		image4_2.setImageResource(R.drawable.a04_02_on);
		image4_3.setImageResource(R.drawable.a04_03_on);
		image5_1.setImageResource(R.drawable.a05_01_on);
		image5_2.setImageResource(R.drawable.a05_02_on);
		image5_3.setImageResource(R.drawable.a05_03_on);
	}

	/**
	 * Must run before any other image method, since the fields are null until these lookups.
	 */
	void image_settings_start() {
		image1_1 = (ImageView) findViewById(R.id.a01_01);
		image1_2 = (ImageView) findViewById(R.id.a01_02);
		image1_3 = (ImageView) findViewById(R.id.a01_03);
		image2_1 = (ImageView) findViewById(R.id.a02_01);
		image2_2 = (ImageView) findViewById(R.id.a02_02);
		image2_3 = (ImageView) findViewById(R.id.a02_03);
		image3_1 = (ImageView) findViewById(R.id.a03_01);
		image3_2 = (ImageView) findViewById(R.id.a03_02);
		image3_3 = (ImageView) findViewById(R.id.a03_03);
		image4_1 = (ImageView) findViewById(R.id.a04_01);
		image4_2 = (ImageView) findViewById(R.id.a04_02);
		image4_3 = (ImageView) findViewById(R.id.a04_03);
		image5_1 = (ImageView) findViewById(R.id.a05_01);
		image5_2 = (ImageView) findViewById(R.id.a05_02);
		image5_3 = (ImageView) findViewById(R.id.a05_03);
	}

	/**
	 * One reconnect pass: runs keep_connection, then reposts itself through connecting_start for
	 * another pass 5 seconds later while started is still true.
	 */
	private Runnable runnable = new Runnable () {
		public void run() {
			keep_connection();
			Log.e(TAG, "-- keep connecting on STOP --" );
			if (started == true) {
				connecting_start ();
			}
		}
	};

	/**
	 * Called from the timer with the same steps as the reconnect part of onResume: restart a
	 * stopped service, then connect to the saved address while it is listening.
	 */
	void keep_connection() {

		SharedPreferences settings = getSharedPreferences("Save_settings", MODE_PRIVATE);
		password = settings.getString("password_save", password);
		if (mChatService != null) {
			// state 0: service not running
			if (mChatService.getState() == 0) {
				// Start the Bluetooth chat services
				mChatService.start();
				Log.e(TAG, "-- mChatService.start()!! --" );
			}

			last_address = settings.getString("Last_address", last_address);
			// state 1: listening, try the last used device
			while (mChatService.getState() == 1&& last_address != null) {
				// Get the BluetoothDevice object
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(last_address);
				// Attempt to connect to the device
				mChatService.connect(device);
				Log.e(TAG, "-- mChatService.connect()!! --" );
			}

		}

	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		if(D) Log.e(TAG, "- ON PAUSE -");
	}

	/**
	 * Also clears connectionstart so the next listening state may start a fresh loop.
	 */
	public void connecting_stop () {
		connectionstart = false;
		started = false;
		handler.removeCallbacks (runnable);
	}

	public void connecting_start () {
		connectionstart = true;
		started = true;
		// The first pass runs 5000 ms later, not immediately.
		handler.postDelayed (runnable,5000);
	}

	@Override
	public void onStop() {
		super.onStop();
		if(D) Log.e(TAG, "-- ON STOP --");
		// The handler keeps updating connected but skips image updates until the screen returns.
		screenoff = true;
	}

	/**
	 * Sends the user to the home screen without finishing, so the activity, its service and the
	 * wake lock stay alive.
	 */
	@Override
	public void onBackPressed() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}

	@Override
	public void onDestroy() {
		// ondestroy and connecting_stop come first so a listening state raised while the service
		// stops cannot schedule another pass.
		ondestroy = true;
		connecting_stop();
		super.onDestroy();
		if (mChatService != null) mChatService.stop();
		unregisterReceiver(rcvIncomming);
		wl.release();
		if(D) Log.e(TAG, "--- ON DESTROY ---");
		inprocess = false; Log.d(TAG,"inprocess false to stop listening!!");
	}

	/**
	 * Sends a message.
	 */
	void sendMessage(String message) {
		// Before setupChat has run there is no chat service, so nothing is connected
		if (mChatService == null) {
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
			return;
		}
		// Check that we're actually connected before trying anything (state 3: connected)
		if (mChatService.getState() != 3) {
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
			// Re-runs the resume steps to restart the service and retry the saved device; the
			// method then carries on to the write regardless, and an empty message is skipped.
			onResume ();
		}

		// Check that there's actually something to send
		if (message.length() > 0) {
			// Get the message bytes and tell the BluetoothChatService to write
			byte[] send = message.getBytes();
			// The bytes come from getBytes with the platform default charset.
			mChatService.write(send);
			// The message starts with the password, so only its size is logged
			Log.e(TAG,"message sent (" + send.length + " bytes)");
			// Reset out string buffer to zero
			mOutStringBuffer.setLength(0);
		}
	}


	// The Handler that gets information back from the BluetoothChatService
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the activity's thread, so views can be changed directly; arg1 carries the
			// new state for state changes and the byte count for reads.
			switch (msg.what) {
				case MESSAGE_STATE_CHANGE:
					if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
					if(screenoff == false) {Log.i(TAG, "screenoff == false : " + msg.arg1);}
					if(screenoff== true) {Log.i(TAG, "screenoff == true : " + msg.arg1);}
					switch (msg.arg1) {
						// listening: reconnect periodically if auto connection is enabled
						case 1:
							if(screenoff == false) {
								image_settings_off();
							}
							// The auto_connection_enabled setting is read fresh on every listening
							// state: on with no loop running starts one, off stops any running
							// loop.
							connected = 0;
							SharedPreferences settings = getSharedPreferences("Save_settings", MODE_PRIVATE);
							if (connectionstart == false && ondestroy == false){
								if (settings.getBoolean("auto_connection_enabled", false) == true) {
									connecting_start();
								}
							}

							if (settings.getBoolean("auto_connection_enabled", false) == false) {
								connecting_stop();
							}
							break;

						// not running
						case 0:
							if (screenoff == false){
								image_settings_off();
							}
							connected = 0;
							break;
						// connecting
						case 2: {
							Toast.makeText(getApplicationContext(), "Connecting....", Toast.LENGTH_SHORT).show();

							if (screenoff == false) {
								Log.i(TAG, "image set off: " + msg.arg1);
								image_settings_off();
							}
							// Connecting counts as not connected, so the buttons do not highlight
							// targets yet.
							connected = 0;
						}
						break;
						// connected
						case 3: {
							if(screenoff == false) {
								image_settings_on();
							}
							// connecting_stop runs only if a loop was started, ending the 5-second
							// retries once connected.
							connected = 1;
							if(connectionstart == true) {connecting_stop();}
							break;
						}
					}
					break;
				case MESSAGE_READ:
					byte[] readBuf = (byte[]) msg.obj;
					// construct a string from the valid bytes in the buffer
					String readMessage = new String(readBuf, 0, msg.arg1);
					checkmessage = readMessage;
					Log.e(TAG,"receives : " + checkmessage);
					// check_input reads checkmessage, so it must be set first.
					check_input();
					break;
				case MESSAGE_DEVICE_NAME:
					// save the connected device's name
					mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
					Toast.makeText(getApplicationContext(), "You are connected to "
							+ mConnectedDeviceName, Toast.LENGTH_SHORT).show();
					// Start runs only after the device name arrives, so the automation packet
					// follows a completed connection.
					Start();
					break;
				case MESSAGE_TOAST:
					Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
							Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(D) Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
			case REQUEST_CONNECT_DEVICE:
				// When DeviceListActivity returns with a device to connect
				if (resultCode == Activity.RESULT_OK) {
					// Get the device MAC address
					String address = data.getExtras()
							.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					// Stored so onResume and the reconnect loop can reach this device later.
					SharedPreferences settings = getSharedPreferences("Save_settings", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("Last_address", address);
					editor.commit();

					// Get the BluetoothDevice object
					BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

					// Attempt to connect to the device
					mChatService.connect(device);
				}
				break;
			//-------BT active
			case REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK) {
					// Bluetooth is now enabled, so set up a chat session
					setupChat();
				} else {
					// User did not enable Bluetooth or an error occurred
					Log.d(TAG, "BT not enabled");
					Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
					// Without Bluetooth there is no service, so the screen closes.
					finish();
				}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu into the toolbar itself and routes its clicks to
		// onOptionsItemSelected, so both paths share one switch.
		Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
		tb.inflateMenu(R.menu.option_menu);
		tb.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for handled items and false for anything else so the system can pass it on.
		switch (item.getItemId()) {
			case R.id.scan:
				// Launch the DeviceListActivity to see devices and do scan
				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				return true;

			case R.id.exit_app:
				// Only finishes; the service, receiver and wake lock are cleaned up in onDestroy.
				finish();
				return true;

			case R.id.passwordsetting:
				Intent intent3 = new Intent(this , PasswordSettingActivity.class);
				startActivity(intent3);
				return true;

			case R.id.extrasetting:
				Intent intent = new Intent(this , ExtraSettingActivity.class);
				startActivity(intent);
				return true;

			case R.id.note:
				// Shows a fixed about text with a disclaimer.
				new AlertDialog.Builder(this)
					.setTitle("Bluetooth Remote Control")
					.setMessage("12.2012 by Alex Sample \n\nNo responsibility is taken for the mobile malfunction.\nUse at your own risk!\n\n Thankyou for using! please click ad for me.\n\n\n! prepare key all time for emergency !")
					.show();
				return true;
		}
		return false;
	}
}
