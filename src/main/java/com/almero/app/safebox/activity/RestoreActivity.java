/*
 * Runs the restore screen for five kinds of safebox content (secret notes, gallery, voice, video,
 * music), coordinated with a separate worker purely through broadcasts. After the verification
 * activity started in onCreate returns an accepted result, initLayout wires the buttons, and a
 * click sends a start broadcast naming one app. Then it sets the shared
 * "setting_secret_is_transfer" flag to 1 in the SecretNote settings provider and locks every
 * button until an ok, fail or cancel broadcast comes back. isTransfer and transfer_app record the
 * running job, so that exiting, stopping the activity or sendStop can cancel it and clear the flag
 * again.
 */
package com.almero.app.safebox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;

public class RestoreActivity extends Activity implements View.OnClickListener {

    /**
     * The ok, cancel and fail actions are received from the worker; the start and stop actions are
     * sent to it, each carrying an "app" extra of "secretNote", "gallery", "voice", "video" or
     * "music".
     */
    private static final String ACTION_BACKUP_OK = "com.almero.app.safebox.backup.ok";
    private static final String ACTION_BACKUP_CANCEL = "com.almero.app.safebox.backup.cancel";
    private static final String ACTION_BACKUP_FAIL = "com.almero.app.safebox.backup.fail";
    private static final String ACTION_BACKUP_START = "com.almero.app.safebox.backup.start";
    private static final String ACTION_BACKUP_STOP = "com.almero.app.safebox.backup.stop";

