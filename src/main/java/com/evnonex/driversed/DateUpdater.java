package com.evnonex.driversed;

import java.util.Calendar;

/**
 * Interface used for when we need to update the "value" of a calling 
 * Activity Date; that Activity will implement this interface in order
 * to pass-in the new calendar value.
 */
public interface DateUpdater {
	/**
	 * When a date is set via the DatePickerFragment, it will call back with the selected
	 * date; the updateDate then takes that value and "updates" the calling activity Date of
	 * "newDate".
	 * 
	 * @param newDate - the new calendar value.
	 */
	public void updateDate(Calendar newDate);

}
