/*
 * Shows the notes of one theme. It reads the saved sort order from the Settings provider, hands it
 * and the launching intent's extras to a SecretNoteNoteListFragment, and titles the action bar
 * with the theme's name and icon. Options menu items open the note or theme editors with the
 * theme's fields copied from the intent, switch the fragment to multi-delete, or open a wheel
 * dialog to pick the sort. The chosen sort comes back through onSortSet, which re-sorts the
 * fragment and writes the new code back to Settings. When an editor returns RESULT_OK, its result
 * intent replaces this one, so the title and icon follow the edited theme.
 */
package com.almero.app.safebox.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.fragment.SecretNoteNoteListFragment;
import com.almero.app.safebox.util.SkyWheelSortingPicker;
import com.almero.app.safebox.util.SkyWheelSortingPickerDialog;
import com.almero.app.safebox.util.SkyWheelSortingPickerHelper;

public class SecretNoteNoteList extends BaseActivity implements SkyWheelSortingPickerDialog.OnSortSetListener {
	private SecretNoteNoteListFragment fragment;
	/**
	 * Sort code 0 to 3, mirrored in the setting_sort_order column; onSortSet maps it to an SQL
	 * order clause.
	 */
	private int mSort;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		Cursor c = getContentResolver().query(SecretNote.Settings.CONTENT_URI, new String[] { "setting_sort_order" }, null, null,	null);
		// The fragment, title and icon are set up only when the Settings query returns a row; with
		// none, the screen gets no content.
		if (c != null && c.moveToFirst()) {
			mSort = c.getInt(c.getColumnIndex("setting_sort_order"));			
			if (fragment == null) {
				fragment = new SecretNoteNoteListFragment();
				fragment.setArguments(getIntent().getExtras());
				fragment.setSort(mSort);
				getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
			}
			// Title and icon are read from the current intent's extras, which onActivityResult may
			// later replace.
			getActionBar().setTitle(getIntent().getExtras().getString("theme_name"));
			setIcon();	
		}
		if (c != null)
			c.close();	
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_note_list, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// An empty list hides delete and sort, since there is nothing to act on. onResume
		// invalidates the menu so this is checked again on return.
		if (fragment.getCount() == 0) {
			menu.findItem(R.id.option_delete_note).setVisible(false);
			menu.findItem(R.id.option_sort_note).setVisible(false);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case R.id.option_edit_note:
			intent = new Intent(this, SecretNoteEditNote.class);
			intent.putExtra("editNote", false);
			// The theme id travels as "_id", taken from the "index" extra. It goes along with the
			// name, the icon type and each field's name and type for i from 0 to field_num - 1.
			intent.putExtra("_id", getIntent().getExtras().getInt("index"));
			intent.putExtra("theme_name", getIntent().getExtras().getString("theme_name"));
			intent.putExtra("theme_icon_type", getIntent().getExtras().getInt("theme_icon_type"));
			for (int i = 0; i < SecretNote.field_num; i++) {
				intent.putExtra(SecretNote.Themes.COLUMN_FIELD_NAME[i], getIntent().getExtras().getString(SecretNote.Themes.COLUMN_FIELD_NAME[i]));
				intent.putExtra(SecretNote.Themes.COLUMN_FIELD_TYPE[i], getIntent().getExtras().getInt(SecretNote.Themes.COLUMN_FIELD_TYPE[i]));
			}
			// Both edit screens share one request code, and onActivityResult handles them alike.
			startActivityForResult(intent, SecretNote.SECRET_NOTE_REQUEST);			
			break;
		case R.id.option_edit_theme:
			intent = new Intent(this, SecretNoteEditTheme.class);
			intent.putExtra("_id", getIntent().getExtras().getInt("index"));
			intent.putExtra("theme_name",	getIntent().getExtras().getString("theme_name"));
			intent.putExtra("theme_icon_type", getIntent().getExtras().getInt("theme_icon_type"));
			for (int i = 0; i < SecretNote.field_num; i++) {
				intent.putExtra(SecretNote.Themes.COLUMN_FIELD_NAME[i], getIntent().getExtras().getString(SecretNote.Themes.COLUMN_FIELD_NAME[i]));
				intent.putExtra(SecretNote.Themes.COLUMN_FIELD_TYPE[i], getIntent().getExtras().getInt(SecretNote.Themes.COLUMN_FIELD_TYPE[i]));
			}
			startActivityForResult(intent, SecretNote.SECRET_NOTE_REQUEST);			
			break;
		case R.id.option_delete_note:			
			fragment.setMultiDeleteMode();			
			break;
		case R.id.option_sort_note:	
			int main = 0;
			int sub = 0;
			
			SkyWheelSortingPickerDialog dlg = new SkyWheelSortingPickerDialog(this, 4, this);			
			// mSort: 0/1 = by time, 2/3 = by content
			switch (mSort) {
			case 0:
				main = 0;
				sub = 0;
				break;
			case 1:
				main = 0;
				sub = 1;
				break;
			case 2:
				main = 1;
				sub = 0;
				break;
			case 3:
				main = 1;
				sub = 1;
				break;
			default:
				break;
			}
			
			// Sub options depend on the main choice: time labels for main 0 and content labels
			// otherwise. The listener below swaps them as the main wheel turns.
			String[] mainString = {getString(R.string.sort_time), getString(R.string.sort_cont)};
			String[] subString = null;
			if(main == 0)
				subString = new String[]{getString(R.string.time_asc), getString(R.string.time_desc)};
			else
				subString = new String[]{getString(R.string.cont_asc), getString(R.string.cont_desc)};			
			dlg.setMainPicker(main, mainString);			
			dlg.setSubPicker(sub, subString);
			
			dlg.setOnMainChangedListener(new SkyWheelSortingPickerHelper.OnMainChangedListener() {
				@Override
				public String[] updateCurrentSubType(int CurrentMainType) {
					String[] retStr;					
					if(CurrentMainType == 0)
						retStr = new String[]{getString(R.string.time_asc), getString(R.string.time_desc)}; 
					else
						retStr = new String[]{getString(R.string.cont_asc), getString(R.string.cont_desc)}; 
					return retStr;					
				}
			});
			dlg.show();		
			break;	
		}
		// Every item, handled or not, also reaches the base class, whose return value becomes the
		// result.
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Both editors share this path. A successful result replaces the intent so the new theme
		// name and icon are read from it, and the lock check is cleared for the return.
		if (requestCode == SecretNote.SECRET_NOTE_REQUEST && resultCode == RESULT_OK) {				
			setIntent(data);
			getActionBar().setTitle(getIntent().getExtras().getString("theme_name"));
			setIcon();	
			setNeedLockCheck(false);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		fragment = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		invalidateOptionsMenu();
	}
	
