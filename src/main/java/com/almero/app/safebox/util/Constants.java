/*
 * Directory paths appended to the external storage root; restored files go under the restore path.
 */
package com.almero.app.safebox.util;

public class Constants {
	
	public static String SECRET_NOTE_IMAGE_DIR_PATH = "/safe_contents/S_Note/";
	public static String SECRET_NOTE_RESTORE_DIR_PATH = "/secret_note/";
	
}
