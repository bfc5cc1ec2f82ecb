/*
 * Builds an activity form that composes a new note or edits an existing one. It shows one row per
 * field of the note's theme (text, date, number or picture) and writes the encrypted field values
 * through the notes content provider. initLayout picks compose mode when neither edit extra is set
 * and builds rows from the theme's field types in the intent extras; otherwise it loads the note
 * row from the provider and decrypts each field into its row. Rows are appended to mLayout in
 * field order from child index 2, and insertNote, updateNote and the instance-state methods read
 * them back by that index together with column_field_type and theme_field_num. A chosen picture
 * goes from the picker result through onActivityResult into mPicPath and setImage, and on save
 * gets a new file name and is handed to PhotoCopyService, while the flags isEdited and
 * isPicChanged decide whether cancel asks for confirmation.
 */
package com.almero.app.safebox.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.safebox.R;
import com.almero.app.safebox.database.SecretNote;
import com.almero.app.safebox.service.PhotoCopyService;
import com.almero.app.safebox.util.Constants;
import com.almero.app.safebox.util.Util;
import com.almero.widget.SkyWheelDatePicker;
import com.almero.widget.SkyWheelDatePickerDialog;

import java.io.File;
import java.util.Calendar;

public class SecretNoteEditNote extends BaseActivity implements OnClickListener, OnFocusChangeListener {

    /**
     * Rejects inserted text that contains emoji by putting back the view's text from just before
     * the change, and otherwise updates the activity's isEdited flag; each editable view gets its
     * own instance.
     */
    public class EmojiWatcher implements TextWatcher {
        /**
         * View whose text is put back when an insertion is rejected; for date rows it is a plain
         * TextView, so the cursor is moved only when it is an EditText.
         */
        TextView mView;
        /**
         * Snapshot taken in beforeTextChanged and restored in onTextChanged, so the two callbacks
         * must run in that order for each change.
         */
        String mBeforeText;
        public EmojiWatcher(TextView view) {
            mView = view;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            mBeforeText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            StringBuffer buf = new StringBuffer();
            // Only the count characters just inserted at start are checked, so earlier text is not
            // rechecked; for a paste of 3 characters at offset 10 the range checked is 10 to 13.
            buf.append(s.subSequence(start, start + count));
            if (Util.hasEmoji(buf)) {
                // Setting the text here fires this watcher again for the restored text.
                mView.setText(mBeforeText);
                // Only an EditText takes a selection; the cursor is placed where the rejected
                // insertion began.
                if (mView instanceof EditText) {
                    ((EditText)mView).setSelection(start);
                }
                Toast.makeText(SecretNoteEditNote.this, R.string.not_paste_emoji, Toast.LENGTH_SHORT).show();
            } else {
                // isEdited turns true once any watched field holds text and stays true, so
                // emptying one field does not undo the edits made in the others.
                if (s.length() > 0 || isEdited) {
                    isEdited = true;
                } else {
                    isEdited = false;
                }
            }
        }
    }

    /**
     * Date dialog bound to one TextView. The caller sets the target view and the start date with a
     * setDate overload before show. On confirm the view gets the date as year-month-day text with
     * a 1-based month and no zero padding.
     */
    public static class DatePickerFragment extends DialogFragment implements SkyWheelDatePickerDialog.OnDateSetListener {

        /**
         * Start year, 0-based month and day passed to the dialog; all stay 0 unless a setDate
         * overload is called before the dialog is created.
         */
        private int mYear;
        private int mMonth;
        private int mDay;

        /**
         * Target for the picked date, set by setTextView; it is not restored when the system
         * rebuilds the fragment, so it is null then.
         */
        private TextView mTextView;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            SkyWheelDatePickerDialog dlg = new SkyWheelDatePickerDialog(getActivity(), this, mYear, mMonth, mDay);
            // A non-null bundle means the fragment was recreated, so it registers itself in the
            // activity's mDlg, which onRestoreInstanceState dismisses when set.
            if (savedInstanceState != null) {
                ((SecretNoteEditNote)getActivity()).setDlg(this);
            }
            return dlg;
        }

        @Override
        public void onDateSet(SkyWheelDatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is 0-based, so picker month 0 is written as 1; setDate(int,int,int)
            // subtracts the 1 again when the text is parsed back.
            String str = year + "-" + (monthOfYear+1) + "-" + dayOfMonth;
            // The null check covers a rebuilt fragment with no target view, in which case the
            // picked date is dropped.
            if (mTextView != null && !mTextView.getText().equals(str)) {
                mTextView.setText(str);
            }
        }

        public void setTextView(TextView textView) {
            mTextView = textView;
        }

        /**
         * Starts the dialog at the current day from the default calendar; used when the date row
         * is still empty.
         */
        public void setDate() {
            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        }

