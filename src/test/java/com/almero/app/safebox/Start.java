/*
 * Runs the app's launch path under Robolectric with native graphics and dumps what a user would
 * see. The finger-bumper property is set on, LaunchActivity is built from a launcher intent and
 * taken through setup, and then the visible texts of its window and of any latest dialog are
 * printed. Last, the window is drawn into a bitmap and written out as a PNG.
 */
package com.almero.app.safebox;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almero.app.safebox.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.FileOutputStream;

/**
 * Plays the host: turns the finger bumper on, launches the app as the launcher does, prints the
 * texts on its screen and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowSystemProperties.override("persist.finger.bumper.state", "1");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
		View root = activity.getWindow().getDecorView();
		print(root);
		// A dialog has its own window, so its texts cannot be reached from the activity's decor
		// view.
		if (ShadowDialog.getLatestDialog() != null)
			print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// The bitmap takes the decor view's size after setup, and drawing the decor view into it
		// renders the whole window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/start.png");
	}

	/**
	 * Walks the tree depth-first, skipping any view that is not VISIBLE along with all its
	 * children, and prints each non-empty TextView text, buttons included since they extend
	 * TextView.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
