/*
 * Shows the notes of one theme in a list and lets the user open, edit or delete them, either one
 * at a time or several at once through a selection action mode. onCreateView builds the list, and
 * initList creates the adapter with the current sort order and registers a content observer on the
 * notes URI. onDestroyView closes the adapter and unregisters that observer. A tap opens the
 * detail screen, a long press opens an edit/delete menu, and setMultiDeleteMode and setNormalMode
 * switch the list, the adapter and the confirm/cancel bar between the two modes, sharing the
 * adapter, the action-mode callback and the isSetNomalMode flag.
 */
package com.almero.app.safebox.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.almero.app.safebox.activity.SecretNoteDetail;
import com.almero.app.safebox.activity.SecretNoteEditNote;
import com.almero.app.safebox.adapter.SecretNoteNoteListAdapter;
import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.database.SecretNoteDataManager;
import com.almero.app.safebox.database.SecretNoteObserver;
import com.almero.app.safebox.service.PhotoDeleteService;
import com.almero.app.safebox.util.MultiCheckListener;
import com.almero.app.safebox.util.Util;

import java.util.ArrayList;

public class SecretNoteNoteListFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

    /**
     * Request code for both the detail and the edit screens; onActivityResult refreshes the list
     * only when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_EDIT_NOTE = 111;
	private ListView mListView;
    private SecretNoteNoteListAdapter mListAdapter;

    /**
     * Theme index taken from the "index" argument and passed on as "theme_id" when the detail
     * screen opens.
     */
    private int mIndex;
	private SelectionModeCallback mActionModeCallback;

	private PopupMenu mPopupMenu;
	private LinearLayout mbtn_Layout; // Layout for confirm and cancel Button
	private Button mBtn_Cancel; // Cancel Button
	private Button mBtn_Confirm; // Confirm Button
	private SecretNoteObserver observer;
	/**
	 * ORDER BY clause chosen by setSort; it is null until setSort runs and is read only when
	 * initList creates the adapter.
	 */
	private String mSort;
	/**
	 * Time in milliseconds of the last tap seen by isClickable; 0 means no tap has been seen yet.
	 */
	private long mPressTime = 0; 
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.notelist, container, false);
		mListView = (ListView)view.findViewById(R.id.note_list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		
        View empty = view.findViewById(R.id.empty_view);
        // The ListView shows this view instead of rows whenever the adapter reports no items.
        mListView.setEmptyView(empty);
      // Layout for confirm and cancel Button[START]
        mbtn_Layout = (LinearLayout)view.findViewById(R.id.ll_btn);
        mBtn_Cancel = (Button)view.findViewById(R.id.btn_cancel);
        mBtn_Cancel.setOnClickListener(this);
        mBtn_Confirm = (Button)view.findViewById(R.id.btn_confirm);
        mBtn_Confirm.setOnClickListener(this);
      // Layout for confirm and cancel Button[END]
		
		initList(this.getArguments().getInt("index"));
		return view;
	} 
	
	/**
	 * The adapter and observer are built only when they are null, so the index and sort order in
	 * force at first creation stay with them until onDestroyView clears them; mIndex itself is
	 * overwritten on every call.
	 */
	public void initList(int index)
	{
		if(mListAdapter == null)
			mListAdapter = new SecretNoteNoteListAdapter(getActivity(), index, mSort);
        mIndex = index;
        
        mListView.setAdapter(mListAdapter);

        if(observer == null)
        	observer = new SecretNoteObserver(new Handler(), mListAdapter);
        ContentResolver cr = getActivity().getContentResolver();
        // notifyForDescendants is true, so a change to any URI under CONTENT_URI reaches the
        // observer; onDestroyView removes this registration.
        cr.registerContentObserver(SecretNote.Notes.CONTENT_URI, true, observer); 
	}
	
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
    	// Taps that come less than a second after the previous one are ignored, so a quick double
    	// tap opens the detail screen only once.
    	if(isClickable())
    	{
    		
    		Intent intent = new Intent(getActivity(), SecretNoteDetail.class);
    		// The note id is read from the adapter row at the tapped position, not from the id
    		// parameter.
    		intent.putExtra("_id", ((SecretNoteDataManager.SecretNoteData)mListAdapter.getItem(position)).mNote_Id);
    		intent.putExtra("theme_icon_type", this.getArguments().getInt("theme_icon_type"));
    		intent.putExtra("position", position);
    		intent.putExtra("isEdit", false);
    		intent.putExtra("theme_id", mIndex);
			getActivity().startActivityForResult(intent, REQUEST_EDIT_NOTE);
    	}
			
    }
    
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The adapter is closed and the observer unregistered here; after this, refresh, sort,
		// getCount and the mode switches need onCreateView to run again first.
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
	
	public void refresh()
	{
		// Posting defers notifyDataSetChanged to the list's message queue, so it runs on the UI
		// thread after the current callback finishes.
		mListView.post( new Runnable() 
		{
		    public void run() 
		    {
		    	mListAdapter.notifyDataSetChanged();
		    }
		});
	}
		
	 @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	        if (requestCode == REQUEST_EDIT_NOTE) 
	        {
		        if (resultCode == Activity.RESULT_OK) 
		        {
		        	refresh();
		        }
		        else
		        	super.onActivityResult (requestCode, resultCode, data);
	        }
	        else
	        	super.onActivityResult(requestCode, resultCode, data);
	 }	 		
	 
	 /**
	  * Replaces the adapter's sort string and redraws; unlike setSort, this works on an adapter
	  * that already exists.
	  */
	 public void sort(String sortString)
	 {
		 mListAdapter.setSortString(sortString);
		 refresh();
	 }
	 
	 public void setSort(int sort)
	 {
	     // Codes 0 to 3 pick an order, and any other code leaves mSort as it was; for example, 2
	     // sorts names ascending with localized collation and breaks ties by newest modification
	     // first.
	     switch (sort) {
	         case 0:
	        	 mSort = "note_modified DESC";
	             break;
	         case 1:
	         	 mSort = "note_modified ASC";
	             break;
	         case 2:
	        	 mSort = "note_name COLLATE LOCALIZED ASC" + ", "+
	        	 		 "note_modified DESC";
	             break;
	         case 3:
	        	 mSort = "note_name COLLATE LOCALIZED DESC" + ", "+
	        	 		 "note_modified DESC";
	             break;
	     }

	 }
	 
	 @Override
	 public void onClick(View v) {
		 switch (v.getId()) {
		case R.id.btn_cancel:
	        // Finishing the action mode also triggers onDestroyActionMode, which returns the list
	        // to normal mode as well.
	        setNormalMode();
	        mActionModeCallback.finish();
			break;

		case R.id.btn_confirm:
			// deleteSelected gives the photo paths of the removed notes; the files are handed to
			// PhotoDeleteService only after the rows are gone, and only if there is at least one
			// path.
			ArrayList<String> photoPathList = mListAdapter.deleteSelected();
			Toast.makeText(getActivity(), R.string.delete_item, Toast.LENGTH_SHORT).show();
			mListAdapter.notifyDataSetChanged();
			setNormalMode();
			mActionModeCallback.finish();
			if(photoPathList != null && photoPathList.size() > 0)
				PhotoDeleteService.deleteFiles(getActivity(), photoPathList);
			break;
					 
		default:
			break;
		}
	 }
	 
	 /**
	  * Action-mode callback for multi-delete: its custom view is a button that shows the selection
	  * count and opens a select all / deselect all popup, and the adapter receives this callback
	  * through setCallback.
	  */
	 public class SelectionModeCallback implements ActionMode.Callback
		{
			private Button mButton;
			private ActionMode mMode;
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return true;
			}
	
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// The mode is kept so finish() can end it from the cancel and confirm buttons.
				mMode = mode;
				
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View customView = inflater.inflate(R.layout.selectmode_drowdown_view, null);
				mButton = (Button)customView.findViewById(R.id.selection_menu);
				
				mPopupMenu = new PopupMenu(getActivity(), mButton);
		        final Menu mDropDownMenu = mPopupMenu.getMenu();
		        mPopupMenu.getMenuInflater().inflate(R.menu.menu_dropdown_action, mDropDownMenu);			
		        
		        mButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// After setNormalMode the popup is not shown, even if the button is still
						// on screen.
						if(!isSetNomalMode){
							// Only the action that changes the current state is offered: deselect
							// all when every row is checked, otherwise select all.
							if(mListAdapter.isAllSelected())
						    {
						    	mDropDownMenu.findItem(R.id.action_select_all).setVisible(false);
						    	mDropDownMenu.findItem(R.id.action_deselect_all).setVisible(true);
						    }
						    else
						    {
						    	mDropDownMenu.findItem(R.id.action_select_all).setVisible(true);
						    	mDropDownMenu.findItem(R.id.action_deselect_all).setVisible(false);
						    }
							mPopupMenu.show();
						}
					}
				});
		        
		        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.action_select_all:
							mListAdapter.selectAll();
							break;
	
						case R.id.action_deselect_all:
							mListAdapter.deselectAll();
							break;
	
						default:
							break;
						}
						return true;
					}
				});
				
				mode.setCustomView(customView);
				// The count is reset so the button starts as "0" followed by the selected-count
				// string.
				mListAdapter.setCheckedCount(0);
				String title = mListAdapter.getCheckedCount() + getString(R.string.selected_message_count);
				mButton.setText(title);
				return true;
			}
	
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Any way of ending the mode, including the back key, returns the list to normal
				// mode and closes an open popup.
				setNormalMode();
				
				if(mPopupMenu != null)
					mPopupMenu.dismiss();
			}
	
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu was not changed.
				return false;
			}

			/**
			 * Called with the new count; confirm is enabled only when at least one note is
			 * checked, e.g. 0 disables it and 3 enables it.
			 */
			public void setTitle(String text, int selectedCount) {
				mButton.setText(text);
				// Confirm Button enabled or disabled [START]
				if(selectedCount == 0)
					mBtn_Confirm.setEnabled(false);
				else
					mBtn_Confirm.setEnabled(true);
				// Confirm Button enabled or disabled [END]
			}

			/**
			 * Returns false when no mode was ever created, in which case nothing is finished.
			 */
			public boolean finish() {
				boolean ret = false;
				if(mMode != null)
				{
					mMode.finish();
					ret = true;
				}
				return ret;
			}
		}
	 
	 
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
	        long id) {
		
		//Item LongClick 시 메뉴 다이얼로그를 노출한다.
		final SecretNoteDataManager.SecretNoteData data = (SecretNoteDataManager.SecretNoteData)mListAdapter.getItem(position);
		// Item 0 of the menu array opens the editor and item 1 asks to confirm deletion; any other
		// index does nothing.
		Dialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu)
                .setItems(R.array.notelist_menu, new DialogInterface.OnClickListener() {
                     @Override
                    public void onClick(DialogInterface dialog, int which) {
                         switch (which) {
                         case 0:
                	        Intent intent = new Intent(getActivity(), SecretNoteEditNote.class);
                	        intent.putExtra("editNoteFromList", true);
                	        intent.putExtra("_id", data.mNote_Id);
                	        intent.putExtra("note_name", data.mNote_name);
                	        intent.putExtra("theme_id", data.mTheme_Id);
                	        intent.putExtra("theme_icon_type", SecretNoteNoteListFragment.this.getArguments().getInt("theme_icon_type"));
                	        
                	        // put field data;
                	        for(int i = 0; i < SecretNote.field_num; ++i)
                	        {
                	        	 intent.putExtra(SecretNote.Notes.COLUMN_FIELD_DATA[i], data.mFieldData[i]);
                		         intent.putExtra(SecretNote.Notes.COLUMN_FIELD_NAME[i], data.mFieldName[i]);
                		         intent.putExtra(SecretNote.Notes.COLUMN_FIELD_TYPE[i], data.mFieldType[i]);
                	        }
                	        
                	        getActivity().startActivityForResult(intent, REQUEST_EDIT_NOTE);
                             break;
                         case 1:
                             Dialog dlg = new AlertDialog.Builder(getActivity())
	                		 .setTitle(R.string.delete)
	                         .setMessage(R.string.delete_confirm)
	                         .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
	                         {
	                             @Override
	                            public void onClick(DialogInterface dialog, int whichEvent) 
	                             {
	                            		// The photo path is looked up by note id while the row
	                            		// still exists, before the delete below.
	                            		String mPhotoPath = Util.getPhotoPathByNoteId(getActivity(), data.mNote_Id);
	                            		if(mPhotoPath != null)
	                            		{
	                            			ArrayList<String> arr = new ArrayList<String>();
	                            			arr.add(mPhotoPath);
	                            			PhotoDeleteService.deleteFiles(getActivity(), arr);
	                            		}
	                            		// The row is removed through the content resolver with a
	                            		// selection such as "_id = 42" for note 42.
	                            		getActivity().getContentResolver().delete(SecretNote.Notes.CONTENT_URI, "_id" + " = " + data.mNote_Id, null);
	                            		Toast.makeText(getActivity(), R.string.delete_item, Toast.LENGTH_SHORT).show();
	                            		mListAdapter.notifyDataSetChanged();	
	                             }
	                         }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
	                         {
	                             @Override
	                            public void onClick(DialogInterface dialog, int whichEvent) 
	                             {

	                             }
	                         }).create();    
	                         dlg.show();	                             
                             break;
                     }
                     
                 }
             }).create();    
             dlg.show();
             return true;
	}
	
	/**
	 * Touch, scroll and check-state listener for multi-selection; a new one is made each time
	 * multi-delete mode starts.
	 */
	private MultiCheckListener mListener;
	/**
	 * True once setNormalMode has run; setMultiDeleteMode sets it back to false.
	 */
	private boolean isSetNomalMode = false;
	
	/**
	 * The action mode is started first so that mActionModeCallback exists before the adapter
	 * receives it through setCallback.
	 */
	public void setMultiDeleteMode()
	{
		isSetNomalMode = false;
	    mActionModeCallback = new SelectionModeCallback();
	    getActivity().startActionMode(mActionModeCallback);
	        			    
	    // setMultiCheckListener
	    mListener = new MultiCheckListener(getActivity(), mListView, mListAdapter);
	    mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    mListView.setItemsCanFocus(true);
	    mListAdapter.setDeleteMode(true);
	    mListAdapter.setCallback(mActionModeCallback);
	    mListView.setOnTouchListener(mListener);
	    mListView.setOnScrollListener(mListener);	
	    mListAdapter.setOnChangedCheckStateListener(mListener);
	    // The adapter is told how many rows the list currently holds so it can track a check state
	    // for each.
	    mListAdapter.setListCheckItem(mListView.getCount());
	    
	  // Layout for confirm and cancel Button enable and confirm button disable [START]
	    mbtn_Layout.setVisibility(View.VISIBLE);
        // Confirm stays disabled until setTitle reports at least one checked note.
        mBtn_Confirm.setEnabled(false);
      // Layout for confirm and cancel Button enable and confirm button disable [END]
	    
	    refresh();
	}
	
	/**
	 * Does not finish the action mode itself; the cancel and confirm buttons call finish after
	 * this.
	 */
	public void setNormalMode()
	{
		isSetNomalMode = true;
      	mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      	mListAdapter.setDeleteMode(false);
      	mListView.setOnTouchListener(null);
      	mListView.setOnScrollListener(null);
      	// Layout for confirm and cancel Button disable[START]
      	mbtn_Layout.setVisibility(View.GONE);
      	// Layout for confirm and cancel Button disable[END]
      	refresh();
	}
	
	public int getCount()
	{
		return mListAdapter.getCount();
	}
	
	/**
	 * A tap is rejected when it comes 1 to 999 ms after the previous one, and every tap, accepted
	 * or not, becomes the new reference; e.g. taps at 10000, 10500 and 11600 ms give accepted,
	 * rejected (500 ms) and accepted (1100 ms), and a zero or negative gap is accepted.
	 */
	public boolean isClickable()
	{
		 /*클릭 함부로 못하게..*/
		   if(mPressTime == 0){
			   mPressTime = System.currentTimeMillis();
			}else{
				long currenttime = System.currentTimeMillis();

					long diffTime = currenttime - mPressTime;

					if( diffTime > 0 && diffTime < 1000 ){
						mPressTime = currenttime;
						return false;
					}else{
						mPressTime = currenttime;
					}
			}
		   return true;
	}
 }
