/*
 * Copies one file to another path on the service's worker thread, keeping a static transfer state
 * that other code can change to cancel the copy. copy starts a polling thread that waits until the
 * state leaves TRANSFER_ING and then releases a latch. The copy blocks on that latch before
 * reporting. Failures reach the user as toasts through a Handler bound to the thread that created
 * the service.
 */
package com.almero.app.safebox.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.almero.app.safebox.R;
import com.almero.app.safebox.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.CountDownLatch;

public class PhotoCopyService extends IntentService {
	
	public static final String EXTRA_KEY_MODE = "MODE";
	public static final String EXTRA_KEY_SRC = "SRC";
	public static final String EXTRA_KEY_DST = "DST";
	
	public static final int MODE_NONE = 0;
	public static final int MODE_COPY = 1;
	public static final int MODE_MOVE = 2;
	
	public static int mServiceState = MODE_NONE;
	
	public static final int TRANSFER_IDLE = 0;
	public static final int TRANSFER_ING = 1;
	public static final int TRANSFER_SUCCESS = 2;
	public static final int TRANSFER_CANCEL = 3;
	public static final int TRANSFER_OUT_OF_MEMORY = 4;
	public static final int TRANSFER_EXCEPTION = 5;
	
	public static final int COPY_RESULT_SUCCESS = 0;
	public static final int COPY_RESULT_CANCEL = 1;
	public static final int COPY_RESULT_OUT_OF_MEMORY = 2;
	public static final int COPY_RESULT_EXCEPTION = 3;
	
	/**
	 * Static, and read through synchronized static accessors, so other components and threads see
	 * the same value. Setting anything other than TRANSFER_ING stops the copy loop after its
	 * current chunk.
	 */
	public static int mTransferState = 0;
	
	private Context mContext;
	private long mFileSize;
	private long mProgressSize;
	
	private CountDownLatch mLatch;
	
	/**
	 * Handler() binds to the looper of the creating thread, which for a service is the main
	 * thread, so toasts are shown there rather than on the onHandleIntent worker.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TRANSFER_SUCCESS:
				Toast.makeText(mContext, R.string.safebox_toast_import_ended, Toast.LENGTH_SHORT).show();
				break;
			case TRANSFER_CANCEL:
				Toast.makeText(mContext, R.string.safebox_toast_transfer_canceled, Toast.LENGTH_SHORT).show();
				break;
			case TRANSFER_OUT_OF_MEMORY:
				Toast.makeText(mContext, R.string.safebox_toast_not_enough_memory, Toast.LENGTH_SHORT).show();
				break;
			case TRANSFER_EXCEPTION:
				Toast.makeText(mContext, R.string.safebox_toast_transfer_failed, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	public static void copy(Context context, String src, String dst) {
		Intent intent = new Intent(context, PhotoCopyService.class);
		intent.putExtra(EXTRA_KEY_MODE, MODE_COPY);
		intent.putExtra(EXTRA_KEY_SRC, src);
		intent.putExtra(EXTRA_KEY_DST, dst);
		context.startService(intent);
	}
	
	public PhotoCopyService() {
		super(PhotoCopyService.class.getName());
		// With redelivery on, if the process dies before onHandleIntent returns, the system
		// restarts the service and delivers the same intent again.
		setIntentRedelivery(true);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mTransferState = TRANSFER_IDLE;
		mContext = getApplicationContext();
		mLatch = new CountDownLatch(1);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	
		if(intent != null) {
			int mode = intent.getExtras().getInt(EXTRA_KEY_MODE);
			String src_path = intent.getExtras().getString(EXTRA_KEY_SRC);
			String dst_path = intent.getExtras().getString(EXTRA_KEY_DST);
			
			switch (mode) {
			case MODE_COPY:
				copy(src_path, dst_path);
				break;
			}
		}
	}

	public void copy(String src_path, String dst_path) {
		setTransferState(TRANSFER_ING);
		
		// The polling thread ends once the state leaves TRANSFER_ING, which happens below when the
		// copy finishes, or elsewhere on cancel.
		Thread thread = new Thread(new NotiThread());
		thread.start();
		
		int result = -1;
		if(mTransferState == TRANSFER_ING && src_path != null && src_path.length() > 0 &&
				dst_path != null && dst_path.length() > 0) {
			result = copyFile(src_path, dst_path);
		}
		
		// Updated only while still TRANSFER_ING, so a cancel set elsewhere is not overwritten.
		// COPY_RESULT_EXCEPTION becomes TRANSFER_EXCEPTION, while success and the -1 left by an
		// empty or null path both become TRANSFER_SUCCESS.
		if(getTransferState() == TRANSFER_ING) {
			setTransferState(result == COPY_RESULT_OUT_OF_MEMORY ? TRANSFER_OUT_OF_MEMORY
					: result == COPY_RESULT_EXCEPTION ? TRANSFER_EXCEPTION : TRANSFER_SUCCESS);
		}
		
		try {
			// Waits until the polling thread has seen the new state and counted down, so reporting
			// happens only after it stops.
			mLatch.await();
		} catch (Exception e) {
			e.printStackTrace();
			setTransferState(TRANSFER_EXCEPTION);
		}
		
		createResultNotification(result);
	}
	
	/**
	 * Only out-of-memory and exception results post a message; success and cancel send nothing
	 * from here.
	 */
	public void createResultNotification(int result) {
		switch (result) {
		case COPY_RESULT_OUT_OF_MEMORY:
			mHandler.sendEmptyMessage(TRANSFER_OUT_OF_MEMORY);
			break;
		case COPY_RESULT_EXCEPTION:
			mHandler.sendEmptyMessage(TRANSFER_EXCEPTION);
			break;
		}
	}
	
