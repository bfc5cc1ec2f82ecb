/*
 * Drives the restore screen under Robolectric from the lock answer to the end of a restore, then
 * checks the files, the notes left, the broadcasts and the dialogs. Each restore test seeds notes
 * through the content resolver with note(), opens the screen with open(), and starts the work with
 * start() or restore(). Those helpers click the restore button, confirm the dialog and hand the
 * queued RestoreService command over by hand. Results are read back from the external secret_note
 * folder, the notes count, the last broadcast and the services the app started.
 */
package com.almero.app.safebox.service;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.Button;

import com.almero.app.safebox.Host;
import com.almero.app.safebox.R;
import com.almero.app.safebox.activity.RestoreActivity;
import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.util.Cryptograph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Folder on external storage where a restore is expected to write each note's text file and
	 * picture copy.
	 */
	private final File out = new File(Environment.getExternalStorageDirectory(), "secret_note");

	@Before
	public void setUp() {
		Host.install("com.almero.action.FINGERSCAN_VERIFY_BACKUP");
		// The cursor is closed at once: only opening the settings table matters here, and no row
		// is read.
		app.getContentResolver().query(SecretNote.Settings.CONTENT_URI, null, null, null, null).close();
	}

	/**
	 * Memo data is stored exactly as passed, so callers pass encrypted text for a note that
	 * restores and plain text for one that cannot be decrypted. The photo field keeps the
	 * encrypted path, and photo_path keeps the plain one. A null picture is allowed: encrypt(null)
	 * gives null.
	 */
	private void note(String memo, String picture) throws Exception {
		Cryptograph crypto = new Cryptograph(app);
		ContentValues values = new ContentValues();
		values.put("note_name", "card");
		values.put("theme_id", 3);
		values.put("field_name_1", "Memo");
		values.put("field_type_1", 1);
		values.put("field_data_1", memo);
		values.put("field_name_2", "Photo");
		values.put("field_type_2", 4);
		values.put("field_data_2", crypto.encrypt(picture));
		values.put("photo_path", picture);
		app.getContentResolver().insert(SecretNote.Notes.CONTENT_URI, values);
	}

	/**
	 * setup() runs the activity through its start. Answering the lock request with lockResult then
	 * decides whether the screen stays open.
	 */
	private RestoreActivity open(int lockResult) {
		RestoreActivity activity = Robolectric.buildActivity(RestoreActivity.class, new Intent("com.almero.app.safebox.view.restore")).setup().get();
		assertEquals("com.almero.action.FINGERSCAN_VERIFY_BACKUP", Host.answer(activity, lockResult, null).getAction());
		return activity;
	}

	private void confirm(int button) {
		// Idling the main looper afterwards runs whatever the click posted before the caller
		// asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Throws IndexOutOfBoundsException if nothing has been broadcast yet.
		return sent.get(sent.size() - 1);
	}

	/** Hands the service's next command to it, as the host does. */
	private void handleNextCommand() {
		// Taking the started-service intent also removes it, so a later getNextStartedService sees
		// only what came after.
		Intent command = shadowOf(app).getNextStartedService();
		assertEquals(RestoreService.class.getName(), command.getComponent().getClassName());
		// onHandleIntent is called directly, so the command runs on the test thread before this
		// returns.
		Robolectric.buildService(RestoreService.class, command).create().get().onHandleIntent(command);
	}

	private RestoreThread start(RestoreActivity activity) {
		activity.findViewById(R.id.btn_restore_secretnote).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		// Fetched after the confirmation and before the command is handled, so the caller can join
		// the thread the command sets working.
		RestoreThread thread = RestoreThread.getInstance(app);
		handleNextCommand();
		return thread;
	}

	private void restore(RestoreActivity activity) throws Exception {
		// Waits at most 10 seconds. The looper is idled afterwards so dialogs and button text
		// posted back by the thread are in place for the asserts.
		start(activity).join(10000);
		ShadowLooper.idleMainLooper();
	}

	private int notes() {
		Cursor c = app.getContentResolver().query(SecretNote.Notes.CONTENT_URI, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/** After the lock, notes are written decrypted to /secret_note/ with their picture, deleted, and the completion dialog shows. */
	@Test
	public void restoresNotesToPlainFiles() throws Exception {
		// The picture sits inside the box folder, from which the restore copies it out.
		File box = new File(Environment.getDataDirectory() + "/safe_contents/S_Note/");
		box.mkdirs();
		File picture = new File(box, "restore_card.jpg");
		byte[] bytes = "jpeg bytes".getBytes(StandardCharsets.UTF_8);
		try (FileOutputStream stream = new FileOutputStream(picture)) {
			stream.write(bytes);
		}
		note(new Cryptograph(app).encrypt("PIN 1234"), picture.getPath());
		// A lock result other than RESULT_OK still lets the restore go ahead.
		RestoreActivity activity = open(31);
		restore(activity);
		// Removes the source only after the restore, so the byte check below can succeed only if
		// the export holds a copy.
		picture.delete();

		// Export names are the theme name, an underscore and the note name: here theme_id 3 and
		// "card" give "간단 메모_card".
		String themeName = "간단 메모";
		String text = new String(Files.readAllBytes(new File(out, themeName + "_card.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Theme Name : " + themeName + "\r\nNote Name : card\r\n"));
		// Lines end in CRLF, and the photo field shows the exported file name rather than the box
		// path.
		assertTrue(text, text.contains("Memo : PIN 1234\r\nPhoto : " + themeName + "_card.jpg\r\n"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(out, themeName + "_card.jpg").toPath()));
		assertEquals(0, notes());
		// A restore that succeeds asks PhotoDeleteService to delete all box pictures.
		assertEquals(PhotoDeleteService.MODE_DELETE_ALL, shadowOf(app).getNextStartedService().getIntExtra(PhotoDeleteService.PARAM_MODE, 0));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.restore_complete), shadowOf(done).getTitle().toString());
		assertEquals(app.getString(R.string.restored), ((Button) activity.findViewById(R.id.btn_restore_secretnote)).getText().toString());
	}

	/** A note that cannot be decrypted fails the restore: nothing is deleted and the button is offered again. */
	@Test
	public void failedRestoreKeepsNotes() throws Exception {
		// Plain text where the memo should be encrypted makes decryption fail.
		note("not-encrypted", null);
		RestoreActivity activity = open(RestoreActivity.RESULT_OK);
		restore(activity);
		assertEquals("com.almero.app.safebox.backup.fail", lastBroadcast().getAction());
		assertEquals(1, notes());
		Button button = (Button) activity.findViewById(R.id.btn_restore_secretnote);
		assertEquals(app.getString(R.string.restore), button.getText().toString());
		assertTrue(button.isEnabled());
		assertEquals(app.getString(R.string.snote_restore), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** A picture that cannot be written out fails the restore: the note and its box picture stay. */
	@Test
	public void failedPictureCopyKeepsNotes() throws Exception {
		File picture = new File(app.getFilesDir(), "card.jpg");
		Files.write(picture.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
		// A directory at the exact path of the picture copy makes writing that file fail.
		new File(out, "간단 메모_card.jpg").mkdirs();
		note(new Cryptograph(app).encrypt("PIN 1234"), picture.getPath());
		restore(open(RestoreActivity.RESULT_OK));
		assertEquals("com.almero.app.safebox.backup.fail", lastBroadcast().getAction());
		assertEquals(1, notes());
		// No service is started at all, so the delete-all request for box pictures is never made.
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Exit confirmed after the first note's file is written stops the restore as failed: every note and box picture stays. */
	@Test
	public void stoppedRestoreKeepsNotes() throws Exception {
		final CountDownLatch written = new CountDownLatch(1);
		final CountDownLatch exited = new CountDownLatch(1);
		// Blocks the restore thread inside its first media-scan broadcast, just after the first
		// note's file is written, until the test has confirmed exit.
		RestoreThread.getInstance(new ContextWrapper(app) {
			@Override
			public void sendBroadcast(Intent intent) {
				// Only the first scan waits, because the latch count drops to zero at once, so the
				// second note's broadcast passes straight through.
				if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && written.getCount() > 0) {
					written.countDown();
					try {
						exited.await();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				super.sendBroadcast(intent);
			}
		});
		Cryptograph crypto = new Cryptograph(app);
		note(crypto.encrypt("first"), null);
		note(crypto.encrypt("second"), null);
		RestoreActivity activity = open(RestoreActivity.RESULT_OK);
		RestoreThread thread = start(activity);
		written.await();
		activity.findViewById(R.id.btn_restore_exit).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		// Confirming exit queues another RestoreService command, and it has to be handled before
		// the thread is released.
		handleNextCommand();
		// Releasing the thread only now makes it go on after the stop has been requested.
		exited.countDown();
		thread.join(10000);
		assertEquals("com.almero.app.safebox.backup.fail", lastBroadcast().getAction());
		// Both notes remain, including the first, whose file was already written.
		assertEquals(2, notes());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** A media button broadcasts backup.start for its app; exit confirmed sends backup.stop and closes. */
	@Test
	public void mediaButtonStartsAndExitStops() {
		RestoreActivity activity = open(RestoreActivity.RESULT_OK);
		activity.findViewById(R.id.btn_restore_video).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("com.almero.app.safebox.backup.start", lastBroadcast().getAction());
		assertEquals("video", lastBroadcast().getStringExtra("app"));
		// While one media restore runs, the other media buttons are disabled.
		assertFalse(activity.findViewById(R.id.btn_restore_gallery).isEnabled());
		assertNull(shadowOf(app).getNextStartedService());

		activity.findViewById(R.id.btn_restore_exit).performClick();
		// The negative button leaves the screen open, and nothing is broadcast for the stop.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.btn_restore_exit).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals("com.almero.app.safebox.backup.stop", lastBroadcast().getAction());
		assertEquals("video", lastBroadcast().getStringExtra("app"));
		assertTrue(activity.isFinishing());
	}

	/** A refused lock closes the restore screen. */
	@Test
	public void refusedLockCloses() {
		// RESULT_CANCELED from the lock finishes the activity before any restore button is used.
		RestoreActivity activity = open(RestoreActivity.RESULT_CANCELED);
		assertTrue(activity.isFinishing());
	}
}
