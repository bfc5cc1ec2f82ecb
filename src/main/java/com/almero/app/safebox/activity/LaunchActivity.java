/*
 * Entry screen of the box, which either shows an intro layout or hands straight over to MainList
 * and closes itself. onCreate picks between the two, registers a receiver whose broadcast rebuilds
 * the intro, and initLayout sets the button, label and caution dialog by whether the finger bumper
 * is on. Every route into the list goes through GoMainList, which clears the first-entrance flag,
 * starts MainList with a show_lockscreen extra and finishes this activity. onDestroy unregisters
 * the receiver only if the flag set in onCreate says it was registered.
 */
package com.almero.app.safebox.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.safebox.R;
import com.almero.app.safebox.util.Util;

public class LaunchActivity extends BaseActivity implements View.OnClickListener {
	
	// Tracks whether the receiver was registered so it is only unregistered when needed
	private boolean isReceiverRegistered = false;
	
	// Rebuilds the intro layout when the finger bumper test broadcast arrives
	private BroadcastReceiver mFingerScanVumperReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.almero.app.fingerscan.bumper.test.on")) {
				LaunchActivity.this.initLayout();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Launched again from the launcher while a task already exists: drop this instance
		if(!this.isTaskRoot()) {
	        final Intent intent = getIntent();        
	        // Only a launcher MAIN intent is dropped; any other intent reaching a non-root
	        // instance continues through normal creation.
	        if(intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_MAIN)) {
	            finish();
	            return;
	        }
		}
		
		// Lock화면 처리 부분
		setBumpercheck(false);
		// The lock check is turned off here and again in onStop, so the intro itself never asks
		// for it.
		setNeedLockCheck(false);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.almero.app.fingerscan.bumper.test.on");
		// Registration happens before the layout branch, so the receiver is live on both the intro
		// and the transparent path.
		registerReceiver(mFingerScanVumperReceiver, filter);
		isReceiverRegistered = true;
		
		if (savedInstanceState == null){
			
			// The fast path needs the first-entrance flag already cleared by GoMainList and the
			// bumper on; a first launch therefore always shows the intro, and the fast path opens
			// the list asking for the lock screen.
			if ( !Util.isFirstMainEntrance(this) && this.isFingerBumperOn()) {
				setContentView(R.layout.introview_transparent);
				GoMainList(true);
			} else {
				setContentView(R.layout.introview);
				initLayout();
			}
		} else {
			// A restored instance always rebuilds the intro, whatever the flags say.
			setContentView(R.layout.introview);
			initLayout();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		setNeedLockCheck(false);
	}
	
	private void initLayout() {
		
		// initLayout can run again from the receiver, so it looks up its views each time, and each
		// run with the bumper on shows a new caution dialog.
		Button secret_splash_btn 	= (Button) findViewById(R.id.secret_splash_btn);
		secret_splash_btn.setOnClickListener(this);
		
		TextView	tv_title	=	(TextView)findViewById(R.id.tv_secretbox_logo);
		TextView	tv_label	=	(TextView)findViewById(R.id.tv_secretbox_label);
		ImageView img = (ImageView)findViewById(R.id.intro_line);
		
		
		Typeface tf = Typeface.create(VEGAFONT, Typeface.NORMAL);
		tv_title.setTypeface(tf);
		
		// Without the finger bumper the box cannot be entered
		if(!isFingerBumperOn()) {
			img.setVisibility(View.GONE);
			tv_label.setText(R.string.no_fingerprint_bumper);
			secret_splash_btn.setVisibility(View.GONE);
		} else {
			tv_label.setText(R.string.intro_info);
			secret_splash_btn.setVisibility(View.VISIBLE);
			img.setVisibility(View.VISIBLE);
			AlertDialog.Builder dlg =  new AlertDialog.Builder(this)
			.setTitle(R.string.fingerprint_bumper_caution)
			.setMessage(R.string.fingerprint_bumper_caution_msg)
			.setNeutralButton(R.string.confirm, null);
			dlg.show();
		}
	}
	
	private void GoMainList(boolean bNeedLock) {
		// Clearing this flag is what lets later launches take the fast path in onCreate.
		Util.setFirstMainEntrance(this, false);
		Intent intent = new Intent(this, MainList.class);
		// The button and the fast path pass true; an accepted result in onActivityResult passes
		// false.
		intent.putExtra("show_lockscreen", bNeedLock);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		if(mFingerScanVumperReceiver != null && isReceiverRegistered)
			unregisterReceiver(mFingerScanVumperReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Clicks are ignored whenever isClickable returns false.
		if(isClickable()) {
			switch(v.getId()) {
			case R.id.secret_splash_btn : 
				GoMainList(true);
				break;
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {		
		
		// RESULT_OK and the lock screen's OK codes open the list without the lock screen. Any other
		// result closes this activity.
		switch(resultCode) {
		case RESULT_OK:
		case RESULT_VERIFY_OK:
		case RESULT_ENROL_OK:
		case RESULT_ADD_ENROL_OK:
			GoMainList(false);
		break;
		default: 
			finish();
		}
	}
}
