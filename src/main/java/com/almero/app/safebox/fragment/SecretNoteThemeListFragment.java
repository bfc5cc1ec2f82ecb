/*
 * Shows the list of note themes and lets the user open, edit or delete them, either one at a time
 * through a long-press menu or several at once in a multi-select delete mode. onCreateView binds
 * the list to a SecretNoteThemeListAdapter and registers a content observer on the notes URI.
 * onDestroyView unregisters that observer and drops it along with the adapter. setMultiDeleteMode
 * starts an action mode whose SelectionModeCallback is shared with the adapter, switches the list
 * to multiple choice and shows the cancel and confirm bar; setNormalMode reverses this and also
 * runs when the action mode is destroyed. Theme data reaches other screens only as intent extras,
 * and those screens are started from the host activity, so results return there.
 */
package com.almero.app.safebox.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.almero.app.safebox.R;
import com.almero.app.safebox.activity.SecretNoteEditTheme;
import com.almero.app.safebox.activity.SecretNoteNoteList;
import com.almero.app.safebox.adapter.SecretNoteThemeListAdapter;
import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.database.SecretNoteDataManager;
import com.almero.app.safebox.database.SecretNoteObserver;
import com.almero.app.safebox.service.PhotoDeleteService;
import com.almero.app.safebox.util.MultiCheckListener;
import com.almero.app.safebox.util.Util;

import java.util.ArrayList;

