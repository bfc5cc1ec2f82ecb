/*
 * Robolectric tests drive the notebook editor SecretNoteEditTheme, which edits a notebook's name,
 * its icon and up to ten field rows, each with a name and a type spinner. A new notebook starts
 * from a plain intent. An existing one is reached as a user would, by long-clicking it in
 * SecretNoteThemeList and replaying the intent that list starts. After confirm, the tests read the
 * themes table through the content resolver; for an edit they also read the notes table and the
 * result intent. The picture type is shared across rows: while one row is a picture field, the
 * other spinners offer one type fewer.
 */
package com.almero.app.safebox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.almero.app.safebox.Host;
import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecretNoteEditThemeTest {

	private Activity app;

	@Before
	public void setUp() {
		Host.bumper(true);
		app = Robolectric.buildActivity(Activity.class).get();
	}

	private SecretNoteEditTheme newEditor() {
		return Robolectric.buildActivity(SecretNoteEditTheme.class, new Intent(app, SecretNoteEditTheme.class)).setup().get();
	}

	private LinearLayout row(Activity editor, int i) {
		// Field rows are the direct children of theme_attach_layout, so i needs no offset.
		return (LinearLayout) ((LinearLayout) editor.findViewById(R.id.theme_attach_layout)).getChildAt(i);
	}

	private Spinner spinner(Activity editor, int i) {
		return (Spinner) row(editor, i).findViewById(R.id.spinner_field_type_att);
	}

	private void confirm(Activity editor) {
		editor.findViewById(R.id.btn_edit_theme_confirm).performClick();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private Cursor theme(String where) {
		Cursor c = app.getContentResolver().query(SecretNote.Themes.CONTENT_URI, null, where, null, null);
		// Callers read the first matching row.
		c.moveToFirst();
		return c;
	}

	/** A new notebook gets its name, the icon picked in the icon dialog and its text and picture fields. */
	@Test
	public void newNotebookIsSavedWithIconAndFields() {
		SecretNoteEditTheme editor = newEditor();
		((EditText) editor.findViewById(R.id.edit_theme_name)).setText("travel");
		// The icon grid sits in a dialog shown after the click. Grid item 4 becomes the stored
		// theme_icon_type 4.
		editor.findViewById(R.id.img_icon_sel).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog icons = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf((GridView) icons.findViewById(R.id.icon_sel_grid)).performItemClick(4);
		ShadowLooper.idleMainLooper();
		// Two clicks give rows 0 and 1; slot 2 stays unused and is saved with type 0.
		editor.findViewById(R.id.btn_add_field).performClick();
		editor.findViewById(R.id.btn_add_field).performClick();
		((EditText) row(editor, 0).findViewById(R.id.edit_field_name_att)).setText("city");
		// Spinner position 3 is the picture type, stored as 4; choosing it shows the picture-limit
		// notice.
		spinner(editor, 1).setSelection(3);
		// The selection callback runs only once the looper is idled, so this comes before the
		// toast is read.
		ShadowLooper.idleMainLooper();
		assertEquals(editor.getString(R.string.theme_pic_limit), toast());
		confirm(editor);

		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Cursor c = theme("theme_name = 'travel'");
		assertEquals(4, c.getInt(c.getColumnIndex("theme_icon_type")));
		assertEquals("city", c.getString(c.getColumnIndex(SecretNote.Themes.COLUMN_FIELD_NAME[0])));
		// A row left at its default spinner choice is stored as type 1.
		assertEquals(1, c.getInt(c.getColumnIndex(SecretNote.Themes.COLUMN_FIELD_TYPE[0])));
		// The picture row, left unnamed, takes the type_photo string as its name.
		assertEquals(editor.getString(R.string.type_photo), c.getString(c.getColumnIndex(SecretNote.Themes.COLUMN_FIELD_NAME[1])));
		assertEquals(4, c.getInt(c.getColumnIndex(SecretNote.Themes.COLUMN_FIELD_TYPE[1])));
		assertEquals(0, c.getInt(c.getColumnIndex(SecretNote.Themes.COLUMN_FIELD_TYPE[2])));
		c.close();
	}

	/** Editing from the notebook list keeps the stored fields fixed, writes theme and notes, and returns the update. */
	@Test
	public void editedNotebookUpdatesThemeAndNotesAndReturnsIt() {
		SecretNoteThemeList list = Robolectric.buildActivity(SecretNoteThemeList.class, new Intent("com.almero.app.safebox.view.secret_note")).setup().get();
		ContentValues note = new ContentValues();
		note.put("note_name", "memo");
		note.put("theme_id", 3);
		// A note in notebook 3, so the test can check that editing the notebook rewrites that
		// note's field columns.
		app.getContentResolver().insert(SecretNote.Notes.CONTENT_URI, note);
		ListView view = (ListView) list.findViewById(R.id.theme_list);
		// Laying out the list creates the child views that the long click passes in.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		// Position 2 is the notebook with _id 3; item 1 of the dialog it opens starts the editor.
		view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(2), 2, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
		SecretNoteEditTheme editor = Robolectric.buildActivity(SecretNoteEditTheme.class, started).setup().get();

		EditText name = (EditText) editor.findViewById(R.id.edit_theme_name);
		assertEquals("간단 메모", name.getText().toString());
		assertEquals(3, spinner(editor, 1).getSelectedItemPosition());
		// Stored rows keep their type: row 1, a picture field, is shown at position 3 and
		// disabled.
		assertFalse(spinner(editor, 1).isEnabled());
		editor.findViewById(R.id.btn_add_field).performClick();
		// The new row offers three types, because row 1 already holds the picture type.
		assertEquals(3, spinner(editor, 2).getCount());
		((EditText) row(editor, 2).findViewById(R.id.edit_field_name_att)).setText("tag");
		// Renaming to another existing notebook's name is refused.
		name.setText("로그인 수첩");
		confirm(editor);
		assertEquals(editor.getString(R.string.same_theme_title), toast());
		name.setText("");
		confirm(editor);
		assertEquals(editor.getString(R.string.no_note_name), toast());
		// Back with unsaved changes does not close the editor.
		editor.onBackPressed();
		assertFalse(editor.isFinishing());
		name.setText("diary");
		confirm(editor);

		assertTrue(editor.isFinishing());
		Intent result = shadowOf(editor).getResultIntent();
		// The result intent carries index 3 together with the new name and field columns.
		assertEquals(3, result.getIntExtra("index", 0));
		assertEquals("diary", result.getStringExtra("theme_name"));
		assertEquals(4, result.getIntExtra(SecretNote.Themes.COLUMN_FIELD_TYPE[1], 0));
		assertEquals("tag", result.getStringExtra(SecretNote.Themes.COLUMN_FIELD_NAME[2]));
		Cursor c = theme("_id = 3");
		assertEquals("diary", c.getString(c.getColumnIndex("theme_name")));
		assertEquals("tag", c.getString(c.getColumnIndex(SecretNote.Themes.COLUMN_FIELD_NAME[2])));
		assertEquals(1, c.getInt(c.getColumnIndex(SecretNote.Themes.COLUMN_FIELD_TYPE[2])));
		c.close();
		// The note's field 2 name and field 1 type now match the notebook.
		Cursor n = app.getContentResolver().query(SecretNote.Notes.CONTENT_URI, null, "theme_id = 3", null, null);
		n.moveToFirst();
		assertEquals("tag", n.getString(n.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_NAME[2])));
		assertEquals(4, n.getInt(n.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_TYPE[1])));
		n.close();
	}

	/** A new notebook needs a field and a free name; emoji typed or pasted into a name are taken back. */
	@Test
	public void rejectsNoFieldEmptyOrTakenNameAndEmoji() {
		SecretNoteEditTheme editor = newEditor();
		EditText name = (EditText) editor.findViewById(R.id.edit_theme_name);
		name.setText("trip");
		// A named notebook with no field rows is refused first.
		confirm(editor);
		assertEquals(editor.getString(R.string.plz_add_field), toast());
		editor.findViewById(R.id.btn_add_field).performClick();
		name.setText("간단 메모");
		confirm(editor);
		assertEquals(editor.getString(R.string.same_theme_title), toast());
		name.setText("");
		confirm(editor);
		assertEquals(editor.getString(R.string.no_note_name), toast());
		// Three notebooks exist from the start, and none of the refused confirms added one.
		assertEquals(3, theme(null).getCount());
		assertFalse(editor.isFinishing());

		name.setText("trip");
		name.getText().append("\uD83D\uDE00");
		assertEquals("trip", name.getText().toString());
		assertEquals(editor.getString(R.string.not_paste_emoji), toast());
		EditText field = (EditText) row(editor, 0).findViewById(R.id.edit_field_name_att);
		// Setting text that contains an emoji empties the whole field name, whereas an append
		// loses only the emoji.
		field.setText("sun\u2600");
		assertEquals("", field.getText().toString());
	}

	/** Ten fields at most; a picture field takes the picture type from the other rows until it is removed. */
	@Test
	public void tenFieldsAtMostAndOnlyOnePictureField() {
		SecretNoteEditTheme editor = newEditor();
		View add = editor.findViewById(R.id.btn_add_field);
		add.performClick();
		add.performClick();
		// Row 0 takes the picture type, so row 1 and any row added later offer three types.
		spinner(editor, 0).setSelection(3);
		ShadowLooper.idleMainLooper();
		assertEquals(3, spinner(editor, 1).getCount());
		add.performClick();
		assertEquals(3, spinner(editor, 2).getCount());
		// Removing the picture row gives the type back: the remaining rows, now rows 0 and 1,
		// offer four again.
		row(editor, 0).findViewById(R.id.btn_remove_field).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(4, spinner(editor, 0).getCount());
		assertEquals(4, spinner(editor, 1).getCount());

		// Two rows remain, so eight more clicks reach the ten-row limit.
		for (int i = 2; i < 10; i++) {
			add.performClick();
		}
		// At ten rows the add button is hidden, yet a click on it still gives exactly one limit
		// toast and adds no row.
		assertEquals(View.GONE, add.getVisibility());
		int toasts = ShadowToast.shownToastCount();
		add.performClick();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(editor.getString(R.string.limit_field_add), toast());
		assertEquals(10, ((LinearLayout) editor.findViewById(R.id.theme_attach_layout)).getChildCount());
		// Removing the last row shows the add button again.
		row(editor, 9).findViewById(R.id.btn_remove_field).performClick();
		assertEquals(View.VISIBLE, add.getVisibility());
	}
}