	@Override
	public void onSortSet(SkyWheelSortingPicker view, int main, int sub) {
		// This reverses the decode in onOptionsItemSelected as mSort = main * 2 + sub; for
		// example, main 1 and sub 0 give 2. Time sorts order by note_modified, with sub 0 newest
		// first. Content sorts order by note_name under the localized collation, then newest first
		// among equal names.
		if(main == 0) {
			if(sub == 0) {
				mSort = 0;
				fragment.sort("note_modified DESC");
			} else {
				mSort = 1;	
				fragment.sort("note_modified ASC");
			}					
		} else {
			if(sub == 0) {
				mSort = 2;
				fragment.sort("note_name COLLATE LOCALIZED ASC, note_modified DESC");
			} else {
				mSort = 3;
				fragment.sort("note_name COLLATE LOCALIZED DESC, note_modified DESC");
			}
		}
		// The update has no selection, so it writes every Settings row; the next onCreate reads
		// the code back from there.
		ContentValues values = new ContentValues();
		values.put("setting_sort_order", mSort);
		getContentResolver().update(SecretNote.Settings.CONTENT_URI, values, null, null);			
	}	
	
	public void setIcon(){
		// Icon types 0 to 8 pick notebook icons 01 to 09; any other value leaves the logo
		// unchanged.
		int IconId = getIntent().getExtras().getInt("theme_icon_type");
		switch(IconId){
			case 0:
				getActionBar().setLogo(R.drawable.icon_notebook01);
				break;
			case 1:
				getActionBar().setLogo(R.drawable.icon_notebook02);
				break;
			case 2:
				getActionBar().setLogo(R.drawable.icon_notebook03);
				break;
			case 3:
				getActionBar().setLogo(R.drawable.icon_notebook04);
				break;
			case 4:
				getActionBar().setLogo(R.drawable.icon_notebook05);
				break;
			case 5:
				getActionBar().setLogo(R.drawable.icon_notebook06);
				break;
			case 6:
				getActionBar().setLogo(R.drawable.icon_notebook07);
				break;	
			case 7:
				getActionBar().setLogo(R.drawable.icon_notebook08);
				break;
			case 8:
				getActionBar().setLogo(R.drawable.icon_notebook09);
				break;
			default:
				break;
		}
	}
}
