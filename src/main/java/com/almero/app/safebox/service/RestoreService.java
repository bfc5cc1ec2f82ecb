/*
 * Runs start and stop commands for the thread returned by RestoreThread.getInstance, one intent at
 * a time on the IntentService worker. Each command only starts or cancels that thread, so
 * onHandleIntent returns quickly while the thread carries on by itself.
 */
package com.almero.app.safebox.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class RestoreService extends IntentService {
	
	public static final String EXTRA_KEY_COMMAND = "COMMAND";
	
	public static final int COMMAND_NONE = 0;
	public static final int COMMAND_START = 1;
	public static final int COMMAND_STOP = 2;
	
	private Context mContext;
	private RestoreThread mThread;
	
	public static void start(Context context) {
		Intent intent = new Intent(context, RestoreService.class);
		intent.putExtra(EXTRA_KEY_COMMAND, COMMAND_START);
		context.startService(intent);
	}
	
	public static void stop(Context context) {
		Intent intent = new Intent(context, RestoreService.class);
		intent.putExtra(EXTRA_KEY_COMMAND, COMMAND_STOP);
		context.startService(intent);
	}
	
	public RestoreService() {
		super(RestoreService.class.getName());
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
			// A missing command defaults to COMMAND_NONE and is ignored.
			int command = intent.getIntExtra(EXTRA_KEY_COMMAND, COMMAND_NONE);
			
			switch (command) {
			case COMMAND_START:
				start();
				break;
			case COMMAND_STOP:
				stop();
				break;
			}
		}
	}
	
	private void start() {
		mThread = RestoreThread.getInstance(mContext);
		// Starts the thread only if it is not already running, so a repeated start does nothing
		// while it is alive.
		if(mThread != null && !mThread.isAlive()) {
			mThread.start();
		}
	}
	
	private void stop() {
		mThread = RestoreThread.getInstance(mContext);
		// Cancelling is skipped when the thread is not running.
		if(mThread != null && mThread.isAlive()) {
			mThread.cancel();
		}
	}
}
