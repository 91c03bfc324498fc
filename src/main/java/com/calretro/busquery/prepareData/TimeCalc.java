/*
 * Shifts schedule clock strings by whole minutes.
 */
package com.calretro.busquery.prepareData;

public class TimeCalc
{
	/**
	 * Adds minutes to a schedule time "HH:mm". Hours past 24 stay past 24, as in schedules that
	 * run past midnight.
	 */
	public static String addMinutes(String time,int minutes)
	{
		String[] parts = time.split(":");
		int total = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]) + minutes;
		// For "23:50" plus 20, the total of 1430 minutes gives "24:10". Any parts after the
		// minutes, such as seconds, are ignored.
		return String.format("%02d",total / 60) + ":" + String.format("%02d",total % 60);
	}
}
