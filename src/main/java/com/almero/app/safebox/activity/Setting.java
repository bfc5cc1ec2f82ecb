/*
 * Shows a settings screen with two controls. A row names the current lock type and starts the
 * lock-type screen when tapped. An on/off button toggles the secret-mode unlock flag kept in the
 * Settings provider. Both are refreshed in onResume, so changes made elsewhere show on return.
 */
package com.almero.app.safebox.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;

public class Setting extends BaseActivity implements View.OnClickListener {
	private String mLockType = null;
	private boolean mIsSecretModeUnlock = false;
	
	private TextView m_tv_type = null;
	private LinearLayout m_ll_type = null;
	private ImageButton m_ib_onoff = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);	
		initLayout();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initLockType();
		initSecretModeUnlock();
	}
	
	@Override
	public void onClick(View v) {
		// The toggle works even when clicks are blocked; the lock-type row works only when
		// isClickable() is true.
		if(isClickable() || v.getId() == R.id.ib_onoff) {
			switch(v.getId()) {
			case R.id.ll_type:
				// Started by action string with request code 9; onResume refreshes the label on
				// return.
				Intent intent = new Intent("com.almero.app.safebox.view.setting.locktype");
				startActivityForResult(intent, 9);
				break;
			case R.id.ib_onoff:
				// Flips the flag, writes it, then re-reads it from the provider so the button
				// image matches what was stored.
				mIsSecretModeUnlock = !mIsSecretModeUnlock;					
				setSecretModeUnlock(mIsSecretModeUnlock);
				initSecretModeUnlock();
				break;			
			}
		}
	}

	private void initLayout() {	
		m_tv_type = (TextView)findViewById(R.id.tv_type);
		m_ll_type = (LinearLayout)findViewById(R.id.ll_type);
		m_ib_onoff = (ImageButton)findViewById(R.id.ib_onoff);
		
		m_ll_type.setOnClickListener(this);
		m_ib_onoff.setOnClickListener(this);
	}
	
	private void initLockType() {
		// LOCK_TYPE_FINGERSCAN maps to the fingerscan label, 1 to pattern, 2 to PIN and 3 to
		// password. Any other code shows the description text.
		int locktype = getLockType();
		switch(locktype) {
		case LOCK_TYPE_FINGERSCAN:
			mLockType = getResources().getString(R.string.fingerscan);
			break;
		case 1:
			mLockType = getResources().getString(R.string.pattern);
			break;
		case 2:
			mLockType = getResources().getString(R.string.pin);
			break;
		case 3:
			mLockType = getResources().getString(R.string.password);
			break;
		default:
			mLockType = getResources().getString(R.string.setting_locktype_description);
			break;
		}
		m_tv_type.setText(mLockType);
	}
	
	private void initSecretModeUnlock() {	
		mIsSecretModeUnlock = getSecretModeUnlock(this);
		if(mIsSecretModeUnlock) {
			m_ib_onoff.setImageResource(R.drawable.selector_btn_on);
		} else {
			m_ib_onoff.setImageResource(R.drawable.selector_btn_off);
		}
	}
	
	/**
	 * Reads the flag from the first Settings row, treating any nonzero int as true. A null cursor
	 * or no rows gives false. It is static so any code with a Context can read it.
	 */
	public static boolean getSecretModeUnlock(Context context) {
		boolean ret = false;				
		Cursor cursor = context.getContentResolver().query(SecretNote.Settings.CONTENT_URI, 
				new String[]{"setting_secret_mode_unlock"}, null, null, null);		
		if(cursor != null && cursor.moveToFirst()) {
			ret = (cursor.getInt(0) != 0);		
		}
		if(cursor != null)
			cursor.close();
		return ret;
	}
	
	private void setSecretModeUnlock(boolean unlock) {
		ContentValues values = new ContentValues();
		// The update has no selection, so every Settings row receives the flag.
		values.put("setting_secret_mode_unlock", unlock);
		getContentResolver().update(SecretNote.Settings.CONTENT_URI, values, null, null);		
	}
}
