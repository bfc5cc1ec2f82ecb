package com.almero.app.safebox.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CryptographTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** Text comes back from another Cryptograph of the app, and the stored form hides it. */
	@Test
	public void roundTripWithTheAppKey() throws Exception {
		String secret = "PIN 1234 비밀번호";
		String stored = new Cryptograph(app).encrypt(secret);
		assertFalse(stored.contains("1234"));
		assertEquals(secret, new Cryptograph(app).decrypt(stored));
	}

	/** Each encryption takes a fresh IV, so the same text is stored differently each time. */
	@Test
	public void freshIvEachTime() throws Exception {
		Cryptograph crypto = new Cryptograph(app);
		String first = crypto.encrypt("memo");
		String second = crypto.encrypt("memo");
		assertNotEquals(first, second);
		assertNotEquals(first.substring(0, 22), second.substring(0, 22));
		assertEquals("memo", crypto.decrypt(second));
	}

	/** A note without a picture stores null, and null and empty text pass through. */
	@Test
	public void nullAndEmptyPassThrough() throws Exception {
		Cryptograph crypto = new Cryptograph(app);
		assertNull(crypto.encrypt(null));
		assertNull(crypto.decrypt(null));
		assertEquals("", crypto.encrypt(""));
		assertEquals("", crypto.decrypt(""));
	}
}
