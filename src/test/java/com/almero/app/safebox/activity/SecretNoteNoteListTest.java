/*
 * Robolectric tests for the screen that lists one notebook's notes. Each test seeds notes through
 * the content provider, opens the notebook list and clicks a notebook row, then builds the note
 * list from the intent that click started and reads what the list draws. The helpers share the
 * setup activity's content resolver, so inserts, sort-setting reads and deletion checks go through
 * the same provider the screens use. The sort tests drive the two-wheel sort dialog with key
 * events. They check both the visible order and the stored setting_sort_order, which the list
 * reads again when it is reopened.
 */
package com.almero.app.safebox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.safebox.Host;
import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.util.SkyWheelSortingNumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecretNoteNoteListTest {

	/**
	 * Plain activity built only to reach the content resolver; it is never set up or shown.
	 */
	private Activity app;

	@Before
	public void setUp() {
		Host.bumper(true);
		app = Robolectric.buildActivity(Activity.class).get();
		// The settings query runs before any test insert, so the provider is reached first; the
		// cursor is closed unread.
		app.getContentResolver().query(SecretNote.Settings.CONTENT_URI, null, null, null, null).close();
	}

	/**
	 * Inserts one note row; modified is the note_modified value, and the default order sorts it
	 * newest first (300 before 200 before 100).
	 */
	private void note(String name, int theme, long modified) {
		ContentValues values = new ContentValues();
		values.put("note_name", name);
		values.put("theme_id", theme);
		values.put("note_modified", modified);
		app.getContentResolver().insert(SecretNote.Notes.CONTENT_URI, values);
	}

	/**
	 * Measures and lays out the list at 480 by 800 pixels; a ListView creates its child rows only
	 * on layout, so without this getChildCount stays 0 and titles would read nothing.
	 */
	private ListView laidOut(ListView view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		return view;
	}

	/** Opens the note list of the notebook at the position, as the notebook list does. */
	private Intent showDetails(int position) {
		SecretNoteThemeList themes = Robolectric.buildActivity(SecretNoteThemeList.class, new Intent("com.almero.app.safebox.view.secret_note")).setup().get();
		// Position 1 is the second notebook row, which the notebook list test shows opens the
		// notebook with id 2, so the notes seeded under theme 2 appear here.
		shadowOf(laidOut((ListView) themes.findViewById(R.id.theme_list))).performItemClick(position);
		return shadowOf(themes).getNextStartedActivityForResult().intent;
	}

	private SecretNoteNoteList open(Intent intent) {
		return Robolectric.buildActivity(SecretNoteNoteList.class, intent).setup().get();
	}

	private ListView list(Activity activity) {
		// Queued main-thread work runs first, so the list reflects the latest provider data before
		// it is laid out.
		ShadowLooper.idleMainLooper();
		return laidOut((ListView) activity.findViewById(R.id.note_list));
	}

	private List<String> titles(Activity activity) {
		ListView view = list(activity);
		List<String> titles = new ArrayList<String>();
		// Only rows laid out inside the 800-pixel height are children, so this reads the visible
		// titles in display order; that covers the few notes these tests insert.
		for (int i = 0; i < view.getChildCount(); i++) {
			titles.add(((TextView) view.getChildAt(i).findViewById(R.id.note_title)).getText().toString());
		}
		return titles;
	}

	private int storedSort() {
		// Reads setting_sort_order from the first settings row; the provider test shows a new
		// database has exactly one.
		Cursor c = app.getContentResolver().query(SecretNote.Settings.CONTENT_URI, new String[] {"setting_sort_order"}, null, null, null);
		c.moveToFirst();
		int sort = c.getInt(0);
		c.close();
		return sort;
	}

	private AlertDialog sortDialog(SecretNoteNoteList activity) {
		// The dialog is built from the sort menu item; idling lets it show, so
		// getLatestAlertDialog returns it.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.option_sort_note));
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void turn(SkyWheelSortingNumberPicker wheel, int key) {
		// A key down and up pair moves the wheel one step. The looper then runs up to one second
		// of posted work, and computeScroll applies the scroller's resting position, so getValue
		// and getDisplayedValues reflect the turn.
		wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		wheel.computeScroll();
	}

	/** The notebook's notes show newest first; sorting by content is applied, stored and used when the list opens again. */
	@Test
	public void showsNotesOfNotebookSortedAndKeepsTheOrder() {
		note("b", 2, 100);
		note("a", 2, 300);
		note("c", 2, 200);
		note("x", 1, 400);
		// Notes b, a and c are in notebook 2 with modified 100, 300 and 200; x is in notebook 1
		// and must not appear.
		Intent intent = showDetails(1);
		SecretNoteNoteList activity = open(intent);
		assertEquals("로그인 수첩", activity.getActionBar().getTitle());
		// The default order is newest first by note_modified: a (300), c (200), b (100).
		assertEquals(Arrays.asList("a", "c", "b"), titles(activity));

		AlertDialog dialog = sortDialog(activity);
		SkyWheelSortingNumberPicker main = (SkyWheelSortingNumberPicker) dialog.findViewById(R.id.main);
		SkyWheelSortingNumberPicker sub = (SkyWheelSortingNumberPicker) dialog.findViewById(R.id.sub);
		// Turning the main wheel down switches the sub wheel to the content entries, whose first
		// entry is ascending.
		turn(main, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(activity.getString(R.string.cont_asc), sub.getDisplayedValues()[0]);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Content ascending orders by name, and the stored value becomes 2.
		assertEquals(Arrays.asList("a", "b", "c"), titles(activity));
		assertEquals(2, storedSort());

		// A fresh note list built from the same intent reads the stored order, so the content
		// order holds.
		assertEquals(Arrays.asList("a", "b", "c"), titles(open(intent)));
	}

	/** A stored order presets the sort wheels; the dialog's time order is applied and stored. */
	@Test
	public void storedOrderPresetsTheSortWheels() {
		ContentValues values = new ContentValues();
		// Stored order 3 is content descending, which gives c, b, a below and presets main 1 and
		// sub 1. Together with the first test's 2 for main 1 and sub 0, the stored value fits main
		// times 2 plus sub.
		values.put("setting_sort_order", 3);
		app.getContentResolver().update(SecretNote.Settings.CONTENT_URI, values, null, null);
		note("b", 2, 100);
		note("a", 2, 300);
		note("c", 2, 200);
		SecretNoteNoteList activity = open(showDetails(1));
		assertEquals(Arrays.asList("c", "b", "a"), titles(activity));

		AlertDialog dialog = sortDialog(activity);
		SkyWheelSortingNumberPicker main = (SkyWheelSortingNumberPicker) dialog.findViewById(R.id.main);
		SkyWheelSortingNumberPicker sub = (SkyWheelSortingNumberPicker) dialog.findViewById(R.id.sub);
		assertEquals(1, main.getValue());
		assertEquals(1, sub.getValue());
		assertEquals(activity.getString(R.string.cont_desc), sub.getDisplayedValues()[1]);
		turn(main, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(activity.getString(R.string.time_desc), sub.getDisplayedValues()[1]);
		turn(sub, KeyEvent.KEYCODE_DPAD_DOWN);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The applied time order lists b, c, a, that is modified 100, 200, 300, and is stored as
		// 1.
		assertEquals(Arrays.asList("b", "c", "a"), titles(activity));
		assertEquals(1, storedSort());

		// Turning only the main wheel puts the sub wheel back on its first entry, and that is applied.
		dialog = sortDialog(activity);
		turn((SkyWheelSortingNumberPicker) dialog.findViewById(R.id.main), KeyEvent.KEYCODE_DPAD_DOWN);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Main back on content with sub reset to its first entry gives ascending names and stores
		// 2 again.
		assertEquals(Arrays.asList("a", "b", "c"), titles(activity));
		assertEquals(2, storedSort());
	}

	/** Compose and edit notebook start their editors with the notebook; the edited notebook's name becomes the title. */
	@Test
	public void composesAndEditsTheNotebook() {
		SecretNoteNoteList activity = open(showDetails(1));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.option_edit_note));
		// The compose intent carries the notebook: editNote false, _id 2, and the notebook's field
		// names and types as extras keyed by the Themes column names.
		Intent compose = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SecretNoteEditNote.class.getName(), compose.getComponent().getClassName());
		assertFalse(compose.getBooleanExtra("editNote", true));
		assertEquals(2, compose.getIntExtra("_id", 0));
		assertEquals("사이트 주소", compose.getStringExtra(SecretNote.Themes.COLUMN_FIELD_NAME[0]));
		assertEquals(1, compose.getIntExtra(SecretNote.Themes.COLUMN_FIELD_TYPE[3], 0));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.option_edit_theme));
		Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
		SecretNoteEditTheme editor = Robolectric.buildActivity(SecretNoteEditTheme.class, edit).setup().get();
		((EditText) editor.findViewById(R.id.edit_theme_name)).setText("web");
		editor.findViewById(R.id.btn_edit_theme_confirm).performClick();
		// receiveResult calls the list's onActivityResult with the editor's result code and data,
		// just as returning from the editor would.
		shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("web", activity.getActionBar().getTitle());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.option_edit_note));
		compose = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The next compose intent carries the new name and keeps id 2.
		assertEquals("web", compose.getStringExtra("theme_name"));
		assertEquals(2, compose.getIntExtra("_id", 0));
	}

	/** Delete mode deletes the checked notes only. */
	@Test
	public void deleteModeDeletesCheckedNotes() {
		note("a", 2, 300);
		note("b", 2, 100);
		// With newest first, row 0 is a (300) and row 1 is b.
		SecretNoteNoteList activity = open(showDetails(1));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.option_delete_note));
		View confirm = activity.findViewById(R.id.btn_confirm);
		// Confirm stays disabled until a row is checked.
		assertFalse(confirm.isEnabled());
		ListView view = list(activity);
		Host.check(view, 0);
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		assertEquals(Arrays.asList("b"), titles(activity));
		// The provider also holds a single note in notebook 2, so the row was deleted from storage
		// and not only hidden.
		Cursor c = app.getContentResolver().query(SecretNote.Notes.CONTENT_URI, null, "theme_id = 2", null, null);
		assertEquals(1, c.getCount());
		c.close();
	}
}
