/*
 * Adapts the platform NumberPicker in two ways: the constructor gives its inner EditText a known
 * id so other code can look it up, and a listener typed to this class is wrapped in a platform
 * listener so each callback hands over this subclass rather than a plain NumberPicker.
 */
package com.almero.app.safebox.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.almero.app.safebox.R;

/**
 * A NumberPicker whose value listener receives this class, and whose text input carries the id
 * sortingpicker_input so SkyWheelSortingPicker can find it.
 */
public class SkyWheelSortingNumberPicker extends NumberPicker {

	public interface OnValueChangeListener {
		void onValueChange(SkyWheelSortingNumberPicker picker, int oldVal, int newVal);
	}

	public SkyWheelSortingNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The EditText is built by the superclass, so it is found by scanning the direct children;
		// every EditText among them gets the id.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof EditText) {
				getChildAt(i).setId(R.id.sortingpicker_input);
			}
		}
	}

	public void setOnValueChangedListener(final OnValueChangeListener onValueChangedListener) {
		setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				onValueChangedListener.onValueChange(SkyWheelSortingNumberPicker.this, oldVal, newVal);
			}
		});
	}
}
