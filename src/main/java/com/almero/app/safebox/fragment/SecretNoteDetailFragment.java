/*
 * Shows one secret note read from the notes content provider: its name, then each stored field
 * decrypted into its own row, with picture fields shown as bitmaps that open an external viewer
 * when tapped. onCreateView sets up the shared state (host activity, Cryptograph, views,
 * ImageFetcher) before initView builds the rows, and the row methods depend on that order. The
 * options menu either opens the editor with this fragment's arguments or deletes the note after
 * confirmation, then refreshes the pager adapter. onActivityResult handles the editor's and the
 * viewer's replies. onConfigurationChanged resizes the picture box when the orientation changes.
 */
package com.almero.app.safebox.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.safebox.R;
import com.almero.app.safebox.activity.BaseActivity;
import com.almero.app.safebox.activity.SecretNoteDetail;
import com.almero.app.safebox.activity.SecretNoteEditNote;
import com.almero.app.safebox.adapter.SecretNoteDetailPagerAdapter;
import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.service.PhotoDeleteService;
import com.almero.app.safebox.util.Cryptograph;
import com.almero.app.safebox.util.ImageFetcher;
import com.almero.app.safebox.util.Util;

import java.util.ArrayList;

public class SecretNoteDetailFragment extends Fragment {

    /**
     * Host activity, cast in onCreateView. It supplies the intent-availability check and the
     * lock-check flag used after the viewer returns.
     */
    private BaseActivity mActivity;
    private Cryptograph mCrypto;
    private LinearLayout mDetailLayout;
    /**
     * Row id of the shown note, read from the "_id" argument in initView.
     */
    private int mNoteId;
    private ImageFetcher mImageFetcher;
    private TextView mTextView;
    /**
     * Time in milliseconds of the last accepted or rejected menu press, used by isClickable. Zero
     * means no press yet.
     */
    private long mPressTime = 0;
    /**
     * Pager adapter handed over by newInstance. It is null when the fragment was built another
     * way, so the delete and result paths fall back to the SecretNoteDetail host's adapter.
     */
    private SecretNoteDetailPagerAdapter mAdapter;
    private String mImagePath = null;
    /**
     * Row of the most recently added picture field, resized by onConfigurationChanged. It stays
     * null when the note has no picture with data.
     */
    private LinearLayout mImgLinearLayout; 
    
    /**
     * The args bundle must carry an int "_id". The adapter is kept in a field rather than in the
     * arguments.
     */
    public static SecretNoteDetailFragment newInstance(Bundle args, SecretNoteDetailPagerAdapter adapter) {
        SecretNoteDetailFragment f = new SecretNoteDetailFragment();

        f.setAdapter(adapter);
        
        // Supply index input as an argument.
        f.setArguments(args);

        return f;
    }

    private void setAdapter(SecretNoteDetailPagerAdapter adapter){
        this.mAdapter = adapter;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        /* instantiate variable */
        setHasOptionsMenu(true);

        // The host must be a BaseActivity, or this cast throws.
        mActivity = (BaseActivity)getActivity();
        mCrypto = new Cryptograph(getActivity());
        
        /* link layout containing item place */
        View view = inflater.inflate(R.layout.note_detail, container, false);
        
        // Cleared so a rebuilt view never keeps a picture row from an earlier view.
        mImgLinearLayout =null;
        
        mDetailLayout = (LinearLayout)view.findViewById(R.id.note_detail_layout);
        
        mTextView = (TextView)view.findViewById(R.id.note_name);
        /* link bitmap fetcher */
        if(SecretNoteDetail.class.isInstance(getActivity())){
            mImageFetcher = ((SecretNoteDetail)getActivity()).getImageFetcher();
        }
        
        /* set view */
        initView();
        
        return view;
    }

