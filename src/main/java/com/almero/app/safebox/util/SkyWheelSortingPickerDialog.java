/*
 * Shows a SkyWheelSortingPicker in an AlertDialog with Apply and Cancel buttons and hands the
 * chosen main and sub types to an OnSortSetListener when Apply is pressed. Callers fill the two
 * wheels through setMainPicker and setSubPicker, each of which sizes the range to its label array.
 * An OnMainChangedListener can be passed through to the picker so that main changes reload the sub
 * labels.
 */
package com.almero.app.safebox.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.almero.app.safebox.R;

public class SkyWheelSortingPickerDialog extends AlertDialog implements
		DialogInterface.OnClickListener,
		SkyWheelSortingPicker.OnSortChangedListener {

	public interface OnSortSetListener {
		void onSortSet(SkyWheelSortingPicker view, int MainType, int SubType);
	}

	private final SkyWheelSortingPicker mSortPicker;
	private final OnSortSetListener mCallback;
	private int mMainValue = 0;
	private int mSubValue = 0;

	/**
	 * @param context
	 *            Parent.
	 * @param theme
	 *            the theme to apply to this dialog
	 * @param callBack
	 *            How parent is notified.
	 */
	public SkyWheelSortingPickerDialog(Context context, int theme,
			OnSortSetListener callBack) {
		super(context, theme);
		mCallback = callBack;

		setIcon(0);
		setTitle(context.getString(R.string.sort));
		setButton(DialogInterface.BUTTON_POSITIVE,
				context.getText(R.string.apply), this);
		setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.scrolling_sorting_picker_dialog,
				null);
		setView(view);
		mSortPicker = (SkyWheelSortingPicker) view.findViewById(R.id.sortingPicker);

		// Replaces the picker's no-op listener with this dialog, whose onSortChanged does nothing,
		// so the result is read only when Apply is pressed.
		mSortPicker.setOnSortChangedListener(this);
	}

	public SkyWheelSortingPickerDialog(Context context,
			OnSortSetListener callBack) {
		// A theme of 0 makes AlertDialog use its default dialog theme.
		this(context, 0, callBack);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setLayout(1026, 919);
	}

	public void onClick(DialogInterface dialog, int which) {
		tryNotifySortSet();
		dismiss();
	}

	private void tryNotifySortSet() {
		if (mCallback != null) {
			// Focus is cleared before the two values are read from the picker.
			mSortPicker.clearFocus();
			mCallback.onSortSet(mSortPicker, mSortPicker.getCurrentMainType(),
					mSortPicker.getCurrentSubType());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mSortPicker.clearFocus();
	}

	@Override
	public Bundle onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onSortChanged(SkyWheelSortingPicker view, int MainType, int SubType) {
	}

	public void setMainPicker(int value, String[] displayedValues) {
		// The range is 0 to length - 1, one value per label; with four labels the wheel runs from
		// 0 to 3.
		mSortPicker.setMainPicker(value, 0, displayedValues.length-1, displayedValues);
		mMainValue = value;
	}
	
	public void setMainPicker(int value) {
		mSortPicker.setMainPicker(value);
		mMainValue = value;
	}

	public void setSubPicker(int value, String[] displayedValues) {
		mSortPicker.setSubPicker(value, 0, displayedValues.length-1, displayedValues);
		mSubValue = value;
	}
	
	public void setSubPicker(int value) {
		mSortPicker.setSubPicker(value);
		mSubValue = value;
	}
	
	public void setOnMainChangedListener(SkyWheelSortingPickerHelper.OnMainChangedListener changedListener) {
		mSortPicker.setOnMainChangedListener(changedListener);
	}
}