    private Button btn_secretNote, btn_gallery, btn_video, btn_voice, btn_music, btn_exit;
    /**
     * True from the moment a start broadcast is sent until a result arrives or sendStop runs;
     * onStop and finishRestore check it to decide whether a stop broadcast is needed.
     */
    private boolean isTransfer = false;
    /**
     * Code of the running job, set in onClick: 1 secretNote, 2 gallery, 3 voice, 4 video, 5 music,
     * 0 none; sendStop turns it back into the "app" name.
     */
    private int transfer_app = 0;
    /**
     * Registered in onCreate and removed in onDestroy, so results are handled only while this
     * activity exists; it runs on the main thread, so the sleeps below block the UI.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            if(intent.getAction().equals(ACTION_BACKUP_OK)){
                
            	String app = null;
            	if(intent != null){
            		app = intent.getExtras().getString("app");
                }
                
                // The button label is matched only by the "app" extra, so a result for an app this
                // screen did not start still updates that button.
                if (app.equals("secretNote")) {
                	btn_secretNote.setText(R.string.restored);
                	btn_secretNote.setTextColor(getResources().getColor(R.drawable.text_restore_disabled));
                    
                	// Restored notes are written under this folder on external storage, and the
                	// dialog shows it and offers to open it in the file manager.
                	final String path = Environment.getExternalStorageDirectory()+"/secret_note/";
                	Dialog dlg = new AlertDialog.Builder(context)
					.setTitle(R.string.restore_complete)
					.setMessage(getString(R.string.restore_complete_msg)+path)
					.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// The flag is cleared here as well as after the dialog is built,
							// because this handler runs whenever the user presses OK,
							// independently of the later cleanup.
							ContentValues values = new ContentValues();
							values.put("setting_secret_is_transfer", 0);
					    	getContentResolver().update(
					    			SecretNote.Settings.CONTENT_URI,
									values, null, null);
					    	isTransfer = false;
							
							Intent i = new Intent();
							i.setClassName(FILEMANAGER_PACKAGE, FILEMANAGER_LAUNCHER_CLASS);
							i.setAction(Intent.ACTION_MAIN);
							i.addCategory(Intent.CATEGORY_LAUNCHER);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							i.putExtra(EXTRA_GOTO_TARGET_PATH, path);
							// A missing file manager is ignored, so the dialog simply closes.
							try { startActivity(i);	} catch (ActivityNotFoundException e) { }

						}
					})
					.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							
						}
					}).create();
					dlg.show();
					
                } else if (app.equals("gallery")) {
                	
                	// Gallery content may arrive in more than one pass; if the gallery provider
                	// still has items, checkGallery has already sent another start broadcast and
                	// this return keeps the buttons locked and the flag set. For example, an ok
                	// with 3 items left restarts the job, and a later ok with 0 items falls
                	// through to the cleanup.
                	if (checkGallery()) 
                		return;
                	
                	btn_gallery.setTextColor(getResources().getColor(R.drawable.text_restore_disabled));
                	btn_gallery.setText(R.string.restored);
                } else if (app.equals("voice")) {
                	btn_voice.setTextColor(getResources().getColor(R.drawable.text_restore_disabled));
                	btn_voice.setText(R.string.restored);
                } else if (app.equals("video")) {
                	btn_video.setTextColor(getResources().getColor(R.drawable.text_restore_disabled));
                	btn_video.setText(R.string.restored);
                } else if (app.equals("music")) {
                	btn_music.setTextColor(getResources().getColor(R.drawable.text_restore_disabled));
                	btn_music.setText(R.string.restored);
                }
                
                // Short pause before the flag is cleared and the buttons are unlocked.
                try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                
            	// The shared cleanup after a finished job: clear the flag, unlock all buttons,
            	// forget the job, then let checkAvailable lock again any source that now has
            	// nothing to restore.
            	ContentValues values = new ContentValues();
				values.put("setting_secret_is_transfer", 0);
		    	getContentResolver().update(
		    			SecretNote.Settings.CONTENT_URI,
						values, null, null);
		    	
		    	btn_secretNote.setEnabled(true);
		        btn_gallery.setEnabled(true);
		        btn_voice.setEnabled(true);
		        btn_video.setEnabled(true);
		        btn_music.setEnabled(true);
		        
		        transfer_app = 0;
		        isTransfer = false;
		        
		        checkAvailable();
		        
            }else if(intent.getAction().equals(ACTION_BACKUP_FAIL)||intent.getAction().equals(ACTION_BACKUP_CANCEL)){
            	// On fail or cancel only the label goes back to "restore"; the cleanup that
            	// follows is the same as after success.
            	String app = intent.getExtras().getString("app");
                
                if (app.equals("secretNote")) {
                	btn_secretNote.setText(R.string.restore);
                } else if (app.equals("gallery")) {
                	btn_gallery.setText(R.string.restore);
                } else if (app.equals("voice")) {
                	btn_voice.setText(R.string.restore);
                } else if (app.equals("video")) {
                	btn_video.setText(R.string.restore);
                } else if (app.equals("music")) {
                	btn_music.setText(R.string.restore);
                }
                
                try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                
                ContentValues values = new ContentValues();
				values.put("setting_secret_is_transfer", 0);
		    	getContentResolver().update(
		    			SecretNote.Settings.CONTENT_URI,
						values, null, null);

		    	btn_secretNote.setEnabled(true);
		        btn_gallery.setEnabled(true);
		        btn_voice.setEnabled(true);
		        btn_video.setEnabled(true);
		        btn_music.setEnabled(true);
		        
		        transfer_app = 0;
		        isTransfer = false;
		        
		        checkAvailable();
            }
        }
    };
    
	public static final int OEM_FLAG_INTERCEPT_HOME_KEY = 0x00000001;
    /**
     * Flips bit 0x1 of the window's oemFlags on each call rather than setting it, so with flags
     * 0x5 the result is 0x4 and with 0x4 it is 0x5; initLayout calls it once per successful
     * verification.
     */
    public static void setOnOffHomeButton(Window window) {
        if (window != null) {
            final WindowManager.LayoutParams attr = window.getAttributes();
            if ((getOemFlags(attr) & OEM_FLAG_INTERCEPT_HOME_KEY) != 0) {
                setOemFlags(attr, getOemFlags(attr) & ~OEM_FLAG_INTERCEPT_HOME_KEY);

            } else {
                setOemFlags(attr, getOemFlags(attr) | OEM_FLAG_INTERCEPT_HOME_KEY);
            }
            window.setAttributes(attr);
        }
    }

