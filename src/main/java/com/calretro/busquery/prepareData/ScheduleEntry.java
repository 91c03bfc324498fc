/*
 * Groups one stop's scheduled times.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;

/**
 * One stop of a direction's schedule: its arrival times and, at the same index, the trip number of each.
 */
public class ScheduleEntry{
	public int sequenceNo;
	public String stationId;
	public ArrayList arrivalTimes;
	/**
	 * Must stay as long as arrivalTimes, since entry i of each list belongs together; both lists
	 * are kept as passed in.
	 */
	public ArrayList<Integer> pathIndexes;
	
	public ScheduleEntry(int sequenceNo,String stationId,ArrayList arrivalTimes,ArrayList<Integer> pathIndexes){
		this.sequenceNo=sequenceNo;
		this.stationId=stationId;
		this.arrivalTimes=arrivalTimes;
		this.pathIndexes=pathIndexes;
	}
}
