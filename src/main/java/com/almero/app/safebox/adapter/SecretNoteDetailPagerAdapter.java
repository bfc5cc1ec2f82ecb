/*
 * Supplies a pager with one detail fragment per note in a single theme, read from the notes
 * content provider. The constructor turns the saved sort setting into an ORDER BY string and opens
 * a cursor of notes whose theme_id matches the given index; getItem and getCount read from that
 * cursor. notifyDataSetChanged requeries with the same filter and order, finishes the host
 * activity when no notes are left, and lets getItemPosition drop pages whose row is gone. close()
 * releases the cursor and must be the last call.
 */
package com.almero.app.safebox.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.almero.app.safebox.activity.SecretNoteDetail;
import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.fragment.SecretNoteDetailFragment;

public class SecretNoteDetailPagerAdapter extends FragmentStatePagerAdapter {
     /**
      * Four note columns, then data, name and type for field slots 0 to 9; getItem reads slots up
      * to SecretNote.field_num, so each slot it reads has to be listed here.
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

     /**
      * Stays null when the settings query yields no row, and empty for a stored value outside 0 to
      * 3.
      */
     private String mSort;
     private int mIndex;
     private Cursor mCursor;
     private int mIconId;
     private ContentResolver mContentResolver;
     private Context mContext;

     public SecretNoteDetailPagerAdapter(FragmentManager fm , Context contex, int index, int iconId) {
         super(fm);

         mContext = contex;
         mContentResolver =  mContext.getContentResolver();
         mIndex = index;

         Cursor cursor = mContentResolver.query(SecretNote.Settings.CONTENT_URI,
                 new String[] { "setting_sort_order" }, null, null, null);
         if (cursor != null && cursor.moveToFirst()) {
             mSort = "";
             mIconId = iconId;
             // Example: a stored value of 2 sorts by name in the locale's order, ascending, with
             // the most recently modified first among equal names.
             switch (cursor.getInt(cursor.getColumnIndex("setting_sort_order"))) {
             case 0:
                 mSort = "note_modified DESC";
                 break;
             case 1:
                 mSort = "note_modified ASC";
                 break;
             case 2:
                 mSort = "note_name COLLATE LOCALIZED ASC, note_modified DESC";
                 break;
             case 3:
                 mSort = "note_name COLLATE LOCALIZED DESC, note_modified DESC";
                 break;
             default:
                 break;
             }
         }
         if (cursor != null)
             cursor.close();
         // Kept open for the adapter's life; getItem and getCount read it until reQuery replaces
         // it.
         mCursor = mContentResolver.query(SecretNote.Notes.CONTENT_URI, PROJECTION_DETAIL,
                 "theme_id = " + mIndex, null, mSort);
     }

     @Override
     public Fragment getItem(int position) {
         mCursor.moveToPosition(position);
         Bundle extras = new Bundle();
         // Values are copied into a Bundle, so the fragment does not depend on the cursor's
         // position or on the cursor reQuery closes.
         extras.putInt("_id",
                 mCursor.getInt(mCursor.getColumnIndex("_id")));
         extras.putInt("theme_icon_type", mIconId);
         extras.putInt("theme_id",
                 mCursor.getInt(mCursor.getColumnIndex("theme_id")));
         extras.putString("note_name",
                 mCursor.getString(mCursor.getColumnIndex("note_name")));
         for(int i = 0; i < SecretNote.field_num; i++) {
             extras.putInt(SecretNote.Notes.COLUMN_FIELD_TYPE[i],
                     mCursor.getInt(mCursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_TYPE[i])));
             extras.putString(SecretNote.Notes.COLUMN_FIELD_NAME[i],
                     mCursor.getString(mCursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_NAME[i])));
             extras.putString(SecretNote.Notes.COLUMN_FIELD_DATA[i],
                     mCursor.getString(mCursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_DATA[i])));
         }
         return SecretNoteDetailFragment.newInstance(extras, this);
     }

     @Override
     public int getCount() {
         return mCursor.getCount();
     }

     public void reQuery() {
         // The old cursor is closed before it is replaced; the new query reuses mSort, so a
         // changed sort setting is not picked up here.
         mCursor.close();
         mCursor = mContentResolver.query(SecretNote.Notes.CONTENT_URI, PROJECTION_DETAIL,
                 "theme_id = " + mIndex, null, mSort);
     }

     @Override
    public int getItemPosition(Object object) {
        // The pager calls this for each live page after notifyDataSetChanged. When no row has an
        // _id equal to f.getId(), POSITION_NONE makes the pager remove that page. Otherwise the
        // base class answer is kept.
        SecretNoteDetailFragment f = (SecretNoteDetailFragment) object;
        boolean exist = false;
        Cursor temp = mContentResolver.query(SecretNote.Notes.CONTENT_URI, PROJECTION_DETAIL,
                    "_id = " + f.getId(), null, null);
        if (temp != null && temp.getCount() > 0) exist = true;
        if (temp != null) temp.close();
        if (exist) {
            //exist
            return super.getItemPosition(object);
        } else {
            //deleted
            return POSITION_NONE;
        }
    }

     public void close() {
         if (mCursor != null) {
             mCursor.close();
         }
         // Once these are null, any later getCount, getItem or reQuery call on this adapter fails.
         mCursor = null;
         mContentResolver = null;
         mContext = null;
     }

     @Override
    public void notifyDataSetChanged() {
        // Requery first, so getCount and the page checks see the current rows.
        reQuery();
        // mContext must be an Activity; with no notes left the screen is closed rather than left
        // empty.
        if (getCount() == 0) {
            ((Activity) mContext).finish();
        }
        super.notifyDataSetChanged();
    }

     /**
      * The cursor is scanned from the first row until the note's _id is found, and that row's
      * position is passed to the activity.
      */
     public void setCurrentPage(int noteId) {
        // Example: for rows with _id 7, 3, 9 and noteId 9, the scan stops at position 2. noteId
        // must be present in the cursor, and mContext must be a SecretNoteDetail.
        mCursor.moveToFirst();
        while(mCursor.getInt(mCursor.getColumnIndex("_id")) != noteId) {
            mCursor.moveToNext();
        }
        ((SecretNoteDetail)mContext).setCurrentPage(mCursor.getPosition());
    }
 }
