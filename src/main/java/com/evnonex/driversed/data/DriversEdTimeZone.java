package com.evnonex.driversed.data;

import java.util.Calendar;

public enum DriversEdTimeZone
	{
	Eastern(-5),
	Central(-6),
	Mountain(-7),
	Pacific(-8),
	Alaska(-9),
	Hawaii(-10);

	private double offsetHours;

	DriversEdTimeZone(double offsetHours)
		{
		this.offsetHours = offsetHours;
		}


	public double getOffsetHours()
		{
		return offsetHours;
		}


	/**Get the timezone offset (in hours) used when creating a new student session
	 * for the passed-in timeZoneString.
	 *
	 * @param timeZoneString - one of the texts of the enum, or "[local]". If it is null or "[local]"
	 *        then the default local time offset will be returned. If it is not null, not "[local]",
	 *        and not one of the enum texts, then an IllegalArgumentException will be thrown.
	 *
	 * @return the time zone offset in hours */
	public static Double getDefaultTimezoneOffsetHours(String timeZoneString)
	    {
		if (timeZoneString == null || "[local]".equals(timeZoneString))
			{
			return Calendar.getInstance().getTimeZone().getRawOffset() / 3.6E06;
			}

		return DriversEdTimeZone.valueOf(timeZoneString).getOffsetHours();
		}
	}
