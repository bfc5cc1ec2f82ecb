/*
 * Base for the safe box screens that decides when to show the fingerprint lock and acts on its
 * result. A lock-check flag comes from an intent extra or saved state, is set again whenever the
 * activity stops, and is checked in onResume, which then starts the lock screen for a result.
 * While the flag is set, touches are not passed to the views. Lock results either clear the flag
 * or send the user to the home screen. Lock type, restore state and account name are read from the
 * first row of the SecretNote settings provider. Device-maker framework methods and fields are
 * reached through reflection.
 */
package com.almero.app.safebox.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.util.Cryptograph;

import java.util.List;

public class BaseActivity extends Activity {
    
    // Type of Lock Activity
    protected static final int LOCK_TYPE_FINGERSCAN = 0;
    protected static final int LOCK_TYPE_NONE       = 9;
    
    // Request code of Lock Activity
    protected static final int PHASE_CHECK          = 0;
    protected static final int PHASE_REGISTER       = 5;
    
    // Result code of Lock Activity
    protected static final int RESULT_VERIFY_OK     = 31;
    /**
     * Result codes returned by the lock screen; onActivityResult maps each one to unlocking or
     * going home.
     */
    protected static final int RESULT_ENROL_OK      = 32;
    protected static final int RESULT_ADD_ENROL_OK  = 33;
    protected static final int RESULT_CANCEL_FROM_LOCK = 100;
    protected static final int RESULT_OTHER_APP_FINGERSCAN_FAIL = 101;
    
    public static final int SAFE_OTHERS             = 30;
    
    // Application Call
    public static final int SAFE_GALERY             = 21;
    public static final int SAFE_VOICEREC           = 22;
    public static final int SAFE_VIDEO              = 23;
    public static final int SAFE_MUSIC              = 24;
    public static final int SAFE_V_NOTE             = 25;
    protected static final String EXTRA_KEY_START_MUSIC_WITHOUT_LOCKSCREEN = "from_safebox";

    public static final int SECRET_NOTE_INTRO       = 20;
    public static final int SECRET_NOTE_CAMERA      = 26;
    public static final int SECRET_NOTE_GALLERY     = 27;
    /**
     * Intent extra and saved-state key holding whether the lock must be shown at the next resume.
     */
    public static final String SHOW_LOCKSCREEN      = "show_lockscreen";
    protected static final String ACTION_GO_LOCK_FINGERSCAN = "com.almero.action.FINGERSCAN";
    protected static final String ACTION_GO_LOCK_FINGERSCAN_ENROL = "com.almero.action.FINGERSCAN_ENROL";
    
    protected static final String ACTION_VIEW_SETTING = "com.almero.app.safebox.view.setting";
    protected static final String ACTION_VIEW_SETTING_LOCKTYPE = "com.almero.app.safebox.view.setting.locktype";
    
    /**
     * Saved-state key for the configuration hash, which onCreate uses to tell a configuration
     * change from a plain recreation.
     */
    protected static final String CONFIG_HASHCODE     = "config_hashcode";
    protected static final String DURING_FINGERSCAN = "during_fingerscan";
    
    /**
     * System property read by isFingerBumperOn; only the value 1 means on.
     */
    protected static final String KEY_PROPERTY = "persist.finger.bumper.state";

    protected Cryptograph mCrypto;
   
    private long mPressTime = 0;
    /**
     * When true, onResume starts the lock screen and dispatchTouchEvent withholds touches. It is
     * set in onStop and GoHome and cleared by an accepted lock result.
     */
    private boolean mNeedLockCheck = false;
    private Window mWindow;
    private int FINGERSCAN_FLAG      = 0x0000010;
    private String FINGERPRINT_BACKUP_ENABLE = "fingerscan_backup_lock_enable";
    /**
     * Set just before the home screen is launched, so that the next onResume skips exactly one
     * lock check.
     */
    protected boolean mGoHome = false;
    /**
     * When true, onResume closes the activity if the bumper property is off; subclasses change it
     * through setBumpercheck.
     */
    protected boolean mBumperCheck = true;
    /**
     * True while a lock screen started by GoLockScreen awaits its result, so a second one is not
     * launched; it survives recreation through saved state.
     */
    protected boolean mDuringFingerScan = false;

    protected String VEGAFONT = "vegagothic_temp";

