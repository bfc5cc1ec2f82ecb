/*
 * Deletes image files from the app's image folder under the data directory, on the service's
 * worker thread. Three entry points queue a mode: delete a given list of paths, delete every entry
 * in the folder, or remove files the database no longer references, using paths from
 * Util.getAllPhotoPath. Removal of listed paths goes through delete, which skips missing files and
 * logs any exception.
 */
package com.almero.app.safebox.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.almero.app.safebox.util.Constants;
import com.almero.app.safebox.util.Util;

import java.io.File;
import java.util.ArrayList;

public class PhotoDeleteService extends IntentService {
	
	public static final String PARAM_MODE = "mode";
	public static final String PARAM_PATHS = "paths";
	
	public static final int MODE_NONE = 0;
	public static final int MODE_DELETE = 1;
	public static final int MODE_DELETE_ALL = 2;
	public static final int MODE_CLEAN = 3;
	
	private Context mContext;
	
	public static void deleteFiles(Context context, ArrayList<String> paths) {
		Intent intent = new Intent(context, PhotoDeleteService.class);
		intent.putExtra(PARAM_MODE, MODE_DELETE);
		intent.putStringArrayListExtra(PARAM_PATHS, paths);
		
		context.startService(intent);
	}
	
	public static void deleteAllFiles(Context context) {
		Intent intent = new Intent(context, PhotoDeleteService.class);
		intent.putExtra(PARAM_MODE, MODE_DELETE_ALL);
		context.startService(intent);
	}
	
	public static void clean(Context context) {
		Intent intent = new Intent(context, PhotoDeleteService.class);
		intent.putExtra(PARAM_MODE, MODE_CLEAN);
		context.startService(intent);
	}
	
	public PhotoDeleteService() {
		super(PhotoDeleteService.class.getName());
		setIntentRedelivery(true);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			// A missing mode defaults to MODE_NONE, which no case handles.
			int mode = intent.getIntExtra(PARAM_MODE, MODE_NONE);
			
			switch (mode) {
			case MODE_DELETE:
				ArrayList<String> paths = intent.getStringArrayListExtra(PARAM_PATHS);
				delete(paths);
				break;
			case MODE_DELETE_ALL:
				deleteAll();
				break;
			case MODE_CLEAN:
				clean();
				break;
			}
		}
	}
	
	private void clean() {
		// Full paths are built by plain concatenation of the data directory, the folder constant
		// and each file name, and database paths are matched against that same form.
		String path = Environment.getDataDirectory().getAbsolutePath() + Constants.SECRET_NOTE_IMAGE_DIR_PATH;
		String[] files_fs = new File(path).list();
		ArrayList<String> files_db = Util.getAllPhotoPath(mContext);
		
		if(files_fs != null && files_fs.length > 0) {
			if(files_db != null && files_db.size() > 0) {
				ArrayList<String> files_del = new ArrayList<String>();
				for(String file_s : files_fs) {
					boolean exist = false;
					for(String file_t : files_db) {
						// Matching ignores case, so a file on disk is kept when the database holds
						// the same path with different letter case.
						if(file_t.equalsIgnoreCase(path + file_s)) {
							exist = true;
						}
					}
					
					if(!exist) {
						files_del.add(path + file_s);
					}
				}
				
				if(files_del != null && files_del.size() > 0) {
					delete(files_del);
				}
			} else {
				// With no database paths at all, every file in the folder counts as unreferenced
				// and is removed; subdirectories are skipped.
				File[] files = new File(path).listFiles();
				for(File file : files) {
					if(!file.isDirectory()) {
						file.delete();
					}
				}
			}
		}
	}
	
	private void delete(ArrayList<String> paths) {
		try {
			// A null list throws here and is only logged. Any exception ends the loop, so the
			// remaining paths are not deleted.
			for(String path : paths) {
				if(path != null && path.length() > 0) {
					File file = new File(path);
					if(file != null && file.exists()) {
						file.delete();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void deleteAll() {
		String path = Environment.getDataDirectory().getAbsolutePath() + Constants.SECRET_NOTE_IMAGE_DIR_PATH;
		String[] files = new File(path).list();
		ArrayList<String> delete_files = new ArrayList<String>();
		if(files != null && files.length > 0) {
			for(String file : files) {
				// Directory names are added too; File.delete removes a directory only when it is
				// empty.
				delete_files.add(path + file);
			}
			
			delete(delete_files);
		}
	}
}
