/*
 * Tests which screen LaunchActivity shows on start, depending on the finger-bumper system property
 * and on whether the user has entered the hub before. launch imitates the launcher's intent and
 * takes the activity through setup; label reads the intro text view, whose string tells which
 * state the intro is in.
 */
package com.almero.app.safebox.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.almero.app.safebox.Host;
import com.almero.app.safebox.R;
import com.almero.app.safebox.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	private static LaunchActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
	}

	private static String label(LaunchActivity activity) {
		return ((TextView) activity.findViewById(R.id.tv_secretbox_label)).getText().toString();
	}

	/** Without the bumper the intro says so and has no enter button; with it a caution and the button to the hub. */
	@Test
	public void introAsksForBumperThenEntersHub() {
		// Starting with the bumper off lets the later broadcast be seen switching this same
		// activity into the bumper state.
		Host.bumper(false);
		LaunchActivity activity = launch();
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.no_fingerprint_bumper), label(activity));
		View enter = activity.findViewById(R.id.secret_splash_btn);
		assertEquals(View.GONE, enter.getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Host.bumper(true);
		// The property changes first and the broadcast only announces it; idling the looper
		// delivers the broadcast to the activity.
		activity.sendBroadcast(new Intent("com.almero.app.fingerscan.bumper.test.on"));
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.intro_info), label(activity));
		assertEquals(View.VISIBLE, enter.getVisibility());
		AlertDialog caution = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(caution.isShowing());
		assertEquals(activity.getString(R.string.fingerprint_bumper_caution), shadowOf(caution).getTitle());

		// Entering clears the first-entrance flag, which is what lets a later launch with the
		// bumper skip the intro.
		enter.performClick();
		Intent hub = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainList.class.getName(), hub.getComponent().getClassName());
		assertTrue(hub.getBooleanExtra(BaseActivity.SHOW_LOCKSCREEN, false));
		assertTrue(activity.isFinishing());
		assertFalse(Util.isFirstMainEntrance(activity));
	}

	/** A returning user with the bumper goes straight to the hub; without the bumper the intro stays. */
	@Test
	public void returningUserSkipsIntroOnlyWithBumper() {
		Host.bumper(true);
		// On a first launch the intro stays even with the bumper, and nothing is started.
		LaunchActivity first = launch();
		assertFalse(first.isFinishing());
		assertNull(shadowOf(first).getNextStartedActivity());

		// With the first-entrance flag cleared, the bumper alone decides: off keeps the intro with
		// its no-bumper text, on finishes at once and opens the hub with the lock screen
		// requested.
		Util.setFirstMainEntrance(first, false);
		Host.bumper(false);
		LaunchActivity noBumper = launch();
		assertFalse(noBumper.isFinishing());
		assertEquals(noBumper.getString(R.string.no_fingerprint_bumper), label(noBumper));

		Host.bumper(true);
		LaunchActivity again = launch();
		assertTrue(again.isFinishing());
		Intent hub = shadowOf(again).getNextStartedActivity();
		assertEquals(MainList.class.getName(), hub.getComponent().getClassName());
		assertTrue(hub.getBooleanExtra(BaseActivity.SHOW_LOCKSCREEN, false));
	}
}
