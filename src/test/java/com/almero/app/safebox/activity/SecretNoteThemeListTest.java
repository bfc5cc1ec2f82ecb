/*
 * Robolectric tests for the notebook list. Each test reaches the list the way the hub does: it
 * clicks the note entry on MainList and builds SecretNoteThemeList from the intent that click
 * starts. The tests then change the provider directly or through the list's menu. They check the
 * rows shown, the intents started and what is left in storage. In these checks row 1 opens
 * notebook 2, and deleting row 2 removes notebook 3's notes.
 */
package com.almero.app.safebox.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecretNoteThemeListTest {

	/**
	 * Plain activity used only for its content resolver.
	 */
	private Activity app;

	@Before
	public void setUp() {
		Host.bumper(true);
		app = Robolectric.buildActivity(Activity.class).get();
	}

	/** The hub opens the list with a bound account; the list shows the seeded notebooks. */
	private SecretNoteThemeList openFromHub() {
		ContentValues values = new ContentValues();
		// The account path and the first-entrance flag are both written before the hub is built,
		// so the hub starts with them in place.
		values.put("setting_path", "me@example.com");
		app.getContentResolver().update(SecretNote.Settings.CONTENT_URI, values, null, null);
		Util.setFirstNoteEntrance(app, false);
		MainList hub = Robolectric.buildActivity(MainList.class).setup().get();
		hub.findViewById(R.id.ll_note).performClick();
		Intent started = shadowOf(hub).getNextStartedActivityForResult().intent;
		// The click must start the secret_note action; that intent is then fed to the notebook
		// list.
		assertEquals("com.almero.app.safebox.view.secret_note", started.getAction());
		ActivityController<SecretNoteThemeList> list = Robolectric.buildActivity(SecretNoteThemeList.class, started).setup();
		return list.get();
	}

	private ListView list(Activity activity) {
		// Measuring and laying out at 480 by 800 makes the list create its child rows, which
		// getChildAt reads.
		ListView view = (ListView) activity.findViewById(R.id.theme_list);
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		return view;
	}

	@Test
	public void showsSeededNotebooksWithCountsAndOpensOne() {
		SecretNoteThemeList activity = openFromHub();
		ContentValues note = new ContentValues();
		note.put("note_name", "bank");
		note.put("theme_id", 2);
		app.getContentResolver().insert(SecretNote.Notes.CONTENT_URI, note);
		// The note is added after the list is open, so idling lets the list pick up the change
		// before it is read.
		ShadowLooper.idleMainLooper();
		ListView view = list(activity);
		// Three rows, the seeded notebooks.
		assertEquals(3, view.getCount());
		TextView count = (TextView) view.getChildAt(1).findViewById(R.id.note_count);
		// Row 1 is notebook 2, which now holds the one note inserted above; the count is shown
		// followed by the count label.
		assertEquals("1" + activity.getString(R.string.count), count.getText().toString());

		shadowOf(view).performItemClick(1);
		Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SecretNoteNoteList.class.getName(), opened.getComponent().getClassName());
		// The started note list gets the notebook id in the index extra: row 1 gives id 2.
		assertEquals(2, opened.getIntExtra("index", 0));
	}

	@Test
	public void newNotebookOpensEditorAndShowsInList() {
		SecretNoteThemeList activity = openFromHub();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.option_edit_theme));
		Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SecretNoteEditTheme.class.getName(), editor.getComponent().getClassName());
		// A new notebook is requested with no extras at all, unlike editing one from the note
		// list.
		assertEquals(null, editor.getExtras());

		ContentValues theme = new ContentValues();
		theme.put("theme_name", "travel");
		app.getContentResolver().insert(SecretNote.Themes.CONTENT_URI, theme);
		// After a notebook row is inserted, RESULT_OK with no data is delivered; idling lets the
		// list reload, which gives four rows.
		shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertEquals(4, list(activity).getCount());
	}

	@Test
	public void deleteModeDeletesCheckedNotebooksAndTheirNotes() {
		SecretNoteThemeList activity = openFromHub();
		ContentValues note = new ContentValues();
		note.put("note_name", "memo");
		note.put("theme_id", 3);
		app.getContentResolver().insert(SecretNote.Notes.CONTENT_URI, note);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.option_delete_theme));
		ShadowLooper.idleMainLooper();
		View confirm = activity.findViewById(R.id.btn_confirm);
		assertFalse(confirm.isEnabled());
		ListView view = list(activity);
		// Row 2 is the third notebook, id 3, the one the note above belongs to.
		Host.check(view, 2);
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		// Confirm opens a dialog, and its positive button performs the deletion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Cursor themes = app.getContentResolver().query(SecretNote.Themes.CONTENT_URI, null, null, null, null);
		assertEquals(2, themes.getCount());
		themes.close();
		Cursor notes = app.getContentResolver().query(SecretNote.Notes.CONTENT_URI, null, "theme_id = 3", null, null);
		// Deleting the notebook also removed its note: none with theme_id 3 remain.
		assertEquals(0, notes.getCount());
		notes.close();
	}
}
