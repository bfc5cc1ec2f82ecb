/*
 * Robolectric tests drive SecretNoteIntro, which lists the device's accounts of type com.google in
 * account_list. It binds the chosen one by writing its name to setting_path in the settings table.
 * Accounts are added through the shadow AccountManager, whose update callbacks
 * PostingAccountManager delivers on the main looper, so each addAccount idles that looper to let
 * an open screen refresh. A test picks a row, presses btn_right and idles the looper. A first
 * binding then needs a confirm dialog, while with an account already bound the choice is checked
 * against it.
 */
package com.almero.app.safebox.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almero.app.safebox.Host;
import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SecretNoteIntroTest.PostingAccountManager.class)
public class SecretNoteIntroTest {

	/** Posts the first accounts callback to the main thread as the framework does, not inline. */
	@Implements(AccountManager.class)
	public static class PostingAccountManager extends ShadowAccountManager {
		@Implementation
		@Override
		protected void addOnAccountsUpdatedListener(final OnAccountsUpdateListener listener, Handler handler, boolean now) {
			// Passing false stops the superclass from calling the listener during registration.
			// When an immediate call was requested, it is posted instead, to the given handler or
			// to the main looper.
			super.addOnAccountsUpdatedListener(listener, handler, false);
			if (now) {
				(handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> listener.onAccountsUpdated(getAccounts()));
			}
		}
	}

	private AccountManager accounts;

	@Before
	public void setUp() {
		Host.bumper(true);
		accounts = AccountManager.get(RuntimeEnvironment.getApplication());
	}

	private void addAccount(String name, String type) {
		shadowOf(accounts).addAccount(new Account(name, type));
		// Idling delivers the posted update callback to any activity already listening.
		ShadowLooper.idleMainLooper();
	}

	private SecretNoteIntro open() {
		Intent intent = new Intent("com.almero.app.safebox.view.secret_note_intro");
		return Robolectric.buildActivity(SecretNoteIntro.class, intent).setup().get();
	}

	private ViewGroup rows(Activity activity) {
		return (ViewGroup) activity.findViewById(R.id.account_list);
	}

	private String name(ViewGroup rows, int i) {
		return ((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).getText().toString();
	}

	/**
	 * Child 1 of row i is the control that selects it, and child 0 holds the account name;
	 * btn_right then confirms the choice.
	 */
	private void choose(Activity activity, int i) {
		((ViewGroup) rows(activity).getChildAt(i)).getChildAt(1).performClick();
		activity.findViewById(R.id.btn_right).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String boundAccount() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SecretNote.Settings.CONTENT_URI, new String[] {"setting_path"}, null, null, null);
		c.moveToFirst();
		// Column 0 is setting_path, the only column requested.
		String path = c.getString(0);
		c.close();
		return path;
	}

	/** Lists the Google accounts only and binds the chosen one after the confirm dialog. */
	@Test
	public void bindsChosenGoogleAccountAfterConfirm() {
		addAccount("ann@gmail.com", "com.google");
		addAccount("work@corp.example", "com.example.corp");
		addAccount("bob@gmail.com", "com.google");
		SecretNoteIntro activity = open();
		ViewGroup rows = rows(activity);
		// Only the two com.google accounts are listed, in the order they were added.
		assertEquals(2, rows.getChildCount());
		assertEquals("ann@gmail.com", name(rows, 0));
		assertEquals("bob@gmail.com", name(rows, 1));

		choose(activity, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog message names the chosen account.
		assertEquals(activity.getString(R.string.secret_note_account_confirm_body, "bob@gmail.com"), shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());
		// Nothing is bound until the dialog is accepted.
		assertEquals("", boundAccount());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("bob@gmail.com", boundAccount());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	/** With an account bound, another account is refused and only the bound one passes. */
	@Test
	public void laterOnlyBoundAccountPasses() {
		addAccount("ann@gmail.com", "com.google");
		addAccount("bob@gmail.com", "com.google");
		ContentValues values = new ContentValues();
		values.put("setting_path", "bob@gmail.com");
		// Binds the second account directly in the settings table before the screen opens.
		RuntimeEnvironment.getApplication().getContentResolver().update(SecretNote.Settings.CONTENT_URI, values, null, null);
		SecretNoteIntro activity = open();

		choose(activity, 0);
		// A different account is refused with a toast, and the screen stays open.
		assertEquals(activity.getString(R.string.secret_note_backup_account_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// A fresh screen is opened for the second attempt.
		activity = open();
		// Choosing the bound account finishes at once with RESULT_OK and leaves the binding
		// unchanged.
		choose(activity, 1);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("bob@gmail.com", boundAccount());
	}

	/** Without a Google account confirm is off; an account added meanwhile shows up. */
	@Test
	public void listFollowsAccountChanges() {
		addAccount("work@corp.example", "com.example.corp");
		SecretNoteIntro activity = open();
		// With no com.google account, confirm is disabled and the account_empty view shows.
		assertFalse(activity.findViewById(R.id.btn_right).isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.account_empty).getVisibility());

		// The account is added while the screen is open; the idle in addAccount delivers the
		// update.
		addAccount("ann@gmail.com", "com.google");
		assertTrue(activity.findViewById(R.id.btn_right).isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.account_empty).getVisibility());
		assertEquals(1, rows(activity).getChildCount());
		assertEquals("ann@gmail.com", name(rows(activity), 0));
	}
}
