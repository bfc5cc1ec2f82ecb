package com.almero.app.safebox.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Util {

	private static String KEY_FIRST_MAIN_ENTRANCE	= "key_first_main_entrance";
	private static String KEY_FIRST_NOTE_ENTRANCE	= "key_first_note_entrance";
	private static String KEY_PST_PASS_SET			= "key_pst_pass";

	// Emoji 로 취급할 BMP 영역의 코드 포인트 목록
	private static int[] EMOJI_ICON_CODE =
		{ 0xA9, 0xAE, 0x203C, 0x2049, 0x2122, 0x2139, 0x2198, 0x2199, 0x21A9,
			0x21AA, 0x231A, 0x231B, 0x23E9, 0x23EA, 0x23EB, 0x23EC, 0x23F0,
			0x23F3, 0x24C2, 0x25AA, 0x25AB, 0x25FB, 0x25FC, 0x25FD, 0x25FE,
			0x2600, 0x2601, 0x2611, 0x2614, 0x2615, 0x261D, 0x263A, 0x2648,
			0x2649, 0x264A, 0x264B, 0x264C, 0x264D, 0x264E, 0x264F, 0x2650,
			0x2651, 0x2652, 0x2653, 0x2666, 0x2668, 0x267B, 0x267F, 0x2693,
			0x26A0, 0x26A1, 0x26AA, 0x26AB, 0x26BD, 0x26BE, 0x26C4, 0x26C5,
			0x26CE, 0x26D4, 0x26EA, 0x26F2, 0x26F3, 0x26F5, 0x26FA, 0x26FD,
			0x2702, 0x2705, 0x2708, 0x2709, 0x270A, 0x270B, 0x270C, 0x270F,
			0x2712, 0x2714, 0x2716, 0x2728, 0x2733, 0x2734, 0x2744, 0x2747,
			0x274C, 0x274E, 0x2753, 0x2754, 0x2755, 0x2757, 0x2764, 0x2795,
			0x2796, 0x2797, 0x27A1, 0x27B0, 0x27BF, 0x2934, 0x2935, 0x2B05,
			0x2B06, 0x2B07, 0x2B1B, 0x2B1C, 0x2B50, 0x2B55, 0x3030, 0x303D,
			0x3297, 0x3299 };

	/**
	 * 날짜를 wday_month_day_year 포맷의 문자열로 반환한다.
	 *
	 * @param time 밀리 세컨드 단위의 시간 값
	 * @return 만들어진 포맷의 날짜 값
	 */
	public static String getDateOnlyString(Context context, long time,
			boolean isAbbr) {
		return DateFormat
		.format(context.getString(R.string.wday_month_day_year), time).toString();
	}

	/**
	 * 시간을 시스템 설정(12/24시간)에 맞는 포맷의 문자열로 반환한다.
	 *
	 * @param time 밀리 세컨드 단위의 시간 값
	 * @return 만들어진 포맷의 시간 값
	 */
	public static String getTimeString(Context context, long time,
			boolean isAbbr) {

		String timeformat;
        if (DateFormat.is24HourFormat(context))
        	timeformat = "kk:mm";
        else {
        	java.text.DateFormat timeformattemp = DateFormat.getTimeFormat(context);
        	// In 12-hour mode the locale's own time pattern is reused, so AM/PM placement follows
        	// the system locale.
        	timeformat = ((SimpleDateFormat)timeformattemp).toPattern();
        }

        return DateFormat.format(timeformat,time).toString();
	}

	/**
	 * 메인 최초 진입 여부를 반환한다.<p/>
	 * 저장된 값이 없을 경우 true를 반환한다.
	 * @param context
	 * @return
	 */
	public static boolean isFirstMainEntrance(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// A missing key counts as the first entrance, so a fresh install reports true until
		// setFirstMainEntrance stores a value.
		return pref.contains(KEY_FIRST_MAIN_ENTRANCE) ?
				pref.getBoolean(KEY_FIRST_MAIN_ENTRANCE, false) : true;
	}

	/**
	 * 메인 최초 진입 여부를 저장한다.
	 * @param context
	 * @param bSet
	 */
	public static void setFirstMainEntrance(Context context, boolean bSet) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean(KEY_FIRST_MAIN_ENTRANCE, bSet);

		// commit writes synchronously; its success result is not checked.
		editor.commit();
	}

	/**
	 * 노트 최초 진입 여부를 반환한다.<p/>
	 * 저장된 값이 없을 경우 true를 반환한다.
	 * @param context
	 * @return
	 */
	public static boolean isFirstNoteEntrance(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// Same rule as the main entrance: no stored value means true.
		return pref.contains(KEY_FIRST_NOTE_ENTRANCE) ?
				pref.getBoolean(KEY_FIRST_NOTE_ENTRANCE, false) : true;
	}

	/**
	 * 노트 최초 진입 여부를 저장한다.
	 * @param context
	 * @param bSet
	 */
	public static void setFirstNoteEntrance(Context context, boolean bSet) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean(KEY_FIRST_NOTE_ENTRANCE, bSet);

		editor.commit();
	}

	/**
	 * 패스워드 설정 여부를 가져온다. 저장된 값이 없으면 false.
	 * @param context
	 * @return
	 */
	public static boolean isPSTPassSet(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// A missing key gives false. The stored value is read only when the key exists, so the
		// default true is never returned.
		return pref.contains(KEY_PST_PASS_SET) ?
				pref.getBoolean(KEY_PST_PASS_SET, true) : false;
	}

	/**
	 * 패스워드 설정 여부를 저장한다.
	 * @param context
	 * @param bSet
	 */
	public static void setPSTPass(Context context, boolean bSet) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean(KEY_PST_PASS_SET, bSet);

		editor.commit();
	}

	// Bitmap의 사이즈를 줄이기 위한 inSampleSize 계산
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Images already within the requested size keep inSampleSize 1. Example: 1000x500 with a
		// 300x300 request gives heightRatio round(1.67)=2 and widthRatio round(3.33)=3, so 3.
		// Rounding means the result need not be a power of two.
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the larger ratio as inSampleSize value.
			inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	public static byte[] bitmapToByteArray( Bitmap image )
	{
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    // PNG is lossless, so the quality argument of 100 has no effect on the output.
	    image.compress( Bitmap.CompressFormat.PNG , 100, out) ;
	    byte[] byteArray = out.toByteArray();


	    return byteArray ;
	}

	public static Bitmap byteArrayToBitmap( byte[] byteArray )
	{
	    Bitmap bitmap = BitmapFactory.decodeByteArray( byteArray, 0, byteArray.length ) ;
	    return bitmap ;
	}

	// kb 단위로 변환한다.
	public static long getFileSize(long lSize){
		// Integer division truncates before BigDecimal sees the value, so 1535 bytes gives 1 and
		// anything under 1024 gives 0.
		BigDecimal kbSize = new BigDecimal(String.valueOf(lSize/1024)).setScale(0);

		return kbSize.longValue();
	}

	public static int getBitmapOfWidth(String fileName) {
		int result = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the header is read, so no pixel memory is allocated. The result is 0 only when
			// an exception is thrown; otherwise it is whatever decodeFile left in outWidth.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			result = options.outWidth;
		} catch(Exception e) {
			result = 0;
		}
		return result;
	}
	
	public static int getBitmapOfHeight(String fileName) {
		int result = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			result = options.outHeight;
		} catch(Exception e) {
			result = 0;
		}		
		return result;
	}

	public static String getPhotoPathByNoteId(Context context, int nId) {
		String fname;
		Cursor cursor = context.getContentResolver().query(
				SecretNote.Notes.CONTENT_URI,
				new String[] {
					"photo_path"
				},
				"_id =?",
				new String[] { String.valueOf(nId) },
				null);

		// Null when no row matches; the cursor is closed on both branches.
		if(cursor != null && cursor.moveToFirst()) {
			fname = cursor.getString(0);
			cursor.close();
		} else {
			if(cursor != null) {
				cursor.close();
			}
			fname = null;
		}
		return fname;
	}

	public static ArrayList<String> getPhotoPathByThemeId(Context context, String[] id) {
		ArrayList<String> list_fid = new ArrayList<String>();
		if(id != null && id.length > 0) {
			StringBuffer buf = new StringBuffer();
			buf.append("theme_id IN (");
			// One placeholder per id, e.g. 3 ids give "theme_id IN (?, ?, ?)", so the id array can
			// be passed as the selection arguments unchanged.
			for(int i = 0; i < id.length - 1; i++) {
				buf.append("?, ");
			}
			buf.append("?)");

			Cursor cursor = context.getContentResolver().query(
					SecretNote.Notes.CONTENT_URI,
					new String[] {
						"photo_path"
					},
					buf.toString(),
					id,
					null);

			if(cursor != null && cursor.moveToFirst()) {
				do {
					String fname = cursor.getString(0);
					if(fname != null && fname.length() > 0) {
						list_fid.add(fname);
					}
				} while (cursor.moveToNext());
			}
			if(cursor != null) {
				cursor.close();
			}
		} else {
			// A null or empty id array yields null, not an empty list; callers must check for it.
			list_fid = null;
		}
		return list_fid;
	}

	public static ArrayList<String> getAllPhotoPath(Context context) {
		ArrayList<String> list_fid = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(
				SecretNote.Notes.CONTENT_URI,
				new String[] {
					"photo_path"
				},
				"photo_path NOT NULL",
				null,
				null);

		if(cursor != null && cursor.moveToFirst()) {
			do {
				String fname = cursor.getString(0);
				if(fname != null && fname.length() > 0) {
					list_fid.add(fname);
				}
			} while (cursor.moveToNext());
		}
		if(cursor != null) {
			cursor.close();
		}

		// No paths found also yields null rather than an empty list.
		if(list_fid.size() <= 0) {
			list_fid = null;
		}
		return list_fid;
	}

	// 파일의 경로로부터 상위 디렉토리 추출.
	public static String getPath(String filePath) {
		// 입력된 파일경로에서 '/'요소를 찾는다.
		int pos = filePath.lastIndexOf('/');
		// No '/' gives "". For "/a/b.jpg" the result is "/a", and for "/x" it is "".
		if(pos < 0) {
			return "";
		}
		return filePath.substring(0, pos);
	}

	// 폴더의 BucketId 를 Hash 함수를 이용하여 추출한다.
	public static String getBucketId(String bucketPath) {
		String bucketId = String.valueOf(extractBucketId(bucketPath));
		return bucketId;
	}

	private static int extractBucketId(String path) {
		// Lowercasing first gives paths that differ only in case the same id. The hash may be
		// negative.
		return path.toLowerCase().hashCode();
	}

	// 폴더의 이름만 추출한다.
	public static String getBucketDisplayName(String bucketPath) {
		int pos = bucketPath.lastIndexOf('/');
		// With no '/' pos is -1, so the whole string is returned. A trailing '/' gives "".
		String bucketDisplayName = bucketPath.substring(pos+1);
		return bucketDisplayName;
	}

	public static String getDisplayName(String restorePath) {
		String displayName = extractFileName(restorePath);
		return displayName;
	}

	private static String extractFileName(String filePath){
		int pos = filePath.lastIndexOf('/');
		return filePath.substring(pos+1);
	}

	// 보조 평면 문자나 EMOJI_ICON_CODE 에 포함된 문자가 있으면 true
	public static boolean hasEmoji(CharSequence str) {
		int len = str.length();
		for (int i = 0; i < len; i++) {
			// At a high surrogate this yields the full supplementary code point and returns true
			// at once, so stepping i one char at a time is enough.
			int cp = Character.codePointAt(str, i);
			if (Character.isSupplementaryCodePoint(cp))
			{
				return true;
			}
			// Linear scan over the BMP list for each char; any match ends the search.
			for(int emoji : EMOJI_ICON_CODE){
				if (cp == emoji)
				{
				    return true;
				}
			}
		}

		return false;
	}

	public static File isAvailableSize(long srcFileSize, String filePath){

		File newDestFile = null;

		File file = new File(filePath);
		boolean created;
		try {
			created = file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return newDestFile;
		}

		// Keep 80 MiB (83,886,080 bytes) free after the copy. The file is created first because
		// getFreeSpace reports 0 for a path that does not exist yet. If the source does not fit,
		// the empty file made here is deleted again and null is returned, as on an IOException;
		// a file that was already there is kept.
		long destFreeSize = file.getFreeSpace() - (80 * 1024 * 1024); // 80M free
		if( srcFileSize > destFreeSize ) {
			if (created) {
				file.delete();
			}
		} else {
			newDestFile = file;
		}

		return newDestFile;
    }
}
