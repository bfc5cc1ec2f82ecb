/*
 * Screen for creating a theme or editing an existing one: a title, an icon chosen from a dialog,
 * and up to SecretNote.field_num typed fields, each a row inflated into one container layout. The
 * launch extras decide the mode. Without extras, confirm inserts a new Themes row. With extras,
 * the rows are prefilled from them, the stored fields are locked, and confirm updates the Themes
 * row and every Notes row of that theme, then returns the new values in the result intent. The
 * counter mFieldNum, the order of rows in the container and the picture flags are shared state
 * that adding, deleting, spinner selection, saving and restoring all keep in step. At most one
 * field may be a picture; once one is chosen, the other spinners switch to the adapter built from
 * array_field_type_no_pic.
 */
package com.almero.app.safebox.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.fragment.ThemeIconSelectDialogFragment;
import com.almero.app.safebox.util.Util;

/**
 * Also serves as the click listener for the four buttons, the receiver of the icon dialog's
 * choice, and the focus listener for every field name box.
 */
public class SecretNoteEditTheme extends BaseActivity implements View.OnClickListener,ThemeIconSelectDialogFragment.onIconSelectedListener,View.OnFocusChangeListener {
	private LinearLayout mLayout;
	private Button 	mAddFieldButton;
	private EditText mEditThemeTitle;
	/**
	 * Number of field rows; loops treat children 0 to mFieldNum-1 of mLayout as rows, so it must
	 * match the container's child count.
	 */
	private int mFieldNum;
	/**
	 * Index of the chosen icon; iconSel draws values 0 to 8, and it is stored as theme_icon_type.
	 */
	private int mIconId;
	/**
	 * Launch extras; non-null means an existing theme is being edited, and later methods branch on
	 * that.
	 */
	private Bundle mBundle;
	/**
	 * Result data built by updateTheme and returned with RESULT_OK.
	 */
	private Intent mIntent;
	/**
	 * True while some field is a picture, so that newly added rows get the reduced type list.
	 */
	private boolean isPicSelected;
	/**
	 * Spinner whose selection is the picture entry, kept so updateSpinner leaves it alone and
	 * deleting its row can clear the flag; it stays null for a picture field loaded from the
	 * extras.
	 */
	private View mPicSpinner;
	private ImageButton btn_icon_sel;
	private int mThemeId;
	/**
	 * Set once the title, a field name or the icon changes; makes cancel ask before discarding.
	 */
	private boolean isEdited;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All view setup happens in initView; saved state is applied later in
		// onRestoreInstanceState, which relies on the rows built here.
		initView();
	}

	@Override
	protected void onPause() {
		super.onPause();
	    // Hides the soft keyboard from whichever view has focus so it does not stay open after the
	    // screen leaves the foreground.
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
        	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
	}

	public void initView(){
		setContentView(R.layout.edit_theme);
		mLayout = (LinearLayout) findViewById(R.id.theme_attach_layout);
		mAddFieldButton = (Button)findViewById(R.id.btn_add_field);
		mAddFieldButton.setOnClickListener(this);
		Button btn_cancel = (Button)findViewById(R.id.btn_edit_theme_cancel);
		btn_cancel.setOnClickListener(this);
		Button btn_confirm = (Button)findViewById(R.id.btn_edit_theme_confirm);
		btn_confirm.setOnClickListener(this);
		btn_icon_sel = (ImageButton)findViewById(R.id.img_icon_sel);
		btn_icon_sel.setOnClickListener(this);
		mEditThemeTitle =(EditText) findViewById(R.id.edit_theme_name);

		// State is reset before the mode branch, since initUpdateThemeView increments mFieldNum
		// and may set isPicSelected.
		mFieldNum = 0;
		mIconId = 0;
		mBundle = getIntent().getExtras();
		isPicSelected = false;
		isEdited = false;
		mPicSpinner = null;
		if(mBundle !=null){ //if theme update, initialize view with previous theme data
			getActionBar().setTitle(R.string.edit_theme);
			initUpdateThemeView();
		} else {
			getActionBar().setTitle(R.string.edit_new_theme);
			// For a new theme only the title needs a watcher here; each row gets its own when it
			// is added.
			mEditThemeTitle.addTextChangedListener(new EmojiWatcher(mEditThemeTitle));
		}
	}

	/**
	 * Fills the screen from the launch extras: id, name, icon and every stored field whose type is
	 * not 0, in slot order, so stored fields come first in mLayout.
	 */
	public void initUpdateThemeView(){
		LayoutInflater attachInflater;
		LinearLayout attachLayout;
		EditText editText;
		Spinner spinner;
		int spinnerPosition;
		int type;
		ImageButton deltBtn;
		attachInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		mThemeId = mBundle.getInt("_id"); //set theme_id
		mEditThemeTitle.setText(mBundle.getString("theme_name")); //set theme name
		// Puts the cursor after the prefilled name.
		mEditThemeTitle.setSelection(mEditThemeTitle.getText().length());  
		// The watcher is added after setText, so loading the old name is neither checked for emoji
		// nor counted as an edit.
		mEditThemeTitle.addTextChangedListener(new EmojiWatcher(mEditThemeTitle));
		mIconId = mBundle.getInt("theme_icon_type");
		iconSel();
		// Each slot i has its own type and name keys; a type of 0 marks an empty slot and is
		// skipped, so the stored fields close up without gaps.
		for(int i=0;i<SecretNote.field_num; i++){
			type = mBundle.getInt(SecretNote.Themes.COLUMN_FIELD_TYPE[i]);
			if (type != 0){ //if previous field exist, add it to new view
				attachLayout = (LinearLayout) attachInflater.inflate(R.layout.edit_theme_item, null);
				mFieldNum++;
				spinner = (Spinner)attachLayout.findViewById(R.id.spinner_field_type_att);
				// The stored type is one more than the spinner position, e.g. type 2 selects
				// position 1; getSelectedItemType maps the label back to a type when saving.
				spinnerPosition = type-1;
				spinner.setSelection(spinnerPosition);
				// Stored fields are locked: the type spinner and the delete button are disabled,
				// so only the name can change.
				spinner.setEnabled(false);
				spinner.setFocusable(false);
				editText = (EditText)attachLayout.findViewById(R.id.edit_field_name_att);
				editText.setText(mBundle.getString(SecretNote.Themes.COLUMN_FIELD_NAME[i]));
				editText.setOnFocusChangeListener(this);
				editText.addTextChangedListener(new EmojiWatcher(editText));
				deltBtn = (ImageButton)attachLayout.findViewById(R.id.btn_remove_field);
				deltBtn.setEnabled(false);
				deltBtn.setFocusable(false);
				mLayout.addView(attachLayout);
				// A stored picture field makes rows added later use the reduced list, although
				// mPicSpinner stays null.
				if(type == SecretNote.field_type_PICTURE){
					isPicSelected = true;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the icon picker; its result arrives in onIconSelected.
		case R.id.img_icon_sel:
	        {
		        ThemeIconSelectDialogFragment dlg = new ThemeIconSelectDialogFragment();
		        dlg.show((SecretNoteEditTheme.this).getFragmentManager(), null);
	        } 
		break;
		case R.id.btn_add_field:
			// Rows are capped at SecretNote.field_num; addFieldItem also hides this button when
			// the cap is reached.
			if(mFieldNum < SecretNote.field_num){
				addFieldItem();
			}else
				Toast.makeText(this, R.string.limit_field_add, Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_edit_theme_cancel:
			cancel();
			break;
		case R.id.btn_edit_theme_confirm:
			// The screen closes only when the write succeeded; a failed check shows its toast and
			// leaves the screen open.
			if(mBundle == null){ //add new theme
				if(insertTheme()){
					setResult(RESULT_OK);				
					finish();
				}
			}else{ //update theme
				if(updateTheme()){
					// updateTheme creates mIntent on every call, so the updated values go back to
					// the caller.
					if(mIntent != null){
						setResult(RESULT_OK, mIntent);
					}
					finish();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Appends one empty, editable row and wires its delete button and type spinner into the shared
	 * picture state.
	 */
	public void addFieldItem(){
		LinearLayout attachLayout;
		LayoutInflater attachInflater;

		ArrayAdapter<CharSequence> adapter;
		EditText editText;
		Spinner spinner;
		ImageButton delBtn;

		attachInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		attachLayout = (LinearLayout) attachInflater.inflate(R.layout.edit_theme_item, null);

		editText = (EditText)attachLayout.findViewById(R.id.edit_field_name_att);
		editText.addTextChangedListener(new EmojiWatcher(editText));
		editText.setOnFocusChangeListener(this);
		spinner = (Spinner)attachLayout.findViewById(R.id.spinner_field_type_att);
		// With a picture already chosen, the new row's spinner starts with the reduced list
		// instead of the layout's default.
		if(isPicSelected == true){ //if name value select as picture, update spinner adapter 
			adapter = ArrayAdapter.createFromResource(SecretNoteEditTheme.this, R.array.array_field_type_no_pic, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}

		// Reaching the cap hides the add button; deleting any row shows it again.
		mFieldNum++;
		if(mFieldNum == SecretNote.field_num){
			mAddFieldButton.setVisibility(View.GONE);
			Toast.makeText(this, R.string.limit_field_add, Toast.LENGTH_SHORT).show();
		}
		
		mLayout.addView(attachLayout);

		delBtn = (ImageButton)attachLayout.findViewById(R.id.btn_remove_field);

		delBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's parent is the row and the row's parent is mLayout; the null check
				// ignores a click on a row that was already removed.
				LinearLayout attachLayout = (LinearLayout)delBtn.getParent();
				LinearLayout topLayout = (LinearLayout)attachLayout.getParent();
				if(topLayout!=null){
					topLayout.removeView(attachLayout);
					// The decrement keeps mFieldNum equal to the child count, since the rows after
					// the removed one shift down one index.
					mFieldNum--;
					mAddFieldButton.setVisibility(View.VISIBLE);
					//if del pic field, update other fields spinner to item + pic
					View spinner = attachLayout.findViewById(R.id.spinner_field_type_att);
					if(mPicSpinner == spinner){
						isPicSelected = false;
						mPicSpinner = null;
						updateSpinner(false);
					}
				}
			}
		});

		// Position 3 is the fourth entry of array_field_type, which getSelectedItemType maps to a
		// picture. Choosing it records this spinner as the picture owner and gives every other
		// spinner the reduced list. Moving that same spinner off the picture restores the full
		// list, while selections in other spinners change nothing.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				if(position == 3){ //if pic field selected, update other fields spinner to simple item.
					isPicSelected = true;
					mPicSpinner = parent;
					updateSpinner(true);
					Toast.makeText(SecretNoteEditTheme.this, R.string.theme_pic_limit, Toast.LENGTH_SHORT).show();
				}else if(parent == mPicSpinner){
					isPicSelected = false;
					mPicSpinner = null;
					updateSpinner(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Rebuilds one row from saved state with its saved spinner position and name. It leaves
	 * mFieldNum unchanged because onRestoreInstanceState has already set the count.
	 */
	public void addFieldItem(int pos, String text){
		LinearLayout attachLayout;
		LayoutInflater attachInflater;
		ArrayAdapter<CharSequence> adapter;
		EditText editText;
		Spinner spinner;
		ImageButton delBtn;
		attachInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		attachLayout = (LinearLayout) attachInflater.inflate(R.layout.edit_theme_item, null);
		spinner = (Spinner)attachLayout.findViewById(R.id.spinner_field_type_att);
		editText = (EditText)attachLayout.findViewById(R.id.edit_field_name_att);
		if(isPicSelected == true){ //if name value select as picture, update spinner adapter
			adapter = ArrayAdapter.createFromResource(SecretNoteEditTheme.this, R.array.array_field_type_no_pic, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}

		mLayout.addView(attachLayout);

		delBtn = (ImageButton)attachLayout.findViewById(R.id.btn_remove_field);
		delBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout attachLayout = (LinearLayout)delBtn.getParent();
				LinearLayout topLayout = (LinearLayout)attachLayout.getParent();
				if(topLayout!=null){
					topLayout.removeView(attachLayout);
					mFieldNum--;
					mAddFieldButton.setVisibility(View.VISIBLE);
					View spinner = attachLayout.findViewById(R.id.spinner_field_type_att);
					if(mPicSpinner == spinner){
						isPicSelected = false;
						mPicSpinner = null;
						updateSpinner(false);
					}
				}
			}
		});

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				if(position == 3){
					isPicSelected = true;
					mPicSpinner = parent;
					updateSpinner(true);
					Toast.makeText(SecretNoteEditTheme.this, R.string.theme_pic_limit, Toast.LENGTH_SHORT).show();
				}else if(parent == mPicSpinner){
					isPicSelected = false;
					mPicSpinner = null;
					updateSpinner(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The text is set before the watcher is attached so that restoring it is not checked or
		// counted as an edit; the selection is applied after the item listener is attached.
		editText.setText(text);
		editText.addTextChangedListener(new EmojiWatcher(editText));
		spinner.setSelection(pos);
	}

	/**
	 * Checks, in order, that at least one row exists, that no theme already has the title, and
	 * that the title is not empty. It then copies rows 0 to mFieldNum-1 into slots 0 to
	 * mFieldNum-1 and inserts one Themes row. Any failed check shows a toast and returns false
	 * with nothing written.
	 */
	public boolean insertTheme(){
		ContentValues values = new ContentValues();
		String title;

		if(mFieldNum == 0){
			Toast.makeText(this, R.string.plz_add_field, Toast.LENGTH_SHORT).show();
			return false;
		}

		title = mEditThemeTitle.getText().toString();
		// A single existing row with the same name is enough to reject the title.
		Cursor c = this.getContentResolver().query(SecretNote.Themes.CONTENT_URI, new String[]{"_id"}, "theme_name" +" =?" , new String[]{title}, null);
		if(c != null && c.moveToFirst()){
			Toast.makeText(this, R.string.same_theme_title, Toast.LENGTH_SHORT).show();
			c.close();
			return false;
		}
		if(c!=null){
			c.close();
		}
		
		if(title.equals("")){
			Toast.makeText(this, R.string.no_note_name, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		values.put("theme_name", title);
		values.put("theme_icon_type", mIconId);
		// A new theme starts with no notes.
		values.put("note_count", 0);
		values.put("theme_modified", System.currentTimeMillis());
		if(mFieldNum >0){
			LinearLayout attachLayout;
			EditText editText;
			Spinner spinner;
			int type;
			String data;
			int numPic = 0;
			for(int i=0;i<mFieldNum;i++){
				attachLayout = (LinearLayout)mLayout.getChildAt(i);			
				editText = (EditText) attachLayout.findViewById(R.id.edit_field_name_att);
				spinner = (Spinner)attachLayout.findViewById(R.id.spinner_field_type_att);
				data = editText.getText().toString();
				// A blank field name falls back to the label of the selected type.
				if (data.equals("")){
					data =  spinner.getSelectedItem().toString();
				}
				
				// The type comes from the item text rather than its position, so it is correct for
				// both spinner lists.
				type = getSelectedItemType(spinner.getSelectedItem().toString());
				if (type == SecretNote.field_type_PICTURE) {
					numPic++;
					// A second picture field aborts the whole insert, e.g. rows text, picture,
					// picture fail at the third.
					if(numPic > 1) {
						Toast.makeText(this, R.string.theme_pic_limit, Toast.LENGTH_SHORT).show();
						return false;
					}
				}		
				values.put(SecretNote.Themes.COLUMN_FIELD_NAME[i], data);
				values.put(SecretNote.Themes.COLUMN_FIELD_TYPE[i], type);
			}
		}

		getContentResolver().insert(SecretNote.Themes.CONTENT_URI, values);
		return true;
	}

	/**
	 * Validates the title, then writes the name, icon and every row into the theme's Themes row.
	 * It writes the field names and types into all Notes rows with that theme_id, and fills
	 * mIntent's extras with the same values for the caller.
	 */
	public boolean updateTheme(){
		ContentValues values = new ContentValues();
		ContentValues notesValues = new ContentValues();
		String title;

		title = mEditThemeTitle.getText().toString();
		// mIntent is replaced on every call, even when a check below fails.
		mIntent = new Intent();
		Bundle extra = new Bundle();
		if(title.equals("")){
			Toast.makeText(this, R.string.no_note_name, Toast.LENGTH_SHORT).show();
			return false;
		}

		Cursor c = this.getContentResolver().query(SecretNote.Themes.CONTENT_URI, new String[]{"_id", "theme_name"}, "theme_name" +" =?" , new String[]{title}, null);
		if(c != null && c.moveToFirst()){
			// A row with the same title passes only when the original name equals it, e.g. saving
			// with the name unchanged finds its own row and continues.
			if(!mBundle.getString("theme_name").equals(c.getString(c.getColumnIndex("theme_name")))){
				Toast.makeText(this, R.string.same_theme_title, Toast.LENGTH_SHORT).show();
				c.close();
				return false;
			}
		}
		
		if(c!=null)
			c.close();
		
		values.put("theme_modified", System.currentTimeMillis());
		values.put("theme_name", title);
		values.put("theme_icon_type", mIconId);
		// The result bundle uses the key index for the theme id, alongside the Themes column
		// names.
		extra.putInt("index", mThemeId);
		extra.putString("theme_name", title);
		extra.putInt("theme_icon_type", mIconId);
		if(mFieldNum >0){
			LinearLayout attachLayout;
			EditText editText;
			Spinner spinner;
			int type;
			String data;
			int numPic = 0;
			for(int i=0;i<mFieldNum;i++){
				attachLayout = (LinearLayout)mLayout.getChildAt(i);					
				editText = (EditText) attachLayout.findViewById(R.id.edit_field_name_att);
				spinner = (Spinner)attachLayout.findViewById(R.id.spinner_field_type_att);
				data = editText.getText().toString();
				if (data.equals("")){
					data =  spinner.getSelectedItem().toString();
				}
				type = getSelectedItemType(spinner.getSelectedItem().toString());
				if (type == SecretNote.field_type_PICTURE) {
					numPic++;
					if(numPic > 1) {
						Toast.makeText(this, R.string.theme_pic_limit, Toast.LENGTH_SHORT).show();
						return false;
					}
				}		
				values.put(SecretNote.Themes.COLUMN_FIELD_NAME[i], data);
				notesValues.put(SecretNote.Notes.COLUMN_FIELD_NAME[i], data);
				values.put(SecretNote.Themes.COLUMN_FIELD_TYPE[i], type);
				notesValues.put(SecretNote.Notes.COLUMN_FIELD_TYPE[i], type);
				extra.putString(SecretNote.Themes.COLUMN_FIELD_NAME[i], data);
				extra.putInt(SecretNote.Themes.COLUMN_FIELD_TYPE[i], type);
			}
		}

		// Both updates put the integer id straight into the selection string and pass no selection
		// arguments.
		getContentResolver().update(SecretNote.Themes.CONTENT_URI, values, "_id" + " = " +mThemeId, null);
		getContentResolver().update(SecretNote.Notes.CONTENT_URI, notesValues, "theme_id" + " = " +mThemeId, null);
		mIntent.putExtras(extra);
		return true;
	}

	/**
	 * Maps an item label to a field type by comparing it with the four entries of
	 * array_field_type; any other text yields 0, the value initUpdateThemeView treats as an empty
	 * slot.
	 */
	public int getSelectedItemType(String itemName){
		String[] type;
		type = getResources().getStringArray(R.array.array_field_type);
		if(itemName.equals(type[0])){
			return SecretNote.field_type_TEXT;
		}else if(itemName.equals(type[1])){
			return SecretNote.field_type_DATE;
		}else if(itemName.equals(type[2])){
			return SecretNote.field_type_NUMBER;
		}else if(itemName.equals(type[3])){ //if pictures
			return SecretNote.field_type_PICTURE;
		}else{
			return 0;
		}
	}

	public void updateSpinner(boolean isPic){
		ArrayAdapter<CharSequence> adapter;
		LinearLayout attachLayout;
		Spinner spinner;
		int pos;

		// One adapter instance is shared by all the spinners updated below.
		if(isPic == true)
			adapter = ArrayAdapter.createFromResource(this, R.array.array_field_type_no_pic, android.R.layout.simple_spinner_item);
		else
			adapter = ArrayAdapter.createFromResource(this, R.array.array_field_type, android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		if(mFieldNum > 0){
			for(int i =0; i <mFieldNum; i++){
				attachLayout = (LinearLayout)mLayout.getChildAt(i);
				spinner =(Spinner) attachLayout.findViewById(R.id.spinner_field_type_att);
				// The position is read before the adapter swap and reapplied by index, e.g.
				// position 1 stays 1; the picture spinner is skipped so it keeps its picture
				// entry.
				pos = spinner.getSelectedItemPosition();
				if(spinner!=mPicSpinner){
					spinner.setAdapter(adapter);
					spinner.setSelection(pos);
				}
			}
		}
	}

	/**
	 * Back goes through cancel, so unsaved edits bring up the same dialog.
	 */
	@Override
	public void onBackPressed() {
		cancel();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch(item.getItemId()){
		// The action bar home button behaves like back.
		case android.R.id.home: 
			cancel();
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the count, the icon and, for each row, the name and spinner position; the
		// position, not the field type, is stored under the type key, and restore reads it back as
		// a position for rebuilt rows.
		outState.putInt("mFieldNum", mFieldNum);
		outState.putInt("mIcon", mIconId);
		LinearLayout attachLayout;
		EditText editText;
		Spinner spinner;
		for(int i=0; i<mFieldNum; i++){
			attachLayout = (LinearLayout)mLayout.getChildAt(i);					
			editText = (EditText) attachLayout.findViewById(R.id.edit_field_name_att);
			spinner = (Spinner)attachLayout.findViewById(R.id.spinner_field_type_att);
			outState.putString(SecretNote.Themes.COLUMN_FIELD_NAME[i], editText.getText().toString());
			outState.putInt(SecretNote.Themes.COLUMN_FIELD_TYPE[i], spinner.getSelectedItemPosition());
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Overwrites the count that initView set, so the loops below use the saved number of rows.
		mFieldNum = savedInstanceState.getInt("mFieldNum");
		mIconId = savedInstanceState.getInt("mIcon");
		iconSel();
		// A new theme has no rows yet after onCreate, so every saved row is rebuilt through
		// addFieldItem.
		if(mBundle == null){
			for(int i=0; i<mFieldNum ; i ++){
				String text = savedInstanceState.getString(SecretNote.Themes.COLUMN_FIELD_NAME[i]);
				int pos = savedInstanceState.getInt(SecretNote.Themes.COLUMN_FIELD_TYPE[i]);
				addFieldItem(pos, text);
			}
		}else{
			// When editing, stored fields were already rebuilt by initUpdateThemeView and sit at
			// the front of mLayout. A slot with a stored type therefore reuses child i and only
			// restores its name. Other slots were added by the user and are appended again.
			for(int i=0; i<mFieldNum ; i ++){
				int type = mBundle.getInt(SecretNote.Themes.COLUMN_FIELD_TYPE[i]);
				if(type != 0){ //if previous field exist, add it to new view
					LinearLayout attachLayout = (LinearLayout)mLayout.getChildAt(i);	
					Spinner spinner = (Spinner)attachLayout.findViewById(R.id.spinner_field_type_att);
					spinner.setSelection(type-1);
					spinner.setEnabled(false);
					EditText editText = (EditText) attachLayout.findViewById(R.id.edit_field_name_att);
					editText.setText(savedInstanceState.getString(SecretNote.Themes.COLUMN_FIELD_NAME[i]));
					ImageButton deltBtn = (ImageButton) attachLayout.findViewById(R.id.btn_remove_field);
					deltBtn.setEnabled(false);
					if(type == SecretNote.field_type_PICTURE){
						isPicSelected = true;
					}
				}else{
					String text = savedInstanceState.getString(SecretNote.Themes.COLUMN_FIELD_NAME[i]);
					int pos = savedInstanceState.getInt(SecretNote.Themes.COLUMN_FIELD_TYPE[i]);
					addFieldItem(pos, text);
				}
			}
		}
	}

	/**
	 * Closes at once with RESULT_CANCELED when nothing changed; otherwise it asks first.
	 */
	public void cancel(){
		if (isEdited) 
			showCancelDlg();
		else{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Confirm discards the changes and closes with RESULT_CANCELED; the negative button only
	 * dismisses the dialog, leaving the screen open.
	 */
	public void showCancelDlg(){
		Dialog dlg =  new AlertDialog.Builder(this)
		.setTitle(R.string.compose_cancel)
		.setMessage(R.string.compose_cancel_noti)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_CANCELED);
				finish();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
		.create();
		dlg.show();
	}

	@Override
	public void onIconSelected(DialogFragment dlg, int position) {
		// An index of -1 or the current icon is ignored, so closing the dialog without a new
		// choice does not mark the screen edited; the button image is refreshed either way.
		if(position != mIconId && position != -1){ //check theme info is edited or not
			isEdited = true;
			mIconId = position;
		}
		iconSel();
	}
	
	/**
	 * Shows the drawable for mIconId values 0 to 8; any other value leaves the current image in
	 * place.
	 */
	public void iconSel(){
		switch(mIconId){
			case 0:
				btn_icon_sel.setImageResource(R.drawable.icon_notebook01);
				break;
			case 1:
				btn_icon_sel.setImageResource(R.drawable.icon_notebook02);
				break;
			case 2:
				btn_icon_sel.setImageResource(R.drawable.icon_notebook03);
				break;
			case 3:
				btn_icon_sel.setImageResource(R.drawable.icon_notebook04);
				break;
			case 4:
				btn_icon_sel.setImageResource(R.drawable.icon_notebook05);
				break;
			case 5:
				btn_icon_sel.setImageResource(R.drawable.icon_notebook06);
				break;
			case 6:
				btn_icon_sel.setImageResource(R.drawable.icon_notebook07);
				break;
			case 7:
				btn_icon_sel.setImageResource(R.drawable.icon_notebook08);
				break;
			case 8:
				btn_icon_sel.setImageResource(R.drawable.icon_notebook09);
				break;
		}
	}
	
	/**
	 * Rolls the text back to its previous content whenever the inserted part contains emoji;
	 * otherwise it updates isEdited.
	 */
	public class EmojiWatcher implements TextWatcher {
    	String mBeforeText;
    	TextView mView;
    	
    	public EmojiWatcher(TextView view){
    		mView = view;
    	}
    	
		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// A snapshot is taken before each change so onTextChanged can roll it back.
			mBeforeText = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			StringBuffer buf = new StringBuffer();
			// Only the newly inserted characters, start to start+count, are checked, so a pure
			// deletion has count 0 and nothing to check.
			buf.append(s.subSequence(start, start + count));
			if(Util.hasEmoji(buf)){
				
				// Setting the old text runs this watcher again on the restored text; afterwards
				// the cursor goes back to where the insert began.
				mView.setText(mBeforeText);

				if(mView instanceof EditText)
					((EditText) mView).setSelection(start);
				
		        Toast.makeText(SecretNoteEditTheme.this, R.string.not_paste_emoji, Toast.LENGTH_SHORT).show();
			}else{
				// Turns true once any watched field holds text and stays true, so clearing one
				// field does not undo the other edits.
				if(s.length() > 0 || isEdited) //if name field edited
					isEdited = true;
				else
					isEdited = false;
			}				
			
		}

    }

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Runs both when a name box gains focus and when it loses it, and places the cursor after
		// the last character.
		EditText editText = (EditText) v;
		editText.setSelection(editText.getText().length());
	}
}
