/*
 * Robolectric tests drive the note editor SecretNoteEditNote. Each test either reaches it as a
 * user would, through the notebook list and note list, or opens it directly with an edit intent.
 * It then fills or changes its field rows, confirms, and reads the note back through the content
 * resolver. setUp prepares state every test relies on: the S_Note box directory, a Cryptograph for
 * the encrypted field data, a gallery activity that resolves image pick intents, and the Gallery
 * provider that maps a picked Uri back to a file path. Pictures come from image(), which writes a
 * small PNG and can pad it to a given length; pick() routes such a file through the picture dialog
 * and the pick result.
 */
package com.almero.app.safebox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.safebox.Host;
import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.service.PhotoCopyService;
import com.almero.app.safebox.util.Cryptograph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecretNoteEditNoteTest {

	/** The gallery's media provider: a picked content Uri names the file it stands for. */
	public static class Gallery extends Host.Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {"_data"});
			c.addRow(new Object[] {uri.getPath()});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri reports image/png, regardless of what the file really holds.
			return "image/png";
		}
	}

	/**
	 * A bare Activity used only as a Context for the content resolver, the package manager and the
	 * Cryptograph.
	 */
	private Activity app;
	/**
	 * Directory the editor stores pictures in; saved photo paths are checked to start with it.
	 */
	private File box;
	/**
	 * Decrypts field data read from the notes table, and encrypts data that the edit test writes
	 * directly.
	 */
	private Cryptograph crypto;

	@Before
	public void setUp() throws Exception {
		Host.bumper(true);
		app = Robolectric.buildActivity(Activity.class).get();
		// Only the side effect of this query is wanted, so its cursor is closed at once.
		app.getContentResolver().query(SecretNote.Settings.CONTENT_URI, null, null, null, null).close();
		box = new File(Environment.getDataDirectory(), "safe_contents/S_Note");
		// Created here so the edit test can write a stored picture into the box before any editor
		// has run.
		box.mkdirs();
		crypto = new Cryptograph(app);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName gallery = new ComponentName("com.android.gallery3d", "com.android.gallery3d.Pick");
		pm.addActivityIfNotPresent(gallery);
		IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		pm.addIntentFilterForActivity(gallery, filter);
		shadowOf(app.getApplication()).checkActivities(true);
		// Registers Gallery under the host.gallery authority that pick() puts into its Uri.
		Robolectric.buildContentProvider(Gallery.class).create("host.gallery");
	}

	/**
	 * Writes the PNG under external storage at the given relative name; a length of zero or less
	 * keeps the file at its natural size.
	 */
	private File image(String name, long length) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", file);
		if (length > 0) {
			// Grows the file to length bytes while the PNG header stays at its start. For example,
			// 20 * 1024 * 1024 + 1024 gives 20,972,544 bytes, which is 1024 over 20 MiB.
			new RandomAccessFile(file, "rw").setLength(length);
		}
		return file;
	}

	/** The compose screen as the note list of the notebook at the position opens it. */
	private SecretNoteEditNote compose(int position) {
		SecretNoteThemeList themes = Robolectric.buildActivity(SecretNoteThemeList.class, new Intent("com.almero.app.safebox.view.secret_note")).setup().get();
		ListView view = (ListView) themes.findViewById(R.id.theme_list);
		// Measuring and laying out the list creates its child rows, which performItemClick needs
		// to click a position.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		shadowOf(view).performItemClick(position);
		// The theme list starts the note list for result, and that intent is replayed here; the
		// note list's edit option likewise starts the editor, whose intent is replayed below.
		SecretNoteNoteList list = Robolectric.buildActivity(SecretNoteNoteList.class, shadowOf(themes).getNextStartedActivityForResult().intent).setup().get();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.option_edit_note));
		return Robolectric.buildActivity(SecretNoteEditNote.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
	}

	private View field(Activity editor, int i, int id) {
		// Field rows begin at child index 2 of note_attach_layout, so i is the field's position in
		// the notebook.
		return ((LinearLayout) editor.findViewById(R.id.note_attach_layout)).getChildAt(i + 2).findViewById(id);
	}

	private DatePicker openDate(Activity editor, int i) {
		field(editor, i, R.id.text_edit_note_date).performClick();
		// Idling the main looper runs posted work before the latest dialog is read.
		ShadowLooper.idleMainLooper();
		// The DatePicker is the first child of the dialog's custom view container.
		return (DatePicker) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0);
	}

	private void pick(Activity editor, int i, File file) {
		field(editor, i, R.id.edit_note_picture_data).performClick();
		// Item 0 of the picture dialog is the choice that starts the gallery pick.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The result's data Uri is the gallery authority followed by the absolute file path, which
		// Gallery.query hands back as _data. The intent this returns must be an ACTION_PICK.
		Intent started = Host.answer(editor, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://host.gallery" + file.getPath())));
		assertEquals(Intent.ACTION_PICK, started.getAction());
	}

	private Cursor note(String where) {
		Cursor c = app.getContentResolver().query(SecretNote.Notes.CONTENT_URI, null, where, null, null);
		// Moved to the first match; callers pass a where clause that matches one note.
		c.moveToFirst();
		return c;
	}

	private String data(Cursor c, int i) throws Exception {
		String stored = c.getString(c.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_DATA[i]));
		// Field data is stored as Cryptograph ciphertext, so every read goes through decrypt.
		return crypto.decrypt(stored);
	}

	/** A composed note keeps its date, its picture copied into the box and its field data encrypted. */
	@Test
	public void composedNoteIsStoredEncryptedWithDateAndPicture() throws Exception {
		// The saved note lands in theme_id 1, and its rows are used as text (0), date (1), picture
		// (2) and text (3).
		SecretNoteEditNote editor = compose(0);
		((EditText) editor.findViewById(R.id.edit_note_name)).setText("card");
		((EditText) field(editor, 0, R.id.edit_note_field_data)).setText("1234");
		// DatePicker months are zero-based, so month 2 is March, and the field shows 2021-3-9
		// without zero padding.
		openDate(editor, 1).updateDate(2021, 2, 9);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("2021-3-9", ((TextView) field(editor, 1, R.id.text_edit_note_date)).getText().toString());
		File picked = image("DCIM/pick.png", 0);
		pick(editor, 2, picked);
		// The edit_note_picture_after view turns visible once a readable picture is picked.
		assertEquals(View.VISIBLE, field(editor, 2, R.id.edit_note_picture_after).getVisibility());
		((EditText) field(editor, 3, R.id.edit_note_field_data)).setText("hello");
		editor.findViewById(R.id.btn_edit_note_confirm).performClick();

		assertTrue(editor.isFinishing());
		Cursor c = note("note_name = 'card' AND theme_id = 1");
		String stored = c.getString(c.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_DATA[0]));
		// The raw column differs from the typed text, which shows it was encrypted.
		assertNotEquals("1234", stored);
		assertEquals("1234", crypto.decrypt(stored));
		assertEquals("2021-3-9", data(c, 1));
		assertEquals("hello", data(c, 3));
		// The date field is stored with type 2.
		assertEquals(2, c.getInt(c.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_TYPE[1])));
		String path = c.getString(c.getColumnIndex("photo_path"));
		// The decrypted picture field and the plain photo_path column hold the same box path.
		assertEquals(path, data(c, 2));
		assertTrue(path.startsWith(box.getPath() + "/") && path.endsWith(".png"));
		// After saving, the editor starts another activity for result, carrying the new row's _id.
		Intent detail = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(c.getInt(c.getColumnIndex("_id")), detail.getIntExtra("_id", 0));
		c.close();

		// The picture is copied by the started PhotoCopyService. The test runs that intent by
		// hand, after which the file at the saved path has the picked file's length.
		Intent copy = shadowOf(editor).getNextStartedService();
		assertEquals(PhotoCopyService.class.getName(), copy.getComponent().getClassName());
		Robolectric.buildIntentService(PhotoCopyService.class, copy).create().handleIntent();
		File copied = new File(path);
		assertEquals(picked.length(), copied.length());
		copied.delete();
	}

	/** Editing shows the note decrypted, reopens the date dialog on the stored date, and stores the change; a removed picture goes from the box. */
	@Test
	public void editedNoteIsShownDecryptedAndStored() throws Exception {
		// The note's stored picture; the test later checks that removing it in the editor deletes
		// this file.
		File stored = new File(box, "edit_note_test.png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", stored);
		ContentValues values = new ContentValues();
		values.put("note_name", "card");
		values.put("theme_id", 3);
		values.put(SecretNote.Notes.COLUMN_FIELD_NAME[0], "memo");
		// Field 0 is a date field (type 2) and field 1 a picture field (type 4). Both data columns
		// are encrypted, as the editor itself stores them.
		values.put(SecretNote.Notes.COLUMN_FIELD_TYPE[0], 2);
		values.put(SecretNote.Notes.COLUMN_FIELD_DATA[0], crypto.encrypt("2021-3-9"));
		values.put(SecretNote.Notes.COLUMN_FIELD_NAME[1], "photo");
		values.put(SecretNote.Notes.COLUMN_FIELD_TYPE[1], 4);
		values.put(SecretNote.Notes.COLUMN_FIELD_DATA[1], crypto.encrypt(stored.getPath()));
		// photo_path holds the same path unencrypted.
		values.put("photo_path", stored.getPath());
		int id = (int) ContentUris.parseId(app.getContentResolver().insert(SecretNote.Notes.CONTENT_URI, values));
		// These extras open the editor on the inserted note in notebook 3, instead of a blank
		// note.
		Intent intent = new Intent(app, SecretNoteEditNote.class).putExtra("editNote", true).putExtra("_id", id).putExtra("theme_id", 3).putExtra("theme_icon_type", 0);
		SecretNoteEditNote editor = Robolectric.buildActivity(SecretNoteEditNote.class, intent).setup().get();

		assertEquals("card", ((EditText) editor.findViewById(R.id.edit_note_name)).getText().toString());
		assertEquals(View.VISIBLE, field(editor, 1, R.id.edit_note_picture_after).getVisibility());
		DatePicker picker = openDate(editor, 0);
		assertEquals(2021, picker.getYear());
		// The stored 2021-3-9 reappears as month 2 because DatePicker months are zero-based.
		assertEquals(2, picker.getMonth());
		assertEquals(9, picker.getDayOfMonth());
		// Month 10 is November, so the saved text must read 2022-11-30.
		picker.updateDate(2022, 10, 30);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		pick(editor, 1, image("DCIM/new.png", 0));
		// Removing the picture after a fresh pick must leave the note with no picture at all,
		// neither the new one nor the old one.
		field(editor, 1, R.id.btn_del_pic).performClick();
		editor.findViewById(R.id.btn_edit_note_confirm).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals(id, shadowOf(editor).getResultIntent().getIntExtra("_id", 0));
		Cursor c = note("_id = " + id);
		assertEquals("2022-11-30", data(c, 0));
		assertNull(c.getString(c.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_DATA[1])));
		assertNull(c.getString(c.getColumnIndex("photo_path")));
		c.close();
		// Confirming with the picture removed deletes the old file from the box.
		assertFalse(stored.exists());

		// A second editor on the same intent now opens the note without a picture.
		ActivityController<SecretNoteEditNote> again = Robolectric.buildActivity(SecretNoteEditNote.class, intent).setup();
		pick(again.get(), 1, image("DCIM/new.png", 0));
		// recreate rebuilds the activity as on a configuration change. The picture picked before
		// it must survive, since the oversized pick afterwards is refused and yet a box path is
		// saved.
		again.recreate();
		// 20,972,544 bytes is just over the 20 MiB limit.
		pick(again.get(), 1, image("big.png", 20 * 1024 * 1024 + 1024));
		again.get().findViewById(R.id.btn_edit_note_confirm).performClick();
		c = note("_id = " + id);
		assertTrue(c.getString(c.getColumnIndex("photo_path")).startsWith(box.getPath() + "/"));
		c.close();
	}

	/** A note needs a name not yet taken in its notebook; emoji are taken back. */
	@Test
	public void rejectsEmptyOrTakenNameAndEmoji() throws Exception {
		// The editor is opened before the clashing notes are inserted, so the name check has to
		// query the table at confirm time.
		SecretNoteEditNote editor = compose(0);
		ContentValues values = new ContentValues();
		values.put("note_name", "card");
		values.put("theme_id", 1);
		app.getContentResolver().insert(SecretNote.Notes.CONTENT_URI, values);
		// The same name in notebook 2 must not block saving it in notebook 1.
		values.put("note_name", "bank");
		values.put("theme_id", 2);
		app.getContentResolver().insert(SecretNote.Notes.CONTENT_URI, values);
		EditText name = (EditText) editor.findViewById(R.id.edit_note_name);
		View confirm = editor.findViewById(R.id.btn_edit_note_confirm);
		confirm.performClick();
		assertEquals(editor.getString(R.string.no_title), ShadowToast.getTextOfLatestToast());
		name.setText("card");
		confirm.performClick();
		assertEquals(editor.getString(R.string.same_note_title), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());

		EditText text = (EditText) field(editor, 3, R.id.edit_note_field_data);
		text.setText("hi");
		// The appended surrogate pair lies outside the basic plane; the editor undoes the append
		// and shows a toast.
		text.getText().append("\uD83D\uDE00");
		assertEquals("hi", text.getText().toString());
		assertEquals(editor.getString(R.string.not_paste_emoji), ShadowToast.getTextOfLatestToast());
		text.setText("");
		// Back does not close the editor while the name field still holds text.
		editor.onBackPressed();
		assertFalse(editor.isFinishing());
		// bank is taken only in notebook 2, so saving in notebook 1 succeeds and yields exactly
		// one such row there.
		name.setText("bank");
		confirm.performClick();
		assertTrue(editor.isFinishing());
		Cursor c = note("theme_id = 1 AND note_name = 'bank'");
		assertEquals(1, c.getCount());
		c.close();
	}

	/** A picture over 20 MB is refused and one that can't be read as an image is reported; 20 MB is taken. */
	@Test
	public void rejectsTooBigOrUnreadablePicture() throws Exception {
		// With invalid image data disallowed, decoding the text-only file fails instead of
		// yielding a placeholder bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		SecretNoteEditNote editor = compose(0);
		View shown = field(editor, 2, R.id.edit_note_picture_after);
		// 1024 bytes over 20 MiB: refused with a toast, and the picture view stays hidden.
		pick(editor, 2, image("big.png", 20 * 1024 * 1024 + 1024));
		assertEquals(editor.getString(R.string.attach_image_maxsize), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, shown.getVisibility());

		File bad = new File(Environment.getExternalStorageDirectory(), "bad.png");
		FileOutputStream out = new FileOutputStream(bad);
		out.write("not an image".getBytes());
		out.close();
		// Unreadable content is reported in a dialog, not in a toast.
		pick(editor, 2, bad);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.attach_image_not_exist), shadowOf(alert).getMessage().toString());
		assertEquals(View.GONE, shown.getVisibility());

		// Exactly 20 * 1024 * 1024 bytes is accepted, so the limit is inclusive.
		pick(editor, 2, image("max.png", 20 * 1024 * 1024));
		assertEquals(View.VISIBLE, shown.getVisibility());
	}
}