	public int copyFile(String src_path, String dst_path) {
		File dstFile = null;
		int ret = COPY_RESULT_SUCCESS;
		try {
			File srcFile = new File(src_path);
			// A null return from Util.isAvailableSize is reported as out of memory; otherwise the
			// returned File is the destination.
			dstFile = Util.isAvailableSize(srcFile.length(), dst_path);
			if(dstFile == null) {
				ret = COPY_RESULT_OUT_OF_MEMORY;
			} else {
				mFileSize = srcFile.length();
				mProgressSize = 0;
				
				FileInputStream fis = new FileInputStream(srcFile);
				FileOutputStream fos = new FileOutputStream(dstFile);
				
				FileChannel fcin = fis.getChannel();
				FileChannel fcout = fos.getChannel();
				
				for(;;) {
					if(mProgressSize >= mFileSize) {
						break;
					}
					// Copies up to 16 KiB (16384 bytes) from the current position. A 40000-byte
					// file takes three passes, reaching 16384, 32768, then 40000, where the loop
					// ends.
					long transfer_size = fcin.transferTo(mProgressSize, 1024 * 16, fcout);
					mProgressSize += transfer_size;
					
					// Cancel is checked after each chunk, so at most one more chunk is written
					// after the state changes, and the partial file is then deleted.
					if(getTransferState() != TRANSFER_ING) {
						ret = COPY_RESULT_CANCEL;
						break;
					}
				}
				
				fcin.close();
				fcout.close();
				fis.close();
				fos.close();
				
				if(ret == COPY_RESULT_SUCCESS) {
					dstFile.setReadable(true, false);
				} else if(ret == COPY_RESULT_CANCEL) {
					if(dstFile.exists()) {
						dstFile.delete();
					}
				}
			}
		} catch (FileNotFoundException e) {
			// When a stream cannot be opened the destination is left in place, unlike the
			// IOException case below, which deletes it.
			e.printStackTrace();
			ret = COPY_RESULT_EXCEPTION;
		} catch (IOException e) {
			e.printStackTrace();
			if(dstFile != null) {
				dstFile.delete();
			}
			ret = COPY_RESULT_EXCEPTION;
		}
		return ret;
	}
	
	public synchronized static void setTransferState(int state) {
		mTransferState = state;
	}
	
	public synchronized static int getTransferState() {
		return mTransferState;
	}
	
	/**
	 * Finds a free name by inserting "()" before the last extension for as long as the path
	 * exists: "dir/a.jpg" becomes "dir/a().jpg", then "dir/a()().jpg". A path that does not exist
	 * is returned unchanged. Returns null if an existing path has no slash or its name has no dot.
	 */
	public String verifyFileName(String path) {
		int divider = -1;
		File file = new File(path);
		
		while(file.exists()) {
			divider = path.lastIndexOf("/");
			if(divider == -1) {
				path = null;
				break;
			}
			String filename = path.substring(divider + 1);
			int index = filename.lastIndexOf(".");
			if(index == -1) {
				path = null;
				break;
			}
			String purename = filename.substring(0, index);
			String ext = filename.substring(index + 1);
			path = path.substring(0, divider + 1) + purename + "()." + ext;
			
			file = new File(path);
		}
		return path;
	}
	
	class NotiThread implements Runnable {
		@Override
		public void run() {
			while(getTransferState() == TRANSFER_ING) {
				try {
					Thread.sleep(350);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mLatch.countDown();
		}
	}
}
