/*
 * Lets the user pick the Google account that secret notes are tied to. It lists the device's
 * accounts of type "com.google" as rows with a radio image and keeps the chosen name in
 * mAccountName. The right button either asks to store that name (when none is stored yet) or
 * accepts only the already-stored one. getGoogleAccount(List) rebuilds the list on create, on
 * configuration change and whenever AccountManager reports an account change; that last case also
 * clears the choice, so the first row is picked again. Adding an account goes through
 * AccountManager.addAccount, with setNeedLockCheck(false) called both when that flow starts and
 * when its callback runs.
 */
package com.almero.app.safebox.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OnAccountsUpdateListener;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.safebox.R;
import com.almero.app.safebox.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SecretNoteIntro extends BaseActivity implements View.OnClickListener, OnAccountsUpdateListener {
	private AccountManagerFuture<Bundle> mFuture;
	private List<String> mGoogleAccount = new ArrayList<String>();
	private LinearLayout mAccountList = null;
	private String mAccountName = null;
	private AccountManager mAccountMgr = null;
	/**
	 * Account type used both to filter getAccounts() and to ask addAccount for a new account.
	 */
	private String TYPE_GOOGLE_ACCOUNT = "com.google";
	
	/**
	 * Runs when the add-account flow ends. getResult() throws if the flow was cancelled or failed,
	 * and those exceptions are swallowed so the screen simply stays as it is. The finally block
	 * clears the lock check either way.
	 */
	private AccountManagerCallback<Bundle> mCallback = new AccountManagerCallback<Bundle>() {		
		@Override
		public void run(AccountManagerFuture<Bundle> arg0) {
			try {
				Bundle bundle = arg0.getResult();
				bundle.keySet();								
			} catch(OperationCanceledException
					| AuthenticatorException 
					| IOException e) {

			} finally {
				setNeedLockCheck(false);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		mAccountMgr = AccountManager.get(this);
		// Passing true also requests an initial onAccountsUpdated call with the current accounts,
		// besides later changes.
		mAccountMgr.addOnAccountsUpdatedListener(this, null, true);
		initLayout();		
	}
	
	private void initLayout() {
		setContentView(R.layout.secretnoteintro);
		setActionBarTitle(R.string.secret_note);
		TextView tv_account_for = (TextView)findViewById(R.id.account_for);
		TextView tv_account_explain = (TextView)findViewById(R.id.account_explain);
		TextView tv_account_caution = (TextView)findViewById(R.id.account_caution);		
		mAccountList = (LinearLayout)findViewById(R.id.account_list);
		
		findViewById(R.id.btn_add_account).setOnClickListener(this);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);	
		
		// Only when Util.isFirstNoteEntrance is true are the texts switched. With no stored
		// account they explain choosing one and show the caution. With one stored they describe it
		// as the backup account and hide the caution. Otherwise the layout's own texts stay.
		if(Util.isFirstNoteEntrance(this)) {
			String account = getGoogleAccount();
			if(account == null || account.trim().length() == 0) {
				tv_account_for.setText(R.string.secret_note_intro_account_for);
				tv_account_explain.setText(R.string.secret_note_intro_account_explain);
				tv_account_caution.setVisibility(View.VISIBLE);
			} else {
				tv_account_for.setText(R.string.secret_note_backup_account_for);
				tv_account_explain.setText(R.string.secret_note_backup_account_explain);				
				tv_account_caution.setVisibility(View.GONE);				
			}			
		}
		getGoogleAccount(mGoogleAccount);		
	}	
	
	private void addGoogleAccount() {
		// The activity is passed so the authenticator's own screen can be launched from here, and
		// the future is kept in mFuture. The lock-check flag is cleared as that screen takes over.
		mFuture = mAccountMgr.addAccount(TYPE_GOOGLE_ACCOUNT, null, null, null, this, mCallback, null);
		setNeedLockCheck(false);
	}
	
	private void getGoogleAccount(List<String> list) {			
		// Clearing both the views and the list first means repeated calls rebuild rows rather than
		// duplicate them.
		mAccountList.removeAllViews();
		list.clear();
		
		Account[] accounts = mAccountMgr.getAccounts();
		for(Account account : accounts) {
			if(account.type.equals(TYPE_GOOGLE_ACCOUNT)) {
				list.add(account.name);
			}
		}
		// With no Google account, the right button is disabled and the empty message replaces the
		// list.
		if(list.size() < 1) {
			findViewById(R.id.btn_right).setEnabled(false);
			findViewById(R.id.account_empty).setVisibility(View.VISIBLE);
			mAccountList.setVisibility(View.GONE);
		} else {		
			findViewById(R.id.btn_right).setEnabled(true);
			findViewById(R.id.account_empty).setVisibility(View.GONE);
			mAccountList.setVisibility(View.VISIBLE);		
			for(int i = 0; i < list.size(); i++) {		
				String name = list.get(i);
				// Blank names get no row, though the index i still advances past them.
				if(name != null && name.trim().length() > 0) {
					View ll_account = getLayoutInflater().inflate(R.layout.account_list_item, null);		
					MakeAccountList(ll_account, name, i);
					// Row ids are offset from R.id.ll_account by list index; for example, index 2
					// gives R.id.ll_account + 2.
					ll_account.setId(R.id.ll_account + i);		
					mAccountList.addView(ll_account);
				}
			}		
		}
	}
	
	private void MakeAccountList(View v, String name, int position) {
		TextView tv_account_name = (TextView)v.findViewById(R.id.account_name);
		ImageView iv_radio_btn = (ImageView)v.findViewById(R.id.radio_btn);
		// Child ids are offset by position as well, so AllNotSelected can find each radio image as
		// R.id.radio_btn + index. The tag carries the name that is read back on click.
		tv_account_name.setId(R.id.account_name + position);
		tv_account_name.setText(name);
		iv_radio_btn.setId(R.id.radio_btn + position);
		iv_radio_btn.setTag(name);
		
		// A row is preselected if it matches the current choice. With no choice yet, row 0 is
		// selected and its name becomes the choice, so after a reset the first account is the
		// default.
		if(name != null && mAccountName != null && mAccountName.equals(name)) {
			iv_radio_btn.setSelected(true);
		} else if(mAccountName == null && position == 0) {
			iv_radio_btn.setSelected(true);
			mAccountName = name;
		}
		
		iv_radio_btn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				AllNotSelected();
				v.setSelected(true);
				mAccountName = (String)v.getTag();				
			}
		});
	}
	
	private void AllNotSelected() {
		int count = mAccountList.getChildCount();
		for(int i = 0 ; i < count ; i++) {
			View v = mAccountList.getChildAt(i);
			// Looks up each row's radio image by the same position-offset id that MakeAccountList
			// assigned.
			ImageView iv_radio_btn = (ImageView)v.findViewById(R.id.radio_btn + i);
			iv_radio_btn.setSelected(false);
		}
	}	
	
	private void MakeConfirmPopup(final String name) {	
		// The name is formatted into the confirm body; only the positive button stores it and
		// returns RESULT_OK.
		String body = String.format(getResources().getString(R.string.secret_note_account_confirm_body), name);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.secret_note_account_confirm_title)
			.setMessage(body)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setGoogleAccount(name);
					setResult(RESULT_OK);
					finish();
				}
			});
		alertDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		if(mGoogleAccount != null) {
			mGoogleAccount.clear();
			mGoogleAccount = null;
		}
		if(mAccountMgr != null) {
			mAccountMgr.removeOnAccountsUpdatedListener(this);
			mAccountMgr = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// When clicks are blocked, only the left button, which finishes the screen, still works.
		if(!isClickable() && v.getId() != R.id.btn_left) {		
			return;
		}
		switch(v.getId()) {
		case R.id.btn_add_account:
			addGoogleAccount();
			break;
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			// With no stored account, the chosen one must be confirmed first. Otherwise only the
			// stored account passes, and any other choice shows the failure toast and keeps the
			// screen open.
			String account = getGoogleAccount();
			if(account == null || account.trim().length() == 0) {
				MakeConfirmPopup(mAccountName);				
			} else {
				if(account.equals(mAccountName)) {
					setResult(RESULT_OK);
					finish();					
				} else {
					Toast.makeText(this,R.string.secret_note_backup_account_fail, Toast.LENGTH_SHORT).show();					
				}
			}
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds the layout for the new configuration. mAccountName is kept, so the same row is
		// selected again.
		initLayout();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onAccountsUpdated(Account[] account) {
		// Clearing the choice lets MakeAccountList reselect row 0 over the new account set.
		mAccountName = null;
		getGoogleAccount(mGoogleAccount);		
	}
}
