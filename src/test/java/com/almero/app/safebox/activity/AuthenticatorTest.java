/*
 * Tests the Authenticator login screen against a shadowed AccountManager and connectivity state.
 * setUp registers one account with a known password and reports mobile down and Wi-Fi up. login
 * builds a fresh activity, fills the id and password fields, clicks the right button and drains
 * the main looper, so any posted work and toasts are done before the test checks the finishing
 * state, the result code and the latest toast.
 */
package com.almero.app.safebox.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.almero.app.safebox.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AccountManager accounts = AccountManager.get(app);
		shadowOf(accounts).addAuthenticator("com.google");
		accounts.addAccountExplicitly(new Account("ann@gmail.com", "com.google"), "s3cret", null);
		network(ConnectivityManager.TYPE_MOBILE, false);
		network(ConnectivityManager.TYPE_WIFI, true);
	}

	private void network(int type, boolean connected) {
		// Detailed state and state always agree here: connected gives CONNECTED for both,
		// otherwise DISCONNECTED; the true argument marks the network available.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, info);
	}

	private Authenticator login(String id, String password) {
		Authenticator activity = Robolectric.buildActivity(Authenticator.class).setup().get();
		((EditText) activity.findViewById(R.id.EditText_id)).setText(id);
		((EditText) activity.findViewById(R.id.EditText_password)).setText(password);
		activity.findViewById(R.id.btn_right).performClick();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The account's password, checked through AccountManager.confirmCredentials, unlocks. */
	@Test
	public void rightPasswordUnlocks() {
		Authenticator activity = login("ann@gmail.com", "s3cret");
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** Wrong password, unknown id, no network, empty id and empty password each say so. */
	@Test
	public void eachFailureShowsItsToast() {
		String error = app.getString(R.string.vpn_auth_error_dialog_msg);
		// A wrong password and an unknown id both show the same error text, and the count of 2
		// shows that each failed login toasted exactly once.
		assertFalse(login("ann@gmail.com", "guess").isFinishing());
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertFalse(login("bob@gmail.com", "s3cret").isFinishing());
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());

		// A lone space counts as an empty id and gets the id prompt rather than the account error;
		// a lone-space password likewise gets the password prompt.
		login(" ", "s3cret");
		assertEquals(app.getString(R.string.input_id), ShadowToast.getTextOfLatestToast());
		login("ann@gmail.com", " ");
		assertEquals(app.getString(R.string.input_pw), ShadowToast.getTextOfLatestToast());

		// With Wi-Fi off and mobile already down from setUp, no network is connected, so even the
		// right credentials give the network toast and the activity stays open.
		network(ConnectivityManager.TYPE_WIFI, false);
		Authenticator activity = login("ann@gmail.com", "s3cret");
		assertEquals(app.getString(R.string.check_network_connection), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

}
