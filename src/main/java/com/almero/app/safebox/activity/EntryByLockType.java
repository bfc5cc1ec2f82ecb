/*
 * Entry point that runs only the lock check and passes its outcome to the caller. With the bumper
 * property off it hands over to LaunchActivity; otherwise it starts the lock screen on first
 * creation and finishes with the result code that comes back.
 */
package com.almero.app.safebox.activity;

import android.content.Intent;
import android.os.Bundle;

public class EntryByLockType extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        if (!isFingerBumperOn()) {
            Intent intent = new Intent(this, LaunchActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // call whether isexist FingerScan Template.
        if (savedInstanceState == null) {
            // Skipped on recreation, when the earlier lock screen is still pending. A lock screen
            // that cannot be started ends this activity with RESULT_CANCELED.
            if (!GoLockScreen(getLockType(), PHASE_CHECK)) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // These codes are passed to the caller unchanged instead of being handled by the base
        // class, which is not called; other codes are ignored.
        switch(resultCode) {
            case RESULT_CANCELED :
            case RESULT_VERIFY_OK :
            case RESULT_ADD_ENROL_OK :
            case RESULT_ENROL_OK :
            case RESULT_OK :
            case RESULT_OTHER_APP_FINGERSCAN_FAIL:
                setResult(resultCode);
                mDuringFingerScan = false;
                finish();
                break;
        }
    }

}
