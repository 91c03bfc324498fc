/*
 * Turns two dates into a minute difference.
 */
package com.calretro.busquery.prepareData;

import java.util.Date;

public class DateDiff
{
	/**
	 * Whole minutes from now to stopTime, negative when stopTime is past.
	 */
	public static int minutesBetween(Date stopTime,Date now)
	{
		// Division truncates toward zero, so 90 s gives 1 and -90 s gives -1.
		return (int) ((stopTime.getTime() - now.getTime()) / 60000L);
	}
}
