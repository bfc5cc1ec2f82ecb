/*
 * Tests how the hub, the settings screen and EntryByLockType ask for the finger-scan lock. The
 * scan and enrol actions resolve only once a test installs them, and a provider registered under
 * the template table's authority returns as many rows as the test sets. lockedHub opens MainList
 * with the lock-screen extra, and Host.answer replies to the last activity started for a result,
 * so a test can walk the pause, restart, result and resume order of a lock round trip.
 */
package com.almero.app.safebox.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

import com.almero.app.safebox.Host;
import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockCheckTest {

	private static final String SCAN = "com.almero.action.FINGERSCAN";
	private static final String ENROL = "com.almero.action.FINGERSCAN_ENROL";

	/** The finger-scan app's template table, as the host device has it. */
	public static class Templates extends Host.Provider {
		/**
		 * Static because Robolectric makes the provider instance, not the test; setUp puts it back
		 * to one before each test.
		 */
		static int rows;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < rows; i++) {
				cursor.addRow(new Object[] {0, i, "host"});
			}
			return cursor;
		}
	}

	@Before
	public void setUp() {
		Host.bumper(true);
		Robolectric.setupContentProvider(Templates.class, "com.crucialtec.btp");
		Templates.rows = 1;
	}

	private static void template(boolean backupLock, int rows) {
		// The backup-lock flag is kept in secure settings as 1 or 0; together with the row count
		// it picks between the scan and enrol actions.
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "fingerscan_backup_lock_enable", backupLock ? 1 : 0);
		Templates.rows = rows;
	}

	private static ActivityController<MainList> lockedHub() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainList.class).putExtra(BaseActivity.SHOW_LOCKSCREEN, true);
		return Robolectric.buildActivity(MainList.class, intent).setup();
	}

	/** A locked screen starts the lock app on resume; each unlock result lets it in with no further request. */
	@Test
	public void lockedScreenStartsLockAppAndUnlockResultsLetIn() {
		Host.install(SCAN);
		Host.install(ENROL);
		template(true, 1);
		// Result codes 31, 32, 33 and RESULT_OK are each sent back through the same round trip,
		// and each must let the user in.
		for (int result : new int[] {31, 32, 33, Activity.RESULT_OK}) {
			ActivityController<MainList> hub = lockedHub();
			// The result arrives while the hub is stopped and restarted, and resume comes after
			// it, the order Android uses when a started activity returns.
			hub.pause().stop().restart();
			Intent lock = Host.answer(hub.get(), result, null);
			assertEquals(SCAN, lock.getAction());
			assertEquals(2, lock.getIntExtra("icon_image", 0));
			hub.resume();
			// After a granting result, resuming starts no new lock request and the lock-check flag
			// is cleared.
			assertNull(shadowOf(hub.get()).getNextStartedActivityForResult());
			assertFalse(hub.get().getNeedLockCheck());
			assertFalse(hub.get().isFinishing());
		}
	}

	/** Without a template (backup lock off, or no rows) the enrol screen is asked for instead. */
	@Test
	public void withoutTemplateAsksForEnrol() {
		Host.install(SCAN);
		Host.install(ENROL);
		template(false, 1);
		// Backup lock off with one row, and backup lock on with no rows, both lead to the enrol
		// action.
		assertEquals(ENROL, shadowOf(lockedHub().get()).getNextStartedActivityForResult().intent.getAction());
		template(true, 0);
		assertEquals(ENROL, shadowOf(lockedHub().get()).getNextStartedActivityForResult().intent.getAction());
	}

	/** Without the lock app the screen says so and starts nothing; EntryByLockType then cancels. */
	@Test
	public void missingLockAppShowsToast() {
		// No lock action is installed here, so the hub toasts during setup and starts nothing.
		MainList hub = lockedHub().get();
		assertEquals(hub.getString(R.string.missing_app), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(hub).getNextStartedActivityForResult());

		ShadowToast.reset();
		EntryByLockType entry = Robolectric.buildActivity(EntryByLockType.class, new Intent("com.almero.app.safebox.view.setting.locktype")).setup().get();
		assertEquals(entry.getString(R.string.missing_app), ShadowToast.getTextOfLatestToast());
		assertTrue(entry.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
	}

	/** Cancelling the lock goes home; back from home the lock is asked for again. */
	@Test
	public void cancelGoesHomeAndLocksAgain() {
		Host.install(ENROL);
		// A home activity is registered so that going home resolves to an intent the test can
		// inspect.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName home = new ComponentName("host.home", "host.home.Launcher");
		pm.addActivityIfNotPresent(home);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(home, filter);

		ActivityController<Setting> setting = Robolectric.buildActivity(Setting.class).setup();
		// Settings asks for no lock on its first setup; the stop and restart round trip then makes
		// it ask, and a cancelled answer starts home.
		assertNull(shadowOf(setting.get()).getNextStartedActivityForResult());
		setting.pause().stop().restart().resume();
		setting.pause();
		Host.answer(setting.get(), Activity.RESULT_CANCELED, null);
		assertTrue(shadowOf(setting.get()).getNextStartedActivityForResult().intent.hasCategory(Intent.CATEGORY_HOME));
		// Resuming right after the cancel asks for nothing and keeps the screen open; the next
		// full round trip asks for the lock again.
		setting.resume();
		assertNull(shadowOf(setting.get()).getNextStartedActivityForResult());
		assertFalse(setting.get().isFinishing());
		setting.pause().stop().restart().resume();
		assertEquals(ENROL, shadowOf(setting.get()).getNextStartedActivityForResult().intent.getAction());

		ActivityController<MainList> hub = lockedHub();
		// Result code 100 also sends the hub home.
		Host.answer(hub.get(), 100, null);
		assertTrue(shadowOf(hub.get()).getNextStartedActivityForResult().intent.hasCategory(Intent.CATEGORY_HOME));

		// With setting_type changed to 9 in the settings table, a cancelled lock still sends the
		// hub home.
		ContentValues values = new ContentValues();
		values.put("setting_type", 9);
		setting.get().getContentResolver().update(SecretNote.Settings.CONTENT_URI, values, null, null);
		hub = lockedHub();
		Host.answer(hub.get(), Activity.RESULT_CANCELED, null);
		assertTrue(shadowOf(hub.get()).getNextStartedActivityForResult().intent.hasCategory(Intent.CATEGORY_HOME));
	}

	/** EntryByLockType, opened from the settings screen, asks for the lock and hands the lock's result back as its own; with the bumper off it starts LaunchActivity only. */
	@Test
	public void entryByLockTypePassesResultBack() {
		Host.install(ENROL);
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		// The intent that the lock-type row starts for a result is the same one used to build
		// EntryByLockType, as the system would deliver it.
		setting.findViewById(R.id.ll_type).performClick();
		Intent asked = shadowOf(setting).getNextStartedActivityForResult().intent;
		EntryByLockType entry = Robolectric.buildActivity(EntryByLockType.class, asked).setup().get();
		Intent lock = Host.answer(entry, 32, null);
		assertEquals(ENROL, lock.getAction());
		assertTrue(entry.isFinishing());
		assertEquals(32, shadowOf(entry).getResultCode());

		Host.bumper(false);
		entry = Robolectric.buildActivity(EntryByLockType.class, asked).setup().get();
		// With the bumper off, EntryByLockType starts LaunchActivity and no lock request follows
		// it.
		assertEquals(new ComponentName(entry, LaunchActivity.class), shadowOf(entry).getNextStartedActivityForResult().intent.getComponent());
		assertNull(shadowOf(entry).getNextStartedActivityForResult());
	}
}
