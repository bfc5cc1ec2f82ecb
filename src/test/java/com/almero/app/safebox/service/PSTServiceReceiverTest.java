/*
 * Sends the two PST actions to the application as broadcasts and, after the main looper runs,
 * reads their effects back from the settings row's setting_type and from Util.isPSTPassSet.
 */
package com.almero.app.safebox.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PSTServiceReceiverTest {

	/**
	 * Reads setting_type from the first settings row; a new database holds 0.
	 */
	private int lockType(Context app) {
		Cursor c = app.getContentResolver().query(SecretNote.Settings.CONTENT_URI, new String[] {"setting_type"}, null, null, null);
		c.moveToFirst();
		int type = c.getInt(0);
		c.close();
		return type;
	}

	/** Lock release sets lock type 9 and not the PST flag; account pass sets the PST flag. */
	@Test
	public void accountPassSetsFlagAndLockReleaseSetsLockTypeNine() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(0, lockType(app));
		assertFalse(Util.isPSTPassSet(app));

		app.sendBroadcast(new Intent("com.almero.app.safebox.action.PST_LOCK_RELEASE"));
		// Broadcasts are delivered on the main looper, so it must idle before the result is read.
		ShadowLooper.idleMainLooper();
		assertEquals(9, lockType(app));
		assertFalse(Util.isPSTPassSet(app));

		app.sendBroadcast(new Intent("com.almero.app.safebox.action.PST_ACCOUNT_PASS"));
		ShadowLooper.idleMainLooper();
		assertTrue(Util.isPSTPassSet(app));
		// The account pass leaves the lock type at the 9 set by the release before it.
		assertEquals(9, lockType(app));
	}
}
