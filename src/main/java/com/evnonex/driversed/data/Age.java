package com.evnonex.driversed.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**A person's age in whole years and months, worked out from a date of birth string, and the
 * check of that age against a state's minimum learner's permit age. */
public final class Age
	{
	/**The day format of the app: dates of birth are stored with it, and it reads the day part
	 * of the "yyyy-MM-dd HH:mm:ss" session strings.*/
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	public static final String MIN_LEGAL_AGE_WARNING =
			"No state issues a learner's permit to anyone younger than 14 years.";

	/**False when there was no readable date of birth; years and months are then 0.*/
	private final boolean known;
	private final int years;
	private final int months;


	private Age(boolean known, int years, int months)
		{
		this.known = known;
		this.years = years;
		this.months = months;
		}


	/**@return the age in whole years and months on referenceDate of someone born on dobString
	 * (DATE_FORMAT); an age that is not known if dobString is null, empty or unreadable.*/
	public static Age getAgeOnReferenceDateFromDOBDateString(Date referenceDate, String dobString)
		{
		if (dobString == null || dobString.length() == 0) return new Age(false, 0, 0);

		Calendar dob = Calendar.getInstance();
		try
			{
			dob.setTime(DATE_FORMAT.parse(dobString));
			}
		catch (ParseException ex)
			{
			return new Age(false, 0, 0);
			}
		Calendar reference = Calendar.getInstance();
		reference.setTime(referenceDate);

		int years = reference.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
		int months = reference.get(Calendar.MONTH) - dob.get(Calendar.MONTH);
		// The month in progress counts only once its day of the month is reached
		if (reference.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) months--;
		if (months < 0)
			{
			years--;
			months += 12;
			}
		return new Age(true, years, months);
		}


	/**@return true if the age reaches stateLaws.getMinAgeYearsLearner() (15.5 is 15 years
	 * 6 months), or if there are no state laws; false for an age that is not known.*/
	public static boolean validAge(Age age, StateLaws stateLaws)
		{
		if (stateLaws == null) return true;
		if (!age.known) return false;

		long minMonths = Math.round(stateLaws.getMinAgeYearsLearner() * 12);
		return age.years * 12 + age.months >= minMonths;
		}


	/**@return today's age as text, e.g. "16 years, 3 months", or "[DOB not set]".*/
	public static String getAgeFromDOBString(String dobString)
		{
		Age age = getAgeOnReferenceDateFromDOBDateString(new Date(), dobString);
		if (!age.known) return "[DOB not set]";
		return age.years + " years, " + age.months + (age.months == 1 ? " month" : " months");
		}
	}
