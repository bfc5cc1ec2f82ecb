/*
 * Robolectric tests for the restore flow started by a push. RestorePushReceiver either starts the
 * SMS auth screen or nothing; confirming SMS auth sets setting_secret_is_restore to 1. MainList
 * then starts the restore screen and finishes. Boot completed and the bumper-on test action clear
 * the flag again. Host.bumper is set per case, since the tests show the receiver acting
 * differently with it on and off.
 */
package com.almero.app.safebox.service;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.almero.app.safebox.Host;
import com.almero.app.safebox.activity.MainList;
import com.almero.app.safebox.activity.RestoreActivity;
import com.almero.app.safebox.activity.SmsAuthActivity;
import com.almero.app.safebox.database.SecretNote;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestorePushTest {

	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	private int restoreFlag() {
		Cursor c = app.getContentResolver().query(SecretNote.Settings.CONTENT_URI, new String[] {"setting_secret_is_restore"}, null, null, null);
		c.moveToFirst();
		int flag = c.getInt(0);
		c.close();
		return flag;
	}

	private void setRestoreFlag(int flag) {
		ContentValues values = new ContentValues();
		values.put("setting_secret_is_restore", flag);
		app.getContentResolver().update(SecretNote.Settings.CONTENT_URI, values, null, null);
	}

	private Intent push(String action) {
		// Calls the receiver directly on the test thread and returns the activity it started, or
		// null when it started none.
		new RestorePushReceiver().onReceive(app, new Intent(action));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private void broadcast(String action) {
		// Unlike push, this goes through normal broadcast delivery, which runs when the main
		// looper idles.
		app.sendBroadcast(new Intent(action));
		ShadowLooper.idleMainLooper();
	}

	private String screen(Intent intent) {
		// Resolves an implicit intent to the activity class registered for its action.
		return app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
	}

	/** A push with the bumper off asks for SMS auth; its confirm sends the next screen to restore. */
	@Test
	public void pushLeadsThroughSmsAuthToRestore() {
		Host.bumper(false);
		Intent smsAuth = push("com.almero.app.safebox.push");
		assertEquals("com.almero.app.safebox.smsauth", smsAuth.getAction());
		assertEquals(SmsAuthActivity.class.getName(), screen(smsAuth));

		SmsAuthActivity dialog = Robolectric.buildActivity(SmsAuthActivity.class, smsAuth).setup().get();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog cannot be cancelled, so only its buttons close it.
		assertFalse(shadowOf(confirm).isCancelable());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(dialog.isFinishing());
		// Confirming finishes the auth screen and stores restore flag 1.
		assertEquals(1, restoreFlag());

		Host.bumper(true);
		MainList hub = Robolectric.buildActivity(MainList.class).setup().get();
		// With the flag set, the hub starts the restore screen and finishes itself.
		Intent restore = shadowOf(hub).getNextStartedActivity();
		assertEquals("com.almero.app.safebox.view.restore", restore.getAction());
		assertEquals(RestoreActivity.class.getName(), screen(restore));
		assertTrue(hub.isFinishing());
	}

	/** Boot completed and bumper on clear the flag; bumper off or a push with the bumper on start nothing. */
	@Test
	public void bootOrBumperOnClearsFlagAndOtherCasesStartNothing() {
		setRestoreFlag(1);
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		// Boot completed clears the flag to 0, and the hub then starts nothing.
		assertEquals(0, restoreFlag());
		MainList hub = Robolectric.buildActivity(MainList.class).setup().get();
		assertNull(shadowOf(hub).getNextStartedActivity());

		setRestoreFlag(1);
		// The bumper-on test broadcast also clears the flag.
		broadcast("com.almero.app.fingerscan.bumper.test.on");
		assertEquals(0, restoreFlag());

		Host.bumper(false);
		// Calling the receiver with the bumper-off action starts nothing.
		assertNull(push("com.almero.app.fingerscan.bumper.test.off"));
		Host.bumper(true);
		// With the bumper on, a push starts no SMS auth screen.
		assertNull(push("com.almero.app.safebox.push"));
	}
}
