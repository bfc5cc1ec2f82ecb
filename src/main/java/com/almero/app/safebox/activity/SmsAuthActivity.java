/*
 * Shows a non-cancelable SMS authentication dialog. Confirming sets setting_secret_is_restore to 1
 * in every Settings row and closes the activity.
 */
package com.almero.app.safebox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;

import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;

public class SmsAuthActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// setCancelable(false) blocks back-button dismissal, leaving confirm as the only way out.
		Dialog dlg =
			new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.sms_auth).setMessage(R.string.sms_auth_msg)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {										
					ContentValues values = new ContentValues();
					values.put("setting_secret_is_restore", 1);	
					getContentResolver().update(SecretNote.Settings.CONTENT_URI, values, null, null);																
					finish();					
				}
			}).create();
		dlg.show();		
	}
}
