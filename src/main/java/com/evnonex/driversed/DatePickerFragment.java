/*
 * Shows a date picker dialog that starts at the Calendar passed in its arguments, or at today's
 * date 16 years back when none is given. The chosen date goes to the hosting activity if that
 * activity implements DateUpdater.
 */
package com.evnonex.driversed;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

	/**
	 * Argument key under which callers store the starting date as a serializable Calendar.
	 */
	public static final String INPUT_DATE = "Input Date in Millis";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the given date, if any, as the default date in the picker

		Calendar calendar = (Calendar)getArguments().getSerializable(INPUT_DATE);
		if (calendar == null) {
			calendar = Calendar.getInstance();
            // Otherwise default to 16 years ago:
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 16); 
		}

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
	}


	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Starts from the current instant, so the hour, minute and seconds keep the time of
		// selection. The month is zero-based, as in both DatePicker and Calendar.
		Calendar selectedDate = Calendar.getInstance();
		selectedDate.set(Calendar.YEAR, year);
		selectedDate.set(Calendar.MONTH, month);
		selectedDate.set(Calendar.DAY_OF_MONTH, day);
		updateOriginalDate(selectedDate);
	}

	private void updateOriginalDate(Calendar selectedDate) {
		FragmentActivity callingActivity = getActivity();

		// If the activity does not implement DateUpdater, the chosen date is dropped without
		// notice.
		if (callingActivity instanceof DateUpdater) {
			((DateUpdater)callingActivity).updateDate(selectedDate);
		}
    }
}
