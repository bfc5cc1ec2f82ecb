package com.almero.app.safebox.database;

import android.database.ContentObserver;
import android.os.Handler;
import android.widget.BaseAdapter;

/**
 * Refreshes a list when the notes change. The theme and note list adapters requery in
 * notifyDataSetChanged.
 */
public class SecretNoteObserver extends ContentObserver {
	private BaseAdapter mAdapter;

	public SecretNoteObserver(Handler handler, BaseAdapter adapter) {
		super(handler);
		mAdapter = adapter;
	}

	@Override
	public void onChange(boolean selfChange) {
		mAdapter.notifyDataSetChanged();
	}
}
