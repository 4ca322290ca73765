/*
 * Runs one outgoing serial link at a time on two worker threads. connect() starts a ConnectThread
 * that opens an RFCOMM socket and, on success, hands it to connected(), which starts a
 * ConnectedThread that posts every chunk it reads to the handler. Every change to the state and to
 * which thread is current happens under this object's lock. The worker threads report back only
 * through connected() and ended(), and both drop reports from threads that were replaced. write()
 * does nothing until a link is up, and stop() or another connect() cancels the current threads
 * first.
 */
package com.pridavio.pridavio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Connects to a GO device over the serial port profile and reports to PridaVio's handler:
 * state changes (0 idle, 1 listening, 2 connecting, 3 connected), the connected device and the
 * bytes that arrive.
 */
public class BluetoothSerialService {
	private static final String TAG = "BluetoothSerialService";
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final int STATE_NONE = 0;
	private static final int STATE_LISTEN = 1;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter myAdapter;
	private final Handler myHandler;
	private ConnectThread myConnectThread;
	private ConnectedThread myConnectedThread;
	/**
	 * Guarded by this object's lock; read it through getState() or inside synchronized code.
	 */
	private int myState;

	public BluetoothSerialService(Context context, Handler handler) {
		myAdapter = BluetoothAdapter.getDefaultAdapter();
		myHandler = handler;
		myState = STATE_NONE;
	}

	private synchronized void setState(int state) {
		myState = state;
		// The new state rides in arg1 and arg2 is filled with -1; the message is queued under the
		// lock, so the handler sees states in the order they were set.
		myHandler.obtainMessage(PridaVio.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return myState;
	}

	// Ready for a connection. Nothing takes incoming connections, so no socket listens.
	public synchronized void start() {
		cancelThreads();
		setState(STATE_LISTEN);
	}

	public synchronized void connect(BluetoothDevice device) {
		// Closing any old socket first keeps at most one attempt or link alive; a replaced
		// thread's later report is dropped by connected() or ended().
		cancelThreads();
		myConnectThread = new ConnectThread(device);
		myConnectThread.start();
		// Set while still holding the lock, which the new thread's connected() or ended() must
		// wait for, so CONNECTING always reaches the handler before what follows it.
		setState(STATE_CONNECTING);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	public void write(byte[] out) {
		ConnectedThread connected;
		// The thread is picked under the lock but written to outside it, so a long write never
		// blocks state changes; if the link is cancelled meanwhile, the write fails on the closed
		// socket and is only logged.
		synchronized (this) {
			if (myState != STATE_CONNECTED) return;
			connected = myConnectedThread;
		}
		connected.write(out);
	}

	// A thread that is no longer current reports nothing, so a link ended here reports no loss.
	private void cancelThreads() {
		if (myConnectThread != null) {
			myConnectThread.cancel();
			myConnectThread = null;
		}
		if (myConnectedThread != null) {
			myConnectedThread.cancel();
			myConnectedThread = null;
		}
	}

	private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) {
		// A ConnectThread replaced by a later connect() or stop() may still finish connecting; its
		// socket is closed here instead of being adopted.
		if (myConnectThread != from) {
			from.cancel();
			return;
		}
		myConnectThread = null;
		Message msg = myHandler.obtainMessage(PridaVio.MESSAGE_DEVICE_INFO);
		Bundle bundle = new Bundle();
		bundle.putString(PridaVio.DEVICE_NAME, device.getName());
		bundle.putString(PridaVio.DEVICE_ADDRESS, device.getAddress());
		msg.setData(bundle);
		myHandler.sendMessage(msg);
		// Device info is queued before CONNECTED, so the handler already has the name and address
		// when it learns of the link.
		setState(STATE_CONNECTED);
		myConnectedThread = new ConnectedThread(socket);
		myConnectedThread.start();
	}

	// Reports a failed attempt or a lost link, when the thread is still the current one.
	private synchronized void ended(Thread from, String text) {
		if (from != myConnectThread && from != myConnectedThread) return;
		myConnectThread = null;
		myConnectedThread = null;
		Message msg = myHandler.obtainMessage(PridaVio.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(PridaVio.TOAST, text);
		msg.setData(bundle);
		myHandler.sendMessage(msg);
		setState(STATE_NONE);
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice myDevice;
		/**
		 * Volatile because cancel() runs on the caller's thread while run() assigns it; it is null
		 * until the socket is created, so an early cancel closes nothing.
		 */
		private volatile BluetoothSocket mySocket;

		ConnectThread(BluetoothDevice device) {
			myDevice = device;
		}

		public void run() {
			myAdapter.cancelDiscovery();
			try {
				mySocket = myDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				mySocket.connect();
			} catch (IOException e) {
				// Closes the half-open socket before reporting; ended() ignores the report if this
				// thread has been replaced.
				cancel();
				ended(this, "Unable to connect device");
				return;
			}
			connected(this, mySocket, myDevice);
		}

		void cancel() {
			try {
				if (mySocket != null) mySocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mySocket;

		ConnectedThread(BluetoothSocket socket) {
			mySocket = socket;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				InputStream in = mySocket.getInputStream();
				int bytes;
				// read blocks until bytes arrive; -1 at end of stream, or an IOException such as
				// the one raised when cancel() closes the socket, ends the loop.
				while ((bytes = in.read(buffer)) >= 0) {
					// Copies only the bytes read, because the buffer is reused by the next read;
					// for example, a 7-byte read posts a 7-byte array with arg1 = 7.
					myHandler.obtainMessage(PridaVio.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				Log.d(TAG, "read ended", e);
			}
			cancel();
			ended(this, "Device connection was lost");
		}

		void write(byte[] buffer) {
			try {
				OutputStream out = mySocket.getOutputStream();
				out.write(buffer);
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			try {
				mySocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
