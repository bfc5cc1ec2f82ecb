package com.almero.app.safebox.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts note field data with AES/CBC. One key serves the whole app: it is made on first use
 * and kept in the app's private preferences. Each value is its random IV followed by the cipher
 * text, as Base64. Null and empty text pass through unchanged.
 */
public class Cryptograph {
	private static final String PREFS_NAME = "cryptograph";
	private static final String PREF_KEY = "key";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private SharedPreferences mPrefs;

	public Cryptograph(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String encrypt(String text) throws Exception {
		if (text == null || text.length() == 0) {
			return text;
		}
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[IV_LENGTH + body.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(body, 0, out, IV_LENGTH, body.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public String decrypt(String text) throws Exception {
		if (text == null || text.length() == 0) {
			return text;
		}
		byte[] in = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	/**
	 * Reads the app's key, making and storing it the first time. The lock keeps two threads from
	 * making two keys.
	 */
	private SecretKey getKey() throws Exception {
		synchronized (Cryptograph.class) {
			String stored = mPrefs.getString(PREF_KEY, null);
			if (stored == null) {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(256);
				stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
				mPrefs.edit().putString(PREF_KEY, stored).commit();
			}
			return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
		}
	}
}
