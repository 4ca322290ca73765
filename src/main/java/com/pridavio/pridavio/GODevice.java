package com.pridavio.pridavio;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One GO slot: the device's address, name and the 16-character key it shares with the phone.
 * "Empty" as the address marks an unused slot, as in PridaVio's preferences.
 */
public class GODevice {
	private static final String EMPTY = "Empty";
	private static final String DEFAULT_KEY = "0123456789abcdef";

	private String myMacAddr;
	private String myDeviceName;
	private String myKey;

	public GODevice() {
		setEmpty();
	}

	public String getMacAddr() {
		return myMacAddr;
	}

	public void setMacAddr(String macAddr) {
		myMacAddr = macAddr;
	}

	public String getDeviceName() {
		return myDeviceName;
	}

	public void setDeviceName(String deviceName) {
		myDeviceName = deviceName;
	}

	public String getKey() {
		return myKey;
	}

	public void setKey(String key) {
		myKey = key;
	}

	public boolean isEmpty() {
		return EMPTY.equals(myMacAddr);
	}

	/**
	 * This also resets the key, so a cleared slot never keeps the previous device's key.
	 */
	public void setEmpty() {
		myMacAddr = EMPTY;
		myDeviceName = EMPTY;
		myKey = DEFAULT_KEY;
	}

	// The challenge is 32 hex digits (16 bytes); the response is those bytes encrypted with
	// AES-128 ECB under the key's 16 ASCII characters, as 32 upper-case hex digits.
	public String generateChgResponse(String challenge) {
		byte[] data = new byte[16];
		for (int i = 0; i < 16; i++) {
			// Each pair of hex digits gives one byte: "0a" is 10, and "FF" is 255, stored as -1.
			// Fewer than 32 characters throw, and any beyond 32 are ignored.
			data[i] = (byte) Integer.parseInt(challenge.substring(2 * i, 2 * i + 2), 16);
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(myKey.getBytes(StandardCharsets.US_ASCII), "AES"));
			StringBuilder response = new StringBuilder();
			for (byte b : cipher.doFinal(data)) {
				// %02X formats a negative byte as unsigned, so -1 gives "FF".
				response.append(String.format("%02X", b));
			}
			return response.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
