/*
 * Shows the note themes from the themes content provider as list rows, each with the theme's name,
 * note count and icon, and offers a delete mode with a checkbox per row. The constructor opens the
 * cursor, each notifyDataSetChanged closes it and queries again, and close releases it. Checked
 * rows are kept in a boolean array indexed by cursor position, which exists only after
 * setListCheckItem. The three-argument setChecked keeps mCheckedCount and the
 * SelectionModeCallback title in step with that array, and deleteSelected uses the array to remove
 * photo files, notes and themes.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.database.SecretNote.Notes;
import com.almero.app.safebox.database.SecretNote.Themes;
import com.almero.app.safebox.database.SecretNoteDataManager;
import com.almero.app.safebox.fragment.SecretNoteThemeListFragment.SelectionModeCallback;
import com.almero.app.safebox.service.PhotoDeleteService;
import com.almero.app.safebox.util.MultiCheckBehavior;
import com.almero.app.safebox.util.MultiCheckListener;
import com.almero.app.safebox.util.Util;

import java.util.ArrayList;

public class SecretNoteThemeListAdapter extends BaseAdapter implements
        MultiCheckBehavior {
    private Context mContext;

    private Cursor mCursor;

    private ContentResolver mContentResolver;

    private boolean isDeleteMode;

    /**
     * Checked flags indexed by cursor position; null until setListCheckItem gets a positive count,
     * and while null the check methods do nothing and getCheckedState returns false.
     */
    private boolean[] mIsMultiCheckedItems;

    /**
     * Holds the checkbox of whichever row getView bound most recently in delete mode; each bind
     * overwrites it.
     */
    private CheckBox checkBoxView;

    /**
     * Counts checked rows as the three-argument setChecked changes them; setDeleteMode resets it
     * to 0 and setCheckedCount can overwrite it.
     */
    private int mCheckedCount;

    private SelectionModeCallback mCallback;

    private MultiCheckListener mCheckStateListener;
    
    /**
     * Selects 24 columns: id, name, icon type, note count, then a name and type pair for each of
     * the ten fields. getItem and getView look columns up by name, so each column they read must
     * appear here.
     */
    private final static String[] PROJECTION_DETAIL = new String[] {
        Themes._ID, Themes.COLUMN_THEME_NAME,  Themes.COLUMN_THEME_ICON_TYPE,
        Themes.COLUMN_NOTE_COUNT, Themes.COLUMN_FIELD_NAME[0], Themes.COLUMN_FIELD_TYPE[0],
        Themes.COLUMN_FIELD_NAME[1], Themes.COLUMN_FIELD_TYPE[1],
        Themes.COLUMN_FIELD_NAME[2], Themes.COLUMN_FIELD_TYPE[2],
        Themes.COLUMN_FIELD_NAME[3], Themes.COLUMN_FIELD_TYPE[3],
        Themes.COLUMN_FIELD_NAME[4], Themes.COLUMN_FIELD_TYPE[4],
        Themes.COLUMN_FIELD_NAME[5], Themes.COLUMN_FIELD_TYPE[5],
        Themes.COLUMN_FIELD_NAME[6], Themes.COLUMN_FIELD_TYPE[6],
        Themes.COLUMN_FIELD_NAME[7], Themes.COLUMN_FIELD_TYPE[7],
        Themes.COLUMN_FIELD_NAME[8], Themes.COLUMN_FIELD_TYPE[8],
        Themes.COLUMN_FIELD_NAME[9], Themes.COLUMN_FIELD_TYPE[9]
    };

    /**
     * Queries every theme row with no selection and the provider's default order; a null cursor
     * makes getCount report 0.
     */
    public SecretNoteThemeListAdapter(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        mCursor = mContentResolver.query(Themes.CONTENT_URI, PROJECTION_DETAIL,
                null, null, null);
        isDeleteMode = false;
        mCheckedCount = 0;
    }

    /**
     * Once this runs, getCount returns 0, so an attached list shows no rows.
     */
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

        return mCursor != null ? mCursor.getCount() : 0;
    }

    /**
     * Moves the cursor to the position and copies id, name, icon type and the ten field names and
     * types into a new SecretThemeData; note count and modified keep their defaults. The position
     * must lie in 0..getCount()-1.
     */
    @Override
    public Object getItem(int position) {
        mCursor.moveToPosition(position);
        SecretNoteDataManager.SecretThemeData data = new SecretNoteDataManager.SecretThemeData();
        data.mTheme_Id = mCursor.getInt(mCursor.getColumnIndex(Themes._ID));
        data.mTheme_name = mCursor.getString(mCursor.getColumnIndex(Themes.COLUMN_THEME_NAME));
        data.mThemeIconType = mCursor.getInt(mCursor.getColumnIndex(Themes.COLUMN_THEME_ICON_TYPE));
        // field_num is 10, which matches the ten name and type pairs in PROJECTION_DETAIL and the
        // ten slots in each data array.
        for (int i = 0; i < SecretNote.field_num; ++i) {
            data.mFieldName[i] = mCursor.getString(mCursor
                    .getColumnIndex(Themes.COLUMN_FIELD_NAME[i]));
            data.mFieldType[i] = mCursor.getInt(mCursor
                    .getColumnIndex(Themes.COLUMN_FIELD_TYPE[i]));
        }

        return data;
    }

    /**
     * Returns the list position, not the theme _ID; deleteSelected gets the real id through
     * getItem.
     */
    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // Final copy of the position so the key listener below can capture it.
        final int nPos = position;

        // Inflates a row only when there is no recycled view to reuse.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.themelist_item, parent, false);
        } else {
            view = convertView;
        }

        TextView theme_name = (TextView) view.findViewById(R.id.theme_name);

        TextView note_count = (TextView) view.findViewById(R.id.note_count);

        ImageView img_icon = (ImageView) view.findViewById(R.id.theme_icon);

        if (mCursor != null) {
            mCursor.moveToPosition(position);

            String name = mCursor.getString(mCursor
                    .getColumnIndex(Themes.COLUMN_THEME_NAME));
            int count = mCursor.getInt(mCursor
                    .getColumnIndex(Themes.COLUMN_NOTE_COUNT));
            int icon = mCursor
                    .getInt(mCursor.getColumnIndex(Themes.COLUMN_THEME_ICON_TYPE));

            // Icon types 0 to 8 pick one of nine drawables; any other value leaves the ImageView
            // as it was.
            switch (icon) {
            case 0:
                img_icon.setImageResource(R.drawable.icon_notebook01);
                break;
            case 1:
                img_icon.setImageResource(R.drawable.icon_notebook02);
                break;
            case 2:
                img_icon.setImageResource(R.drawable.icon_notebook03);
                break;
            case 3:
                img_icon.setImageResource(R.drawable.icon_notebook04);
                break;
            case 4:
                img_icon.setImageResource(R.drawable.icon_notebook05);
                break;
            case 5:
                img_icon.setImageResource(R.drawable.icon_notebook06);
                break;
            case 6:
                img_icon.setImageResource(R.drawable.icon_notebook07);
                break;
            case 7:
                img_icon.setImageResource(R.drawable.icon_notebook08);
                break;
            case 8:
                img_icon.setImageResource(R.drawable.icon_notebook09);
                break;
            }

            theme_name.setText(name);
            // A count of 3 shows "3" directly followed by the R.string.count text.
            note_count.setText(count + mContext.getString(R.string.count));

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.checkbox_layout);

            if (isDeleteMode == true) {
                layout.setVisibility(View.VISIBLE);
                checkBoxView = (CheckBox) view.findViewById(R.id.btn_checkbox);
                // Touch does not toggle the box by itself; it only mirrors mIsMultiCheckedItems,
                // and the key listener toggles it through setChecked.
                checkBoxView.setClickable(false);
                // On ENTER or DPAD_CENTER, key down shows the pressed state and key up clears it
                // and flips the row with the three-argument setChecked, which updates the count,
                // the title and the listener. It returns false, so the event still goes on to
                // other handlers.
                checkBoxView.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean processed = false;
                        if (keyCode == KeyEvent.KEYCODE_ENTER
                                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                v.setPressed(false);
                                setChecked(nPos, !getCheckedState(nPos), true);
                            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                v.setPressed(true);
                            }
                        }
                        return processed;
                    }

                });
                // Syncs the box with the stored flag; with no array set, a recycled row keeps its
                // earlier checked state.
                if (mIsMultiCheckedItems != null && mIsMultiCheckedItems.length > 0) {
                    checkBoxView.setChecked(mIsMultiCheckedItems[nPos]);
                }
            } else {
                layout.setVisibility(View.GONE);
            }
        }
        
        return view;
    }

    /**
     * Closes the old cursor before replacing it, so each refresh reloads every theme, including
     * changed note counts.
     */
    public void reQuery() {
        mCursor.close();
        mCursor = mContentResolver.query(Themes.CONTENT_URI, PROJECTION_DETAIL,
                null, null, null);
    }

    /**
     * Reloads first so that observers reading getCount during the super call see the new rows.
     */
    @Override
    public void notifyDataSetChanged() {
        reQuery();
        super.notifyDataSetChanged();
    }

    /**
     * Resets only the counter; the flags in mIsMultiCheckedItems stay until setListCheckItem
     * allocates a new array.
     */
    public void setDeleteMode(boolean delete) {
        isDeleteMode = delete;
        mCheckedCount = 0;
    }

    public boolean getCheckedState(int position) {
        return mIsMultiCheckedItems != null && mIsMultiCheckedItems.length > 0
                ? mIsMultiCheckedItems[position] : false;
    }

    /**
     * Flips the flag without touching mCheckedCount or the title, so the counter can drift from
     * the array when this is used.
     */
    public void setChecked(int position, boolean needNotify) {
        if (mIsMultiCheckedItems != null && mIsMultiCheckedItems.length > 0) {
            mIsMultiCheckedItems[position] = !mIsMultiCheckedItems[position];
            if (needNotify && mCheckStateListener != null) {
                mCheckStateListener.onChangedCheckState(position,
                        mIsMultiCheckedItems[position]);
            }
        }
    }

    /**
     * The count changes only on a real transition. Checking an unchecked row moves 0 to 1 and sets
     * a title of "1" plus the selected-count text; checking it again leaves the count and title
     * alone. mCallback must be set before any transition happens.
     */
    public void setChecked(int position, boolean checkState, boolean needNotify) {
        if (mIsMultiCheckedItems != null && mIsMultiCheckedItems.length > 0) {
            if (checkState && !mIsMultiCheckedItems[position]) {
                ++mCheckedCount;
                String str = mCheckedCount + mContext.getString(R.string.selected_message_count);
                mCallback.setTitle(str, mCheckedCount);
            } else if (!checkState && mIsMultiCheckedItems[position]) {
                --mCheckedCount;
                String str = mCheckedCount + mContext.getString(R.string.selected_message_count);
                mCallback.setTitle(str, mCheckedCount);
            }
            mIsMultiCheckedItems[position] = checkState;
            if (needNotify && mCheckStateListener != null) {
                mCheckStateListener.onChangedCheckState(position,
                        mIsMultiCheckedItems[position]);
            }
        }
    }

    /**
     * Allocates a fresh all-false array sized to the list; a count of 0 or less keeps the previous
     * array.
     */
    public void setListCheckItem(int nListcount) {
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

    public void setCheckedCount(int mCheckedCount) {
        this.mCheckedCount = mCheckedCount;
    }

    public void setCallback(SelectionModeCallback callback) {
        mCallback = callback;
    }

    /**
     * Checks all rows but the last without notifying, then the last with notify, so the listener
     * fires once while the title updates on each change. The array must be non-empty.
     */
    public void selectAll() {
        for (int i = 0; i < mIsMultiCheckedItems.length - 1; ++i) {
            setChecked(i, true, false);
        }
        setChecked(mIsMultiCheckedItems.length - 1, true, true);
    }

    public void deselectAll() {
        for (int i = 0; i < mIsMultiCheckedItems.length - 1; ++i) {
            setChecked(i, false, false);
        }
        setChecked(mIsMultiCheckedItems.length - 1, false, true);
    }

    /**
     * Compares the counter with the array length, so it depends on every change having gone
     * through the three-argument setChecked.
     */
    public boolean isAllSelected() {
        return mCheckedCount == mIsMultiCheckedItems.length ? true : false;
    }

    /**
     * Runs in two passes over the checked rows. The first pass collects theme ids, looks up their
     * photo paths through Util and deletes those files. The second pass removes each theme's notes
     * and then the theme row. The path lookup runs before any note row is deleted.
     */
    public void deleteSelected() {
        ArrayList<String> list_tid = new ArrayList<String>();
        ArrayList<String> list_fid = new ArrayList<String>();

        /*
         * get all theme files -> delete them first
         */
        for (int i = 0; i < mIsMultiCheckedItems.length; ++i) {
            if (mIsMultiCheckedItems[i] == true) {
                SecretNoteDataManager.SecretThemeData data = (SecretNoteDataManager.SecretThemeData) getItem(i);
                list_tid.add(String.valueOf(data.mTheme_Id));
            }
        }
        if (list_tid.size() > 0) {
            String[] arr = new String[list_tid.size()];
            list_tid.toArray(arr);
            list_fid = Util.getPhotoPathByThemeId(mContext, arr);
        }
        if (list_fid != null && list_fid.size() > 0) {
            PhotoDeleteService.deleteFiles(mContext, list_fid);
        }
        
        /*
         * delete the notes of each selected theme, then the theme itself
         */
        for (int i = 0; i < mIsMultiCheckedItems.length; ++i) {
            if (mIsMultiCheckedItems[i] == true) {
                SecretNoteDataManager.SecretThemeData data = (SecretNoteDataManager.SecretThemeData) getItem(i);
                // Builds the selection from the integer id, for example "theme_id = 7", and
                // deletes a theme's notes before its own row.
                mContentResolver.delete(Notes.CONTENT_URI, Notes.COLUMN_THEME_ID + " = "
                        + data.mTheme_Id, null);
                mContentResolver.delete(Themes.CONTENT_URI, Themes._ID + " = "
                        + data.mTheme_Id, null);
            }
        }
    }
}
