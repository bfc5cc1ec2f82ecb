/*
 * Tests where each hub tile leads. tap builds a fresh MainList through setup and clicks one view;
 * click returns the activity that click started for a result, or null. account writes setting_path
 * into the settings table. TILES and APPS pair by index, so tile i launches the view action ending
 * in APPS[i] with request code 21 plus i.
 */
package com.almero.app.safebox.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import com.almero.app.safebox.Host;
import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {

	private static final String VIEW = "com.almero.app.safebox.view.";
	private static final int[] TILES = {R.id.ll_gallery, R.id.ll_voice, R.id.ll_video, R.id.ll_music};
	private static final String[] APPS = {"photo", "voicerec", "video", "music"};

	@Before
	public void setUp() {
		Host.bumper(true);
	}

	private static ActivityController<MainList> tap(int id) {
		ActivityController<MainList> hub = Robolectric.buildActivity(MainList.class).setup();
		hub.get().findViewById(id).performClick();
		return hub;
	}

	private static ShadowActivity.IntentForResult click(int id) {
		return shadowOf(tap(id).get()).getNextStartedActivityForResult();
	}

	private static void account(String name) {
		ContentValues values = new ContentValues();
		values.put("setting_path", name);
		RuntimeEnvironment.getApplication().getContentResolver().update(SecretNote.Settings.CONTENT_URI, values, null, null);
	}

	/** The secret note goes to the intro without an account or PST pass, else to the notebook list. */
	@Test
	public void secretNoteOpensIntroOrNotebookList() {
		// With no account and no PST pass, the note tile asks for the intro with request code 20.
		ShadowActivity.IntentForResult intro = click(R.id.ll_note);
		assertEquals(VIEW + "secret_note_intro", intro.intent.getAction());
		assertEquals(20, intro.requestCode);
		// A path of spaces and a real path both still lead to the intro; the account alone does
		// not open the list, and the note still counts as not yet entered.
		account("  ");
		assertEquals(VIEW + "secret_note_intro", click(R.id.ll_note).intent.getAction());
		account("me@example.com");
		assertEquals(VIEW + "secret_note_intro", click(R.id.ll_note).intent.getAction());
		assertTrue(Util.isFirstNoteEntrance(RuntimeEnvironment.getApplication()));

		// Only the PST pass switches the tile to the notebook list, and opening it marks the note
		// as entered.
		Util.setPSTPass(RuntimeEnvironment.getApplication(), true);
		assertEquals(VIEW + "secret_note", click(R.id.ll_note).intent.getAction());
		assertFalse(Util.isFirstNoteEntrance(RuntimeEnvironment.getApplication()));
	}

	/** An intro that ends with OK opens the notebook list and marks the note as entered. */
	@Test
	public void introResultOpensNotebookList() {
		MainList hub = tap(R.id.ll_note).get();
		// An OK from the intro makes the hub start the notebook list itself, again with request
		// code 20.
		Host.answer(hub, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult list = shadowOf(hub).getNextStartedActivityForResult();
		assertEquals(VIEW + "secret_note", list.intent.getAction());
		assertEquals(20, list.requestCode);
		assertFalse(Util.isFirstNoteEntrance(hub));
		assertFalse(hub.isFinishing());
	}

	/** The media tiles start their apps, or say the app is missing; settings opens the settings screen. */
	@Test
	public void mediaTilesAndSettingsStartTheirScreens() {
		for (int i = 0; i < TILES.length; i++) {
			ShadowToast.reset();
			// Before the app is installed the tile starts nothing and toasts; the reset above
			// keeps an earlier round's toast from passing this check.
			assertNull(click(TILES[i]));
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.missing_app), ShadowToast.getTextOfLatestToast());
			Host.install(VIEW + APPS[i]);
			ShadowActivity.IntentForResult started = click(TILES[i]);
			assertEquals(VIEW + APPS[i], started.intent.getAction());
			// Request codes run 21 to 24 in tile order, and only the last tile, music, sends
			// from_safebox true.
			assertEquals(21 + i, started.requestCode);
			assertEquals(i == 3, started.intent.getBooleanExtra("from_safebox", false));
		}
		ShadowActivity.IntentForResult setting = click(R.id.btn_setting);
		assertEquals(VIEW + "setting", setting.intent.getAction());
		assertEquals(30, setting.requestCode);
	}

	/** A cancelled media app asks for the lock again unless it hands back show_lockscreen false. */
	@Test
	public void cancelledMediaAppDecidesLock() {
		Host.install(VIEW + "photo");
		Host.install("com.almero.action.FINGERSCAN_ENROL");
		for (boolean unlocked : new boolean[] {true, false}) {
			ActivityController<MainList> hub = tap(R.id.ll_gallery);
			// Stopping and restarting before the answer makes the later resume a return from the
			// media app, which is when the lock is decided.
			hub.pause().stop().restart();
			Host.answer(hub.get(), Activity.RESULT_CANCELED, unlocked ? new Intent().putExtra(BaseActivity.SHOW_LOCKSCREEN, false) : null);
			hub.resume();
			ShadowActivity.IntentForResult lock = shadowOf(hub.get()).getNextStartedActivityForResult();
			// A result carrying show_lockscreen false leaves the hub unlocked, so nothing is
			// asked; a result with no data brings the enrol lock request.
			assertEquals(unlocked ? null : "com.almero.action.FINGERSCAN_ENROL", lock == null ? null : lock.intent.getAction());
		}
	}
}
