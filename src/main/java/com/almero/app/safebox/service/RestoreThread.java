/*
 * Reads every note from the restore content URI in ascending theme_id order, decrypts its
 * non-empty fields and writes each note as a UTF-8 text file under the restore directory on
 * external storage, copying a picture field's file beside it. A failure in any note only sets a
 * shared failure flag and the loop goes on. cancel() stops the loop after the current note. When
 * the run ends, an ok or fail action is broadcast with an "app" extra, and only on success are all
 * rows of the notes URI and all photo files deleted. Callers obtain the thread through
 * getInstance, and the singleton is cleared when run finishes.
 */
package com.almero.app.safebox.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;

import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.database.SecretNoteDataManager;
import com.almero.app.safebox.util.Constants;
import com.almero.app.safebox.util.Cryptograph;
import com.almero.app.safebox.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class RestoreThread extends Thread {

	/**
	 * Names longer than this many characters, counted after special letters are removed, are
	 * replaced by a numbered placeholder in checkFileNameLength.
	 */
	private final int MAX_FILE_NAME_SIZE = 200;
	/**
	 * Appended to every text file name; checkFileNameLength also uses it when it probes for a free
	 * placeholder name.
	 */
	private final String EXT_FILE = ".txt"; 
	private final String PREFIX_IMPERFECT_FILE = "Imperfect_File_";

	/**
	 * Action broadcast when the run ends with the failure flag unset; RESTORE_FAIL is sent
	 * otherwise.
	 */
	private final String RESTORE_OK = "com.almero.app.safebox.backup.ok";
	private final String RESTORE_FAIL = "com.almero.app.safebox.backup.fail";

	private Context 	mContext;
	/**
	 * Cleared at the end of run so the next getInstance builds a new Thread, because a Java Thread
	 * can be started only once.
	 */
	static RestoreThread mThread = null;

	/**
	 * Sticky for the whole run: any failure turns the final broadcast into RESTORE_FAIL and skips
	 * deleting the source notes.
	 */
	private boolean mHasFail = false;
	/**
	 * Volatile so a cancel() made on another thread is seen by the loop in run.
	 */
	private volatile boolean mIsRunning = false;

	Cryptograph  mCrypto;

	private RestoreThread(Context context) {
		mContext = context;
		mCrypto = new Cryptograph(mContext);
	}

	/**
	 * Synchronized so concurrent callers share one instance; the Context given by the first caller
	 * is kept and later ones are ignored.
	 */
	static synchronized public RestoreThread getInstance(Context context) {
		if (mThread == null) {
			mThread = new RestoreThread(context);
			mThread.setDaemon(true);
		}

		return mThread;
	}

	/**
	 * Checked only after each note has been processed, so the current note finishes, and a
	 * cancelled run is reported as a failure.
	 */
	public void cancel() {
		mIsRunning = false;
	}

	/**
	 * Executes the task in the background. Will be called on the 
	 * background thread.
	 */
	@Override
	public void run() {

		mIsRunning = true;

		Cursor cursor = null;

		try {
			if (mCrypto == null) {
				mHasFail = true;
				return;
			}

			Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);

			// All columns, no selection; ascending theme_id sort.
			cursor = mContext.getContentResolver().query(SecretNote.RestoreNotes.CONTENT_URI, 
					null, 
					null, 
					null, 
					"theme_id ASC");

			// A null or empty cursor skips the loop with the flag unset, so the success branch
			// still runs and deletes the notes.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					try {
						// An exception here fails only this note and the loop moves on to the next
						// row.
						process(cursor);
					} catch (Exception e) {
						mHasFail = true;
					}

					if (!mIsRunning) {
						mHasFail = true;
						return;
					}

				} while (cursor.moveToNext());
			}

			// The finally block still runs after this return and sends the broadcast.
			return;
		} catch(Exception e) {
			mHasFail = true;

		} finally { 
			if (cursor != null) {
				cursor.close();
			}

			String act;

			// Source rows and photos are deleted only when every note was written without a
			// failure.
			if (mHasFail) {
				act = RESTORE_FAIL;

			} else {
				act = RESTORE_OK; 
				mContext.getContentResolver().delete(SecretNote.Notes.CONTENT_URI, null, null);
				PhotoDeleteService.deleteAllFiles(mContext);

			}

			Intent intent = new Intent(act);
			intent.putExtra("app", "secretNote");
			mContext.sendBroadcast(intent);

			mIsRunning = false;
			mThread = null;
		}
	}

	/**
	 * Copies one cursor row into a RestoreNoteData. Field name and type are read only for fields
	 * with non-empty data. For a picture field the decrypted data is the source photo path, and it
	 * is replaced by theme_note plus the extension of the photo_path column. Example: theme
	 * "Bank", note "Card", photo_path ending "a.jpg" gives destination "Bank_Card.jpg". If several
	 * fields are pictures, the last one sets the source and destination.
	 */
	private void process(Cursor cursor) throws Exception {


		String photoSrc = null;
		String photoDst = null;


		SecretNoteDataManager.RestoreNoteData data = new SecretNoteDataManager.RestoreNoteData();

		data.mNote_Id = cursor.getInt(cursor.getColumnIndex("_id"));		// Note Id
		data.mNote_name = cursor.getString(cursor.getColumnIndex("note_name"));	// Note Name

		data.mTheme_Id = cursor.getInt(cursor.getColumnIndex("theme_id"));	// Theme Id

		data.mTheme_name = cursor.getString(cursor.getColumnIndex("theme_name"));	// Theme Name

		data.mPhoto_path = cursor.getString(cursor.getColumnIndex("photo_path")); // Photo Path

		// Field Data ...
		for (int i = 0; i< SecretNote.field_num; i++) {

			String fieldData = cursor.getString(cursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_DATA[i]));

			if (fieldData != null && fieldData.length() > 0) {

				data.mFieldData[i] = mCrypto.decrypt(fieldData);
				data.mFieldName[i] =cursor.getString(cursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_NAME[i])); 
				data.mFieldType[i] = cursor.getInt(cursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_TYPE[i]));

				// photo field
				if (data.mFieldType[i] == SecretNote.field_type_PICTURE) {
					String photo_path = data.mPhoto_path;
					// The extension keeps its leading dot, e.g. ".jpg".
					int lastIndex = photo_path.lastIndexOf(".");
                    String ext = photo_path.substring(lastIndex);

					photoSrc = data.mFieldData[i];

					// From here the text file lists this destination name in place of the source
					// path.
					data.mFieldData[i] = data.mTheme_name + "_" + data.mNote_name + ext;
					photoDst = data.mFieldData[i];

				}

			}
		}


		/** Text 파일 및 photo_file 파일 생성  */

		restoreFile(data, photoSrc, photoDst);

	}


	/**
	 * The text file is written first and sets the flag itself on failure. The photo is copied only
	 * when both paths are non-empty. Example: "Bank_Card.jpg" splits at its last dot into
	 * "Bank_Card", which is sanitized, and ".jpg", which is kept.
	 */
	private void restoreFile(SecretNoteDataManager.RestoreNoteData data, String photo_src, String photo_dst) {

		String content = makeTextFile(data);
		String fileName = verifyFileName(data.mTheme_name + "_" + data.mNote_name);

		restoreTextFile(fileName, content);

		if (photo_src != null && photo_src.length() > 0 && photo_dst != null && photo_dst.length() > 0) {

			try {

				int dot = photo_dst.lastIndexOf(".");
				String restore_photo_path = Environment.getExternalStorageDirectory() + 
						Constants.SECRET_NOTE_RESTORE_DIR_PATH + verifyFileName(photo_dst.substring(0, dot)) + photo_dst.substring(dot);

				// False means no room for the file or a failed copy.
				if (!restorePhotoFile(photo_src, restore_photo_path)) {
					mHasFail = true;
				}

			} catch (IOException e) {
				// An IOException can reach here from the stream closes in restorePhotoFile's
				// finally block.
				e.printStackTrace();
				mHasFail = true;
			}
		}
	}





	/**
	 * Builds CRLF-separated lines: theme, note, a blank line, then "name : data" for each
	 * non-empty field, e.g. "Theme Name : Bank", "Note Name : Card", "", "PIN : 1234".
	 */
	private final String makeTextFile(SecretNoteDataManager.RestoreNoteData data) {
		StringBuffer buff = new StringBuffer();
		buff.append("Theme Name").append(" : ").append(data.mTheme_name).append("\r\n")
		.append("Note Name").append(" : ").append(data.mNote_name).append("\r\n")
		.append("\r\n");

		for (int i = 0; i< SecretNote.field_num; i++) {

			String fieldData = data.mFieldData[i];
			if (fieldData != null && fieldData.length() > 0) {
				buff.append(data.mFieldName[i]).append(" : ").append(fieldData).append("\r\n");
			}
		}


		return buff.toString();
	}

	public String removeSpecialLetters(String targetString){

		// Character class holding backslash, slash, colon, asterisk, question mark, double quote,
		// less-than, greater-than and pipe.
		final String match = "[\\\\/:*?\"<>|]";

		targetString = targetString.replaceAll(match, "");

		return targetString;
	}

	/**
	 * For names over the limit, probes Imperfect_File_1.txt, _2 and so on, and returns the first
	 * missing name without its extension. Example: a 250-character name where _1 exists and _2
	 * does not gives "Imperfect_File_2". The probe always uses the .txt name, also when naming a
	 * photo.
	 */
	public String checkFileNameLength(String fileNanme) {

		String p = Environment.getExternalStorageDirectory() + Constants.SECRET_NOTE_RESTORE_DIR_PATH;

		if (fileNanme != null) {

			if (fileNanme.length() > MAX_FILE_NAME_SIZE) {
				// 파일이름에 숫자를 붙여 파일 이름을 정함
				int i = 1;
				while (true) {
					File f = new File (p + PREFIX_IMPERFECT_FILE + String.valueOf(i) + EXT_FILE);

					if (!f.exists()) {
						break;
					}
					i++;
				}

				return PREFIX_IMPERFECT_FILE + String.valueOf(i);

			}
		}

		return fileNanme;

	}

	/**
	 * Special letters are removed first, so the length limit applies to the cleaned name.
	 */
	public String verifyFileName(String filename) {
		String s = filename;

		s = removeSpecialLetters(s);
		s = checkFileNameLength(s);

		return s;
	}

	/**
	 * Creates the restore directory if it is missing and overwrites any file of the same name. On
	 * success it asks the media scanner to index the new file.
	 */
	private boolean restoreTextFile(String fileName, String content) {
		String p = Environment.getExternalStorageDirectory() + Constants.SECRET_NOTE_RESTORE_DIR_PATH;

		File f = new File(p);
		if (!f.exists()) {
			f.mkdirs();
		}

		File file = new File(p + "/" + fileName + EXT_FILE);

		FileOutputStream fos;
		BufferedWriter buf;

		try {
			fos = new FileOutputStream(file);
			buf = new BufferedWriter(new OutputStreamWriter(fos, "UTF8"));

			buf.write(content);
			// Closing the writer flushes the buffered text to the file.
			buf.close();
			fos.close();

		} catch (IOException e) {
			mHasFail = true;
			return false;
		}

		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(file));
		mContext.sendBroadcast(intent);

		return true;
	}


	/**
	 * A null from Util.isAvailableSize ends the call with false before any stream opens. The file
	 * is copied in 1024-byte chunks, and any exception during the copy also returns false. The
	 * streams are closed on the success path and again in finally, where an IOException from close
	 * is passed up to the caller.
	 */
	public boolean restorePhotoFile(String fromPath,
									String toPath) throws IOException {
		InputStream in = null;
		OutputStream out = null;

		try {
			File fromFile = new File(fromPath);
			long size = fromFile.length();

			File toFile = Util.isAvailableSize(size, toPath);
			if (toFile == null) {
				return false;
			}
			
			in = new FileInputStream(fromFile);
			out = new FileOutputStream(toFile);

			byte[] buff = new byte[1024];
			int read = 0;

			// read returns -1 at end of file, which ends the loop.
			while ((read = in.read(buff)) > 0) {
				out.write(buff, 0, read);
			}
			
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.fromFile(toFile));
			mContext.sendBroadcast(intent);
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;

		} finally {

			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}

		}

	}
}
