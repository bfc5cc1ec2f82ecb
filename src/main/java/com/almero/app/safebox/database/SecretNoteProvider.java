/*
 * Exposes a SQLite database of themes, notes and a settings row through Android's content-provider
 * operations, mapping each content URI to a table with a UriMatcher. Collection URIs act on a
 * whole table with the caller's selection, while id URIs put an _id condition taken from the
 * second path segment in front of it. The inner helper creates the schema and seed rows, and on
 * every open builds the insert helpers that insert() depends on, so the database must be opened
 * before inserting. Triggers on notes keep each theme's counters current, and the restore_notes
 * view is reachable only through query. Delete and update notify observers of the given URI; a
 * successful insert notifies with the new row's URI.
 */
package com.almero.app.safebox.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

public class SecretNoteProvider extends ContentProvider implements ContentProvider.PipeDataWriter<Cursor>{

    private static final String DATABASE_NAME = "secret_note.db";
    /**
     * Passed to the helper; when an existing file has a lower version, onUpgrade runs with this
     * value as newVersion, so raising it needs a matching case there.
     */
    private static final int DATABASE_VERSION = 10;

    /**
     * Match codes returned by uriMatcher: each plural code stands for a whole table and each _Id
     * code for one row of it; an unregistered URI yields NO_MATCH (-1).
     */
    private static final int Themes = 1;
    private static final int Theme_Id = 2;

    private static final int Notes = 3;
    private static final int Note_Id = 4;

    private static final int Setting = 5;
    private static final int Restore_Note = 6;

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI("com.almero.app.safebox", "themes",    Themes);
        // The # wildcard matches only a numeric segment, so themes/abc is NO_MATCH rather than
        // Theme_Id.
        uriMatcher.addURI("com.almero.app.safebox", "themes/#",  Theme_Id);

        uriMatcher.addURI("com.almero.app.safebox", "notes",    Notes);
        uriMatcher.addURI("com.almero.app.safebox", "notes/#", Note_Id);

