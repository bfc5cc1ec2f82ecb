package com.almero.app.safebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.fragment.SecretNoteThemeListFragment;

/**
 * Shows the theme (notebook) list of the secret note. The list itself lives in the fragment of
 * layout theme_main.
 */
public class SecretNoteThemeList extends BaseActivity {
	private SecretNoteThemeListFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_main);
		fragment = (SecretNoteThemeListFragment) getFragmentManager().findFragmentById(R.id.theme_frag);
		setActionBarTitle(R.string.secret_note);
		getActionBar().setLogo(R.drawable.icon_secretnote);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_theme_list, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Delete is hidden when the list is empty.
		menu.findItem(R.id.option_delete_theme).setVisible(fragment.getCount() != 0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.option_edit_theme:
			startActivityForResult(new Intent(this, SecretNoteEditTheme.class), SecretNote.SECRET_NOTE_REQUEST);
			break;
		case R.id.option_delete_theme:
			fragment.setMultiDeleteMode();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SecretNote.SECRET_NOTE_REQUEST && resultCode == RESULT_OK) {
			// A saved theme changes no note, so the notes observer does not refresh the list.
			fragment.refresh();
			setNeedLockCheck(false);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Menu visibility depends on the theme count, which may have changed while away.
		invalidateOptionsMenu();
	}
}
