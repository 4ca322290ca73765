package com.pridavio.pridavio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GODeviceTest {
	// Known answer from: openssl enc -aes-128-ecb -nopad -K <hex of "0123456789abcdef">
	@Test
	public void challengeResponseIsAesOfTheChallengeUnderTheKey() {
		// A new device holds the default key that setEmpty() gives.
		GODevice device = new GODevice();
		assertEquals("6567934AE3ED03EA072E51CED34CD07E", device.generateChgResponse("00112233445566778899AABBCCDDEEFF"));
	}
}
