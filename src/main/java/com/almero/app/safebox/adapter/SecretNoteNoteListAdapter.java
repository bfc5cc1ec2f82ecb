/*
 * Backs a list of one theme's notes from the notes content provider and adds a multi-select delete
 * mode. A cursor filtered by theme_id and ordered by the caller's sort string feeds getCount,
 * getItem and getView, and notifyDataSetChanged requeries it before notifying. In delete mode each
 * row shows a checkbox whose state lives in mIsMultiCheckedItems; setListCheckItem must size that
 * array before any check call. mCheckedCount counts checked rows and pushes a title to the
 * selection callback. deleteSelected deletes every checked note through the provider and returns
 * their photo paths.
 */
package com.almero.app.safebox.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.database.SecretNoteDataManager;
import com.almero.app.safebox.fragment.SecretNoteNoteListFragment;
import com.almero.app.safebox.util.MultiCheckBehavior;
import com.almero.app.safebox.util.MultiCheckListener;
import com.almero.app.safebox.util.Util;

import java.util.ArrayList;

public class SecretNoteNoteListAdapter extends BaseAdapter implements MultiCheckBehavior{

    /**
     * Same column set as the detail pager: four note columns plus data, name and type for field
     * slots 0 to 9, which getItem reads up to SecretNote.field_num.
     */
    private final static String[] PROJECTION_DETAIL = new String[] {
        "_id",
        "note_name",
        "theme_id",
        "note_modified",
        SecretNote.Notes.COLUMN_FIELD_DATA[0],
        SecretNote.Notes.COLUMN_FIELD_NAME[0],
        SecretNote.Notes.COLUMN_FIELD_TYPE[0],
        SecretNote.Notes.COLUMN_FIELD_DATA[1],
        SecretNote.Notes.COLUMN_FIELD_NAME[1],
        SecretNote.Notes.COLUMN_FIELD_TYPE[1],
        SecretNote.Notes.COLUMN_FIELD_DATA[2],
        SecretNote.Notes.COLUMN_FIELD_NAME[2],
        SecretNote.Notes.COLUMN_FIELD_TYPE[2],
        SecretNote.Notes.COLUMN_FIELD_DATA[3],
        SecretNote.Notes.COLUMN_FIELD_NAME[3],
        SecretNote.Notes.COLUMN_FIELD_TYPE[3],
        SecretNote.Notes.COLUMN_FIELD_DATA[4],
        SecretNote.Notes.COLUMN_FIELD_NAME[4],
        SecretNote.Notes.COLUMN_FIELD_TYPE[4],
        SecretNote.Notes.COLUMN_FIELD_DATA[5],
        SecretNote.Notes.COLUMN_FIELD_NAME[5],
        SecretNote.Notes.COLUMN_FIELD_TYPE[5],
        SecretNote.Notes.COLUMN_FIELD_DATA[6],
        SecretNote.Notes.COLUMN_FIELD_NAME[6],
        SecretNote.Notes.COLUMN_FIELD_TYPE[6],
        SecretNote.Notes.COLUMN_FIELD_DATA[7],
        SecretNote.Notes.COLUMN_FIELD_NAME[7],
        SecretNote.Notes.COLUMN_FIELD_TYPE[7],
        SecretNote.Notes.COLUMN_FIELD_DATA[8],
        SecretNote.Notes.COLUMN_FIELD_NAME[8],
        SecretNote.Notes.COLUMN_FIELD_TYPE[8],
        SecretNote.Notes.COLUMN_FIELD_DATA[9],
        SecretNote.Notes.COLUMN_FIELD_NAME[9],
        SecretNote.Notes.COLUMN_FIELD_TYPE[9],
    };

    private Cursor mCursor;
    private Context mContext;
    private ContentResolver mContentResolver;
    private int mIndex;
    private String mSortString;
    private boolean isDeleteMode;
    /**
     * Holds the checkbox of whichever row getView last bound in delete mode; each bound row
     * overwrites it.
     */
    private CheckBox checkBoxView;

    /**
     * One flag per list position. It is null until setListCheckItem receives a positive count, and
     * every check method treats null or empty as nothing checked.
     */
    private boolean[] mIsMultiCheckedItems;
    private MultiCheckListener mCheckStateListener;
    /**
     * Moved only by the three-argument setChecked; setDeleteMode resets it to zero and
     * setCheckedCount overwrites it.
     */
    private int mCheckedCount;
    private SecretNoteNoteListFragment.SelectionModeCallback mCallback;

