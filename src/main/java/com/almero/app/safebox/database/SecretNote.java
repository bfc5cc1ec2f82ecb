package com.almero.app.safebox.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This defines the provider's authority, URIs and column names for themes, notes, restore notes
 * and settings.
 */
public class SecretNote {
    public SecretNote() {
    }

    /**
     * Every CONTENT_URI below is built from this value. It must match the authority the provider
     * is registered under.
     */
    public static final String AUTHORITY = "com.almero.app.safebox";

    public static final int SECRET_NOTE_REQUEST = 111;
    public static final int NO_DATA = 0;
    
    /**
     * This is the length of every COLUMN_FIELD_* array and of the per-row arrays in
     * SecretNoteDataManager. Loops over fields run from 0 to field_num - 1, so changing it means
     * changing all of them.
     */
    public static final int field_num = 10;
    /**
     * These are the values stored in the field_type_N columns. The value 0, which the data classes
     * use as a default, is not among them.
     */
    public static final int field_type_TEXT = 1;
    public static final int field_type_DATE = 2;
    public static final int field_type_NUMBER = 3;
    public static final int field_type_PICTURE = 4;

    /**
     * Index i of the field arrays names column i + 1. For example, COLUMN_FIELD_NAME[0] is
     * field_name_1.
     */
    public static final class Themes implements BaseColumns {


        /**
         * The table name offered by this provider
         */
        public static final String TABLE_NAME = "themes";

        /*
         * URI definitions
         */

        /** The scheme part for this provider's URI */
        private static final String SCHEME = "content://";

        /** Path part for the Themes URI */
        private static final String PATH_THEMES = "/themes";

        /** Path part for the Theme ID URI */
        private static final String PATH_THEME_ID = "/themes/";

        /** The content:// style URL for this table */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_THEMES);

