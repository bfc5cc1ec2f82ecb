// Stand-in for com.almero.widget.SkyWheelDatePickerDialog of the device maker's widget library,
// which cannot be had. An AlertDialog around a SkyWheelDatePicker: OK reports the picked date
// (month 0-based) to the OnDateSetListener, Cancel closes the dialog.
package com.almero.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SkyWheelDatePickerDialog extends AlertDialog {

	public interface OnDateSetListener {
		void onDateSet(SkyWheelDatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	public SkyWheelDatePickerDialog(Context context, final OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		super(context);
		final SkyWheelDatePicker datePicker = new SkyWheelDatePicker(getContext());
		datePicker.updateDate(year, monthOfYear, dayOfMonth);
		setView(datePicker);
		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						datePicker.clearFocus();
						callBack.onDateSet(datePicker, datePicker.getYear(),
								datePicker.getMonth(), datePicker.getDayOfMonth());
					}
				});
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
				(DialogInterface.OnClickListener) null);
	}
}