    // oemFlags is a field of the device maker's framework only; without it the flags read as 0
    // and are not written.
    private static int getOemFlags(WindowManager.LayoutParams attr) {
        try {
            // The public field is looked up by name at run time, so this compiles against the
            // stock framework.
            return WindowManager.LayoutParams.class.getField("oemFlags").getInt(attr);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    /**
     * Write counterpart of getOemFlags; when the field does not exist the exception is swallowed
     * and the window's attributes are left unchanged.
     */
    private static void setOemFlags(WindowManager.LayoutParams attr, int flags) {
        try {
            WindowManager.LayoutParams.class.getField("oemFlags").setInt(attr, flags);
        } catch (ReflectiveOperationException e) {
        }
    }
    
    /**
     * Content providers queried by checkAvailable and checkGallery to see whether each kind of
     * secret content has anything to restore.
     */
    public static final String SECRET_GALLERY_URI = "content://com.android.gallery3d.secret.contentprovider/secret_contents";
    
    public static final String SECRET_MUSIC_URI = "content://com.almero.app.music.db.secretbox/audio";
    
    public static final String SECRET_RECORDER_URI = "content://com.almero.app.safebox.view.voicerec/safeboxvoicerec";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView ( R.layout.restoreview );
        // Keeps the screen on while a restore may be running, because onStop cancels any running
        // job.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BACKUP_OK);
        intentFilter.addAction(ACTION_BACKUP_CANCEL);
        intentFilter.addAction(ACTION_BACKUP_FAIL);
        
        // Registered before verification starts, so broadcasts can arrive before initLayout has
        // assigned the buttons.
        registerReceiver(mReceiver,intentFilter);
        
   		// The restore screen is built only after this verification activity answers in
   		// onActivityResult; "icon_image" 2 is passed through unchanged.
   		Intent intent = new Intent("com.almero.action.FINGERSCAN_VERIFY_BACKUP");
        intent.putExtra("icon_image",2);
        startActivityForResult(intent,0);
    }
    
    /**
     * Must run after setContentView and before any receiver callback or click, because every other
     * method uses the button fields assigned here.
     */
    public void initLayout(){
    	btn_secretNote = (Button)findViewById(R.id.btn_restore_secretnote);
        btn_gallery = (Button)findViewById(R.id.btn_restore_gallery);
        btn_voice = (Button)findViewById(R.id.btn_restore_voice);
        btn_video = (Button)findViewById(R.id.btn_restore_video);
        btn_music = (Button)findViewById(R.id.btn_restore_music);
        btn_exit = (Button)findViewById(R.id.btn_restore_exit);
        
        btn_secretNote.setOnClickListener(this);
        btn_gallery.setOnClickListener(this);
        btn_voice.setOnClickListener(this);
        btn_video.setOnClickListener(this);
        btn_music.setOnClickListener(this);
        btn_exit.setOnClickListener(this);
        
        checkAvailable();

        setOnOffHomeButton(this.getWindow());
    }
    
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch(v.getId()){
            case R.id.btn_restore_secretnote:
                
            	// Secret notes need a confirmation first; the broadcast, flag and lock-out happen
            	// only in the dialog's OK handler, which is why this case returns instead of
            	// breaking to the shared code.
            	Dialog dlg = new AlertDialog.Builder(this)
    			.setTitle(R.string.snote_restore)
    			.setMessage(R.string.snote_restore_msg)
    			.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface arg0, int arg1) {
    					Intent intent = new Intent(ACTION_BACKUP_START);
                        intent.putExtra("app", "secretNote");
                        btn_secretNote.setText(R.string.restoring);
                        transfer_app = 1;
                        
                        // The start broadcast is sent before the flag is written, so the worker
                        // may start before the provider shows a transfer in progress.
                        sendBroadcast(intent);
                        
                        ContentValues values = new ContentValues();
						values.put("setting_secret_is_transfer", 1);
				    	getContentResolver().update(
				    			SecretNote.Settings.CONTENT_URI,
								values, null, null);
				    	btn_secretNote.setEnabled(false);
						btn_secretNote.setTextColor(getResources().getColor(R.drawable.text_restore_restoring));
				    	btn_gallery.setEnabled(false);
				        btn_voice.setEnabled(false);
				        btn_video.setEnabled(false);
				        btn_music.setEnabled(false);
						// isTransfer is set last, after every button is locked.
						isTransfer = true;
    				}
    			})
    			.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface arg0, int arg1) {
    					
    				}
    			}).create();
    			dlg.show();
                return;
                
            case R.id.btn_restore_gallery:
                intent = new Intent(ACTION_BACKUP_START);
                intent.putExtra("app", "gallery");
                btn_gallery.setText(R.string.restoring);
                btn_gallery.setTextColor(getResources().getColor(R.drawable.text_restore_restoring));
                transfer_app = 2;
                break;
            case R.id.btn_restore_voice:
                intent = new Intent(ACTION_BACKUP_START);
                intent.putExtra("app", "voice");
                btn_voice.setText(R.string.restoring);
                btn_voice.setTextColor(getResources().getColor(R.drawable.text_restore_restoring));
                transfer_app = 3;
                break;
            case R.id.btn_restore_video:
                intent = new Intent(ACTION_BACKUP_START);
                intent.putExtra("app", "video");
                btn_video.setText(R.string.restoring);
                btn_video.setTextColor(getResources().getColor(R.drawable.text_restore_restoring));
                transfer_app = 4;
                break;
            case R.id.btn_restore_music:
                intent = new Intent(ACTION_BACKUP_START);
                intent.putExtra("app", "music");
                btn_music.setText(R.string.restoring);
                btn_music.setTextColor(getResources().getColor(R.drawable.text_restore_restoring));
                transfer_app = 5;
                break;
            // Exit does not start a job, so it returns before the shared start code below.
            case R.id.btn_restore_exit:            	
            	finishRestore();
            	return;
            default:
                break;
        }
        // Shared tail for gallery, voice, video and music: send the start broadcast, mark the
        // transfer in the provider and lock all five buttons.
        sendBroadcast(intent);
        
        ContentValues values = new ContentValues();
		values.put("setting_secret_is_transfer", 1);
    	getContentResolver().update(
    			SecretNote.Settings.CONTENT_URI,
				values, null, null);
    	
    	btn_secretNote.setEnabled(false);
        btn_gallery.setEnabled(false);
        btn_voice.setEnabled(false);
        btn_video.setEnabled(false);
        btn_music.setEnabled(false);
        
        isTransfer = true;
    }
    
    /**
     * The dialog cannot be dismissed by back or an outside touch; OK stops any running job and
     * then closes the screen, and Cancel does nothing.
     */
    public void finishRestore() {
    	Dialog dlg = new AlertDialog.Builder(RestoreActivity.this)
		.setTitle(R.string.stop_restore)
		.setMessage(R.string.stop_restore_msg)
		.setCancelable(false)
		.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				if (isTransfer) sendStop();
				finish();
				
			}
		})
		.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
					
			}
		}).create();
		dlg.show();
    }
    
    /**
     * Each source's button is disabled only when its query returns a cursor with zero rows; a null
     * cursor leaves the button as it was, and nothing here ever re-enables a button.
     */
    public void checkAvailable() {
    	Cursor c = getContentResolver().query(SecretNote.Notes.CONTENT_URI, null, null, null, null);
    	if (c != null && c.getCount() == 0)
    		btn_secretNote.setEnabled(false);
    	if (c != null)
    		c.close();
    	
    	c = getContentResolver().query(Uri.parse(SECRET_GALLERY_URI), null,
    			null, null, null);
    	if (c != null && c.getCount() == 0)
    		btn_gallery.setEnabled(false);
    	if (c != null)
    		c.close();

    	// Video entries live in the same gallery provider and are picked out by the media_type=4
    	// selection.
    	c = getContentResolver().query(Uri.parse(SECRET_GALLERY_URI), null,
    			"media_type=4", null, null);
    	if (c != null && c.getCount() == 0)
    		btn_video.setEnabled(false);
    	if (c != null)
    		c.close();
    	
    	c = getContentResolver().query(Uri.parse(SECRET_RECORDER_URI), 
    			null, null, null, null);
    	if (c != null && c.getCount() == 0)
    		btn_voice.setEnabled(false);
    	if (c != null)
    		c.close();
    	
    	// Music is counted through a count(*) projection, so the cursor has one row and column 0
    	// holds the number of tracks; a value of 0 disables the button.
    	c = getContentResolver().query(Uri.parse(SECRET_MUSIC_URI), new String[] {
                "count(*)"
        }, null, null, null);

        if (c != null && c.getCount() > 0) {
        	c.moveToFirst();
        	if (c.getInt(0) == 0)
        		btn_music.setEnabled(false);
        }
        if (c != null)
            c.close();
    }
    
    @Override
    protected void onDestroy() {
        if(mReceiver != null){
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }
    
    /**
     * Leaving the screen while a job runs cancels it: a stop broadcast is sent, a toast is shown
     * and the activity finishes, so a restore cannot continue in the background.
     */
    @Override
	protected void onStop() {
		if (isTransfer) {
			sendStop();
			Toast.makeText(this, R.string.restore_stopped, Toast.LENGTH_SHORT).show();
			
			finish();
		}
		super.onStop();
	}

	/**
	 * The back key is ignored, so the exit button's confirmation dialog is the only way out of
	 * this screen.
	 */
	@Override
	public void onBackPressed() {
		
	}

	public static final String EXTRA_GOTO_TARGET_PATH = "com.almero.filemanager.FileManager.GOTO_TARGET_PATH";
    public static final String FILEMANAGER_PACKAGE = "com.almero.filemanager";
    public static final String FILEMANAGER_LAUNCHER_CLASS = "com.almero.filemanager.MainView";
    
	/**
	 * Returns true, after sending a fresh gallery start broadcast, when the gallery provider still
	 * holds items after a half-second wait; returns false when it is empty, the cursor is null or
	 * the wait is interrupted.
	 */
	public boolean checkGallery() {
		try {
			Thread.sleep(500);
			
			Cursor c = getContentResolver().query(Uri.parse(SECRET_GALLERY_URI), null,
	    			null, null, null);
			
			if (c != null) {
				int total = c.getCount();
				if (total > 0) {
					Intent intent = new Intent(ACTION_BACKUP_START);
			        intent.putExtra("app", "gallery");
					sendBroadcast(intent);
					c.close();
					return true;
				} else {
					c.close();
					return false;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * With transfer_app 0 the stop broadcast carries no "app" extra; the job code and flag are
	 * cleared before the broadcast and isTransfer only after it.
	 */
	public void sendStop() {
		Intent intent = new Intent(ACTION_BACKUP_STOP);
        switch (transfer_app) {
        case 1: intent.putExtra("app", "secretNote"); break;
        case 2: intent.putExtra("app", "gallery"); break;
        case 3: intent.putExtra("app", "voice"); break;
        case 4: intent.putExtra("app", "video"); break;
        case 5: intent.putExtra("app", "music"); break;
        }
        transfer_app = 0;
        
        ContentValues values = new ContentValues();
		values.put("setting_secret_is_transfer", 0);
    	getContentResolver().update(
    			SecretNote.Settings.CONTENT_URI,
				values, null, null);
        
        sendBroadcast(intent);
        isTransfer = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result code matching one of the accepted verification or enrolment results builds
		// the screen; any other result closes it.
		switch(resultCode) {
		case Activity.RESULT_OK:
		case BaseActivity.RESULT_VERIFY_OK:
		case BaseActivity.RESULT_ENROL_OK:
		case BaseActivity.RESULT_ADD_ENROL_OK:
			initLayout();
			break;
		case Activity.RESULT_CANCELED:
			finish();
		default:
			finish();
			break;
		}
	}

}
