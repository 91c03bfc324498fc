/*
 * Holds the fields of one database stop line after the route columns; the name and position are
 * read through accessors.
 */
package com.calretro.busquery.dbinfo;

/**
 * One stop of a route in one direction, as the city database lists it.
 */
public class StopInfo{
	public String stopId;
	public int sequenceNo;
	/**
	 * The direction text as read, "0" or "1" in the test data.
	 */
	public String goBack;
	private String name;
	private double lat;
	private double lon;
	
	public StopInfo(String stopId,int sequenceNo,String goBack,String name,double lat,double lon){
		this.stopId=stopId;
		this.sequenceNo=sequenceNo;
		this.goBack=goBack;
		this.name=name;
		this.lat=lat;
		this.lon=lon;
	}
	
	public String name(){
		return name;
	}
	
	public double lat(){
		return lat;
	}
	
	public double lon(){
		return lon;
	}
}
