// Stand-in for com.almero.widget.SkyWheelDatePicker of the device maker's widget library, which
// cannot be had. It is the stock android.widget.DatePicker under the maker's name.
package com.almero.widget;

import android.content.Context;
import android.widget.DatePicker;

public class SkyWheelDatePicker extends DatePicker {

	public SkyWheelDatePicker(Context context) {
		super(context);
	}
}
