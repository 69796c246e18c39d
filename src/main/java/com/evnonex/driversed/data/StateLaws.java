/*
 * Holds one state's learner-permit and graduated-license rules and turns them into a readable,
 * indented text summary. Values arrive through the setters and getSummaryText reads them back
 * through the getters. It lays them out in a fixed order: ages and permit duration,
 * supervised-hour requirements, night and passenger restrictions split over several lines, the
 * information and department links, then a fixed notice to the instructor. Unset string fields
 * print as "null", except the two restriction texts, which must be set before the summary is
 * built.
 */
package com.evnonex.driversed.data;

import java.io.Serializable;

public class StateLaws implements Serializable
{
	private String stateName;
	private String abbreviation;
	private String logoFilename;
	private String statePageUrl;
	private String department;
	private String infoUrl;
	/**
	 * Fractional years are allowed; the summary prints two decimals, so 15.5 appears as "15.50
	 * years" and 16 as "16.00 years".
	 */
	private double minAgeYearsLearner;				// minimum age in years
	/**
	 * Printed in the summary exactly as stored, with no unit added.
	 */
	private String minDurationMonths;				// minimum is months, but text may be provided
	/**
	 * The summary treats zero or a negative value as no requirement and prints a notice saying so
	 * instead of an hour count.
	 */
	private int    requiredSupervisedDrivingHours;			// hours licensed adult must be present
	/**
	 * At zero or below, the night-driving line is left out of the summary; the inclement-weather
	 * field below works the same way.
	 */
	private int    requiredSupervisedDrivingNightHours;		// for night driving
	private int    requiredSupervisedDrivingInclementWeatherHours;
	private String minAgeYearsIntermediate;			// though it is called age, text is long description
	/**
	 * In the summary, each " Age" and " Aft" becomes ";" plus a new indented line, and each " ("
	 * starts a deeper-indented line, so "10pm-5am Age 16 (x)" prints as the three lines
	 * "10pm-5am;", "Age 16" and "(x)"; because replaceAll is called on it, a null here throws
	 * NullPointerException.
	 */
	private String nightTimeDrivingRestriction;		// text giving details of restricted night time driving
	/**
	 * In the summary, a line break follows each ";", each " (" and each ", inst", with the comma
	 * kept; like the night text, it must not be null when the summary is built.
	 */
	private String passengerDrivingRestriction;		// text giving details of passenger restrictions
	private String minAgeFullPrivilege;				// though it is called age, text is long description

	public String getStatePageUrl() {
		return statePageUrl;
	}

	public void setStatePageUrl(String statePageUrl) {
		this.statePageUrl = statePageUrl;
	}

	public String getLogoFilename() {
		return logoFilename;
	}