    public SecretNoteNoteListAdapter(Context context, int theme_id, String Sort) {
        mContext = context;
        mContentResolver =  mContext.getContentResolver();
        mIndex = theme_id;
        mSortString = Sort;
        // Opened here and kept open; only reQuery and close close it.
        mCursor = mContentResolver.query(SecretNote.Notes.CONTENT_URI, PROJECTION_DETAIL,
                "theme_id = " + mIndex, null, mSortString);
        isDeleteMode = false;
        mCheckedCount = 0;
    }

    public void close() {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = null;
        mContentResolver = null;
        mContext = null;
    }

    @Override
    public int getCount() {
        return mCursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        // Moves the shared cursor, so any other reader of the cursor must not count on its
        // position afterwards.
        mCursor.moveToPosition(position);
        // Returns a detached copy of the row, which stays valid after the cursor moves or is
        // replaced.
        SecretNoteDataManager.SecretNoteData noteData = new SecretNoteDataManager.SecretNoteData();

        noteData.mNote_Id = mCursor.getInt(mCursor.getColumnIndex("_id"));
        noteData.mTheme_Id = mCursor.getInt(mCursor.getColumnIndex("theme_id"));
        noteData.mNote_name = mCursor.getString(mCursor.getColumnIndex("note_name"));

        for(int i = 0; i < SecretNote.field_num; i++ ) {
            noteData.mFieldData[i] = mCursor.getString(mCursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_DATA[i]));
            noteData.mFieldName[i] = mCursor.getString(mCursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_NAME[i]));
            noteData.mFieldType[i] = mCursor.getInt(mCursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_TYPE[i]));
        }
        return noteData;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids shift when rows are added or removed.
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final int nPos = pos;
        // Inflates only when no recycled view is given. A reused view keeps its old state until
        // the lines below reset its text, checkbox visibility and check state.
        if(convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.notelist_item, parent, false);
        }

        TextView note_title = (TextView) convertView.findViewById(R.id.note_title);
        TextView note_date_modified = (TextView) convertView.findViewById(R.id.note_date_modified);

        if(mCursor != null) {
            mCursor.moveToPosition(pos);
            String name = mCursor.getString(mCursor.getColumnIndex("note_name"));
            long time = mCursor.getLong(mCursor.getColumnIndex("note_modified"));

            // note_modified is read as a long and shown as a date and a time joined by a space.
            String Date = Util.getDateOnlyString(mContext, time, false);
            String Time = Util.getTimeString(mContext, time, false);
            note_title.setText(name);
            note_date_modified.setText(Date + " " + Time);

            LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.checkbox_layout);
            if (true == isDeleteMode) {
                layout.setVisibility(View.VISIBLE);
                checkBoxView = (CheckBox)convertView.findViewById(R.id.btn_checkbox);
                // The checkbox ignores touch. Its state comes from mIsMultiCheckedItems, or from
                // the keys handled by the listener below.
                checkBoxView.setClickable(false);
                checkBoxView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Enter or D-pad center shows the box pressed on key down. On key up it
                        // flips this row through setChecked, which notifies the listener.
                        // Returning false lets the event reach other handlers.
                        if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            if(event.getAction() == KeyEvent.ACTION_UP) {
                                v.setPressed(false);
                                setChecked(nPos, !getCheckedState(nPos), true);
                            } else if(event.getAction() == KeyEvent.ACTION_DOWN) {
                                v.setPressed(true);
                            }
                        }
                        return false;
                    }
                });

                // Without a sized flag array, a recycled checkbox keeps whatever state it last
                // had.
                if (mIsMultiCheckedItems != null && mIsMultiCheckedItems.length > 0) {
                    checkBoxView.setChecked(mIsMultiCheckedItems[nPos]);
                }
            } else {
               layout.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    public void reQuery() {
        // The old cursor is closed before it is replaced; a sort stored by setSortString first
        // takes effect here.
        mCursor.close();
        mCursor = mContentResolver.query(SecretNote.Notes.CONTENT_URI, PROJECTION_DETAIL,
                "theme_id = " + mIndex, null, mSortString);
    }

    public void setSortString(String strSort) {
        mSortString = strSort;
    }

    @Override
    public void notifyDataSetChanged() {
        reQuery();
        super.notifyDataSetChanged();
    }

    public void setDeleteMode(boolean isDelete) {
       // Resets the count but leaves mIsMultiCheckedItems as it was.
       isDeleteMode = isDelete;
       mCheckedCount = 0;
    }

    @Override
    public boolean getCheckedState(int position) {
        return (mIsMultiCheckedItems != null && mIsMultiCheckedItems.length > 0) ? mIsMultiCheckedItems[position]:false;
    }

    @Override
    public void setChecked(int position, boolean needNotify) {
        // Flips the flag and may notify the listener, but leaves mCheckedCount and the selection
        // title unchanged.
        if (mIsMultiCheckedItems != null && mIsMultiCheckedItems.length > 0) {
            mIsMultiCheckedItems[position] = ! mIsMultiCheckedItems[position];
            if (needNotify && mCheckStateListener != null) {
                mCheckStateListener.onChangedCheckState(position, mIsMultiCheckedItems[position]);
            }
        }
    }

    @Override
    public void setChecked(int position, boolean checkState, boolean needNotify) {
        if (mIsMultiCheckedItems != null && mIsMultiCheckedItems.length > 0) {
            // The count moves only on a real change. Example: if position 2 is unchecked and the
            // count is 0, checking it gives count 1 and a title of 1 followed by the
            // selected_message_count string; checking it again changes nothing. mCallback must be
            // set before this runs.
            if(checkState && !mIsMultiCheckedItems[position]) {
                mCheckedCount += 1;
                String title = mCheckedCount + mContext.getString(R.string.selected_message_count);
                mCallback.setTitle(title, mCheckedCount);
            } else if (!checkState && mIsMultiCheckedItems[position]) {
                mCheckedCount -= 1;
                String title = mCheckedCount + mContext.getString(R.string.selected_message_count);
                mCallback.setTitle(title, mCheckedCount);
            }
            mIsMultiCheckedItems[position] = checkState;
            if (needNotify && mCheckStateListener != null) {
                mCheckStateListener.onChangedCheckState(position, mIsMultiCheckedItems[position]);
            }
        }
    }

    public void setListCheckItem(int nListcount) {
        // A count of zero or less keeps the previous array, so earlier flags remain.
        if (nListcount > 0) {
            mIsMultiCheckedItems = new boolean[nListcount];
        }
    }

    public void setOnChangedCheckStateListener(MultiCheckListener listener) {
        mCheckStateListener = listener;
    }

    public int getCheckedCount() {
        return mCheckedCount;
    }

    public void setCheckedCount(int count) {
        mCheckedCount = count;
    }

    public void setCallback(SecretNoteNoteListFragment.SelectionModeCallback callback) {
        mCallback = callback;
    }

    public void selectAll() {
        int i = 0;
        // All positions but the last are set silently and the last one notifies, so the listener
        // hears a single change. With three items, 0 and 1 are silent and 2 notifies. The flag
        // array must be non-null.
        for(; i < mIsMultiCheckedItems.length - 1; i++) {
            setChecked(i, true, false);
        }
        setChecked(i, true, true);
    }

    public void deselectAll() {
        int i = 0;
        // Mirrors selectAll: only the last position notifies.
        for(; i < mIsMultiCheckedItems.length - 1; i++) {
            setChecked(i, false, false);
        }
        setChecked(i, false, true);
    }

    public boolean isAllSelected() {
        // True only when every flag was turned on through the counting setChecked.
        return mCheckedCount == mIsMultiCheckedItems.length;
    }

    public ArrayList<String> deleteSelected() {
        int i = 0;
        ArrayList<String> photoPaths = new ArrayList<String>();
        // Flags are matched by position against the current cursor. Each checked row is read with
        // getItem before it is deleted by _id. Flags, count and cursor are left as they are, so
        // the caller must refresh, for example through notifyDataSetChanged.
        for(; i < mIsMultiCheckedItems.length; i++) {
            if(mIsMultiCheckedItems[i]) {
                SecretNoteDataManager.SecretNoteData data = (SecretNoteDataManager.SecretNoteData) getItem(i);
                String path = Util.getPhotoPathByNoteId(mContext, data.mNote_Id);
                // Only non-empty photo paths are collected; the files themselves are left for the
                // caller.
                if(path != null && path.length() > 0) photoPaths.add(path);
                mContentResolver.delete(SecretNote.Notes.CONTENT_URI,
                        "_id = " + data.mNote_Id, null);
            }
        }
        return photoPaths;
    }
}
