package com.almero.app.safebox.util;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	/** The date string follows wday_month_day_year; file sizes are whole KiB, rounded down. */
	@Test
	public void dateStringAndFileSize() {
		assertEquals("Tue, Mar 5, 2024", Util.getDateOnlyString(RuntimeEnvironment.getApplication(), new GregorianCalendar(2024, Calendar.MARCH, 5, 12, 0).getTimeInMillis(), false));
		assertEquals(0, Util.getFileSize(1023));
		assertEquals(1, Util.getFileSize(1535));
		assertEquals(2, Util.getFileSize(2048));
	}

	/** Supplementary characters and the listed BMP symbols count as emoji; other text does not. */
	@Test
	public void emoji() {
		assertFalse(Util.hasEmoji("bank 123 은행 ~!@"));
		assertTrue(Util.hasEmoji("a\uD83D\uDE00"));
		assertTrue(Util.hasEmoji("love \u2764"));
		assertTrue(Util.hasEmoji("\u00A9"));
		assertFalse(Util.hasEmoji(""));
	}

	/** Folder, bucket id (case-blind), bucket and display names from a path. */
	@Test
	public void pathRules() {
		assertEquals("/sdcard/DCIM", Util.getPath("/sdcard/DCIM/a.jpg"));
		assertEquals("", Util.getPath("a.jpg"));
		assertEquals(Util.getBucketId("/sdcard/DCIM"), Util.getBucketId("/SDCard/dcim"));
		assertNotEquals(Util.getBucketId("/sdcard/DCIM"), Util.getBucketId("/sdcard/Pictures"));
		assertEquals("DCIM", Util.getBucketDisplayName("/sdcard/DCIM"));
		assertEquals("", Util.getBucketDisplayName("/sdcard/DCIM/"));
		assertEquals("DCIM", Util.getBucketDisplayName("DCIM"));
		assertEquals("a.jpg", Util.getDisplayName("/sdcard/DCIM/a.jpg"));
	}

	/** A picture within the asked size keeps 1; a larger one takes the larger rounded ratio. */
	@Test
	public void inSampleSize() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 1000;
		options.outHeight = 500;
		assertEquals(3, Util.calculateInSampleSize(options, 300, 300));
		assertEquals(1, Util.calculateInSampleSize(options, 1000, 500));
		options.outWidth = 300;
		options.outHeight = 1000;
		assertEquals(3, Util.calculateInSampleSize(options, 300, 300));
	}

	/** A copy must leave 80 MiB free: a file that would eat into it is refused and not left behind, and a file already there is kept. */
	@Test
	public void availableSizeKeeps80MiBFree() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File target = new File(dir, "copy.jpg");
		long room = dir.getFreeSpace() - 80L * 1024 * 1024;
		assertNull(Util.isAvailableSize(room + 1024 * 1024, target.getPath()));
		assertFalse(target.exists());
		assertEquals(target, Util.isAvailableSize(room - 1024 * 1024, target.getPath()));
		assertTrue(target.exists());
		assertNull(Util.isAvailableSize(room + 1024 * 1024, target.getPath()));
		assertTrue(target.exists());
		assertNull(Util.isAvailableSize(1, new File(dir, "none/copy.jpg").getPath()));
	}
}