public class SecretNoteThemeListFragment extends Fragment implements AdapterView.OnItemClickListener,
														  AdapterView.OnItemLongClickListener,
														  View.OnClickListener {

	
	/**
	 * Set to null by onDestroyView; onCreateView relies on that null to know it must look up the
	 * views again.
	 */
	private ListView mListView;
	private SecretNoteObserver observer;
	
	private LinearLayout mbtn_Layout;
	private Button mBtn_Cancel;
	private Button mBtn_Confirm;
	private SecretNoteThemeListAdapter mListAdapter;
	/**
	 * Touch, scroll and check-state listener, created fresh for each multi-delete session in
	 * setMultiDeleteMode.
	 */
	private MultiCheckListener mListener;

	/**
	 * The adapter also receives this callback, and the cancel and confirm buttons end the mode
	 * through it, so it must be set before those buttons become visible.
	 */
	private SelectionModeCallback mActionModeCallback;
	private PopupMenu mPopupMenu;
	/**
	 * When true, showDetails only marks the tapped row as checked instead of opening the note
	 * list.
	 */
	private boolean mDualPane;
	/**
	 * True once setNormalMode has run; while it is set, the selection dropdown button ignores
	 * taps, so the popup only opens during multi-delete mode.
	 */
	private boolean isSetNomalMode = false;

    @Override    
	public void onActivityCreated(Bundle savedInstanceState) {
    	
    	super.onActivityCreated(savedInstanceState);
    	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.themelist,container, false);

        // The view lookups run only when no list view is held, which is the case on first creation
        // and after onDestroyView has cleared it.
        if(mListView == null){
        	
	        mListView = (ListView)view.findViewById(R.id.theme_list);
	        mListView.setOnItemClickListener(this);
	        mListView.setOnItemLongClickListener(this);
			
			View empty = view.findViewById(R.id.empty_view);
			mListView.setEmptyView(empty);
			
	    	mbtn_Layout = (LinearLayout)view.findViewById(R.id.ll_btn);
	    	mBtn_Cancel = (Button) view.findViewById(R.id.btn_cancel);
	    	mBtn_Cancel.setOnClickListener(this);
	    	mBtn_Confirm = (Button) view.findViewById(R.id.btn_confirm);
	    	mBtn_Confirm.setOnClickListener(this);
        }
    	
    	// Runs on every view creation, so each call registers the observer again; onDestroyView is
    	// the matching unregister.
    	initList();

    	return view;
	}
	
    /*
     * description : 테마 목록 adapter를 설정하고 노트 변경 observer를 등록하는 함수
     */
    private void initList() {
    	
		// The adapter lives only until onDestroyView closes it and sets it to null, so a recreated
		// view gets a fresh adapter.
		if (mListAdapter == null) {
			mListAdapter = new SecretNoteThemeListAdapter(getActivity());
		}

		mListView.setAdapter(mListAdapter);
		
		if(observer == null){
    		// The observer gets the adapter and a Handler bound to the current thread's looper,
    		// which is the main thread because this runs from onCreateView.
    		observer = new SecretNoteObserver(new Handler(),
    							  mListAdapter);
    	}
    	ContentResolver cr = getActivity().getContentResolver();
    	// notifyForDescendants is true, so changes to any URI under the notes URI also reach the
    	// observer.
    	cr.registerContentObserver(SecretNote.Notes.CONTENT_URI, true, observer);
    	
	}
    

	/**
	 * Action when click item of ListView 
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showDetails(position);
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// The adapter is closed before the observer is unregistered; both are then set to null so
		// the next onCreateView builds new ones.
		if(mListAdapter != null)
			mListAdapter.close();
		mListAdapter = null;
		
		if(observer != null)
			getActivity().getContentResolver().unregisterContentObserver(observer);
		observer = null;

		mListView = null;
		mListener = null;
		mActionModeCallback = null;
	}
	
	/*
	 * description : 화면을 갱신하는 함수
	 */
	public void refresh(){
		
		// Posting to the list view runs the notify after the current UI-thread work, such as a
		// choice-mode change, has finished; this needs mListView, which is null after
		// onDestroyView.
		mListView.post(new Runnable() {
			public void run() {
				mListAdapter.notifyDataSetChanged();
			}
		   });
	}

    public void showDetails(int position ) {

        if (mDualPane) {
            // Highlight the selected item in place.
        	mListView.setItemChecked(position, true);
            
        } else {
            // Otherwise launch the note list of the selected theme.

        	Intent intent = new Intent(this.getActivity(), SecretNoteNoteList.class);            
            
        	// The adapter item is cast to SecretThemeData, and its id, name, icon type and custom
        	// field names and types are passed to the note list as extras.
        	SecretNoteDataManager.SecretThemeData data = (SecretNoteDataManager.SecretThemeData) mListAdapter.getItem(position);
        	intent.putExtra("index", data.mTheme_Id);
        	intent.putExtra("theme_name", data.mTheme_name);
        	intent.putExtra("theme_icon_type", data.mThemeIconType);
        	
        	// Each of the SecretNote.field_num field slots adds two extras keyed by that slot's
        	// column names, so the name and type arrays must hold at least field_num entries.
        	for(int i = 0; i < SecretNote.field_num; i++) {
        		
        		intent.putExtra(SecretNote.Themes.COLUMN_FIELD_NAME[i], data.mFieldName[i]);
        		intent.putExtra(SecretNote.Themes.COLUMN_FIELD_TYPE[i], data.mFieldType[i]);
        	}
        	// Started from the activity, so the result goes to the activity's onActivityResult, not
        	// this fragment's.
        	this.getActivity().startActivityForResult( intent, SecretNote.SECRET_NOTE_REQUEST);
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			// Normal mode is restored first; finishing the mode then calls onDestroyActionMode,
			// which calls setNormalMode again, and finish does nothing if no mode was created.
			setNormalMode();
			mActionModeCallback.finish();
			break;
		case R.id.btn_confirm:

			// The dialog does not block, so the code after show ends the selection mode at once;
			// the deletion itself happens later, and only if the user presses confirm.
			Dialog dlg = new AlertDialog.Builder(getActivity())
			   .setTitle(R.string.delete)
			   .setMessage(R.string.delete_theme)
			   .setPositiveButton(R.string.confirm, 
					   new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Deletes whatever the adapter holds as selected at the moment
								// confirm is pressed.
								mListAdapter.deleteSelected();
		    					
								Toast.makeText(getActivity(), 
												R.string.delete_item, 
												Toast.LENGTH_SHORT ).show();
							}
					   
		    		})
		    		.setNegativeButton(R.string.cancel, 
		    						   new DialogInterface.OnClickListener() {
							
										@Override
										public void onClick(DialogInterface dialog, int which) {	
										
											//do nothing
										}
		    						   
		    		})
		    		.create();
			
			dlg.show();
			
			setNormalMode();
			mActionModeCallback.finish();
			break;
		}
		
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The item is kept in a final local so the nested dialog listeners can still read its id
		// and fields after this method returns.
		final SecretNoteDataManager.SecretThemeData data = (SecretNoteDataManager.SecretThemeData) mListAdapter.getItem(position);
		Dialog dlg = new AlertDialog.Builder(getActivity())
		   .setTitle(data.mTheme_name)
		   .setItems(R.array.themelist_menu ,
				    new DialogInterface.OnClickListener() {
				
						@Override
						public void onClick(DialogInterface dialog, int which) {
						    
							// which is the index into R.array.themelist_menu: 0 asks to delete the
							// theme, 1 opens the edit screen.
							switch(which){
							case 0:
								
								Dialog dlg2 = new AlertDialog.Builder(getActivity())
								   .setTitle(R.string.delete)
								   .setMessage(R.string.delete_theme)
								   .setPositiveButton(R.string.confirm, 
										   new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
												
													// The single theme id is wrapped in an array because
													// the photo lookup takes an array of ids.
													String[] arr = new String[1];
													arr[0] = String.valueOf(data.mTheme_Id);
													
													// Photo paths are collected before the note rows are
													// removed, and file deletion is requested only when
													// at least one path came back.
													ArrayList<String> list_fid = Util.getPhotoPathByThemeId(getActivity(), arr);
													if(list_fid != null && list_fid.size() > 0){
														PhotoDeleteService.deleteFiles(getActivity(),list_fid);
													}
					    							// The theme's notes are deleted before the theme row
					    							// itself, so no remaining note refers to a removed
					    							// theme.
					    							getActivity().getContentResolver().delete(
			    											   SecretNote.Notes.CONTENT_URI, 
			    											   "theme_id = "+ data.mTheme_Id, 
			    											   null);
			    							
			    									getActivity().getContentResolver().delete(
			    											   SecretNote.Themes.CONTENT_URI, 
			    											   "_id = "+ data.mTheme_Id, 
			    											   null);
			    									
			    									Toast.makeText(getActivity(), 
			    												   R.string.delete_item, 
			    												   Toast.LENGTH_SHORT ).show();
												}
					    					})
					    					.setNegativeButton(R.string.cancel, 
					    						new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										
											//do nothing
										}
		    						   
		    								})
		    								.create();
			 									
			    				dlg2.show();
								
								break;
							case 1:
								// The edit screen receives the same theme fields as the note list,
								// but the id goes under the key _id instead of index.
								Intent intent = new Intent(getActivity(), SecretNoteEditTheme.class);

				            	intent.putExtra("_id", data.mTheme_Id);
				            	intent.putExtra("theme_name",data.mTheme_name);
				            	intent.putExtra("theme_icon_type",data.mThemeIconType);
				            	
				            	
				            	for(int i = 0; i < SecretNote.field_num; i++) {
				            		intent.putExtra(SecretNote.Themes.COLUMN_FIELD_NAME[i], data.mFieldName[i]);
				            		intent.putExtra(SecretNote.Themes.COLUMN_FIELD_TYPE[i], data.mFieldType[i]);
				            	}
				        		getActivity().startActivityForResult( intent, SecretNote.SECRET_NOTE_REQUEST);
				            	
								break;
							}
							
						}
				    })
		    .create();
		
		dlg.show();
		
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}
	
	

	/**
	 * startActionMode calls onCreateActionMode, which resets the adapter's checked count to 0.
	 * After that, the list's current row count is handed to the adapter through setListCheckItem,
	 * so the adapter must already be attached.
	 */
	public void setMultiDeleteMode(){
		
		isSetNomalMode = false;
		mActionModeCallback = new SelectionModeCallback();
		getActivity().startActionMode(mActionModeCallback);
		
		mListener = new MultiCheckListener(getActivity(), 
											   mListView, 
											   mListAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setItemsCanFocus(true);
		
		mListAdapter.setDeleteMode(true);
		mListAdapter.setCallback(mActionModeCallback);
		mListView.setOnTouchListener(mListener);
		mListView.setOnScrollListener(mListener);
		mListAdapter.setOnChangedCheckStateListener(mListener);
		
		mListAdapter.setListCheckItem(mListView.getCount());
		
		mbtn_Layout.setVisibility(View.VISIBLE);
		// Confirm stays disabled until setTitle reports a nonzero checked count.
		mBtn_Confirm.setEnabled(false);
		refresh();
	}
	
	/**
	 * Runs from the cancel and confirm buttons and again from onDestroyActionMode, so it can run
	 * twice per session; each call reapplies the same normal-mode settings.
	 */
	public void setNormalMode(){
		
		isSetNomalMode = true;
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mListAdapter.setDeleteMode(false);
		mListView.setOnTouchListener(null);
		mListView.setOnScrollListener(null);
		
		
		mbtn_Layout.setVisibility(View.GONE);
		refresh();
	}
	
	/**
	 * Callback for the delete selection action mode: it puts a custom view with a count button in
	 * the action bar and attaches a popup menu for select all and deselect all.
	 */
	public class SelectionModeCallback implements ActionMode.Callback {

		private ActionMode mMode;
		private Button mButton;


		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			// The mode is stored so finish can end it from outside the callback.
			mMode = mode;
			
			LayoutInflater inflator = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View customView = inflator.inflate(R.layout.selectmode_drowdown_view, null);
			mButton = (Button) customView.findViewById(R.id.selection_menu);
			
			mPopupMenu = new PopupMenu(getActivity(), mButton);
            final Menu mDropDownMenu = mPopupMenu.getMenu();
            MenuInflater menuInflater = mPopupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.menu_dropdown_action, mDropDownMenu);
            
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	
                	// Before the popup is shown, exactly one of select all and deselect all is
                	// made visible, depending on whether every row is already selected.
                	if(!isSetNomalMode) {
                		if (mListAdapter.isAllSelected()) {
                			mDropDownMenu.findItem(R.id.action_select_all).setVisible(false);
                			mDropDownMenu.findItem(R.id.action_deselect_all).setVisible(true);
                		} else {
                			mDropDownMenu.findItem(R.id.action_select_all).setVisible(true);
                			mDropDownMenu.findItem(R.id.action_deselect_all).setVisible(false);
                		}
                		mPopupMenu.show();
            		}
                }
            });
        
            mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                	
                    switch (item.getItemId()) {
                    case R.id.action_select_all: 
                    	mListAdapter.selectAll(); 
                    	break;
                    case R.id.action_deselect_all: 
                    	mListAdapter.deselectAll(); 
                    	break;
                    default: break;
                    }
                    return true;
                }
            });
            
			mode.setCustomView(customView);
			
			
			// The count is reset to zero, so the title starts as 0 followed by the selected-count
			// text.
			mListAdapter.setCheckedCount(0);
			String title = mListAdapter.getCheckedCount() + 
							getString(R.string.selected_message_count);
			mButton.setText(title);
			
			return true;
	    }

	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	    	// However the mode ends, this closes the popup and returns the list to normal mode.
	    	mPopupMenu.dismiss();
	    	
        	setNormalMode();
	    }
	    
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    	
	    	
	    	// Returning false tells the framework the menu was not changed.
	    	return false;
	    }
	    
	    /**
	     * A count of 0 disables the confirm button, and any other count enables it.
	     */
	    public void setTitle(String title, int count) {

	    	mButton.setText(title);

	    	if(count == 0)
	    		mBtn_Confirm.setEnabled(false);
	    	else
	    		mBtn_Confirm.setEnabled(true);
	    }
	    
	    /**
	     * Returns false when no mode has been created yet, so there was nothing to finish.
	     */
	    public boolean finish() {
	      
	    	boolean result = false;
	    	
	    	if(mMode != null) {
	    		mMode.finish();
	    		result = true;
	    	} else {
	    		result = false;
	    	}

	    	return result;
	    }
	}

	
	/**
	 * Delegates to the adapter, which exists only between view creation and onDestroyView.
	 */
	public int getCount() {
		return mListAdapter.getCount();
	}

}
