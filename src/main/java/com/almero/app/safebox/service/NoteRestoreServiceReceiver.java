/*
 * Forwards restore start and stop broadcasts to RestoreService. It acts only when the intent has
 * an "app" extra equal to "secretNote" and an action matching one of the two strings below. Any
 * other action or app value is ignored.
 */
package com.almero.app.safebox.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NoteRestoreServiceReceiver extends BroadcastReceiver {
	private Context mContext;
	
	private final String APP_NAME			= "secretNote";
	private final String RESTORE_START		= "com.almero.app.safebox.backup.start";
	private final String RESTORE_STOP		= "com.almero.app.safebox.backup.stop";

	@Override
	public void onReceive(Context context, Intent intent) {
		final Bundle bundle = intent.getExtras();
		final String app = bundle.getString("app");
		String action = intent.getAction();
		if(action != null && app != null && app.equals(APP_NAME)) {
			// Kept in a field so start and stop can pass it to RestoreService without taking
			// parameters.
			mContext = context;
			if (action.equals(RESTORE_START)) {
				start();
			} else if (action.equals(RESTORE_STOP)) {
				stop();
			}
		}
	}
	
	private void start() {
		RestoreService.start(mContext);
	}
	
	private void stop() {
		RestoreService.stop(mContext);
	}
}
