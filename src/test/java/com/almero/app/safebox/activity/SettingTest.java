/*
 * Robolectric tests for the settings screen. The lock type label is filled from setting_type in
 * the settings provider row. The secret-mode unlock switch toggles when ib_onoff is clicked, and
 * its state is read through Setting.getSecretModeUnlock and its drawable. The second test checks
 * how that switch and the persist.sky.kg.secretmode system property together decide whether a
 * locked MainList starts another activity.
 */
package com.almero.app.safebox.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ImageButton;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Before
	public void setUp() {
		Host.bumper(true);
	}

	/**
	 * Writes setting_type into the settings row the screen reads.
	 */
	private static void lockType(int type) {
		ContentValues values = new ContentValues();
		values.put("setting_type", type);
		RuntimeEnvironment.getApplication().getContentResolver().update(SecretNote.Settings.CONTENT_URI, values, null, null);
	}

	private static String shown(Setting setting) {
		return ((TextView) setting.findViewById(R.id.tv_type)).getText().toString();
	}

	private static int switchImage(Setting setting) {
		// Returns the resource id the button's drawable was created from, so the on and off states
		// can be compared with the selector ids.
		return shadowOf(((ImageButton) setting.findViewById(R.id.ib_onoff)).getDrawable()).getCreatedFromResId();
	}

	/** The stored lock type is shown on each resume; the secret-mode unlock switch toggles and is kept. */
	@Test
	public void showsLockTypeAndKeepsSecretModeSwitch() {
		ActivityController<Setting> controller = Robolectric.buildActivity(Setting.class, new Intent("com.almero.app.safebox.view.setting")).setup();
		Setting setting = controller.get();
		// A new settings row shows the fingerscan label; the receiver test reads that default as
		// lock type 0.
		assertEquals(setting.getString(R.string.fingerscan), shown(setting));
		lockType(2);
		// The label is refreshed on resume, so a pause and resume is needed after each write.
		controller.pause().resume();
		assertEquals(setting.getString(R.string.pin), shown(setting));
		lockType(9);
		controller.pause().resume();
		// Type 9 shows the description text, not a lock name.
		assertEquals(setting.getString(R.string.setting_locktype_description), shown(setting));

		assertFalse(Setting.getSecretModeUnlock(setting));
		assertEquals(R.drawable.selector_btn_off, switchImage(setting));
		setting.findViewById(R.id.ib_onoff).performClick();
		assertTrue(Setting.getSecretModeUnlock(setting));
		assertEquals(R.drawable.selector_btn_on, switchImage(setting));
		// A second, freshly built screen shows the switch on, so the state outlives the first
		// instance.
		Setting again = Robolectric.buildActivity(Setting.class).setup().get();
		assertEquals(R.drawable.selector_btn_on, switchImage(again));
		again.findViewById(R.id.ib_onoff).performClick();
		assertFalse(Setting.getSecretModeUnlock(again));
		assertEquals(R.drawable.selector_btn_off, switchImage(again));
	}

	/** In secret mode the switch, when on, lets a locked screen in without the lock app. */
	@Test
	public void secretModeUnlockSkipsLock() {
		Host.install("com.almero.action.FINGERSCAN_ENROL");
		// SHOW_LOCKSCREEN asks MainList to require unlocking before it shows.
		Intent locked = new Intent(RuntimeEnvironment.getApplication(), MainList.class).putExtra(BaseActivity.SHOW_LOCKSCREEN, true);
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(R.id.ib_onoff).performClick();
		// With the switch on but no secret-mode property, MainList still starts an activity for
		// result.
		assertTrue(shadowOf(Robolectric.buildActivity(MainList.class, locked).setup().get()).getNextStartedActivityForResult() != null);
		ShadowSystemProperties.override("persist.sky.kg.secretmode", "1");
		// Only with the property at 1 and the switch on does MainList start nothing.
		assertNull(shadowOf(Robolectric.buildActivity(MainList.class, locked).setup().get()).getNextStartedActivityForResult());
		setting.findViewById(R.id.ib_onoff).performClick();
		// Switching off again brings the start back, even with the property still set.
		assertTrue(shadowOf(Robolectric.buildActivity(MainList.class, locked).setup().get()).getNextStartedActivityForResult() != null);
	}
}