        uriMatcher.addURI("com.almero.app.safebox", "settings",    Setting);
        // restore_notes has a case only in query; delete, update and insert leave it untouched.
        uriMatcher.addURI("com.almero.app.safebox", "restore_notes",    Restore_Note);
    }

    /**
     * Deletes from the table chosen by the URI and returns the row count. For an id URI the id is
     * ANDed in front of the caller's clause, e.g. notes/5 with where "note_name = ?" becomes "_id
     * = 5 AND note_name = ?", and whereArgs still bind only the caller's placeholders. Deleting
     * notes fires DEL_NOTES, so the owning theme loses one from note_count per deleted row.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        String finalWhere = null;

        final int match = uriMatcher.match(uri);
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (match) {
        case Themes: {
            count = db.delete("themes", where, whereArgs);
        } break;

        case Theme_Id: {
            finalWhere = "_id = " + uri.getPathSegments().get(1);
            if (where != null) {
                finalWhere = finalWhere + " AND " + where;
            }
            count = db.delete("themes", finalWhere, whereArgs);
        } break;
        case Notes: {
            count = db.delete("notes", where, whereArgs);
        } break;
        case Note_Id: {
            finalWhere = "_id = " + uri.getPathSegments().get(1);
            if (where != null) {
                finalWhere = finalWhere + " AND " + where;
            }
            count = db.delete("notes", finalWhere, whereArgs);
        } break;

        case Setting: {
            count = db.delete("settings", where, whereArgs);
        } break;

        // Unmatched URIs, restore_notes included, delete nothing and leave count at 0.
        default:
        }
        // Observers of this URI are told even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts a theme or a note and returns its row URI, or null for any other URI or a failed
     * insert. The values are copied so adding the timestamp leaves the caller's object unchanged.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        final int match = uriMatcher.match(uri);
        // Opening the database makes the helper run onOpen, which creates the insert helpers used
        // below; before the first open they are still null.
        mOpenHelper.getWritableDatabase();
        if(match == Themes) {
            ContentValues values;
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            // Milliseconds since the epoch, used only when the caller supplied none; a caller
            // passing theme_modified keeps its own value.
            Long now = Long.valueOf(System.currentTimeMillis());

            if (values.containsKey("theme_modified") == false) {
                values.put("theme_modified", now);
            }

            // InsertHelper returns -1 on failure; only a positive id produces a URI, otherwise
            // control falls through and null is returned.
            long rowId = mOpenHelper.themesInsert(values);
            if(rowId > 0) {
                Uri themeUri = ContentUris.withAppendedId(SecretNote.Themes.CONTENT_ID_URI_BASE, rowId);
                getContext().getContentResolver().notifyChange(themeUri, null);
                return themeUri;
            }
        }
        if(match == Notes) {
            ContentValues values;
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            Long now = Long.valueOf(System.currentTimeMillis());

            if (values.containsKey("note_modified") == false) {
                values.put("note_modified", now);
            }

            // Inserting a note fires INS_NOTES, which adds one to note_count of the theme whose
            // _id equals the note's theme_id.
            long rowId = mOpenHelper.notesInsert(values);

            if(rowId > 0) {
                Uri noteUri = ContentUris.withAppendedId(SecretNote.Notes.CONTENT_ID_URI_BASE, rowId);
                getContext().getContentResolver().notifyChange(noteUri, null);
                return noteUri;
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the file is created or upgraded on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        return false;
    }

    /**
     * Queries the matched table or view. An id URI adds _id through appendWhere, which
     * SQLiteQueryBuilder ANDs with the caller's selection, e.g. themes/3 with selection
     * "note_count > ?" gives WHERE (_id=3) AND (note_count > ?).
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        int match = uriMatcher.match(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (match) {
        case Themes:
        case Theme_Id:
            qb.setTables("themes");
            break;
        case Notes:
        case Note_Id:
            qb.setTables("notes");
            break;
        case Setting:
            qb.setTables("settings");
            break;
        case Restore_Note:
            qb.setTables("restore_notes");
            break;
        }

        // The first switch only picks a table; this one adds the row filter and rejects any URI
        // neither switch knows, so unknown URIs throw here instead of returning a cursor.
        switch(match) {
        case Themes:
        case Notes:
        case Setting:
        case Restore_Note:
            break;
        case Theme_Id:
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        case Note_Id:
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // No grouping or having; sortOrder is passed through, and null leaves row order to SQLite.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        return c;

    }

    /**
     * Updates the matched table with the same id handling as delete, e.g. notes/8 with no
     * selection updates only WHERE _id = 8, and returns the number of rows changed. URIs without a
     * case, restore_notes included, change nothing and return 0. Changing a note's theme_id here
     * leaves note_count as it is, since the triggers fire only on insert and delete.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = 0;

        String finalWhere = null;

        int match = uriMatcher.match(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch(match) {
        case Themes:
            count = db.update("themes", values, selection, selectionArgs);
            break;

        case Theme_Id:
            finalWhere = "_id = " + uri.getPathSegments().get(1);
            if (selection != null) {
                finalWhere = finalWhere + " AND " + selection;
            }
            count = db.update("themes", values, finalWhere, selectionArgs);
            break;
        case Notes:
            count = db.update("notes", values, selection, selectionArgs);
            break;

        case Note_Id:
            finalWhere = "_id = " + uri.getPathSegments().get(1);
            if (selection != null) {
                finalWhere = finalWhere + " AND " + selection;
            }
            count = db.update("notes", values, finalWhere, selectionArgs);
            break;
        case Setting:
            count = db.update("settings", values, selection, selectionArgs);
            break;
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Owns schema creation, upgrade and the two cached InsertHelpers; the provider reaches the
     * database only through it.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Bound to the database given to onOpen and replaced on each open; null until the first
         * open.
         */
        private DatabaseUtils.InsertHelper mNotesInserter;
        private DatabaseUtils.InsertHelper mThemesInserter;

        public long notesInsert(ContentValues values) {
            return mNotesInserter.insert(values);
        }

        public long themesInsert(ContentValues values) {
            return mThemesInserter.insert(values);
        }

        public DatabaseHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);

        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Recreated on every open so both helpers wrap the connection currently in use.
            mNotesInserter = new DatabaseUtils.InsertHelper(db, "notes");
            mThemesInserter = new DatabaseUtils.InsertHelper(db, "themes");
        }

        /**
         * Runs only when the file does not exist yet: creates three tables, a view and two
         * triggers, then seeds three themes and one settings row. The numbered field columns come
         * from SecretNote arrays indexed 0 to 9, so those arrays need at least ten entries or
         * building the SQL throws ArrayIndexOutOfBoundsException.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE themes (" +
                       "_id INTEGER PRIMARY KEY," +
                       "theme_name TEXT," +
                       "theme_icon_type INTEGER," +

                       SecretNote.Themes.COLUMN_FIELD_NAME[0] + " TEXT, " +
                       SecretNote.Themes.COLUMN_FIELD_TYPE[0] + " INTEGER DEFAULT 0, " +
                       SecretNote.Themes.COLUMN_FIELD_NAME[1] + " TEXT, " +
                       SecretNote.Themes.COLUMN_FIELD_TYPE[1] + " INTEGER DEFAULT 0, " +
                       SecretNote.Themes.COLUMN_FIELD_NAME[2] + " TEXT, " +
                       SecretNote.Themes.COLUMN_FIELD_TYPE[2] + " INTEGER DEFAULT 0, " +
                       SecretNote.Themes.COLUMN_FIELD_NAME[3] + " TEXT, " +
                       SecretNote.Themes.COLUMN_FIELD_TYPE[3] + " INTEGER DEFAULT 0, " +

                       SecretNote.Themes.COLUMN_FIELD_NAME[4] + " TEXT, " +
                       SecretNote.Themes.COLUMN_FIELD_TYPE[4] + " INTEGER DEFAULT 0, " +
                       SecretNote.Themes.COLUMN_FIELD_NAME[5] + " TEXT, " +
                       SecretNote.Themes.COLUMN_FIELD_TYPE[5] + " INTEGER DEFAULT 0, " +
                       SecretNote.Themes.COLUMN_FIELD_NAME[6] + " TEXT, " +
                       SecretNote.Themes.COLUMN_FIELD_TYPE[6] + " INTEGER DEFAULT 0, " +
                       SecretNote.Themes.COLUMN_FIELD_NAME[7] + " TEXT, " +
                       SecretNote.Themes.COLUMN_FIELD_TYPE[7] + " INTEGER DEFAULT 0, " +

                       SecretNote.Themes.COLUMN_FIELD_NAME[8] + " TEXT, " +
                       SecretNote.Themes.COLUMN_FIELD_TYPE[8] + " INTEGER DEFAULT 0, " +
                       SecretNote.Themes.COLUMN_FIELD_NAME[9] + " TEXT, " +
                       SecretNote.Themes.COLUMN_FIELD_TYPE[9] + " INTEGER DEFAULT 0, " +
                       "note_count INTEGER DEFAULT 0, " +
                       "theme_modified LONG" +
                       ");");

            // Each note has ten name/type/data column triples named by SecretNote.Notes arrays;
            // theme_id links it to a theme row for the triggers and the view.
            db.execSQL("CREATE TABLE notes (" +
                       "_id INTEGER PRIMARY KEY," +
                       "note_name TEXT, " +
                       "theme_id Integer, " +

                       SecretNote.Notes.COLUMN_FIELD_NAME[0] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_TYPE[0] + " INTEGER DEFAULT 0, " +
                       SecretNote.Notes.COLUMN_FIELD_DATA[0] + " TEXT, " +

                       SecretNote.Notes.COLUMN_FIELD_NAME[1] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_TYPE[1] + " INTEGER DEFAULT 0, " +
                       SecretNote.Notes.COLUMN_FIELD_DATA[1] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_NAME[2] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_TYPE[2] + " INTEGER DEFAULT 0, " +
                       SecretNote.Notes.COLUMN_FIELD_DATA[2] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_NAME[3] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_TYPE[3] + " INTEGER DEFAULT 0, " +
                       SecretNote.Notes.COLUMN_FIELD_DATA[3] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_NAME[4] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_TYPE[4] + " INTEGER DEFAULT 0, " +
                       SecretNote.Notes.COLUMN_FIELD_DATA[4] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_NAME[5] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_TYPE[5] + " INTEGER DEFAULT 0, " +
                       SecretNote.Notes.COLUMN_FIELD_DATA[5] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_NAME[6] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_TYPE[6] + " INTEGER DEFAULT 0, " +
                       SecretNote.Notes.COLUMN_FIELD_DATA[6] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_NAME[7] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_TYPE[7] + " INTEGER DEFAULT 0, " +
                       SecretNote.Notes.COLUMN_FIELD_DATA[7] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_NAME[8] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_TYPE[8] + " INTEGER DEFAULT 0, " +
                       SecretNote.Notes.COLUMN_FIELD_DATA[8] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_NAME[9] + " TEXT, " +
                       SecretNote.Notes.COLUMN_FIELD_TYPE[9] + " INTEGER DEFAULT 0, " +
                       SecretNote.Notes.COLUMN_FIELD_DATA[9] + " TEXT, " +

                       "photo_path TEXT, " +
                       "note_modified Long);");

            // The single seeded settings row has _id 1, so an update on the settings URI without a
            // selection changes that row.
            db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY, setting_path TEXT, " +
                       "setting_type INTEGER DEFAULT 0, setting_code TEXT, " +
                       "setting_sort_order INTEGER DEFAULT 0, " +
                       "setting_secret_mode_unlock INTEGER DEFAULT 0," +
                       "setting_secret_is_transfer INTEGER DEFAULT 0," +
                       "setting_secret_is_restore INTEGER DEFAULT 0);");
            // Notes joined with the name of their theme
            db.execSQL("CREATE VIEW restore_notes AS SELECT *, b.theme_name FROM notes a " +
                       "INNER JOIN themes b on a.theme_id = b._id");

            // Keep each theme's note count and modified time in step with its notes
            db.execSQL("CREATE TRIGGER INS_NOTES AFTER INSERT ON notes BEGIN " +
                       "UPDATE themes SET theme_modified = " +
                       "CAST(ROUND((julianday('now') - 2440587.5) * 86400000) AS INTEGER), note_count = " +
                       "(SELECT note_count FROM themes" +
                       " WHERE _id = new.theme_id) + 1 " +
                       "WHERE _id = new.theme_id; END;");

            // The julianday expression turns SQLite's current time into milliseconds since the
            // Unix epoch (2440587.5 is the epoch's Julian day, 86400000 ms per day), the same unit
            // as the System.currentTimeMillis values the provider writes. A deleted note whose
            // theme_id matches no theme updates no row.
            db.execSQL("CREATE TRIGGER DEL_NOTES AFTER DELETE ON notes BEGIN " +
                       "UPDATE themes SET theme_modified = " +
                       "CAST(ROUND((julianday('now') - 2440587.5) * 86400000) AS INTEGER), note_count = " +
                       "(SELECT note_count FROM themes" +
                       " WHERE _id = old.theme_id) - 1 " +
                       "WHERE _id = old.theme_id; END;");

            // Seed rows are positional and supply 25 values, one per themes column in declaration
            // order, so a column added to CREATE TABLE themes must also be added to each of them.
            db.execSQL("INSERT INTO themes VALUES(1, \"금융 수첩\",3, \"번호\",3," +
                       "\"날짜\",2,\"사진\",4,\"텍스트\",1," +
                       "0, \"\", 0, \"\", 0, \"\", 0, \"\", 0, \"\", 0, \"\", 0, " +
                       Long.valueOf(System.currentTimeMillis()) + ");");
            db.execSQL("INSERT INTO themes VALUES(2, \"로그인 수첩\",4, \"사이트 주소\",1," +
                       "\"아이디\",1,\"비밀번호\",1,\"메모\",1," +
                       "0, \"\", 0, \"\", 0, \"\", 0, \"\", 0, \"\", 0, \"\", 0, " +
                       Long.valueOf(System.currentTimeMillis()) + ");");
            db.execSQL("INSERT INTO themes VALUES(3, \"간단 메모\",0, \"메모\",1,\"사진\",4," +
                       "\"\", 0, \"\", 0," +
                       "0, \"\", 0, \"\", 0, \"\", 0, \"\", 0, \"\", 0, \"\", 0, " +
                       Long.valueOf(System.currentTimeMillis()) + ");");
            // Eight positional values for the eight settings columns.
            db.execSQL("INSERT INTO settings VALUES(1, \"\",0," +
                    " \"\",0, 0, 0, 0);");

        }

        /**
         * Acts only when moving from version 1 to 10; any other pair returns without touching the
         * schema, and SQLiteOpenHelper still records newVersion afterwards.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            switch(newVersion) {
            case 10:
                if(oldVersion == 1)
                    upgradeDB1to10(db);
            }
        }

        /**
         * Adds the unlock column inside a transaction. Any throwable is caught, so
         * setTransactionSuccessful is skipped and endTransaction rolls the ALTER back without the
         * error reaching the caller.
         */
        public void upgradeDB1to10(SQLiteDatabase db) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE settings ADD COLUMN " +
                        "setting_secret_mode_unlock INTEGER;");

                db.setTransactionSuccessful();
            } catch (Throwable th) {
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Drops the three tables and calls onCreate to rebuild and reseed them, discarding every
         * stored row.
         */
        public void initDB(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS notes");
            db.execSQL("DROP TABLE IF EXISTS themes");
            db.execSQL("DROP TABLE IF EXISTS settings");

            onCreate(db);
        }
    }

    /**
     * Assigned in onCreate; every query, insert, update and delete goes through it.
     */
    private DatabaseHelper mOpenHelper;

    @Override
    public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType,
            Bundle opts, Cursor args) {
    }

}
