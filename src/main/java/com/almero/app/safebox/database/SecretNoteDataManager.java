/*
 * Holds notes and themes as plain records with public mutable fields, each holding ten field slots
 * to match SecretNote.field_num. The theme list adapter fills SecretThemeData from cursor rows,
 * and RestoreNoteData extends a note record with a theme name and a photo path.
 */
package com.almero.app.safebox.database;

public class SecretNoteDataManager {

    public static class SecretNoteData {
        /**
         * Each array starts with ten entries, so indexes 0 to 9 are valid without further
         * allocation.
         */
        public String[] mFieldData = {"", "", "", "", "", "", "", "", "", ""};
        public String[] mFieldName = {"", "", "", "", "", "", "", "", "", ""};
        public int[] mFieldType = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        public int mNote_Id = 0;
        public String mNote_name = "";
        public int mTheme_Id = 0;
        public long mModified = 0L;
    }
    
    public static class RestoreNoteData extends SecretNoteData {
        public String mTheme_name = null;
        public String mPhoto_path = null;
    }

    public static class SecretThemeData {
        public String[] mFieldName = {"", "", "", "", "", "", "", "", "", ""};
        public int[] mFieldType = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        public int mTheme_Id = 0;
        public String mTheme_name = "";
        public long mModified = 0L;
        public int mThemeIconType = 0;
        public int mNote_count = 0;
    }

}
