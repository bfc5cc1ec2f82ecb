/*
 * Main sort type codes 0 to 3 and a callback that returns the sub sort labels for a main type.
 */
package com.almero.app.safebox.util;

public class SkyWheelSortingPickerHelper {

	public interface OnMainChangedListener {
		String[] updateCurrentSubType(int CurrentMainType);
	}

	public static final int 	TYPE_MAIN_FILE 		= 0;
	public static final int		TYPE_MAIN_FROM		= 1;
	public static final int		TYPE_MAIN_APP 		= 2;
	public static final int 	TYPE_MAIN_TITLE 	= 3;
	
}
