package com.gardeno.jojo.i30;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth serial link to the car's module: listens for an incoming connection, connects
 * to a chosen device and carries the bytes both ways. Every change of state is sent to the
 * handler as BluetoothChat.MESSAGE_STATE_CHANGE.
 * States: 0 not running, 1 listening, 2 connecting, 3 connected.
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";
	private static final String NAME = "BluetoothChat";
	// Serial port profile, spoken by the car's serial module
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = 0;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		Log.d(TAG, "setState " + mState + " -> " + state);
		mState = state;
		mHandler.obtainMessage(BluetoothChat.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Drops any connection or attempt and listens for an incoming connection. */
	public synchronized void start() {
		cancelThreads();
		try {
			mAcceptThread = new AcceptThread(mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID));
			mAcceptThread.start();
		} catch (IOException e) {
			Log.e(TAG, "listen() failed", e);
		}
		setState(1);
	}

	/** Connects to the device on a thread of its own; the state is 2 when this returns. */
	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		setState(2);
		mConnectThread.start();
	}

	private synchronized void connected(Thread thread, BluetoothSocket socket, BluetoothDevice device) {
		// stop() or a newer attempt has replaced the thread that made this socket
		if (thread != mConnectThread && thread != mAcceptThread) {
			close(socket);
			return;
		}
		// The attempt that made this socket is done: keep the socket open
		mConnectThread = null;
		cancelThreads();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		setState(3);
		send(BluetoothChat.MESSAGE_DEVICE_NAME, BluetoothChat.DEVICE_NAME, device.getName());
	}

	/** Writes to the connected device; does nothing when not connected. */
	public void write(byte[] out) {
		ConnectedThread connection;
		synchronized (this) {
			if (mState != 3) return;
			connection = mConnectedThread;
		}
		connection.write(out);
	}

	/** Closes every socket and thread. */
	public synchronized void stop() {
		cancelThreads();
		setState(0);
	}

	private void cancelThreads() {
		if (mConnectThread != null) { mConnectThread.cancel(); mConnectThread = null; }
		if (mConnectedThread != null) { mConnectedThread.cancel(); mConnectedThread = null; }
		if (mAcceptThread != null) { mAcceptThread.cancel(); mAcceptThread = null; }
	}

	// The attempt failed or the link was lost: tell the user and listen again, unless stop() or a
	// newer attempt has already replaced the thread.
	private synchronized void failed(Thread thread, String text) {
		if (thread != mConnectThread && thread != mConnectedThread) return;
		send(BluetoothChat.MESSAGE_TOAST, BluetoothChat.TOAST, text);
		start();
	}

	private void send(int what, String key, String value) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private static void close(Closeable socket) {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close() failed", e);
		}
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		AcceptThread(BluetoothServerSocket serverSocket) {
			mmServerSocket = serverSocket;
		}

		public void run() {
			try {
				BluetoothSocket socket = mmServerSocket.accept();
				connected(this, socket, socket.getRemoteDevice());
			} catch (IOException e) {
				Log.d(TAG, "listening ended", e);
			}
		}

		void cancel() {
			close(mmServerSocket);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			mAdapter.cancelDiscovery();
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mmSocket.connect();
			} catch (IOException e) {
				cancel();
				failed(this, "Unable to connect device");
				return;
			}
			connected(this, mmSocket, mmDevice);
		}

		void cancel() {
			close(mmSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				InputStream in = mmSocket.getInputStream();
				while (true) {
					int bytes = in.read(buffer);
					if (bytes < 0) throw new IOException("end of stream");
					mHandler.obtainMessage(BluetoothChat.MESSAGE_READ, bytes, -1,
							Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				failed(this, "Device connection was lost");
			}
		}

		void write(byte[] buffer) {
			try {
				mmSocket.getOutputStream().write(buffer);
			} catch (IOException e) {
				Log.e(TAG, "write() failed", e);
			}
		}

		void cancel() {
			close(mmSocket);
		}
	}
}