    protected final String ACTION_BUMPER_ON = "com.almero.app.fingerscan.bumper.test.on";
    protected final String ACTION_BUMPER_OFF = "com.almero.app.fingerscan.bumper.test.off";
    
    /**
     * Reads setting_secret_is_restore from the first settings row. A missing cursor or row reads
     * as 0, so only a stored 1 counts as restoring.
     */
    protected boolean isResotre() {
        int ret = 0;
        Cursor c =  getContentResolver().query(SecretNote.Settings.CONTENT_URI
                , new String[]{"setting_secret_is_restore"}
                , null
                , null
                , null);
        if (c != null && c.moveToFirst()) {
           ret =  c.getInt(0);
        }
        
        if (c != null) {
            c.close();
        }
        return ret == 1;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While a restore is pending, the restore screen takes over and this activity finishes
        // without creating mCrypto or setting up the action bar.
        if (isResotre()) {
            Intent intent = new Intent("com.almero.app.safebox.view.restore");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            Intent intent = getIntent();
            // An explicit SHOW_LOCKSCREEN extra decides the lock flag before any saved state is
            // consulted.
            if (intent != null && intent.hasExtra(SHOW_LOCKSCREEN)) {
                setNeedLockCheck(intent.getBooleanExtra(SHOW_LOCKSCREEN, true));
            } else {
                if (savedInstanceState != null) {
                    // The hash is saved as a double. If it differs from the current configuration,
                    // as after an orientation change, the lock is required; otherwise the saved
                    // flag is restored.
                    double old_config = savedInstanceState.getDouble(CONFIG_HASHCODE);
                    double new_config = getResources().getConfiguration().hashCode();
                    if (old_config != new_config ) {
                        setNeedLockCheck(true);
                    } else {
                        setNeedLockCheck(savedInstanceState.getBoolean(SHOW_LOCKSCREEN));
                    }
                } else {
                    // A fresh launch with neither the extra nor saved state starts unlocked.
                    setNeedLockCheck(false);
                }
            }
            mCrypto = new Cryptograph(this);
            setActionBar();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // With the bumper property off and bumper checking on, the activity simply closes instead
        // of locking.
        if (!isFingerBumperOn() && mBumperCheck) {
            finish();
        } else {
            setKeyguardWallpaper(true);
            // The resume that follows GoHome is let through once, even though GoHome set the lock
            // flag.
            if (mGoHome) {
                mGoHome = false;
            } else {
                // An unlocked secret mode clears the pending check instead of showing the lock.
                if (isSecretModeUnLock()) {
                    setNeedLockCheck(false);
                } else if (getNeedLockCheck()) {
                    GoLockScreen(getLockType(), PHASE_CHECK);
                }
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground always means the lock is required on return.
        setNeedLockCheck(true);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void GoHome(){

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // If no home activity resolves, this activity finishes instead.
        if (isIntentAvailable(this, intent)) {
            mGoHome = true;
            startActivity(intent);
            setNeedLockCheck(true);   
        } else {
            finish();
        }
    }
  
    public void setNeedLockCheck(boolean bSet){
        mNeedLockCheck = bSet;
    }
    
    protected boolean getNeedLockCheck(){
        return mNeedLockCheck;
    }

    public void setBumpercheck(boolean bSet) {
        mBumperCheck = bSet;
    }

    protected int getLockType() {
        
        // Falls back to LOCK_TYPE_NONE when the provider returns no cursor or no row.
        int locktype = LOCK_TYPE_NONE;
        Cursor cursor =  getContentResolver().query(SecretNote.Settings.CONTENT_URI
                , new String[]{"setting_type"}
                , null
                , null
                , null);
        if (cursor != null && cursor.moveToFirst()) {
            locktype = cursor.getInt(0);
        }
        
        if (cursor != null) {
            cursor.close();
        }
        return locktype;
    }
    
    public void setLockType(int type) {

        ContentValues values = new ContentValues();
        values.put("setting_type", type);
        // No selection is given, so every settings row gets the new type.
        getContentResolver().update(SecretNote.Settings.CONTENT_URI
                , values
                , null
                , null);
        // Any type other than fingerscan reports fingerscan as unused to the device policy
        // service.
        if (type == LOCK_TYPE_FINGERSCAN) {
            setFingerScanUsed(this, FINGERSCAN_FLAG, true);
        } else {
            setFingerScanUsed(this, FINGERSCAN_FLAG, false);
        }
    }
    private void setFingerScanUsed(Context context, int flag, boolean used) {

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null) {
            invokeOem(dpm, "setFingerScanUsed", new Class<?>[] {int.class, boolean.class}, flag, used);
        }
    }

    // Calls a method that only the device maker's framework has; without it the call is skipped.
    private static void invokeOem(Object target, String name, Class<?>[] types, Object... args) {
        try {
            target.getClass().getMethod(name, types).invoke(target, args);
        } catch (ReflectiveOperationException e) {
        }
    }

    protected boolean GoLockScreen(int locktype, int mode) {
        boolean ret = true;
        Intent intent = null;

        // While a lock screen is already pending, nothing is started and the method still returns
        // true.
        if (!mDuringFingerScan) {
            switch(locktype) {
                case LOCK_TYPE_FINGERSCAN:
                // Both lock types lead to the fingerprint screen: verification when a template
                // exists, enrolment otherwise. Any other type leaves intent null, which
                // isIntentAvailable rejects, so the missing-app toast is shown and false is
                // returned.
                case LOCK_TYPE_NONE:
                    if (isExistFingerScan(this)) {
                        intent = new Intent(ACTION_GO_LOCK_FINGERSCAN);  
                        intent.putExtra("icon_image", 2);
                    } else {
                        intent = new Intent(ACTION_GO_LOCK_FINGERSCAN_ENROL);
                    }
                    break;
            }

            if (!isIntentAvailable(this, intent)) {
                Toast.makeText(this, R.string.missing_app, Toast.LENGTH_SHORT).show();
                ret = false;
            } else {
                mDuringFingerScan = true;
                // The mode becomes the request code, so onActivityResult can tell a check from a
                // registration.
                startActivityForResult(intent, mode);
            }
        }
        return ret;
    }
    
    protected String getGoogleAccount() {

        String ret_name = null;
        Cursor cursor =  getContentResolver().query(SecretNote.Settings.CONTENT_URI
                , new String[]{"setting_path"}
                , null
                , null
                , null);
        if (cursor != null && cursor.moveToFirst()) {
            ret_name = cursor.getString(0);
        }
        
        if (cursor != null) {
            cursor.close();
        }
        
        return ret_name;
    }
    
    protected void setGoogleAccount(String name) {
        // Null or blank names are ignored, which keeps the stored account.
        if (name != null && name.trim().length() != 0) {
            ContentValues values = new ContentValues();
            values.put("setting_path", name);
            getContentResolver().update(SecretNote.Settings.CONTENT_URI, values, null, null);
        }
    }

    private int getFingerScanBackupLock(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(),
                                          FINGERPRINT_BACKUP_ENABLE, 0);
    }

    protected boolean isExistFingerScan(Context context) {
        boolean exist = false;
        // Templates are only looked up when the backup-lock secure setting is non-zero; then any
        // row in the template provider counts as an existing fingerprint.
        if (getFingerScanBackupLock(this) != 0) {
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.crucialtec.btp/template"), 
                    new String[] {"_type", "_finger_index", "_component_name"}, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    exist = true;
                }
                cursor.close();
            }
        }
        return exist;
    }
    
