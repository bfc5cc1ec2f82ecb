/*
 * Tests the paged note detail screen against the notes provider. setUp writes an 8 by 8 PNG into
 * the note picture folder and inserts two notes in theme 3, each with an encrypted memo field and
 * an encrypted photo path field; only alpha's picture exists on disk. page lays the window out at
 * 480 by 800 so the pager builds its fragments, then finds the fragment showing a given note id;
 * row and text read children of the detail layout.
 */
package com.almero.app.safebox.activity;

import android.app.Application;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.safebox.Host;
import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.fragment.SecretNoteDetailFragment;
import com.almero.app.safebox.service.PhotoDeleteService;
import com.almero.app.safebox.util.Cryptograph;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecretNoteDetailTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final File box = new File(Environment.getDataDirectory() + "/safe_contents/S_Note/");
	private int alpha;
	private int beta;
	private File picture;

	@Before
	public void setUp() throws Exception {
		Host.bumper(true);
		box.mkdirs();
		picture = new File(box, "detail_alpha.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
		// Invalid image data then decodes to nothing, so a bitmap on screen shows that the real
		// file was read.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		app.getContentResolver().query(SecretNote.Settings.CONTENT_URI, null, null, null, null).close();
		// Alpha is modified later, 2000 against 1000; the test expects alpha on page 0 and beta on
		// page 1.
		alpha = note("alpha", "PIN 1234", picture.getPath(), 2000);
		beta = note("beta", "door 42", new File(box, "detail_gone.png").getPath(), 1000);
	}

	@After
	public void tearDown() {
		picture.delete();
	}

	private int note(String name, String memo, String path, long modified) throws Exception {
		Cryptograph crypto = new Cryptograph(app);
		ContentValues values = new ContentValues();
		values.put("note_name", name);
		values.put("theme_id", 3);
		values.put("note_modified", modified);
		values.put("field_name_1", "Memo");
		values.put("field_type_1", 1);
		// Field data is stored encrypted with the app's Cryptograph key, and the test expects the
		// screen to show it decrypted; photo_path keeps the plain path as well.
		values.put("field_data_1", crypto.encrypt(memo));
		values.put("field_name_2", "Photo");
		values.put("field_type_2", 4);
		values.put("field_data_2", crypto.encrypt(path));
		values.put("photo_path", path);
		// The provider's insert returns a URI whose last segment is the new row id.
		return Integer.parseInt(app.getContentResolver().insert(SecretNote.Notes.CONTENT_URI, values).getLastPathSegment());
	}

	private View page(SecretNoteDetail activity, int noteId) {
		View decor = activity.getWindow().getDecorView();
		// An exact measure and layout give the pager a size, so its page fragments exist before
		// the lookup.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			// Every fragment is cast to SecretNoteDetailFragment, so the activity must hold no
			// other fragment type; null means no page shows that note.
			if (((SecretNoteDetailFragment) f).getNoteId() == noteId) {
				return f.getView();
			}
		}
		return null;
	}

	private View row(View page, int index) {
		// Field n sits at child index n of the detail layout, so rows 1 and 2 are the memo and the
		// photo.
		return ((LinearLayout) page.findViewById(R.id.note_detail_layout)).getChildAt(index);
	}

	private String text(View page, int index, int id) {
		return ((TextView) row(page, index).findViewById(id)).getText().toString();
	}

	/** The note list opens the second note; pages show decrypted fields and the picture or its placeholder; edit and delete work on the shown page. */
	@Test
	public void pagesEditsAndDeletes() {
		Intent intent = new Intent(app, SecretNoteDetail.class);
		intent.putExtra("_id", beta);
		intent.putExtra("theme_icon_type", 0);
		intent.putExtra("position", 1);
		intent.putExtra("isEdit", false);
		intent.putExtra("theme_id", 3);
		SecretNoteDetail activity = Robolectric.buildActivity(SecretNoteDetail.class, intent).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager_detail);
		View shown = page(activity, beta);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("beta", ((TextView) shown.findViewById(R.id.note_name)).getText().toString());
		assertEquals("Memo", text(shown, 1, R.id.field_name));
		assertEquals("door 42", text(shown, 1, R.id.field_data));
		assertEquals("Photo", text(shown, 2, R.id.field_name));
		// Beta's picture was never written, so its photo row shows the no-image background and the
		// deleted marker.
		assertEquals(R.drawable.noimg_bg, shadowOf(row(shown, 2).findViewById(R.id.field_lin_pic).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, row(shown, 2).findViewById(R.id.field_pic_deleted).getVisibility());
		View other = page(activity, alpha);
		assertEquals("PIN 1234", text(other, 1, R.id.field_data));
		ImageView image = (ImageView) row(other, 2).findViewById(R.id.field_picture);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

		shadowOf(activity).clickMenuItem(R.id.option_edit_note);
		Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SecretNoteEditNote.class.getName(), edit.getComponent().getClassName());
		assertEquals(true, edit.getBooleanExtra("editNote", false));
		assertEquals(beta, edit.getIntExtra("_id", 0));
		// Edit starts exactly one activity, for the note on the shown page.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		pager.setCurrentItem(0);
		// Laying out again after moving to page 0 makes the delete act on alpha, the page now
		// shown.
		page(activity, alpha);
		shadowOf(activity).clickMenuItem(R.id.option_delete_note);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the confirmed delete reach the provider and the pager refresh before the
		// checks.
		ShadowLooper.idleMainLooper();
		Cursor left = app.getContentResolver().query(SecretNote.Notes.CONTENT_URI, new String[] { "_id" }, null, null, null);
		assertEquals(1, left.getCount());
		left.moveToFirst();
		assertEquals(beta, left.getInt(0));
		left.close();
		assertEquals(1, pager.getAdapter().getCount());
		assertNotNull(page(activity, beta));
		assertNull(page(activity, alpha));
		// The deleted note's picture path is the first entry in the path list sent to
		// PhotoDeleteService.
		Intent delete = shadowOf(app).getNextStartedService();
		assertEquals(picture.getPath(), delete.getStringArrayListExtra(PhotoDeleteService.PARAM_PATHS).get(0));
		// Deleting one of two notes keeps the screen open on the remaining page.
		assertFalse(activity.isFinishing());
	}
}
