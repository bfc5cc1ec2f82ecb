/*
 * Lets the user unlock by typing a device account name and password. The login button checks that
 * a network is up and that both fields are non-empty, then asks AccountManager to confirm the
 * password of the account whose name matches exactly. A confirmed password ends the activity with
 * RESULT_OK and the cancel button ends it with RESULT_CANCELED; any other outcome shows an error
 * toast and moves focus back to the name field. Login taps less than 500 ms apart are dropped. The
 * soft keyboard is hidden on pause and shown again on resume for whichever field has focus.
 */
package com.almero.app.safebox.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.almero.app.safebox.R;

import java.io.IOException;

public class Authenticator extends AccountAuthenticatorActivity {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private EditText textId;
    private EditText textPassword;

    private Button btnLogin;
    private Button btnCancel;

    /**
     * Time in ms of the last login tap, accepted or rejected; 0 means no tap yet, so isClickable
     * always lets the first tap through.
     */
    private long mPressTime = 0;

    @Override
    protected void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        initLayout();
    }

    /**
     * Compares the typed name with every account on the device and asks for a password check on
     * each match; the result arrives later through the callback, not as a return value.
     */
    private void doLogin() {

        String id = textId.getText().toString();
        String password = textPassword.getText().toString();

        AccountManager mgr = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        // Accounts of every type are searched and only the name is compared, with String.equals,
        // so case and spaces must match; the text is not trimmed here, although the click handler
        // trims it to test for emptiness.
        Account[] accts = mgr.getAccounts();
        int count = accts.length;

        // Stays false when no account name equals the text; that is the only failure reported at
        // once, since matches report through the callback.
        boolean bExist = false;
        for (int i = 0; i < count; i++) {
            Bundle options = new Bundle();
            Account acct = accts[i];
            if (id.equals(acct.name)) {
                bExist = true;
                // The typed password goes in the options bundle under KEY_PASSWORD, where the
                // account's authenticator can check it.
                options.putString(AccountManager.KEY_PASSWORD, password);
                mgr.confirmCredentials(acct, options, null, new AccountManagerCallback<Bundle>() {

                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {

                        try {
                            // By the time the callback runs the future is done, so getResult
                            // returns without waiting; a bundle without KEY_BOOLEAN_RESULT reads
                            // as false and counts as a failed login.
                            boolean b = future.getResult().getBoolean(
                                    AccountManager.KEY_BOOLEAN_RESULT);

                            postOnCheckPasswordResult(b);

                        } catch (OperationCanceledException e) {
                            // Cancellation, I/O and authenticator errors are all handled like a
                            // wrong password.
                            postOnCheckPasswordResult(false);
                        } catch (IOException e) {
                            postOnCheckPasswordResult(false);
                        } catch (AuthenticatorException e) {
                            postOnCheckPasswordResult(false);
                        }
                    }

                    private void postOnCheckPasswordResult(boolean b) {
                        if (b) {
                            // The result is set before finish so the caller receives RESULT_OK
                            // rather than the default cancel.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            loginFail();
                        }
                    }
                }, null);
            }
        }
        if (!bExist) {
            loginFail();
        }
    }

    private void doCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void loginFail() {

        // Focus goes back to the name field so the user can retry from the top.
        textId.requestFocus();
        Toast.makeText(this, R.string.vpn_auth_error_dialog_msg, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the action bar options and title when the activity handles a configuration
        // change itself and so is not recreated.
        setHeader();
        super.onConfigurationChanged(newConfig);
    }

    private void setHeader() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setTitle(R.string.str_account_unlock);
        }
    }

    private void initLayout() {
        setContentView(R.layout.setting_google_login);

        btnLogin = (Button) findViewById(R.id.btn_right);
        btnLogin.setVisibility(View.VISIBLE);
        btnLogin.setText(R.string.str_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rapid repeat taps are ignored before any validation runs.
                if (!isClickable()) {
                    return;
                }
                String id = textId.getText().toString();
                String password = textPassword.getText().toString();

                // Checks run in the order network, name, password, and only the first problem is
                // shown; a name or password made only of spaces counts as empty.
                if (!isConnectedOrConnecting(Authenticator.this)) {
                    Toast.makeText(Authenticator.this, R.string.check_network_connection,
                            Toast.LENGTH_SHORT).show();
                } else if (id.trim().length() < 1) {
                    Toast.makeText(Authenticator.this, R.string.input_id, Toast.LENGTH_SHORT).show();
                } else if (password.trim().length() < 1) {
                    Toast.makeText(Authenticator.this, R.string.input_pw, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    doLogin();
                }

            }
        });

        btnCancel = (Button) findViewById(R.id.btn_left);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                doCancel();

            }
        });

        textId = (EditText) findViewById(R.id.EditText_id);

        textPassword = (EditText) findViewById(R.id.EditText_password);
        // Runs after the views are bound so the header is in place before the first frame.
        setHeader();
    }

    /*************************************************
     * Actionbar
     *************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing here sets no result, so the caller gets the default RESULT_CANCELED,
                // as with the cancel button.
                finish();
                break;
            default:
                bRet =  super.onOptionsItemSelected(item);
                break;
        }

        return bRet;
    }

    /**
     *  Keyboard Close & Setting 을 이동할때 Keyboard를 닫는다.    
     */
    public void procCloseSWKeyboard()
    {
        // Only the focused field's window token is used; with neither field focused nothing is
        // hidden.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        if(textId.hasFocus() == true){
            imm.hideSoftInputFromWindow(textId.getWindowToken(), 0);
        }else if(textPassword.hasFocus() == true){
            imm.hideSoftInputFromWindow(textPassword.getWindowToken(), 0);
        }
    }

    /**
     *  Keyboard 복귀시 Keyboard 를 Open 한다.    
     */
    public void procOpenSWKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        if(textId.hasFocus() == true){
            imm.showSoftInput(textId, 0) ;
        }else if(textPassword.hasFocus() == true){
            imm.showSoftInput(textPassword, 0);
        }else{
            // With neither field focused no keyboard is shown; the name field is only made
            // focusable.
            textId.setFocusable(true);
        }

    } 
    
    @Override
    protected void onPause() {
        super.onPause();

        procCloseSWKeyboard();
    }
    
    @Override
    protected void onResume() {
        super.onResume();


        procOpenSWKeyboard();
    }
   
    @Override
    protected void onDestroy() {
    
        super.onDestroy();
    } 
    
    /**
     * Returns true when any of the four queried network types reports connected or connecting. A
     * type the device does not have yields null info and counts as not connected.
     */
    private boolean isConnectedOrConnecting(Context context) {
        ConnectivityManager mConnMgr;
        NetworkInfo mobile;
        NetworkInfo wifi;
        NetworkInfo bt;
        NetworkInfo lte;

        boolean isMobile = false;
        boolean isWifi = false;
        boolean isBT = false;
        boolean isLTE = false;

        mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mobile = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        wifi = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        bt = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
        // network type 6 is treated as LTE here
        lte = mConnMgr.getNetworkInfo(6);

        if (mobile != null)
            isMobile = mobile.isConnectedOrConnecting();
        if (wifi != null)
            isWifi = wifi.isConnectedOrConnecting();
        if (bt != null)
            isBT = bt.isConnectedOrConnecting();
        if (lte != null)
            isLTE = lte.isConnectedOrConnecting();

        if (isMobile || isWifi || isBT || isLTE)
            return true;
        else
            return false;
    }
    
    /**
     * Rejects a tap within 500 ms of the previous one and restarts the window from that tap, so a
     * steady burst is dropped. For example, taps at 1000, 1300, 1700 and 2300 ms give true, false,
     * false, true. A difference of 0 or less is accepted.
     */
    private boolean isClickable() {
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
}
