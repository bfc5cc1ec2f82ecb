/*
 * Hub screen that turns a tap on one of the box's sections into an implicit intent and starts it
 * for a result. onClick picks the action and a request code, with extra routing for the secret
 * note based on the Google account, the first-note flag and the PST password; it shows a toast
 * when no app resolves the intent. onActivityResult then uses the request code: a finished note
 * intro opens the note, a cancelled phase check closes the list, and a cancelled media screen
 * decides whether the lock check runs next. The layout is built in initLayout, which both onCreate
 * and a configuration change call.
 */
package com.almero.app.safebox.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.safebox.R;
import com.almero.app.safebox.service.PhotoDeleteService;
import com.almero.app.safebox.util.Util;

public class MainList extends BaseActivity implements View.OnClickListener {

	/**
	 * These action strings are resolved as implicit intents, which is why onClick checks
	 * isIntentAvailable before starting one.
	 */
	private String ACTION_VIEW_SECRET_NOTE = "com.almero.app.safebox.view.secret_note"; 
	private String ACTION_VIEW_GALLERY = "com.almero.app.safebox.view.photo";
	private String ACTION_VIEW_VOICE = "com.almero.app.safebox.view.voicerec";
	private String ACTION_VIEW_VIDEO = "com.almero.app.safebox.view.video";
	private String ACTION_VIEW_MUSIC = "com.almero.app.safebox.view.music";
	private String ACTION_VIEW_SECRET_NOTE_INTRO = "com.almero.app.safebox.view.secret_note_intro"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// initLayout sets the content view itself, so it can be called again to inflate the layout
		// anew and rebind every listener.
		initLayout();
		
		addSafePkgToRecent();
	}
	
	private void initLayout() {
		
		setContentView(R.layout.mainlist);
		
		TextView	tv_title	=	(TextView)findViewById(R.id.tv_secretbox_logo);
		
		Typeface tf = Typeface.create(VEGAFONT, Typeface.NORMAL);
		tv_title.setTypeface(tf);
		
		ImageButton			setting			= 	(ImageButton)findViewById(R.id.btn_setting);
		
		LinearLayout		secret_note		=	(LinearLayout)findViewById(R.id.ll_note);
		LinearLayout		gallery			=	(LinearLayout)findViewById(R.id.ll_gallery);
		LinearLayout		voice			=	(LinearLayout)findViewById(R.id.ll_voice);
		LinearLayout		video			=	(LinearLayout)findViewById(R.id.ll_video);
		LinearLayout		music			=	(LinearLayout)findViewById(R.id.ll_music);
		
		setting.setOnClickListener(this);
		secret_note.setOnClickListener(this);
		gallery.setOnClickListener(this);
		voice.setOnClickListener(this);
		video.setOnClickListener(this);
		music.setOnClickListener(this);
	}

	
	@Override
	public void onClick(View v) {
		if(isClickable()) {
		    
			Intent action = null;
			// Request code SAFE_OTHERS stays for settings and the note. The media entries use
			// SAFE_GALERY to SAFE_MUSIC, which onActivityResult checks as one range.
			int requestCode = SAFE_OTHERS;
			
			switch(v.getId()) {
				case R.id.btn_setting:					
					action	=	new Intent("com.almero.app.safebox.view.setting");					
					break;
				case R.id.ll_note:
					// For example, an account of only spaces trims to empty and opens the intro; a
					// real account on a first entry opens the intro until the PST password is set,
					// then clears the flag and opens the note; once the flag is cleared, the note
					// opens directly.
					String google_account = getGoogleAccount();
					if(! Util.isFirstNoteEntrance(this) && 
					    (google_account != null && google_account.trim().length() > 0)) {
						action = new Intent(ACTION_VIEW_SECRET_NOTE);
					} else {
					    if(google_account == null || google_account.trim().length() == 0) {
					        action = new Intent(ACTION_VIEW_SECRET_NOTE_INTRO);
					    }else if (!Util.isPSTPassSet(this)){
							action = new Intent(ACTION_VIEW_SECRET_NOTE_INTRO);
						} else {
						    Util.setFirstNoteEntrance(this, false);
							action = new Intent(ACTION_VIEW_SECRET_NOTE);
						}
					}
					
		            // Runs on every note tap, whichever of the three actions was picked.
		            PhotoDeleteService.clean(this);
					break;
				case R.id.ll_gallery:
					action = new Intent(ACTION_VIEW_GALLERY);
					requestCode = SAFE_GALERY;
					break;
				case R.id.ll_voice:
					action = new Intent(ACTION_VIEW_VOICE);
					requestCode = SAFE_VOICEREC;
					break;
				case R.id.ll_video:
					action = new Intent(ACTION_VIEW_VIDEO);
					requestCode = SAFE_VIDEO;
					break;
				case R.id.ll_music:
				    action = new Intent(ACTION_VIEW_MUSIC);
					// Only the music intent carries this extra.
					action.putExtra("from_safebox", true);
					requestCode = SAFE_MUSIC;
					break;
				default:
					break;
			}
			
			if(isIntentAvailable(this, action) == false)	{
				Toast.makeText(this, R.string.missing_app, Toast.LENGTH_SHORT).show();
			} else {
				// The intro uses request code SECRET_NOTE_INTRO so a RESULT_OK from it can start the
				// note in onActivityResult.
				if(action.getAction().equals(ACTION_VIEW_SECRET_NOTE_INTRO))
					startActivityForResult(action, SECRET_NOTE_INTRO);
				else
					startActivityForResult(action, requestCode);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The layout is rebuilt before super runs, so the view and its listeners match the new
		// configuration.
		initLayout();
		super.onConfigurationChanged(newConfig);
	}
		
	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		
		if(requestCode == SECRET_NOTE_INTRO  &&
				resultCode == RESULT_OK ) {
			// The intro finished successfully, so the note opens under the same request code.
			Util.setFirstNoteEntrance(this, false);
			
			Intent i = new Intent(ACTION_VIEW_SECRET_NOTE);
			startActivityForResult(i, requestCode);
			// The lock check is turned off right after the note is started from the intro result.
			setNeedLockCheck(false);
		} else if(requestCode == PHASE_CHECK &&
		        resultCode == RESULT_CANCELED) {
		    // A cancelled phase check closes the list, and the result is still passed on to the
		    // base class.
		    finish();
		    super.onActivityResult(requestCode, resultCode, intent);
		} else if(requestCode >= SAFE_GALERY &&
                requestCode <= SAFE_MUSIC &&
                resultCode == RESULT_CANCELED) {
		    // For example, a returned extra of false skips the lock check, while a null intent or
		    // one without the extra turns it on.
		    if(intent != null && intent.hasExtra("show_lockscreen")) {
		        setNeedLockCheck(intent.getBooleanExtra("show_lockscreen", false));
		    } else {
		        setNeedLockCheck(true);
		    }
        } else {
			// Every other pair of request and result code is left to the base class.
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
}
