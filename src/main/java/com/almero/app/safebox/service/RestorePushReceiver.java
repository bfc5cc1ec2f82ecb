/*
 * Reacts to a test switch and to boot. On the bumper-on action or boot completed, it resets the
 * restore flag in the settings provider to 0. On bumper-off, or while
 * BaseActivity.isFingerBumperOn() is true, it does nothing. For any other action it opens the SMS
 * authentication screen.
 */
package com.almero.app.safebox.service;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.almero.app.safebox.activity.BaseActivity;
import com.almero.app.safebox.database.SecretNote;

public class RestorePushReceiver extends BroadcastReceiver {
	protected final String ACTION_BUMPER_ON = "com.almero.app.fingerscan.bumper.test.on";
	protected final String ACTION_BUMPER_OFF = "com.almero.app.fingerscan.bumper.test.off";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals(ACTION_BUMPER_ON) ||
				intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			ContentValues values = new ContentValues();
			values.put("setting_secret_is_restore", 0);
			context.getContentResolver().update(SecretNote.Settings.CONTENT_URI, values, null, null);
		} else if (intent.getAction().equals(ACTION_BUMPER_OFF) || BaseActivity.isFingerBumperOn()) {
			/* Nothing */
		} else {
			Intent smsAuthIntent = new Intent("com.almero.app.safebox.smsauth");
			// A receiver's context is not an Activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			smsAuthIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(smsAuthIntent);
		}
	}
}
