/*
 * Stand-in for the GO device, the Bluetooth hardware that PridaVio pairs with and activates; no
 * machine here has one. It speaks the GO's side of PridaVio's protocol on the pipes of
 * Robolectric's Bluetooth socket shadow. ShadowGODevice, listed in robolectric.properties, hands
 * out a fresh socket per connection, served by the stand-in of that address, if there is one and
 * Bluetooth is on.
 */
package com.pridavio.go;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class GOStandIn {
	public final BluetoothDevice device;
	/** Every command received, without its CR. */
	public final List<String> commands = new CopyOnWriteArrayList<>();
	public volatile int activations;
	public volatile String phoneName;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final String myKey;
	private byte[] myChallenge;
	private boolean myAuthenticated;
	private volatile boolean myHangingUp;

	public GOStandIn(String address, String name, String key) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		((ShadowGODevice) Shadow.extract(device)).myGO = this;
		myKey = key;
	}

	/** Answers a scan, as a GO in range does. */
	public void announce(Context context) {
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	/** Ends the link from the GO's side, as when it goes out of range. */
	public void hangUp() {
		myHangingUp = true;
	}

	private void serve(BluetoothSocket socket) {
		myHangingUp = false;
		myAuthenticated = false;
		Thread thread = new Thread(() -> {
			OutputStream toPhone = shadowOf(socket).getInputStreamFeeder();
			InputStream fromPhone = shadowOf(socket).getOutputStreamSink();
			ByteArrayOutputStream command = new ByteArrayOutputStream();
			boolean wasConnected = false;
			try {
				// The pipes stay open when the phone closes its socket, so the socket is watched.
				while (!myHangingUp && (socket.isConnected() || !wasConnected)) {
					wasConnected |= socket.isConnected();
					int b = fromPhone.available() == 0 ? -1 : fromPhone.read();
					if (b < 0) {
						Thread.sleep(5);
					} else if (b != '\r') {
						command.write(b);
					} else {
						String text = new String(command.toByteArray(), StandardCharsets.UTF_8);
						command.reset();
						commands.add(text);
						toPhone.write((answer(text) + "\r").getBytes(StandardCharsets.ISO_8859_1));
						toPhone.flush();
					}
				}
				toPhone.close();
			} catch (IOException | InterruptedException | GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private String answer(String command) throws GeneralSecurityException {
		if (command.equals("H")) {
			myChallenge = new byte[16];
			RANDOM.nextBytes(myChallenge);
			return "C" + hex(myChallenge);
		}
		if (command.startsWith("R")) {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(myKey.getBytes(StandardCharsets.US_ASCII), "AES"));
			myAuthenticated = myChallenge != null && command.substring(1).equals(hex(cipher.doFinal(myChallenge)));
			return myAuthenticated ? "O" : "N";
		}
		if (!myAuthenticated) return "N";
		if (command.equals("A")) {
			activations++;
		} else if (command.startsWith("SN")) {
			shadowOf(device).setName(command.substring(2));
		} else if (command.startsWith("SD")) {
			phoneName = command.substring(2);
		} else if (!command.equals("P")) {
			return "N";
		}
		return "O";
	}

	private static String hex(byte[] bytes) {
		return String.format("%0" + 2 * bytes.length + "X", new BigInteger(1, bytes));
	}

	/** Gives each connection a fresh socket: Robolectric's own shadow shares one that can't reconnect. */
	@Implements(BluetoothDevice.class)
	public static class ShadowGODevice extends ShadowBluetoothDevice {
		private GOStandIn myGO;

		/**
		 * The UUID is ignored in this stub, unlike Android, where connect() looks it up in the
		 * remote device's service records to pick the channel.
		 */
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			if (myGO != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				myGO.serve(socket);
			} else {
				shadowOf(socket).setConnectException(new IOException("no GO device answers"));
				socket.close();
			}
			return socket;
		}
	}
}