        /** The content URI base for a single theme. Callers must append a numeric theme id to this
         * Uri to retrieve a theme */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_THEME_ID);



        /*
         * Column definitions
         */

        /**
         * Column name for the name of the theme
         */
        public static final String COLUMN_THEME_NAME = "theme_name";

        /**
         * The adapter shows this value as the theme's note count.
         */
        public static final String COLUMN_NOTE_COUNT = "note_count";
        
        public static final String COLUMN_THEME_MODIFIED = "theme_modified";
        
        public static final String COLUMN_THEME_ICON_TYPE = "theme_icon_type";
        
        public static final String[] COLUMN_FIELD_NAME = {
            "field_name_1", "field_name_2", "field_name_3", "field_name_4",
            "field_name_5", "field_name_6", "field_name_7", "field_name_8",
            "field_name_9", "field_name_10"
        };
        
        public static final String[] COLUMN_FIELD_TYPE = {
            "field_type_1", "field_type_2", "field_type_3", "field_type_4",
            "field_type_5", "field_type_6", "field_type_7", "field_type_8",
            "field_type_9", "field_type_10"
        };

        /**
         * This class cannot be instantiated
         */
        private Themes() {
        }
    }

    /**
     * Field column names are the same as in Themes, plus field_data_N for the values.
     */
    public static final class Notes  implements BaseColumns {

        /**
         * The table name offered by this provider
         */
        public static final String TABLE_NAME = "notes";

        /*
         * URI definitions
         */

        /** The scheme part for this provider's URI */
        private static final String SCHEME = "content://";

        /** Path part for the Notes URI */
        private static final String PATH_NOTES = "/notes";

        /** Path part for the Note ID URI */
        private static final String PATH_NOTE_ID = "/notes/";

        /** The content:// style URL for this table */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_NOTES);

        /** The content URI base for a single note. Callers must append a numeric note id to this
         * Uri to retrieve a note */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_NOTE_ID);



        /*
         * Column definitions
         */

        /**
         * Column name for the name of the note
         */
        public static final String COLUMN_NOTE_NAME = "note_name";

        /**
         * This holds the owning Themes._ID. The adapter deletes a theme's notes through this
         * column.
         */
        public static final String COLUMN_THEME_ID = "theme_id";
        public static final String[] COLUMN_FIELD_NAME = {
            "field_name_1", "field_name_2", "field_name_3", "field_name_4",
            "field_name_5", "field_name_6", "field_name_7", "field_name_8",
            "field_name_9", "field_name_10"
        };
        public static final String[] COLUMN_FIELD_TYPE = {
            "field_type_1", "field_type_2", "field_type_3", "field_type_4",
            "field_type_5", "field_type_6", "field_type_7", "field_type_8",
            "field_type_9", "field_type_10"
        };
        public static final String[] COLUMN_FIELD_DATA = {
            "field_data_1", "field_data_2", "field_data_3", "field_data_4",
            "field_data_5", "field_data_6", "field_data_7", "field_data_8",
            "field_data_9", "field_data_10"
        };
        public static final String COLUMN_PHOTO_PATH = "photo_path";

        public static final String COLUMN_NOTE_MODIFIED = "note_modified";

        /**
         * The sort orders for this table
         */
        public static final String DEFAULT_SORT_ASC_TEXT = COLUMN_NOTE_NAME + " COLLATE LOCALIZED ASC, " + COLUMN_NOTE_MODIFIED + " DESC";
        /**
         * Both text orders break ties between names by most recently modified first. COLLATE
         * LOCALIZED is Android's locale-aware SQLite collation.
         */
        public static final String DEFAULT_SORT_DESC_TEXT = COLUMN_NOTE_NAME + " COLLATE LOCALIZED DESC, " + COLUMN_NOTE_MODIFIED + " DESC";
        public static final String DEFAULT_SORT_ASC_ORDER = COLUMN_NOTE_MODIFIED + " ASC";
        public static final String DEFAULT_SORT_DESC_ORDER = COLUMN_NOTE_MODIFIED + " DESC";
        /**
         * This class cannot be instantiated
         */
        private Notes() {
        }
    }
    
    /**
     * The default sort uses Notes.COLUMN_THEME_ID, so restore rows come back grouped by theme.
     */
    public static final class RestoreNotes  implements BaseColumns {
        public static final String TABLE_NAME = "restore_notes";

        /*
         * URI definitions
         */

        /** The scheme part for this provider's URI */
        private static final String SCHEME = "content://";

        /** Path part for the restore notes URI */
        private static final String PATH_RESTORE_NOTES = "/restore_notes";

        /** Path part for the restore note ID URI */
        private static final String PATH_RESTORE_NOTE_ID = "/restore_notes/";

        /** The content:// style URL for this table */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_RESTORE_NOTES);

        /** The content URI base for a single note. Callers must append a numeric note id to this
         * Uri to retrieve a note */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_RESTORE_NOTE_ID);
        
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT = Notes.COLUMN_THEME_ID + " ASC";
        
        private RestoreNotes() {
        }
    }

    public static final class Settings  implements BaseColumns {

        /**
         * The table name offered by this provider
         */
        public static final String TABLE_NAME = "settings";

        /*
         * URI definitions
         */

        /** The scheme part for this provider's URI */
        private static final String SCHEME = "content://";

        /** Path part for the Settings URI */
        private static final String PATH_SETTINGS = "/settings";

        /** Path part for the Setting ID URI */
        private static final String PATH_SETTING_ID = "/settings/";

        /** The content:// style URL for this table */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SETTINGS);

        /** The content URI base for a single setting. Callers must append a numeric id to this
         * Uri to retrieve a setting */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_SETTING_ID);

        /*
         * Column definitions
         */

        public static final String COLUMN_TYPE = "setting_type";

        /**
         * The constant is COLUMN_KEY, but the column it names is setting_path.
         */
        public static final String COLUMN_KEY = "setting_path";
        
        public static final String COLUMN_CODE = "setting_code";
        
        public static final String COLUMN_SORTORDER = "setting_sort_order";
        
        public static final String COLUMN_SECRET_MODE_UNLOCK = "setting_secret_mode_unlock";
        public static final String COLUMN_SECRET_IS_TRANSFER = "setting_secret_is_transfer";
        public static final String COLUMN_SECRET_IS_RESTORE = "setting_secret_is_restore";

        /**
         * This class cannot be instantiated
         */
        private Settings() {
        }
    }
}
