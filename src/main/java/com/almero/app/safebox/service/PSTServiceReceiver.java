/*
 * Handles two lock-related broadcasts and ignores any other action. The first marks the account
 * check as passed through Util.setPSTPass. The second clears the app's lock by writing the no-lock
 * type into the settings provider, then turns off a fingerprint flag on the device policy service
 * by reflection.
 */
package com.almero.app.safebox.service;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.util.Util;

public class PSTServiceReceiver extends BroadcastReceiver {
	private String PST_ACCOUNT_PASS = "com.almero.app.safebox.action.PST_ACCOUNT_PASS";
	private String PST_LOCK_RELEASE = "com.almero.app.safebox.action.PST_LOCK_RELEASE";
	
	private int LOCK_TYPE_NONE = 9;
	private int FINGERSCAN_FLAG = 0x00000010;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		if(action != null) {
			if(action.equals(PST_ACCOUNT_PASS)) {
				Util.setPSTPass(context, true);
			} else if (action.equals(PST_LOCK_RELEASE)) {
				ContentValues values = new ContentValues();
				values.put("setting_type", LOCK_TYPE_NONE);
				// No selection is passed, so which settings rows change depends on how the
				// provider handles a null where clause.
				context.getContentResolver().update(SecretNote.Settings.CONTENT_URI, values, null, null);
				setFingerScanUsed(context, FINGERSCAN_FLAG, false);
			}
		}
	}
	
	private void setFingerScanUsed(Context context, int flag, boolean used) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(dpm != null) {
			try {
				// The method is looked up by name at run time. If the platform lacks it, or the
				// call itself throws (wrapped as InvocationTargetException, a
				// ReflectiveOperationException), the error is swallowed and the settings change
				// above still stands.
				dpm.getClass().getMethod("setFingerScanUsed", int.class, boolean.class).invoke(dpm, flag, used);
			} catch (ReflectiveOperationException e) {
			}
		}
	}
}
