package com.evnonex.driversed.data;

import java.util.Calendar;
import java.util.Date;

/**The range of dates of birth that the student screen accepts without a question, set when the
 * class is loaded. */
public final class BirthDate
	{
	/**A date of birth after this is too young to drive: the end of the day 14 years before
	 * today, 14 being the youngest learner's permit age of any state.*/
	public static final Date MIN_LEGAL_BIRTHDATE;

	/**A date of birth before this may be too old to drive: the start of the day 100 years
	 * before today.*/
	public static final Date MAX_LEGAL_BIRTHDATE;

	static
		{
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		cal.add(Calendar.YEAR, -14);
		MIN_LEGAL_BIRTHDATE = cal.getTime();

		cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.YEAR, -100);
		MAX_LEGAL_BIRTHDATE = cal.getTime();
		}
	}