    /**
     * Queries the single row whose _id matches the argument, sets the title, then walks field
     * slots 0 to field_num-1 in order. Picture slots go to addPictureItem, a NO_DATA slot ends the
     * walk so later slots are never read, and any other type goes to addDetailItem. A decryption
     * or decoding exception is logged and stops the remaining slots, while rows already added stay
     * on screen.
     */
    public void initView(){
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        /* get index from bundle */
        mNoteId = getArguments().getInt("_id");
        
        /* query */
        String selection;
        String[] selectionArgs = new String[1];
        Cursor cursor = null;

        // The id is bound through selectionArgs rather than pasted into the clause.
        selection = "_id =?";
        selectionArgs[0] = String.valueOf(mNoteId);
        
        try{
            cursor = getActivity().getContentResolver().query(SecretNote.Notes.CONTENT_URI, null, selection, selectionArgs, null);
            
            if(cursor != null){
            
                // If no row matches, the title and field list simply stay empty.
                if(cursor.moveToFirst()){
                    
                    mTextView.setText(cursor.getString(cursor.getColumnIndex("note_name")));
                    for(int i = 0; i < SecretNote.field_num; i++){
                        int type = cursor.getInt(cursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_TYPE[i]));
                        if(type == SecretNote.field_type_PICTURE){ // picture
                            addPictureItem(inflater, 
                                    cursor.getString(cursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_NAME[i])),
                                    cursor.getString(cursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_DATA[i])));
                        }else if(type == SecretNote.NO_DATA){ // no data
                            // Closed here because the return skips the close further down.
                            cursor.close();
                            return;
                        }else{
                            addDetailItem(inflater, 
                                    cursor.getString(cursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_NAME[i])),
                                    cursor.getString(cursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_DATA[i])));
                        }
                    }
                }
            }
            
            if(cursor != null){
                cursor.close();
            }
        }catch(Exception e){
            e.printStackTrace();
            if(cursor != null){
                cursor.close();
            }
        }
    }
    
    /**
     * field_data holds the encrypted file path of the picture. It is decrypted and passed to the
     * fetcher to get a bitmap. A null field adds no row at all, while a null bitmap still adds a
     * row showing the deleted-image placeholder.
     */
    public void addPictureItem(LayoutInflater inflater, final String field_name, final String field_data) throws Exception{
        
        if(field_data != null){
            final LinearLayout attachLayout = (LinearLayout)inflater.inflate(R.layout.note_detail_item, null); 
    
            Bitmap bitmap = mImageFetcher.processBitmap(mCrypto.decrypt(field_data));
            
            TextView tv_field_name = (TextView)attachLayout.findViewById(R.id.field_name);
            TextView tv_field_data = (TextView)attachLayout.findViewById(R.id.field_data);
            
            LinearLayout lin_field_picture = (LinearLayout)attachLayout.findViewById(R.id.field_lin_pic);
            ImageView img_field_picture = (ImageView)lin_field_picture.findViewById(R.id.field_picture);
            
            tv_field_name.setText(field_name);
            tv_field_data.setVisibility(View.GONE);
            lin_field_picture.setVisibility(View.VISIBLE);
            // Only the last picture row is tracked, so with several pictures only that one is
            // resized on rotation.
            mImgLinearLayout = attachLayout;
                
            if(bitmap != null) {            
                img_field_picture.setImageBitmap(bitmap);
                            
                img_field_picture.setOnClickListener(new View.OnClickListener(){
                    
                    @Override
                    public void onClick(View v){
                        Intent intent = new Intent();
                        intent.setAction("com.almero.app.safebox.action.viewer");
                        // The viewer is launched only if some app handles the custom action;
                        // otherwise a toast is shown.
                        if(mActivity.isIntentAvailable(getActivity(), intent)) {
                            try{
                                String path = mCrypto.decrypt(field_data);
                                if(path != null && path.length() > 0){
                                    // Example: "/sdcard/box/photo.jpg" gives name "photo.jpg",
                                    // then ext "jpg" and name "photo". A name without a dot makes
                                    // substring(0, -1) throw; the catch logs it and the viewer is
                                    // still started, only without these extras.
                                    int index = path.lastIndexOf("/");
                                    String name = path.substring(index+1);
                                    index = name.lastIndexOf(".");
                                    String ext = name.substring(index+1);
                                    name = name.substring(0, index);                
                                        
                                    intent.putExtra("safebox_filepath", "file://"+path);
                                    intent.putExtra("safebox_mimetype", "image/"+ext);
                                    intent.putExtra("safebox_filename", name);
                                    intent.putExtra("secret_note_viewer", true);
                                    
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            
                            // Request code 27 is matched in onActivityResult to restore the
                            // lock-check state when the viewer is cancelled.
                            startActivityForResult(intent, 27);
                        }else {
                            Toast.makeText(getActivity(), R.string.missing_app, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }else{     
                // If imagedata has been deleted
                lin_field_picture.setBackgroundResource(R.drawable.noimg_bg);
                // The picture is hidden and the deleted icon shown in its place on the placeholder
                // background.
                img_field_picture.setVisibility(View.GONE);
        
                ImageView deletedIcon = (ImageView)lin_field_picture.findViewById(R.id.field_pic_deleted);
                deletedIcon.setVisibility(View.VISIBLE);            
            }
            
            // Rows are appended as the slots are read, so screen order follows slot order.
            mDetailLayout.addView(attachLayout);            
        }
    }
    
    /**
     * Null or empty field data adds nothing. Otherwise the decrypted value is shown under the
     * field name, and a decryption failure propagates to initView's catch.
     */
    public void addDetailItem(LayoutInflater inflater, String field_name, String field_data) throws Exception{
        
        if(field_data != null && !field_data.equals("")){
            LinearLayout attachLayout = (LinearLayout)inflater.inflate(R.layout.note_detail_item, null); 
            
            TextView tv_field_name = (TextView)attachLayout.findViewById(R.id.field_name);
            TextView tv_field_data = (TextView)attachLayout.findViewById(R.id.field_data);
            
            tv_field_name.setText(field_name);
            tv_field_data.setText(mCrypto.decrypt(field_data));
            
            mDetailLayout.addView(attachLayout);
        }
    }
  
    public int getNoteId(){
        return mNoteId;
    }
    
    /**
     * Debounces menu presses with a 500 ms window, and every press, accepted or not, moves the
     * reference time. Example: the first press at t sets the time and returns true; a press at
     * t+300 returns false; a press at t+900 is 600 ms after the previous one and returns true. A
     * negative or zero difference (clock moved back) is accepted.
     */
    public boolean isClickable(){
        if(mPressTime == 0)
            mPressTime = System.currentTimeMillis();
        else{
            long currenttime = System.currentTimeMillis();
            long diffTime = currenttime - mPressTime;
            if(diffTime > 0 && diffTime < 500){
                mPressTime = currenttime;
                return false;
            }
            mPressTime = currenttime;
        }
        return true;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_note_detail, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // A rejected press skips the actions but still reaches the superclass call.
        if(isClickable()){
            switch(item.getItemId()){
            
            case R.id.option_edit_note:
                
                /* start editNote Activity */
                Intent intent = new Intent(getActivity(), SecretNoteEditNote.class);
                Bundle bundle = getArguments();
                intent.putExtra("editNote", true);
                // Forwards the arguments, including "_id", so the editor opens this note. Its request
                // code is handled in onActivityResult.
                intent.putExtras(bundle);
                // The result comes back with SECRET_NOTE_REQUEST and is handled in
                // onActivityResult.
                startActivityForResult(intent, SecretNote.SECRET_NOTE_REQUEST);
                
                break;
                
            case R.id.option_delete_note:
                
                /* show alertDialog */
                Dialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_confirm)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                        /* delete item from db */
                        int note_Id = getArguments().getInt("_id");
                        // The photo path is looked up by note id and its file removed by the
                        // service before the note row is deleted. A null path means there is no
                        // file to remove.
                        String path =  Util.getPhotoPathByNoteId(getActivity(), note_Id);
                        if(path != null) {
                            ArrayList<String> arr = new ArrayList<String>();
                            arr.add(path);
                            PhotoDeleteService.deleteFiles(getActivity(), arr);
                        }
                        
                        getActivity().getContentResolver().delete(SecretNote.Notes.CONTENT_URI, "_id = " + note_Id, null);
                        Toast.makeText(getActivity(), R.string.delete_item, Toast.LENGTH_SHORT).show();
                        
                        
                        if(mAdapter == null)
                            mAdapter = ((SecretNoteDetail)mActivity).getAdapter();
                        
                        // Notifies the adapter so the pager reloads its data after the row is
                        // removed.
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                    }
                })
                .create();
                
                dlg.show();                
                break;
                
            }
        } 
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * After an OK reply from the editor, any edited bitmap is cached, the adapter is refreshed and
     * the pager moves to the returned "_id". A cancelled viewer (code 27) only sets the lock-check
     * flag and returns. Every other reply, including the editor one, is passed on to the
     * SecretNoteDetail host, which that cast requires.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if(mAdapter == null)
            mAdapter = ((SecretNoteDetail)mActivity).getAdapter();
        
        // In this branch data is used without a null check, so the editor must return an intent
        // carrying "_id".
        if(requestCode == SecretNote.SECRET_NOTE_REQUEST && resultCode == Activity.RESULT_OK){
            
            /* cache the edited photo, if any */
            if(data.getStringExtra("edit_path") != null) {
                // Caches the returned bitmap bytes under the edited path so the fetcher can serve
                // the new picture on the next lookup for that path.
                mImageFetcher.addBitmapToCache(data.getStringExtra("edit_path"), Util.byteArrayToBitmap(data.getByteArrayExtra("edit_bmp")));
            }
            
            mAdapter.notifyDataSetChanged();
            mAdapter.setCurrentPage(data.getExtras().getInt("_id"));
        
        } else if( requestCode ==  27 && resultCode == Activity.RESULT_CANCELED) {
            // The viewer's "show_lockscreen" extra decides the flag; when the extra or the intent
            // is missing, the lock check is turned on.
            if(data != null && data.hasExtra("show_lockscreen")){
                mActivity.setNeedLockCheck(data.getBooleanExtra("show_lockscreen", false));
            }
            else{
                mActivity.setNeedLockCheck(true);
            }
            return; 
        }
        ((SecretNoteDetail)mActivity).onActivityResult(requestCode, resultCode, data);
    }
        
    /**
     * Android calls this only when the activity handles configuration changes itself. The picture
     * box gets the landscape or portrait height from resources, with both side margins taken from
     * the matching left-margin dimension; other orientation values leave it unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        if(mImgLinearLayout != null && ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT )){
            LinearLayout lin_field_picture = (LinearLayout)mImgLinearLayout.findViewById(R.id.field_lin_pic);
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                //LayoutParams(int w, int h)
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.land_det_pic_height));
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_det_land_left);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_det_land_left);
                lin_field_picture.setLayoutParams(params);
                
            }else{
                
                //LayoutParams(int w, int h)
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.hori_det_pic_height));
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_det_hori_left);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_det_hori_left);
                lin_field_picture.setLayoutParams(params);            
                
            }            
        }
    }
}
