package com.almero.app.safebox;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: the finger bumper, and other apps as activities that answer an
 * action.
 */
public final class Host {
	private Host() {
	}

	public static void bumper(boolean on) {
		ShadowSystemProperties.override("persist.finger.bumper.state", on ? "1" : "0");
	}

	/** Makes another app's activity answer the action, as if that app were installed. */
	public static void install(String action) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName component = new ComponentName("host." + action, "host." + action + ".Screen");
		pm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(component, filter);
	}

	/** Answers the activity's last started activity with the result, as the started app would. */
	public static Intent answer(Activity activity, int resultCode, Intent data) {
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(started, resultCode, data);
		ShadowLooper.idleMainLooper();
		return started;
	}

	/** Taps a row of a list in delete mode where its check box stands, at the screen's right edge. */
	public static void check(ListView list, int row) {
		int x = list.getResources().getDisplayMetrics().widthPixels - 5;
		int y = list.getChildAt(row).getTop() + 5;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Another app's content provider: a test gives it the rows its query answers. */
	public abstract static class Provider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