	public void setLogoFilename(String logoFilename) {
		this.logoFilename = logoFilename;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment( String department )
	{
		this.department = department;
	}

	public String getStateName() {
		return stateName;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	public String getAbbreviation()
	{
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation)
	{
		this.abbreviation = abbreviation;
	}

	public String getInfoUrl()
	{
		return infoUrl;
	}

	public void setInfoUrl(String infoUrl)
	{
		this.infoUrl = infoUrl;
	}

	public double getMinAgeYearsLearner()
	{
		return minAgeYearsLearner;
	}

	public void setMinAgeYearsLearner(double minAgeYearsLearner)
	{
		this.minAgeYearsLearner = minAgeYearsLearner;
	}

	public String getMinDurationMonths()
	{
		return minDurationMonths;
	}

	public void setMinDurationMonths(String minDurationMonths)
	{
		this.minDurationMonths = minDurationMonths;
	}

	public int getRequiredSupervisedDrivingHours()
	{
		return requiredSupervisedDrivingHours;
	}

	public void setRequiredSupervisedDrivingHours(int requiredSupervisedDrivingHours)
	{
		this.requiredSupervisedDrivingHours = requiredSupervisedDrivingHours;
	}

	public int getRequiredSupervisedDrivingNightHours()
	{
		return requiredSupervisedDrivingNightHours;
	}

	public void setRequiredSupervisedDrivingNightHours(int requiredSupervisedDrivingNightHours)
	{
		this.requiredSupervisedDrivingNightHours = requiredSupervisedDrivingNightHours;
	}

	public int getRequiredSupervisedDrivingInclementWeatherHours()
	{
		return requiredSupervisedDrivingInclementWeatherHours;
	}

	public void setRequiredSupervisedDrivingInclementWeatherHours(int requiredSupervisedDrivingInclementWeatherHours)
	{
		this.requiredSupervisedDrivingInclementWeatherHours = requiredSupervisedDrivingInclementWeatherHours;
	}

	public String getMinAgeYearsIntermediate()
	{
		return minAgeYearsIntermediate;
	}

	public void setMinAgeYearsIntermediate( String minAgeYearsIntermediate )
	{
		this.minAgeYearsIntermediate = minAgeYearsIntermediate;
	}

	public String getNightTimeDrivingRestriction()
	{
		return nightTimeDrivingRestriction;
	}

	public void setNightTimeDrivingRestriction( String nightTimeDrivingRestriction )
	{
		this.nightTimeDrivingRestriction = nightTimeDrivingRestriction;
	}

	public String getPassengerDrivingRestriction()
	{
		return passengerDrivingRestriction;
	}

	public void setPassengerDrivingRestriction( String passengerDrivingRestriction )
	{
		this.passengerDrivingRestriction = passengerDrivingRestriction;
	}

	public String getMinAgeFullPrivilege()
	{
		return minAgeFullPrivilege;
	}

	public void setMinAgeFullPrivilege( String minAgeFullPrivilege )
	{
		this.minAgeFullPrivilege = minAgeFullPrivilege;
	}

	public String getSummaryText()
	{
		StringBuilder detailBuilder = new StringBuilder();
		String namePrefix = "  ";
		String nameSeparator = ": ";

		// First list some basic information...
		detailBuilder.append("\n"+namePrefix+"Minimum Age, Learner's Permit"+nameSeparator);
		// "%04.2f" zero-pads to at least four characters with two decimals, so 0 prints "0.00" and
		// 15.5 prints "15.50"; the width is only a minimum.
		detailBuilder.append(String.format( "%04.2f"	, this.getMinAgeYearsLearner() ) + " years" );
		detailBuilder.append("\n"+namePrefix+"Min. Age, Intermediate License"+nameSeparator+this.getMinAgeYearsIntermediate());
		detailBuilder.append("\n"+namePrefix+"Min. Age, Fully Privileged Driver"+nameSeparator+this.getMinAgeFullPrivilege());
		detailBuilder.append("\n"+namePrefix+"Min. Duration, Learner's Permit"+nameSeparator+this.getMinDurationMonths());

		// Now we list the supervised driving....
		if (this.getRequiredSupervisedDrivingHours() > 0)
		{
			// Only this total decides between the hours line and the no-requirement notice; the
			// night and weather lines below are added independently, so a night count can appear
			// even under the notice.
			detailBuilder.append("\n\n"+namePrefix+"REQUIRED SUPERVISED DRIVING (total)" + nameSeparator + this.getRequiredSupervisedDrivingHours() + " HOURS");
		}
		else
			detailBuilder.append("\n\n"+namePrefix+"NO SUPERVISED DRIVING HOURS REQUIRED!");

		if (this.getRequiredSupervisedDrivingNightHours() > 0)
			detailBuilder.append("\n"+namePrefix+"REQUIRED SUPERVISED NIGHT DRIVING" + nameSeparator + this.getRequiredSupervisedDrivingNightHours() + " HOURS");

		if (this.getRequiredSupervisedDrivingInclementWeatherHours() > 0)
			detailBuilder.append("\n"+namePrefix+"REQUIRED SUPERVISED INCLEMENT WEATHER DRIVING" + nameSeparator + this.getRequiredSupervisedDrivingInclementWeatherHours() + " HOURS");

		// Now the nighttime restrictions...
		detailBuilder.append("\n\n"+namePrefix+"Night time driving restriction:\n     "+this.getNightTimeDrivingRestriction()
				.replaceAll(" Age",";\n     Age")
				.replaceAll(" Aft",";\n     Aft")
				.replaceAll(" \\(","\n       (")
		);

		// Now the passenger restrictions...
		detailBuilder.append("\n\n"+namePrefix+"Passenger driving restriction:\n      "+this.getPassengerDrivingRestriction()
				.replaceAll(";",";\n     ")
				.replaceAll(" \\(","\n       (")
						    .replaceAll( ", inst", ",\n     inst" )
				);

		// Headed by the state name, with the info link indented on its own line; a null name or
		// URL prints as "null".
		detailBuilder.append("\n\n"+namePrefix+this.getStateName()+" information:\n   "+this.getInfoUrl());
		// The trailing blank line separates the links from the notice appended next.
		detailBuilder.append("\n\n"+namePrefix+this.getDepartment()+":\n   "+this.getStatePageUrl() + "\n\n");

		// Warning to Instructor
		detailBuilder.append(" NOTICE: it is YOUR responsibility to ensure that all laws are upheld by your student(s),"
								  +" including (but not limited to) anti-texting laws, all traffic and highway safety laws, and"
								  +" all passenger and night time driving restrictions!\n"
						);

		// The text starts with a newline, since the first appended label begins with "\n".
		return detailBuilder.toString();
	}


}
