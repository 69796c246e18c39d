package com.evnonex.driversed;

import android.content.SharedPreferences;
import android.util.Log;

import com.evnonex.driversed.data.DAO;
import com.evnonex.driversed.data.Session;
import com.evnonex.driversed.data.StateLaws;
import com.evnonex.driversed.data.Stats;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class TotalTimes {
	
	private static final String TAG = TotalTimes.class.getSimpleName();
	private DAO dao;
	private SharedPreferences sharedPrefs;
	private long desiredTotalDrivingTimeSecs;
	private long desiredTotalNightTimeSecs;
	private long desiredTotalInclementTimeSecs;
	private long totalDrivingTimeSecs;
	private long totalNightTimeSecs;
	private long remainingDrivingTimeSecs;
	private long remainingNightTimeSecs;
	private long remainingInclementTimeSecs;
	private long totalInclementTimeSecs;
	private StateLaws stateLaws;
	static final DateFormat preferencesDateFormat = new SimpleDateFormat("HH:mm");
	private static final DateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a");
	private static final int SECONDS_IN_AN_HOUR = 60 * 60;
	private static final long MIDNIGHT_SECONDS = 24 * SECONDS_IN_AN_HOUR;
	private Calendar GMTCal = GregorianCalendar.getInstance();
	private Calendar localCal = GregorianCalendar.getInstance();
	private TimeZone defaultTimeZone;
	private HashMap<Integer, String[]> stateSunriseSunsetGMTTimes; // of the format: key --> (julianDay, [sunriseTimeString, sunsetTimeString])
	private boolean busy;

	/**
	 * @param state -- state abbreviation whose US time zone is used; null or "[local]" uses the device time zone
	 */
	public TotalTimes(DAO dao,
						SharedPreferences sharedPrefs,
						StateLaws stateLaws,
						HashMap<Integer, String[]> stateSunriseSunsetGMTTimes,
						String state) {

		this.dao = dao;
		this.sharedPrefs = sharedPrefs;
		this.stateLaws = stateLaws;
		this.stateSunriseSunsetGMTTimes = stateSunriseSunsetGMTTimes;
		this.GMTCal.setTimeZone(TimeZone.getTimeZone("UTC"));
		if ((state == null) || "[local]".equals(state)) {
			this.defaultTimeZone = TimeZone.getDefault();
		} else {
			this.defaultTimeZone = TimeZone.getTimeZone("US"+"/"+state);
		}
		localCal.setTimeZone(defaultTimeZone);
		
		// Time requirements for the state if known; else use user preferences for standard and night driving durations
		if (stateLaws != null) {
			desiredTotalDrivingTimeSecs = stateLaws.getRequiredSupervisedDrivingHours() * SECONDS_IN_AN_HOUR;
			desiredTotalNightTimeSecs	= stateLaws.getRequiredSupervisedDrivingNightHours() * SECONDS_IN_AN_HOUR;
			desiredTotalInclementTimeSecs	= stateLaws.getRequiredSupervisedDrivingInclementWeatherHours() * SECONDS_IN_AN_HOUR;
		} else {
			// Get desired times (these will be used if the student's state isn't known)
			String s = sharedPrefs.getString("total_driving_time_hh_mm", "45:00");
			Date totalTimeNeeded = new Date(70, 0, 1, 45, 0); // Default (45:00) if parse step fails
			try {
				totalTimeNeeded = preferencesDateFormat.parse(s);
			} catch (ParseException e) {
				Log.e(TAG, "Could not parse total_driving_time_hh_mm string: " + e.toString());
			}
			desiredTotalDrivingTimeSecs = (totalTimeNeeded.getDate()-1) * 24 * SECONDS_IN_AN_HOUR +
									   totalTimeNeeded.getHours() * SECONDS_IN_AN_HOUR +
									   totalTimeNeeded.getMinutes() * 60 +
									   totalTimeNeeded.getSeconds();

			s = sharedPrefs.getString("night_driving_time_hh_mm", "15:00");
			Date nightDriveTimeNeeded = new Date(70, 0, 1, 15, 0); // Default (15:00) if parse step fails
			try {
				nightDriveTimeNeeded = preferencesDateFormat.parse(s);
			} catch (ParseException e) {
				Log.e(TAG, "Could not parse night_driving_time_hh_mm string: " + e.toString());
			}
			desiredTotalNightTimeSecs = (nightDriveTimeNeeded.getDate()-1) * 24 * SECONDS_IN_AN_HOUR +
						   nightDriveTimeNeeded.getHours() * SECONDS_IN_AN_HOUR + nightDriveTimeNeeded.getMinutes() * 60 +
						   nightDriveTimeNeeded.getSeconds();
			desiredTotalInclementTimeSecs = 0; // No derived criteria here
		}
	}
	
	public long getRemainingInclementTimeSecs() {
		return remainingInclementTimeSecs;
	}

	public void setRemainingInclementTimeSecs(long remainingInclementTimeSecs) {
		this.remainingInclementTimeSecs = remainingInclementTimeSecs;
	}

	public long getDesiredTotalDrivingTimeSecs() {
		return desiredTotalDrivingTimeSecs;
	}
	
	public long getDesiredTotalNightTimeSecs() {
		return desiredTotalNightTimeSecs;
	}
	
	public long getTotalDrivingTimeSecs() {
		return totalDrivingTimeSecs;
	}

	public void setTotalDrivingTimeSecs(long totalDrivingTimeSecs) {
		this.totalDrivingTimeSecs = totalDrivingTimeSecs;
	}

	public long getTotalNightTimeSecs() {
		return totalNightTimeSecs;
	}

	public void setTotalNightTimeSecs(long totalNightTimeSecs) {
		this.totalNightTimeSecs = totalNightTimeSecs;
	}
	
	public long getRemainingDrivingTimeSecs() {
		return remainingDrivingTimeSecs;
	}

	public void setRemainingDrivingTimeSecs(long remainingDrivingTimeSecs) {
		this.remainingDrivingTimeSecs = remainingDrivingTimeSecs;
	}

	public long getRemainingNightTimeSecs() {
		return remainingNightTimeSecs;
	}

	public void setRemainingNightTimeSecs(long remainingNightTimeSecs) {
		this.remainingNightTimeSecs = remainingNightTimeSecs;
	}

	public long getDesiredTotalInclementTimeSecs() {
		return desiredTotalInclementTimeSecs;
	}

	public long getTotalInclementTimeSecs() {
		return totalInclementTimeSecs;
	}

	/**
	 * Time of day at which daylight begins, in seconds after midnight.
	 */
	public long getDaylightTimeOfDaySecs(int julianDay) {
		Date daylightTime = null;
		
		// Sunrise data for the location is available; use that for timing
		if ((stateSunriseSunsetGMTTimes != null) && (julianDay > 0) && (julianDay <= 366)) {
			String daylightTimeGMTString = stateSunriseSunsetGMTTimes.get(julianDay)[0];
			Date tempDate;
			try {
				// Convert to a date object (always GMT)
				tempDate = TIME_FORMAT.parse(daylightTimeGMTString);

				// Convert to a local time using this calendar
				Date d = GMTCal.getTime();
				localCal.setTime(tempDate);
				Date localTime = localCal.getTime(); 
				int offset = defaultTimeZone.getOffset(d.getTime());
				
				// Shift by the time zone's offset from GMT at GMTCal's time (a session's start, else now)
				daylightTime = new Date(localTime.getTime() + offset);
				
			} catch (ParseException e) {
				Log.e(TAG, "Couldn't parse daylightTimeGMTString '" + daylightTimeGMTString + "'!");
			}

		} else { // Use user prefs to get daylight time
			String daylightTimeString = sharedPrefs.getString("daylight_time_of_day_HH_mm", "07:00");
			try {
				daylightTime = preferencesDateFormat.parse(daylightTimeString);
			} catch (ParseException e) {
				try {
					daylightTime = preferencesDateFormat.parse("07:00"); // Default... if assignment fails
				} catch (ParseException defaultParseException) {
					Log.e(TAG, "Could not parse nightfallTimeString: '" + daylightTimeString + "'.");
				}
			}
		}
		
		return daylightTime.getHours() * SECONDS_IN_AN_HOUR + daylightTime.getMinutes() * 60 + daylightTime.getSeconds();

	}

	/**
	 * Time of day at which night begins, in seconds after midnight.
	 * The preference value is a string of the format "HH:mm".
	 */
	public long getNightfallTimeOfDaySecs(int julianDay) {
		Date nightfallTime = null;
		
		// Sunset data for the location is available; use that for timing
		if ((stateSunriseSunsetGMTTimes != null) && (julianDay > 0) && (julianDay <= 366)) {
			String nightfallTimeGMTString = stateSunriseSunsetGMTTimes.get(julianDay)[1];
			Date tempDate;
			try {
				// Convert to a date object (always GMT)
				tempDate = TIME_FORMAT.parse(nightfallTimeGMTString);

				// Convert to a local time using this calendar
				Date d = GMTCal.getTime();
				localCal.setTime(tempDate);
				Date localTime = localCal.getTime(); 
				int offset = defaultTimeZone.getOffset(d.getTime());
				
				// Shift by the time zone's offset from GMT at GMTCal's time (a session's start, else now)
				nightfallTime = new Date(localTime.getTime() + offset);
				
			} catch (ParseException e) {
				Log.e(TAG, "Couldn't parse nightfallTimeGMTString '" + nightfallTimeGMTString + "'!");
			}

		} else { // Here, we have only user settings to pull
			// Use user prefs to get nightfall time
			String nightfallTimeString = sharedPrefs.getString("nightfall_time_of_day_HH_mm", "19:00");
			try {
				nightfallTime = preferencesDateFormat.parse(nightfallTimeString);
			} catch (ParseException e) {
				try {
					nightfallTime = preferencesDateFormat.parse("19:00"); // Default... if assignment fails
				} catch (ParseException defaultParseException) {
					Log.e(TAG, "Could not parse nightfallTimeString: '" + nightfallTimeString + "'.");
				}
			}
		}

		return nightfallTime.getHours() * SECONDS_IN_AN_HOUR + nightfallTime.getMinutes() * 60;
	}
	
	/**
	 * Sums the driving, night and inclement weather time of the sessions and updates the remaining times.
	 * Once no driving time remains and a session is open, all of the student's sessions are closed.
	 * @param doAlsoOpenSessions -- whether open sessions are counted up to now
	 * @return the open session flag; false after sessions were closed
	 */
	AtomicBoolean calculateTotalTimes(List<Session> sessions, AtomicBoolean openSession, boolean doAlsoOpenSessions) {
		busy = true;
		
		java.util.Calendar cal = java.util.GregorianCalendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone(""));

		// Reset obligatory member variables
		totalDrivingTimeSecs = 0;
		totalNightTimeSecs = 0;
		totalInclementTimeSecs = 0;
				
		Iterator<Session> itr = sessions.iterator();
		
		// Define variables that will be used repetitively in the loop
		long studentId = 0L;
		long startSecs = 0L;
		long stopSecs = 0L;
		long duration = 0L;
		AtomicBoolean newOpenSession = openSession;
		Date startDate = null;
		Date stopDate = null;
		
		while (itr.hasNext()) {
			Session session = itr.next();
			
			studentId = session.getStudentId();
			startDate = session.getStartDate();
			stopDate = session.getStopDate();
			Integer sessionCode = session.getSessionCode();
			TimeZone timezone = session.getTimezone();
			if (timezone == null) {
				localCal.setTimeZone(defaultTimeZone);
			} else {
				localCal.setTimeZone(timezone);
			}
			
			boolean isInclement = (sessionCode & Session.SessionItem.SessionCode.INCLEMENT.ordinal()) == 1;
			
			if (startDate == null) // Skip sessions without a start
				continue;

			cal.setTime(startDate);
			GMTCal.setTime(startDate);
			int startDayOfYear = cal.get(java.util.Calendar.DAY_OF_YEAR);

			if (stopDate == null) { // Open session
				newOpenSession = new AtomicBoolean(true);
				if (!doAlsoOpenSessions)
					continue; // Skip open sessions unless they are requested
				stopDate = new Date(); // Make it to NOW
			}
			
			duration = (stopDate.getTime() - startDate.getTime())/1000; // In seconds

			// Only sessions of positive duration count
			if (duration > 0) {
				
				// Add in parts to add up this session's time
				totalDrivingTimeSecs += duration;
				
				// Add in to count up inclement weather driving
				if (isInclement) {
					totalInclementTimeSecs += duration;
				}
	
				startSecs = startDate.getHours() * SECONDS_IN_AN_HOUR + startDate.getMinutes() * 60 + startDate.getSeconds();
				stopSecs = stopDate.getHours() * SECONDS_IN_AN_HOUR + stopDate.getMinutes() * 60 + stopDate.getSeconds();
				boolean crossesMidnight = startSecs + duration > MIDNIGHT_SECONDS;

				// Daytime only, same day: no night time
				if ((stopSecs <= getNightfallTimeOfDaySecs(startDayOfYear)) &
						(startSecs >= getDaylightTimeOfDaySecs(startDayOfYear)) &
							!crossesMidnight) {
					// No night time to add

				// Entirely at night
				} else if (((startSecs >= getNightfallTimeOfDaySecs(startDayOfYear)) &
						(stopSecs <= getDaylightTimeOfDaySecs(startDayOfYear))) ||
						((startSecs <= getDaylightTimeOfDaySecs(startDayOfYear)) &
						(stopSecs <= getDaylightTimeOfDaySecs(startDayOfYear)))) {
					totalNightTimeSecs += duration;

				// Starts before nightfall, stops after it
				} else if ((startSecs <= getNightfallTimeOfDaySecs(startDayOfYear)) &
						((stopSecs >= getNightfallTimeOfDaySecs(startDayOfYear)) |
						(crossesMidnight & (stopSecs <= getDaylightTimeOfDaySecs(startDayOfYear))))) {
					if (crossesMidnight & (stopSecs <= getDaylightTimeOfDaySecs(startDayOfYear))) {
						totalNightTimeSecs += MIDNIGHT_SECONDS - getNightfallTimeOfDaySecs(startDayOfYear) + stopSecs;
					} else {
						totalNightTimeSecs += stopSecs - getNightfallTimeOfDaySecs(startDayOfYear);
					}

				// Starts after nightfall, stops after daylight
				} else if ((startSecs >= getNightfallTimeOfDaySecs(startDayOfYear)) &
						(stopSecs >= getDaylightTimeOfDaySecs(startDayOfYear))) {
					if (crossesMidnight) {
						totalNightTimeSecs += duration - (stopSecs - getDaylightTimeOfDaySecs(startDayOfYear));
					} else {
						totalNightTimeSecs += duration;
					}

				// Starts before daylight, stops after it
				} else if ((startSecs < getDaylightTimeOfDaySecs(startDayOfYear)) &
						(stopSecs >= getDaylightTimeOfDaySecs(startDayOfYear))) {
					totalNightTimeSecs += duration - (stopSecs - getDaylightTimeOfDaySecs(startDayOfYear));

				// Crosses midnight, starting before nightfall and stopping after daylight: the whole night
				} else if (crossesMidnight &
						((startSecs < getNightfallTimeOfDaySecs(startDayOfYear)) &
								(stopSecs > getDaylightTimeOfDaySecs(startDayOfYear)))) {
					totalNightTimeSecs += MIDNIGHT_SECONDS - getNightfallTimeOfDaySecs(startDayOfYear)
							+ getDaylightTimeOfDaySecs(startDayOfYear);

				} else {
					Log.d(TAG, startDate + " -- " + stopDate + " --> Case 7: INDETERMINATE CASE !!! -- INTERVAL WAS IGNORED!");
				}
	
			} // Positive duration
		} // Loop through sessions
		GMTCal.setTime(new Date());

		// Remaining times, never negative
		remainingDrivingTimeSecs = desiredTotalDrivingTimeSecs - totalDrivingTimeSecs;
		if (remainingDrivingTimeSecs < 0)
			remainingDrivingTimeSecs = 0;
		remainingNightTimeSecs = desiredTotalNightTimeSecs - totalNightTimeSecs;
		if (remainingNightTimeSecs < 0)
			remainingNightTimeSecs = 0;
		remainingInclementTimeSecs = desiredTotalInclementTimeSecs - totalInclementTimeSecs;
		if (remainingInclementTimeSecs < 0)
			remainingInclementTimeSecs = 0;

		// Remaining driving time is never less than the remaining night time
		if (remainingDrivingTimeSecs < remainingNightTimeSecs) {
			remainingDrivingTimeSecs = remainingNightTimeSecs;
		}
		
		if ((remainingDrivingTimeSecs <= 0) && (newOpenSession.get())) {
			dao.closeAllSessions(studentId, StudentActivity.SESSION_DATE_FORMAT.format(new Date()));
			newOpenSession = new AtomicBoolean(false);
		}

		busy = false;
		return newOpenSession;
	}
	
	public boolean isBusy() {
		return busy;
	}

	public boolean possibleErrantSessions(List<Session> sessions) {
		for (Session ss : sessions) {
			if (ss.getStopTime() != null && ss.getStopTime().endsWith("23:59:59"))
				return true;
		}

		// Begin paying attention only when we are within 10% of completing
		if ((remainingDrivingTimeSecs * 1.0) / desiredTotalDrivingTimeSecs < 0.1) {

			Stats statData = null;

			double[] drivingTimeSecs = getDurationArrayFromSessionList(sessions);
	        if (drivingTimeSecs != null) {
				statData = new Stats(drivingTimeSecs);
				Log.i(TAG, "new Stats -- median is: " + statData.median());
				double duration;
				boolean foundOutlier = false;
				for (int ii=0; ii < drivingTimeSecs.length; ++ii) {
					duration = drivingTimeSecs[ii];
					Log.i(TAG, "==========> duration: " + duration + ", outlier? - " + statData.possibleOutlier(duration));
					if (statData.possibleOutlier(duration))
						foundOutlier = true;
				}

				return foundOutlier;
	        }
	        
		}
		
		return false;
	}

	public boolean possibleErrantSession(List<Session> sessions, int duration) {

		// Begin counting only when we are within 10% of completing
		if ((remainingDrivingTimeSecs * 1.0) / desiredTotalDrivingTimeSecs < 0.1) {

			Stats statData = null;
			double[] drivingTimeSecs = getDurationArrayFromSessionList(sessions);
	        if (drivingTimeSecs != null) {
				statData = new Stats(drivingTimeSecs);
				Log.i(TAG, "new Stats -- median is: " + statData.median());
				double durationSecs = duration;
				Log.i(TAG, "==========> duration: " + durationSecs + ", outlier? - " + statData.possibleOutlier(durationSecs));
				if (statData.possibleOutlier(durationSecs))
					return true;
	        }
	        
		}
		
		return false;
	}

	private double[] getDurationArrayFromSessionList(List<Session> sessions) {
        Date startDate, stopDate;
        double[] drivingTimeSecs = null;
        if ((sessions != null) && ! sessions.isEmpty()) {
        	List<Double> list = new ArrayList<Double>();
        	for (Session ss : sessions) {
	              startDate = ss.getStartDate();
	              stopDate = ss.getStopDate();
	              if ((startDate != null) && (stopDate != null)) {
	            	  list.add((double) ((stopDate.getTime() - startDate.getTime())/1000)); // ms --> whole seconds
	              }
        	}
        	drivingTimeSecs = new double[list.size()];
        	int ii = 0;
        	for (double dd : list) {
        		drivingTimeSecs[ii++] = dd;
        	}
        }
        return drivingTimeSecs;
	}
}
