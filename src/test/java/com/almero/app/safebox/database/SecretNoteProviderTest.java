/*
 * Robolectric tests for the SecretNote content provider, run through the application's
 * ContentResolver. They cover the seeded rows of a new database, triggers that keep each
 * notebook's note_count and theme_modified in step with its notes, id URIs combined with where
 * clauses, refusal of unknown URIs, and the restore_notes join. The assertions assume the seeded
 * state at the start of each test; for example, a new notebook gets id 4.
 */
package com.almero.app.safebox.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SecretNoteProviderTest {

	private ContentResolver resolver;

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Inserts a note in the given notebook and returns its id URI, which later calls use to narrow
	 * to that row.
	 */
	private Uri note(String name, int themeId) {
		ContentValues values = new ContentValues();
		values.put("note_name", name);
		values.put("theme_id", themeId);
		return resolver.insert(SecretNote.Notes.CONTENT_URI, values);
	}

	private String one(Uri uri, String column) {
		Cursor c = resolver.query(uri, new String[] { column }, null, null, null);
		try {
			// Gives the first row's column as a string, or null when the query returns no rows;
			// the cursor is closed either way.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** A new database holds the three notebooks and one settings row with their defaults. */
	@Test
	public void seededThemesAndSettings() {
		// Sorted by _id, so the first row is notebook 1: note_count starts at 0 and field_type_3
		// at 4.
		Cursor themes = resolver.query(SecretNote.Themes.CONTENT_URI, new String[] { "_id", "note_count", "field_type_3" }, null, null, "_id");
		assertEquals(3, themes.getCount());
		themes.moveToFirst();
		assertEquals(0, themes.getInt(1));
		assertEquals(4, themes.getInt(2));
		themes.close();
		// The id URI for notebook 2 returns that row.
		assertEquals("2", one(ContentUris.withAppendedId(SecretNote.Themes.CONTENT_ID_URI_BASE, 2), "_id"));
		Cursor settings = resolver.query(SecretNote.Settings.CONTENT_URI, null, null, null, null);
		assertEquals(1, settings.getCount());
		settings.moveToFirst();
		// Sort order and restore flag both start at 0.
		assertEquals(0, settings.getInt(settings.getColumnIndex("setting_sort_order")));
		assertEquals(0, settings.getInt(settings.getColumnIndex("setting_secret_is_restore")));
		settings.close();
	}

	/** Inserting and deleting notes keeps their notebook's note_count and modified time in step, from the first call on. */
	@Test
	public void triggersKeepNoteCount() throws InterruptedException {
		// Inserting empty values still creates a notebook; with three seeded, its id is 4.
		Uri themeUri = resolver.insert(SecretNote.Themes.CONTENT_URI, new ContentValues());
		int theme = (int) ContentUris.parseId(themeUri);
		assertEquals(4, theme);
		// before is sampled after a 5 ms sleep, so a theme_modified at or after before was written
		// by the note insert below.
		Thread.sleep(5);
		long before = System.currentTimeMillis();
		Uri first = note("a", theme);
		long modified = Long.parseLong(one(themeUri, "theme_modified"));
		assertTrue(before <= modified && modified <= System.currentTimeMillis());
		note("b", theme);
		note("c", 1);
		// Notes a and b are in notebook 4 and c in notebook 1, so notebook 4 counts 2.
		assertEquals("2", one(themeUri, "note_count"));
		assertEquals(1, resolver.delete(first, null, null));
		assertEquals("1", one(themeUri, "note_count"));
		// Deleting by where removes only b, the last note of notebook 4, so its count drops to 0
		// while notebook 1 keeps the 1 from c.
		assertEquals(1, resolver.delete(SecretNote.Notes.CONTENT_URI, "theme_id = " + theme, null));
		assertEquals("0", one(themeUri, "note_count"));
		assertEquals("1", one(ContentUris.withAppendedId(SecretNote.Themes.CONTENT_ID_URI_BASE, 1), "note_count"));
	}

	/** An id in the URI narrows queries, updates and deletes to that row, together with a where. */
	@Test
	public void idUrisNarrowToOneRow() {
		Uri a = note("a", 2);
		note("b", 2);
		ContentValues values = new ContentValues();
		values.put("note_name", "renamed");
		// The id and the where are both applied: row a is not named b, so nothing is updated.
		assertEquals(0, resolver.update(a, values, "note_name = 'b'", null));
		assertEquals(1, resolver.update(a, values, null, null));
		assertEquals("renamed", one(a, "note_name"));
		// Row a is now named renamed, so the id plus this where match nothing and both notes
		// remain.
		assertEquals(0, resolver.delete(a, "note_name = 'a'", null));
		Cursor all = resolver.query(SecretNote.Notes.CONTENT_URI, null, null, null, null);
		assertEquals(2, all.getCount());
		all.close();
		values = new ContentValues();
		values.put("theme_name", "Bank");
		// Id URIs also narrow updates on notebooks.
		assertEquals(1, resolver.update(ContentUris.withAppendedId(SecretNote.Themes.CONTENT_ID_URI_BASE, 1), values, null, null));
		assertEquals("Bank", one(ContentUris.withAppendedId(SecretNote.Themes.CONTENT_ID_URI_BASE, 1), "theme_name"));
	}

	/** An unknown URI is refused: the query throws, insert gives null, update and delete touch nothing. */
	@Test
	public void unknownUri() {
		Uri unknown = Uri.parse("content://" + SecretNote.AUTHORITY + "/photos");
		try {
			// An unmatched path makes query throw IllegalArgumentException; fail runs only if it
			// returns.
			resolver.query(unknown, null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertNull(resolver.insert(unknown, new ContentValues()));
		// Inserting into settings also gives null; the tests change settings only by update.
		assertNull(resolver.insert(SecretNote.Settings.CONTENT_URI, new ContentValues()));
		assertEquals(0, resolver.update(unknown, new ContentValues(), null, null));
		assertEquals(0, resolver.delete(unknown, null, null));
	}

	/** The restore_notes view gives each note with its notebook's name, and leaves out orphans. */
	@Test
	public void restoreNotesJoinThemeName() {
		note("site", 2);
		// Notebook 9 does not exist, so orphan has no notebook to join.
		note("orphan", 9);
		Cursor c = resolver.query(SecretNote.RestoreNotes.CONTENT_URI, null, null, null, SecretNote.RestoreNotes.DEFAULT_SORT);
		// Only site is returned; the orphan is left out of the join.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("site", c.getString(c.getColumnIndex("note_name")));
		assertEquals(one(ContentUris.withAppendedId(SecretNote.Themes.CONTENT_ID_URI_BASE, 2), "theme_name"), c.getString(c.getColumnIndex("theme_name")));
		c.close();
	}
}