    protected void addSafePkgToRecent() {
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        invokeOem(am, "addSafeBoxPackage", new Class<?>[] {String.class}, getPackageName());
    }
    
    protected void removeSafePkgToRecent() {
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        invokeOem(am, "removeSafeBoxPackage", new Class<?>[] {String.class}, getPackageName());
    }

    public boolean isIntentAvailable(Context context, Intent intent) {
        boolean ret = false;
        // A null intent counts as unavailable; otherwise at least one activity must resolve under
        // MATCH_DEFAULT_ONLY.
        if (intent != null) {
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                ret = true;
            }
        }
        return ret;
    }
    
    /**
     * Rejects a tap within 500 ms of the previous one and restarts the window from it. For
     * example, taps at 1000, 1300, 1700 and 2300 ms give true, false, false, true.
     */
    public boolean isClickable() {
        if (mPressTime == 0) {
            mPressTime = System.currentTimeMillis();
        } else {
            long currenttime = System.currentTimeMillis();
            long diffTime = currenttime - mPressTime;
            if (diffTime > 0 && diffTime < 500) { // 500ms
                mPressTime = currenttime;
                return false;
            } else {
                mPressTime = currenttime;
            }
        }
        return true;
    }

    private void setActionBar() {
        ActionBar actionbar = getActionBar();
        if (actionbar != null){
            actionbar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }
    
    public void setActionBarTitle(int str_id){
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(str_id));
        }
    }
    
    protected void setActionBarTitle(String str) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(str);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cleared first, so that any result, even an unlisted code, allows the next lock screen.
        mDuringFingerScan = false;
        switch(resultCode) {
            case Activity.RESULT_CANCELED :
                // Cancelling a check sends the user home, while cancelling a registration only
                // clears the lock flag.
                if (requestCode == PHASE_CHECK) {
                    GoHome();
                } else {
                    setNeedLockCheck(false);
                }
                break;
            case RESULT_CANCEL_FROM_LOCK :
                GoHome();
                break;
            case Activity.RESULT_OK:
            case RESULT_VERIFY_OK :
            case RESULT_ADD_ENROL_OK :
            case RESULT_ENROL_OK :
                setNeedLockCheck(false);
                break;
            case RESULT_OTHER_APP_FINGERSCAN_FAIL:
                GoHome();
                break;
        }
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the activity, yet super still runs and its return value is passed
                // on.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While a lock check is pending, no touch reaches the views, so the content behind the
        // lock cannot be used.
        return (getNeedLockCheck()) ? false : super.dispatchTouchEvent(event);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOW_LOCKSCREEN , getNeedLockCheck());
        // This hash is compared with the new configuration in onCreate after recreation.
        outState.putDouble(CONFIG_HASHCODE, getResources().getConfiguration().hashCode());
        outState.putBoolean(DURING_FINGERSCAN, mDuringFingerScan);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored so a lock screen still pending from before recreation is not launched twice.
        mDuringFingerScan = savedInstanceState.getBoolean(DURING_FINGERSCAN);
    }
    
    protected boolean isHapticFeedbackEnabled() {
        // Haptic feedback counts as enabled when the setting is absent.
        return Settings.System.getInt(getContentResolver(), 
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0;
    }
    protected boolean isSecretModeUnLock() {
        boolean isSecretMode = isSecretMode();
        // Both the system secret-mode property and the app's secret-mode-unlock setting must be
        // on.
        boolean isSecretModeUnlock = Setting.getSecretModeUnlock(this);
        return isSecretMode && isSecretModeUnlock;
    }
    protected boolean isSecretMode() {
        int secret_mode = SystemProperties.getInt("persist.sky.kg.secretmode", 0);
        return (secret_mode == 1) ? true : false;
    }
    /**
     * Walks the view tree depth-first, clearing backgrounds and image drawables and detaching
     * children, so a discarded layout stops holding its drawables. AdapterView children are left
     * attached because AdapterView does not support removeAllViews.
     */
    protected void recursiveRecycle(View root) {
        if (root == null)
            return;

        root.setBackground(null);

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)root;
            int count = group.getChildCount();

            for (int i = 0; i < count; i++) {
                recursiveRecycle(group.getChildAt(i));
            }

            if (!(root instanceof AdapterView)) {
                group.removeAllViews();
            }
        }

        if (root instanceof ImageView) {
            ((ImageView)root).setImageDrawable(null);
        }
    }
    
    public static boolean isFingerBumperOn() {

        int state = SystemProperties.getInt(KEY_PROPERTY, 0);
        return (state == 1) ? true : false;
    }

    protected void setKeyguardWallpaper(boolean isWallpaper) {
        // The window is fetched once and cached for later calls.
        if (mWindow == null) {
            mWindow = getWindow();
        }
        if (mWindow != null) {
            final WindowManager.LayoutParams attr = mWindow.getAttributes();
            // OEM flag that shows the keyguard wallpaper behind the window
            try {
                // Where the field does not exist, the exception is ignored and the attributes are
                // reapplied unchanged.
                WindowManager.LayoutParams.class.getField("oemFlags").setInt(attr, ((isWallpaper) ? 0x20000 : 0));
            } catch (ReflectiveOperationException e) {
            }
            mWindow.setAttributes(attr);
        }
    }
}
