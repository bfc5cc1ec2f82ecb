/*
 * Robolectric tests for the photo copy and delete services. Static helpers such as
 * PhotoCopyService.copy and PhotoDeleteService.clean start a service with an intent. The tests
 * take that intent from the application, build the service and run onHandleIntent on the test
 * thread. Files live in the S_Note folder under the data directory, and the photo_path values of
 * notes written through the provider decide which box files clean keeps.
 */
package com.almero.app.safebox.service;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;

import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoServicesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Folder that the copy and delete services work on in these tests.
	 */
	private final File box = new File(Environment.getDataDirectory() + "/safe_contents/S_Note/");
	/**
	 * Every file name a test may create in the box; all are deleted after each test, and names
	 * already gone make File.delete return false without failing.
	 */
	private final String[] names = { "svc_a.jpg", "svc_b.jpg", "svc_c.jpg", "svc_copy.jpg", "svc_missing.jpg" };

	@Before
	public void setUp() {
		// The box folder must exist before files are written into it.
		box.mkdirs();
		// The settings query reaches the provider before any note insert; the cursor is closed
		// unread.
		app.getContentResolver().query(SecretNote.Settings.CONTENT_URI, null, null, null, null).close();
	}

	@After
	public void tearDown() {
		for (String name : names) {
			new File(box, name).delete();
		}
	}

	private File file(File dir, String name, byte[] bytes) throws Exception {
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
		return f;
	}

	private void runCopy() {
		// Takes the intent that the last helper call started; onHandleIntent runs the work
		// synchronously on the test thread.
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildService(PhotoCopyService.class, intent).create().get().onHandleIntent(intent);
		// Idling the main looper runs work posted there, such as any toast, before the checks.
		ShadowLooper.idleMainLooper();
	}

	private void runDelete() {
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildService(PhotoDeleteService.class, intent).create().get().onHandleIntent(intent);
	}

	/** A picture is copied into the box byte for byte, with no failure toast. */
	@Test
	public void copiesIntoTheBox() throws Exception {
		// Forty thousand bytes of value 7, compared byte for byte after the copy.
		byte[] bytes = new byte[40000];
		Arrays.fill(bytes, (byte) 7);
		File src = file(app.getCacheDir(), "pick.jpg", bytes);
		File dst = new File(box, "svc_copy.jpg");
		PhotoCopyService.copy(app, src.getPath(), dst.getPath());
		runCopy();
		assertArrayEquals(bytes, Files.readAllBytes(dst.toPath()));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** A target folder that cannot take the file says not enough memory; a missing source says the copy failed. */
	@Test
	public void failedCopiesSaySo() throws Exception {
		File src = file(app.getCacheDir(), "pick.jpg", new byte[10]);
		// The target's none folder does not exist, so the copy cannot create the file there.
		PhotoCopyService.copy(app, src.getPath(), new File(box, "none/x.jpg").getPath());
		runCopy();
		assertEquals(app.getString(R.string.safebox_toast_not_enough_memory), ShadowToast.getTextOfLatestToast());
		PhotoCopyService.copy(app, new File(app.getCacheDir(), "gone.jpg").getPath(), new File(box, "svc_missing.jpg").getPath());
		runCopy();
		assertEquals(app.getString(R.string.safebox_toast_transfer_failed), ShadowToast.getTextOfLatestToast());
		// Each failure showed exactly one toast.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	/** Delete removes the given files, clean those no note holds (all when none does), delete all the rest. */
	@Test
	public void deleteCleanAndDeleteAll() throws Exception {
		File a = file(box, "svc_a.jpg", new byte[1]);
		File b = file(box, "svc_b.jpg", new byte[1]);
		// No note holds any photo yet, so clean removes both files.
		PhotoDeleteService.clean(app);
		runDelete();
		assertFalse(a.exists());
		assertFalse(b.exists());

		file(box, "svc_a.jpg", new byte[1]);
		file(box, "svc_b.jpg", new byte[1]);
		File c = file(box, "svc_c.jpg", new byte[1]);
		ContentValues note = new ContentValues();
		note.put("note_name", "card");
		note.put("theme_id", 1);
		// The note's photo_path holds a, so clean must keep it.
		note.put("photo_path", a.getPath());
		app.getContentResolver().insert(SecretNote.Notes.CONTENT_URI, note);
		// deleteFiles removes only the listed path, c; b stays.
		PhotoDeleteService.deleteFiles(app, new ArrayList<>(Arrays.asList(c.getPath())));
		runDelete();
		assertFalse(c.exists());
		assertTrue(b.exists());
		PhotoDeleteService.clean(app);
		runDelete();
		// b is held by no note and is removed; a is kept because the note holds it.
		assertFalse(b.exists());
		assertTrue(a.exists());
		PhotoDeleteService.deleteAllFiles(app);
		runDelete();
		// deleteAllFiles removes even the file a note holds.
		assertFalse(a.exists());
	}
}