        /**
         * Takes a 1-based month as parsed from the row text and stores it 0-based, so month 12
         * becomes 11.
         */
        public void setDate(int year, int month, int day) {
            mYear = year;
            mMonth = month-1;
            mDay = day;
        }
    }

    /**
     * Container of the form rows; field row i is its child i + 2, after two views that come from
     * the layout resource.
     */
    private LinearLayout mLayout;
    private EditText editNoteName;
    /**
     * Field type per theme slot; a 0 type ends the field list, and only the first theme_field_num
     * entries are used.
     */
    private int[] column_field_type;
    private String[] column_field_name;
    /**
     * Encrypted field values read from the provider; allocated only in the two edit modes.
     */
    private String[] column_field_data;
    /**
     * Count of leading non-zero field types, which is also the number of rows appended after the
     * first two children of mLayout.
     */
    private int theme_field_num;
    /**
     * Theme of the note; taken from the "_id" extra when composing but from "theme_id" when
     * editing, because "_id" then holds the note id.
     */
    private int theme_Id;
    private Bundle extra;
    private boolean isEdit;
    private boolean isEditFromList;
    private boolean lock;
    /**
     * Path of the picture on display: the stored path when editing, the file path after a pick, or
     * null after removal or when none was chosen.
     */
    private String mPicPath;
    private ImageView mImageView;
    /**
     * Destination chosen by insertNote or updateNote for a newly picked picture; when set, onClick
     * returns the path and the preview to the caller.
     */
    private String mDestPath;
    /**
     * Content Uri of the last picker result, kept across recreation; updateNote copies a changed
     * picture only when this is set.
     */
    private Uri mUri;
    /**
     * Row of the picture field, or null when the theme has none; setImage and
     * onConfigurationChanged act on it, and a later picture row replaces an earlier one.
     */
    private LinearLayout mImgLinearLayout;
    /**
     * Preview bitmap decoded by setImage, sent back as bytes when an edit saves a new picture.
     */
    private Bitmap mEditBmp;
    /**
     * Date dialog last shown, or the one rebuilt after recreation.
     */
    private DialogFragment mDlg;
    /**
     * Theme icon index from the intent, passed on to the detail screen after saving.
     */
    private int mIconId;

    /**
     * Attachment limit of 20 * 1024 * 1024 = 20,971,520; onActivityResult compares the
     * Util.getFileSize result times 1024 against it.
     */
    private long MAX_SIZE_ATTACH = 1024*1024*20;
    /**
     * Set when a different picture is picked or the picture is removed; it triggers file deletion
     * in updateNote and the cancel prompt in edit modes.
     */
    private boolean isPicChanged;
    private boolean isPic;
    /**
     * Set by the watchers and by picture removal; when true, cancel always asks before discarding.
     */
    private boolean isEdited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All views and field state are built here, so onRestoreInstanceState can find the rows it
        // refills.
        initLayout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        setKeyguardWallpaper(true);
        // The keyboard is hidden from the focused view's window; the service and the focused view
        // can both be null, hence the check.
        InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(im != null && getCurrentFocus() != null ) {
            im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void initLayout() {
        setContentView(R.layout.edit_note);
        // The intent must carry extras; a null bundle would throw on the next line.
        extra = getIntent().getExtras();
        // isEdit means edit and return a result to the caller, isEditFromList means edit and then
        // open the detail screen; when both are false a new note is composed.
        isEdit = extra.getBoolean("editNote");
        isEditFromList = extra.getBoolean("editNoteFromList");
        lock = false;
        isPicChanged = false;
        isEdited = false;
        isPic = false;
        editNoteName = (EditText)findViewById(R.id.edit_note_name);
        theme_field_num = 0;
        mImageView = null;
        mDestPath = null;
        mUri = null;
        mImgLinearLayout = null;
        // Arrays are sized to the provider's slot count; only the leading non-zero slots are
        // filled.
        column_field_type = new int[SecretNote.field_num];
        column_field_name = new String[SecretNote.field_num];
        mLayout = (LinearLayout)findViewById(R.id.note_attach_layout);
        Button btn_cancel = (Button)findViewById(R.id.btn_edit_note_cancel);
        Button btn_confirm = (Button)findViewById(R.id.btn_edit_note_confirm);
        btn_cancel.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        if (!isEdit && !isEditFromList)
            initComposeLayout();
        else {
            column_field_data = new String[SecretNote.field_num];
            initEditLayout();
        }
        setIcon();
    }

    public void initComposeLayout() {
        getActionBar().setTitle(R.string.compose_note);
        // The title watcher is attached before any text is set, so only user typing can mark the
        // note edited.
        editNoteName.addTextChangedListener(new EmojiWatcher(editNoteName));
        theme_Id = extra.getInt("_id");
        LayoutInflater attachInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One row per theme field from the intent extras, stopping at the first 0 type; types such
        // as 1, 2, then 0 give two rows and theme_field_num 2.
        for(int i = 0;i<SecretNote.field_num;i++) {
            column_field_type[i] = extra.getInt(SecretNote.Themes.COLUMN_FIELD_TYPE[i]);
            if (column_field_type[i] == 0)
                break;
            column_field_name[i] = extra.getString(SecretNote.Themes.COLUMN_FIELD_NAME[i]);
            addFieldItem(attachInflater, column_field_name[i], column_field_type[i]);
            theme_field_num++;
        }
    }

    public void initEditLayout() {
        getActionBar().setTitle(R.string.edit);
        theme_Id = extra.getInt("theme_id");
        LayoutInflater attachInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The note id arrives as an int and is passed as a string selection argument.
        String noteId = String.valueOf(extra.getInt("_id"));
        String selection = "_id =?";
        String[] selArgs = new String[] {noteId};
        Cursor cursor = getApplicationContext().getContentResolver().query(SecretNote.Notes.CONTENT_URI, null, selection, selArgs, null);
        // When the note row is missing no field rows are built and theme_field_num stays 0, so
        // saving writes only the title, theme and time.
        if (cursor != null && cursor.moveToFirst()) {
            editNoteName.setText(cursor.getString(cursor.getColumnIndex("note_name")));
            // The cursor goes to the end of the loaded title, and the watcher is attached only
            // after setText, so loading the stored title does not mark the note edited.
            editNoteName.setSelection(editNoteName.getText().length());
            editNoteName.addTextChangedListener(new EmojiWatcher(editNoteName));
            // Same slot scan as compose mode, but types, names and encrypted values come from the
            // note row; the first 0 type closes the cursor and returns.
            for (int i = 0; i < SecretNote.field_num; i++) {
                column_field_type[i] = cursor.getInt(cursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_TYPE[i]));
                if (column_field_type[i] == 0) {
                    cursor.close();
                    return;
                }
                column_field_name[i] = cursor.getString(cursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_NAME[i]));
                column_field_data[i] = cursor.getString(cursor.getColumnIndex(SecretNote.Notes.COLUMN_FIELD_DATA[i]));
                try {
                    // A value that fails to decrypt still gets a row, just empty, so row positions
                    // stay aligned with the field arrays.
                    addFieldItem(attachInflater, column_field_name[i], mCrypto.decrypt(column_field_data[i]), column_field_type[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                    addFieldItem(attachInflater, column_field_name[i], null, column_field_type[i]);
                }
                theme_field_num++;
            }
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Appends an empty row for one field of a new note. Each row layout holds an edit box, a date
     * label and a picture area, and the type decides which is visible and which listeners are
     * attached. A type matching no case still gets a row with the default edit box and no watcher.
     */
    public void addFieldItem(LayoutInflater inflater, String field_name, int field_type) {
        LinearLayout attachLayout = (LinearLayout)inflater.inflate(R.layout.edit_note_item, null);
        TextView textView = (TextView)attachLayout.findViewById(R.id.text_note_field_name);
        final TextView dateText = (TextView)attachLayout.findViewById(R.id.text_edit_note_date);
        EditText editText = (EditText)attachLayout.findViewById(R.id.edit_note_field_data);
        textView.setText(field_name);
        switch (field_type) {
        case SecretNote.field_type_TEXT:
            // Multi-line text; the focus listener moves the cursor to the end whenever focus
            // changes.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.addTextChangedListener(new EmojiWatcher(editText));
            editText.setOnFocusChangeListener(this);
            break;
        case SecretNote.field_type_DATE:
            // Date rows hide the edit box and show the label instead, which opens the date dialog
            // on click and is never typed into.
            editText.setVisibility(View.GONE);
            dateText.setVisibility(View.VISIBLE);
            dateText.setFocusable(true);
            dateText.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    // The label is parsed back from the year-month-day form onDateSet writes: the
                    // first dash ends the year, the second ends the month, and the rest is the
                    // day. An empty label opens the dialog at today.
                    String date = dateText.getText().toString();
                    mDlg = new DatePickerFragment();
                    ((DatePickerFragment)mDlg).setTextView((TextView)v);
                    if (date.equals(""))
                        ((DatePickerFragment)mDlg).setDate();
                    else {
                        int i = date.indexOf("-");
                        int year = Integer.parseInt(date.substring(0, i));
                        int j = date.indexOf("-", i+1);
                        int month = Integer.parseInt(date.substring(i+1, j));
                        int day = Integer.parseInt(date.substring(j+1, date.length()));
                        ((DatePickerFragment)mDlg).setDate(year, month, day);
                    }
                    // mDlg keeps the dialog so onRestoreInstanceState can dismiss it after
                    // recreation.
                    mDlg.show(getFragmentManager(), "datePicker");
                }
            });
            // The watcher on the label sets isEdited when a picked date is written into it.
            dateText.addTextChangedListener(new EmojiWatcher(dateText));
            break;
        case SecretNote.field_type_NUMBER:
            // Phone input type gives a keypad with digits and phone symbols.
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
            editText.addTextChangedListener(new EmojiWatcher(editText));
            editText.setOnFocusChangeListener(this);
            break;
        case SecretNote.field_type_PICTURE:
            editText.setVisibility(View.GONE);
            // Kept so setImage can switch this row between its empty state and its preview.
            mImgLinearLayout = attachLayout;
            LinearLayout picLayout = (LinearLayout)attachLayout.findViewById(R.id.edit_note_picture_data);
            picLayout.setVisibility(View.VISIBLE);
            picLayout.setFocusable(true);
            picLayout.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Offers three picture sources; the list index which selects the branch below.
                    Dialog dlg = new AlertDialog.Builder(SecretNoteEditNote.this)
                    .setTitle(R.string.photo)
                    .setItems(new String[] {getString(R.string.photo_file), getString(R.string.photo_camera), getString(R.string.photo_safe)}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                             // From file list
                            case 0:
                                // startActivityForResult throws when no activity matches; the
                                // error is only logged and no picker opens.
                                try {
                                    Intent intent = new Intent(Intent.ACTION_PICK);
                                    // The pick is pinned to the platform gallery package and
                                    // carries an extra naming this caller's pick mode.
                                    intent.setPackage("com.android.gallery3d");
                                    intent.setType("image/*");
                                    intent.putExtra("service_pickMode", "secret_note");
                                    // SECRET_NOTE_GALLERY is used for both pickers and
                                    // SECRET_NOTE_CAMERA for the camera. onActivityResult handles
                                    // a cancel from each differently.
                                    startActivityForResult(intent, SECRET_NOTE_GALLERY);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // From camera
                            case 1: {
                                // Camera request sent to an explicit component; onActivityResult
                                // handles its cancel using the camera-force-finish extra.
                                Intent intent = new Intent("almero.SKYCamera.action.ATTACH_CONTENTS_CAMERA");
                                intent.putExtra("secret-box", true);
                                intent.putExtra("return-data", true);
                                intent.setClassName("com.almero.app.vegacamera", "com.almero.app.vegacamera.CameraSecretBox");
                                startActivityForResult(intent, SECRET_NOTE_CAMERA);
                                }
                                break;
                            // From safe box
                            case 2: {
                                // Picker reached by a custom action; its result is handled like a
                                // gallery pick.
                                Intent intent = new Intent("almero.gallery3d.intent.action.SECRET_ACTION_PICK");
                                startActivityForResult(intent, SECRET_NOTE_GALLERY);
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    }).create();
                    dlg.show();
                }});
            break;
        }

        // Rows are appended in call order, which is what makes child index i + 2 match field i.
        mLayout.addView(attachLayout);
    }

    /**
     * Appends a row pre-filled with a stored, already decrypted value; the per-type setup
     * otherwise matches the three-argument overload.
     */
    public void addFieldItem(LayoutInflater inflater, String field_name, String field_data, int field_type) {
        LinearLayout attachLayout = (LinearLayout)inflater.inflate(R.layout.edit_note_item, null);
        TextView textView = (TextView)attachLayout.findViewById(R.id.text_note_field_name);
        final TextView dateText = (TextView)attachLayout.findViewById(R.id.text_edit_note_date);
        EditText editText = (EditText)attachLayout.findViewById(R.id.edit_note_field_data);
        textView.setText(field_name);
        // Text is set before any watcher is attached, so pre-filled values do not mark the note
        // edited.
        editText.setText(field_data);
        switch (field_type) {
        case SecretNote.field_type_TEXT:
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.addTextChangedListener(new EmojiWatcher(editText));
            editText.setOnFocusChangeListener(this);
            break;
        case SecretNote.field_type_DATE:
            editText.setVisibility(View.GONE);
            dateText.setVisibility(View.VISIBLE);
            dateText.setFocusable(true);
            // The stored date text goes on the label, and the dialog parses it when the label is
            // clicked.
            dateText.setText(field_data);
            dateText.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    String date = dateText.getText().toString();
                    mDlg = new DatePickerFragment();
                    ((DatePickerFragment)mDlg).setTextView((TextView)v);
                    if (date.equals(""))
                        ((DatePickerFragment)mDlg).setDate();
                    else {
                        int i = date.indexOf("-");
                        int year = Integer.parseInt(date.substring(0, i));
                        int j = date.indexOf("-", i+1);
                        int month = Integer.parseInt(date.substring(i+1, j));
                        int day = Integer.parseInt(date.substring(j+1, date.length()));
                        ((DatePickerFragment)mDlg).setDate(year, month, day);
                    }
                    mDlg.show(getFragmentManager(), "datePicker");
                }
            });
            dateText.addTextChangedListener(new EmojiWatcher(dateText));
            break;
        case SecretNote.field_type_NUMBER:
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
            editText.addTextChangedListener(new EmojiWatcher(editText));
            editText.setOnFocusChangeListener(this);
            break;
        case SecretNote.field_type_PICTURE:
            // For a picture field the stored value is the image's file path, which becomes the
            // current picture.
            mPicPath = field_data;
            editText.setVisibility(View.GONE);
            mImgLinearLayout = attachLayout;
            LinearLayout picLayout = (LinearLayout)attachLayout.findViewById(R.id.edit_note_picture_data);
            picLayout.setVisibility(View.VISIBLE);
            picLayout.setFocusable(true);
            // A note without a picture keeps the empty picture area; a stored path switches the
            // row to the preview.
            if (mPicPath != null)
                setImage();
            picLayout.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Dialog dlg = new AlertDialog.Builder(SecretNoteEditNote.this)
                    .setTitle(R.string.photo)
                    .setItems(new String[] {getString(R.string.photo_file), getString(R.string.photo_camera), getString(R.string.photo_safe)}, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            // From file list
                            case 0:
                                try {
                                    Intent intent = new Intent(Intent.ACTION_PICK);
                                    intent.setPackage("com.android.gallery3d");
                                    intent.setType("image/*");
                                    intent.putExtra("service_pickMode", "secret_note");
                                    startActivityForResult(intent, SECRET_NOTE_GALLERY);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // From camera
                            case 1: {
                                Intent intent = new Intent("almero.SKYCamera.action.ATTACH_CONTENTS_CAMERA");
                                intent.putExtra("secret-box", true);
                                intent.putExtra("return-data", true);
                                intent.setClassName("com.almero.app.vegacamera", "com.almero.app.vegacamera.CameraSecretBox");
                                startActivityForResult(intent, SECRET_NOTE_CAMERA);
                                }
                                break;
                            // From safe box
                            case 2: {
                                Intent intent = new Intent("almero.gallery3d.intent.action.SECRET_ACTION_PICK");
                                startActivityForResult(intent, SECRET_NOTE_GALLERY);
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    }).create();
                    dlg.show();
                }});
            break;
        }
        mLayout.addView(attachLayout);
    }

    @Override
    public void onClick(View v) {
        // Handles only the two bottom buttons; field rows have their own listeners.
        switch(v.getId()) {
        case R.id.btn_edit_note_cancel:
            cancel();
            break;
        case R.id.btn_edit_note_confirm:
            // An empty title blocks saving and leaves the form open.
            if (editNoteName.getText().toString().equals("")) {
                Toast.makeText(this, R.string.no_title, Toast.LENGTH_SHORT).show();
            } else {
                // isEdit is tested first, so it wins when both edit extras are set.
                if (isEdit) {
                    // Any failure in updateNote shows a toast and breaks out before finish(), so
                    // the form stays open for another try.
                    try {
                        updateNote();
                        Intent intent = new Intent();
                        intent.putExtra("_id", extra.getInt("_id"));
                        // A non-null mDestPath means updateNote stored a newly picked picture, so
                        // the caller gets its new path and the preview bytes.
                        if (mDestPath != null) {
                            intent.putExtra("edit_path", mDestPath);
                            intent.putExtra("edit_bmp", Util.bitmapToByteArray(mEditBmp));
                        }
                        setResult(RESULT_OK, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.safebox_toast_transfer_failed, Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else if (isEditFromList) {
                    try {
                        updateNote();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.safebox_toast_transfer_failed, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // After an edit started from the list, the detail screen opens for the same
                    // note with the theme icon and id it needs.
                    Intent intent = new Intent(this, SecretNoteDetail.class);
                    intent.putExtra("isEdit", true);
                    intent.putExtra("_id", extra.getInt("_id"));
                    intent.putExtra("theme_icon_type", mIconId);
                    intent.putExtra("theme_id", theme_Id);
                    startActivityForResult(intent, SecretNote.SECRET_NOTE_REQUEST);
                } else {
                    int id = -1;
                    try {
                        // A negative id means the theme already has a note with this title;
                        // insertNote showed the toast and the form stays open.
                        id = insertNote();
                        if (id < 0)
                            break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.safebox_toast_transfer_failed, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Intent intent = new Intent(this, SecretNoteDetail.class);
                    intent.putExtra("isEdit", true);
                    intent.putExtra("_id", id);
                    intent.putExtra("theme_icon_type", mIconId);
                    intent.putExtra("theme_id", theme_Id);
                    startActivityForResult(intent, SecretNote.SECRET_NOTE_REQUEST);
                }
                // Reached only when saving succeeded; every failure path breaks out of the switch
                // first.
                finish();
            }
            break;
        }
    }

    /**
     * Refuses a title already used in the same theme. Otherwise it builds one ContentValues row
     * from the title, theme, timestamp and each field's name, type and encrypted value, and
     * inserts it. It returns the new row id, or -1 for a duplicate title. A picked picture gets a
     * destination name from the timestamp and is handed to PhotoCopyService before the insert.
     */
    public int insertNote() throws Exception {
        ContentValues values = new ContentValues();
        // One timestamp serves as both the modified time and the picture's file name, so the two
        // match for a new note.
        Long modifiedTime = System.currentTimeMillis();
        String noteName = editNoteName.getText().toString();
        // Titles are compared exactly and only within the same theme; the same title under another
        // theme is allowed.
        Cursor c = getContentResolver().query(SecretNote.Notes.CONTENT_URI, new String[]{"_id"}
            , "note_name =? AND theme_id =?"
            , new String[]{noteName,String.valueOf(theme_Id)}, null);
        if (c != null && c.moveToFirst()) {
            Toast.makeText(this, R.string.same_note_title, Toast.LENGTH_SHORT).show();
            c.close();
            return -1;
        }
        if (c != null)
            c.close();
        values.put("note_name", noteName);
        values.put("theme_id", theme_Id);
        values.put("note_modified", modifiedTime);
        String destPath = null;
        boolean needPicCopy = false;
        for (int i = 0; i < theme_field_num; i++) {
            // Field i is read from child i + 2 of mLayout, relying on addFieldItem having appended
            // rows in field order.
            LinearLayout attachLayout = (LinearLayout)mLayout.getChildAt(i + 2);
            EditText editText = (EditText)attachLayout.findViewById(R.id.edit_note_field_data);
            if (column_field_type[i] == SecretNote.field_type_DATE) {
                TextView textView = (TextView)attachLayout.findViewById(R.id.text_edit_note_date);
                values.put(SecretNote.Notes.COLUMN_FIELD_DATA[i], mCrypto.encrypt(textView.getText().toString()));
            } else if (column_field_type[i] == SecretNote.field_type_PICTURE) {
                if (mPicPath != null && !mPicPath.equals("")) {
                    needPicCopy = true;
                    // The extension is the text after the last dot, so a picked /dir/photo.jpg
                    // saved at time t becomes t.jpg in the image folder under the data directory.
                    String ext = mPicPath.substring(mPicPath.lastIndexOf(".")+1);
                    String name = modifiedTime+"."+ext;
                    final String absPath = Environment.getDataDirectory().getAbsolutePath();
                    destPath = absPath + Constants.SECRET_NOTE_IMAGE_DIR_PATH + name;
                }
                // With no picture destPath is still null and is written as such to the photo
                // column.
                values.put("photo_path", destPath);
                values.put(SecretNote.Notes.COLUMN_FIELD_DATA[i], mCrypto.encrypt(destPath));
                mDestPath = destPath;
            } else {
                // Text, number and any other type store the edit box content, encrypted.
                values.put(SecretNote.Notes.COLUMN_FIELD_DATA[i], mCrypto.encrypt(editText.getText().toString()));
            }
            values.put(SecretNote.Notes.COLUMN_FIELD_NAME[i], column_field_name[i]);
            values.put(SecretNote.Notes.COLUMN_FIELD_TYPE[i], column_field_type[i]);
        }
        // The copy is requested before the row is inserted, using the destination kept in
        // mDestPath.
        if (needPicCopy)
            PhotoCopyService.copy(this, mPicPath, mDestPath);
        Uri result = getContentResolver().insert(SecretNote.Notes.CONTENT_URI, values);
        // The id is parsed from the last segment of the returned Uri and narrowed to int for the
        // detail intent.
        return (int)ContentUris.parseId(result);
    }

    /**
     * Rewrites the note chosen by the "_id" extra with the current title, theme, timestamp and
     * each field's name, type and encrypted value. For the picture field, isPicChanged decides the
     * result: unchanged writes mPicPath back, while changed deletes the old file and stores either
     * a new destination or nulls.
     */
    public void updateNote() throws Exception {
        ContentValues values = new ContentValues();
        Long modifiedTime = System.currentTimeMillis();
        values.put("note_name", editNoteName.getText().toString());
        values.put("theme_id", theme_Id);
        values.put("note_modified", modifiedTime);
        for (int i = 0; i < theme_field_num; i++) {
            LinearLayout attachLayout = (LinearLayout)mLayout.getChildAt(i + 2);
            EditText editText = (EditText)attachLayout.findViewById(R.id.edit_note_field_data);
            if (column_field_type[i] == SecretNote.field_type_DATE) {
                TextView textView = (TextView)attachLayout.findViewById(R.id.text_edit_note_date);
                values.put(SecretNote.Notes.COLUMN_FIELD_DATA[i], mCrypto.encrypt(textView.getText().toString()));
            } else if (column_field_type[i] == SecretNote.field_type_PICTURE) {
                String destPath = null;
                if (isPicChanged) {
                    // The old file is found by note id and deleted before the new path is chosen,
                    // whether the picture was replaced or removed.
                    String origin = Util.getPhotoPathByNoteId(this,extra.getInt("_id"));
                    if (origin != null && origin.length() > 0) {
                        File file = new File(origin);
                        file.delete();
                    }
                    // A set path means a valid image was picked. Otherwise the picture was
                    // removed, and both columns are set to null.
                    if (mPicPath != null) {
                        String ext = mPicPath.substring(mPicPath.lastIndexOf(".")+1);
                        // New file named from the update timestamp plus the picked file's
                        // extension, as in insertNote.
                        String name = modifiedTime+"."+ext;
                        final String absPath = Environment.getDataDirectory().getAbsolutePath();
                        destPath = absPath + Constants.SECRET_NOTE_IMAGE_DIR_PATH + name;
                        values.put(SecretNote.Notes.COLUMN_FIELD_DATA[i], mCrypto.encrypt(destPath));
                        values.put("photo_path", destPath);
                        mDestPath = destPath;
                    } else {
                        values.putNull(SecretNote.Notes.COLUMN_FIELD_DATA[i]);
                        values.putNull("photo_path");
                    }
                } else {
                    // Unchanged picture: the existing path is written back as it is.
                    values.put(SecretNote.Notes.COLUMN_FIELD_DATA[i], mCrypto.encrypt(mPicPath));
                    values.put("photo_path", mPicPath);
                }
            } else {
                values.put(SecretNote.Notes.COLUMN_FIELD_DATA[i], mCrypto.encrypt(editText.getText().toString()));
            }
            values.put(SecretNote.Notes.COLUMN_FIELD_NAME[i], column_field_name[i]);
            values.put(SecretNote.Notes.COLUMN_FIELD_TYPE[i], column_field_type[i]);
        }
        // The copy runs only for a changed picture that came from a picker result and is still
        // set; after a removal mPicPath is null and nothing is copied.
        if (isPicChanged && mUri != null && mPicPath != null) {
            PhotoCopyService.copy(this, mPicPath, mDestPath);
        }
        // The id is joined into the where clause; no selection arguments are passed.
        getContentResolver().update(SecretNote.Notes.CONTENT_URI, values
            , "_id = " + extra.getInt("_id"), null);
    }

    /**
     * Handles picker and camera results. On success the returned Uri is queried for its file path,
     * and the file must pass the size limit and decode to a positive width and height before it
     * becomes the current picture. A cancel from the camera or gallery only sets the lock-check
     * flag from the result extras, and other requests go to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if ((requestCode == SECRET_NOTE_GALLERY || requestCode == SECRET_NOTE_CAMERA)
                && resultCode == RESULT_OK) {
            setNeedLockCheck(false);
            mUri = intent.getData();
            Cursor c = getContentResolver().query(mUri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                // The path comes from the "_data" column of the first row of the returned Uri;
                // with no row nothing changes.
                String path = c.getString(c.getColumnIndex("_data"));
                File file = new File(path);
                Long size = Util.getFileSize(file.length());
                // A size value of 20480 gives 20,971,520, which is allowed, while 20481 gives
                // 20,972,544 and is refused with a toast, keeping the current picture.
                if ((size*1024 > MAX_SIZE_ATTACH)) {
                    Toast.makeText(this, R.string.attach_image_maxsize, Toast.LENGTH_SHORT).show();
                    isPic = false;
                    c.close();
                    return;
                }
                // A width or height of 0 or less means the file does not decode as an image; an
                // alert is shown and the current picture is kept.
                if (Util.getBitmapOfWidth(path) <= 0 || Util.getBitmapOfHeight(path) <= 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.attach_image)
                    .setMessage(R.string.attach_image_not_exist)
                    .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }});
                    isPic = false;
                    alertDialog.show();
                } else {
                    isPic = true;
                    // isPicChanged is set only when the path differs from the current one, so
                    // picking the same file again does not count as a change.
                    if (mPicPath == null || !mPicPath.equals(path))
                        isPicChanged = true;
                    mPicPath = path;
                    // Paths with this prefix are rejected: a toast is shown and the gallery picker
                    // opens again, returning before setImage so no preview is drawn.
                    if (mPicPath.startsWith("/picasa")) {
                        Toast.makeText(this, R.string.no_supports, Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(Intent.ACTION_PICK);
                        i.setPackage("com.android.gallery3d");
                        i.setType("image/*");
                        startActivityForResult(i, SECRET_NOTE_GALLERY);
                        lock = true;
                        c.close();
                        return;
                    }
                    setImage();
                }
            }
            if (c != null)
                c.close();
        } else if (requestCode == SECRET_NOTE_CAMERA &&
                resultCode == RESULT_CANCELED) {
            // A null intent leads to false; an intent without the camera-force-finish extra
            // defaults to true.
            if ((intent != null) && intent.getBooleanExtra("camera-force-finish", true))
                setNeedLockCheck(true);
            else
                setNeedLockCheck(false);
        } else if (requestCode == SECRET_NOTE_GALLERY &&
                resultCode == RESULT_CANCELED) {
            // The gallery can set the flag through show_lockscreen; with no intent or no such
            // extra, true is used.
            if ((intent != null) && intent.hasExtra("show_lockscreen"))
                setNeedLockCheck(intent.getBooleanExtra("show_lockscreen", false));
            else
                setNeedLockCheck(true);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Switches the picture row from its empty area to the preview frame and decodes mPicPath at
     * reduced size. It requires mImgLinearLayout to be set; a decode that returns null shows the
     * no-image marker instead of a bitmap.
     */
    public void setImage() {
        LinearLayout picLayout = (LinearLayout)mImgLinearLayout.findViewById(R.id.edit_note_picture_data);
        picLayout.setVisibility(View.GONE);
        final FrameLayout layout = (FrameLayout)mImgLinearLayout.findViewById(R.id.edit_note_picture_after);
        layout.setVisibility(View.VISIBLE);
        mImageView = (ImageView)layout.findViewById(R.id.img_note_picture);
        mEditBmp = null;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The target size is a quarter of the longer screen side; on a 1080 x 1920 display that is
        // 480 pixels for both bounds.
        int longest = dm.widthPixels;
        if (dm.heightPixels > longest)
            longest = dm.heightPixels;
        longest = longest/4;

        BitmapFactory.Options bfo = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so calculateInSampleSize can pick a
        // subsampling factor before the second pass decodes pixels.
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mPicPath, bfo);
        bfo.inSampleSize = Util.calculateInSampleSize(bfo, longest, longest);
        bfo.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(mPicPath, bfo);
        // Kept so onClick can return the preview bytes to the caller after an edit.
        mEditBmp = bitmap;
        ImageView img = (ImageView)mImgLinearLayout.findViewById(R.id.img_no_img);
        if (bitmap != null) {
            mImageView.setBackgroundResource(R.drawable.safe_image_bg1);
            int padding = getResources().getDimensionPixelSize(R.dimen.padding);
            mImageView.setPadding(padding, padding, padding, padding);
            mImageView.setImageBitmap(bitmap);
            img.setVisibility(View.GONE);
        } else {
            mImageView.setBackgroundResource(R.drawable.safe_image_bg1);
            img.setVisibility(View.VISIBLE);
        }
        ImageButton btn_del_pic = (ImageButton)layout.findViewById(R.id.btn_del_pic);
        // Removing the picture clears mPicPath and sets both flags, so saving nulls the picture
        // columns and cancel asks first.
        btn_del_pic.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                isEdited = true;
                isPicChanged = true;
                mPicPath = null;
                layout.setVisibility(View.GONE);
                picLayout.setVisibility(View.VISIBLE);
            }});
    }

    /**
     * Back, like the cancel button and the home icon, goes through cancel, so unsaved changes
     * prompt first.
     */
    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                cancel();
                returnValue =  true;
                break;
            default:
                returnValue =  super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Without a picture row there is nothing to resize.
        if (mImgLinearLayout == null)
            return;
        // Landscape and portrait each use their own dimension resources for the empty picture
        // area, its inner box and the preview frame; any other orientation leaves the sizes as
        // they are.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            LinearLayout picLayout = (LinearLayout)mImgLinearLayout.findViewById(R.id.edit_note_picture_data);
            LinearLayout inLayout = (LinearLayout)picLayout.findViewById(R.id.edit_note_picture_in);
            FrameLayout layout = (FrameLayout)mImgLinearLayout.findViewById(R.id.edit_note_picture_after);
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.land_no_pic_out_width), getResources().getDimensionPixelSize(R.dimen.land_no_pic_out_height));
                params.gravity = Gravity.CENTER;
                params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.margin_bottom);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.land_no_pic_in_width), getResources().getDimensionPixelSize(R.dimen.land_no_pic_in_height));
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.land_pic_out_width), getResources().getDimensionPixelSize(R.dimen.land_pic_out_height));
                params3.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_land_left);
                params3.bottomMargin = getResources().getDimensionPixelSize(R.dimen.margin_bottom);
                picLayout.setLayoutParams(params);
                inLayout.setLayoutParams(params2);
                layout.setLayoutParams(params3);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.hori_no_pic_out_width), getResources().getDimensionPixelSize(R.dimen.hori_no_pic_out_height));
                params.gravity = Gravity.CENTER;
                params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.margin_bottom);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.hori_no_pic_in_width), getResources().getDimensionPixelSize(R.dimen.hori_no_pic_in_height));
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.hori_pic_out_width), getResources().getDimensionPixelSize(R.dimen.hori_pic_out_height));
                params3.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_hori_left);
                params3.bottomMargin = getResources().getDimensionPixelSize(R.dimen.margin_bottom);
                picLayout.setLayoutParams(params);
                inLayout.setLayoutParams(params2);
                layout.setLayoutParams(params3);
            }
        }
    }

    /**
     * Saves the picture flag, the picker Uri and each field's current text under its data column
     * name, reading rows by child index i + 2. The picture path is saved only when set, so a
     * missing key means no picture on restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isPicChanged", isPicChanged);
        outState.putParcelable("uri", mUri);
        for(int i = 0; i<theme_field_num; i++) {
            LinearLayout attachLayout = (LinearLayout)mLayout.getChildAt(i + 2);
            EditText editText = (EditText)attachLayout.findViewById(R.id.edit_note_field_data);
            if (column_field_type[i] == SecretNote.field_type_DATE) {
                TextView textView = (TextView)attachLayout.findViewById(R.id.text_edit_note_date);
                outState.putString(SecretNote.Notes.COLUMN_FIELD_DATA[i], textView.getText().toString());
            } else if (column_field_type[i] == SecretNote.field_type_PICTURE) {
                if (mPicPath != null && !mPicPath.equals(""))
                    outState.putString(SecretNote.Notes.COLUMN_FIELD_DATA[i], mPicPath);
            } else {
                outState.putString(SecretNote.Notes.COLUMN_FIELD_DATA[i], editText.getText().toString());
            }
        }
    }

    /**
     * Runs after onCreate has rebuilt the rows through initLayout and then overwrites them with
     * the saved values, so typed input survives recreation even in edit mode, where the rows were
     * just loaded from the provider.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A date dialog left from before recreation is dismissed here.
        if (mDlg != null)
            mDlg.dismiss();
        isPicChanged = savedInstanceState.getBoolean("isPicChanged");
        mUri = savedInstanceState.getParcelable("uri");
        for(int i = 0; i<theme_field_num; i++) {
            LinearLayout attachLayout = (LinearLayout)mLayout.getChildAt(i + 2);
            EditText editText = (EditText)attachLayout.findViewById(R.id.edit_note_field_data);
            if (column_field_type[i] == SecretNote.field_type_DATE) {
                TextView textView = (TextView)attachLayout.findViewById(R.id.text_edit_note_date);
                textView.setText(savedInstanceState.getString(SecretNote.Notes.COLUMN_FIELD_DATA[i]));
            } else if (column_field_type[i] == SecretNote.field_type_PICTURE) {
                // A missing picture key yields null and the row stays empty; a saved path redraws
                // the preview.
                mPicPath = savedInstanceState.getString(SecretNote.Notes.COLUMN_FIELD_DATA[i]);
                if (mPicPath != null && !mPicPath.equals(""))
                    setImage();
            } else {
                // A null from a missing key shows as empty text.
                editText.setText(savedInstanceState.getString(SecretNote.Notes.COLUMN_FIELD_DATA[i]));
            }
        }
    }

    /**
     * Decides whether leaving needs confirmation: any edit always asks; otherwise edit modes ask
     * only after a picture change, and compose mode asks when a picture is set. In all other cases
     * the activity finishes with RESULT_CANCELED at once.
     */
    public void cancel() {
        if (isEdited) {
            showCancelDlg();
        } else {
            if (isEdit || isEditFromList) {
                if (isPicChanged)
                    showCancelDlg();
                else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } else {
                if (mPicPath != null)
                    showCancelDlg();
                else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }
    }

    /**
     * Confirm finishes with RESULT_CANCELED and drops unsaved input; the negative button has an
     * empty listener, so the dialog just closes and editing goes on.
     */
    public void showCancelDlg() {
        Dialog dlg = new AlertDialog.Builder(SecretNoteEditNote.this)
        .setTitle(R.string.compose_cancel)
        .setMessage(R.string.compose_cancel_noti)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED);
                finish();
            }})
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }})
        .create();
        dlg.show();
    }

    /**
     * Registered only on text and number edit boxes, so the cast holds; the cursor moves to the
     * end on both focus gain and loss.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText et = (EditText)v;
        et.setSelection(et.getText().length());
    }

    /**
     * Called by a recreated DatePickerFragment so the activity can dismiss it.
     */
    public void setDlg(DialogFragment dlg) {
        mDlg = dlg;
    }

    /**
     * Maps theme icon indexes 0 to 8 to the matching notebook logo; any other value keeps the
     * current logo, and the index is also kept in mIconId for the detail screen.
     */
    public void setIcon() {
        mIconId = getIntent().getExtras().getInt("theme_icon_type");
        switch(mIconId) {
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
        }
    }
}
