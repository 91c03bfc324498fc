/*
 * Carries one vehicle's position and trip as public fields, and toString gives a one-line form for
 * printing.
 */
package com.calretro.busquery.prepareData;

/**
 * One vehicle read from a vehicle position feed.
 */
public class BusLocationInfo
{
	public String vehicleId;
	public double lat;
	public double lon;
	public int direction;
	public String speed;
	public String bearing;
	public String tripId;
	public String routeId;
	public String stopId;
	public Boolean bHasDirection;
	
	/**
	 * The constructor never sets routeId, stopId or bHasDirection, so they stay null until a
	 * caller assigns them.
	 */
	public BusLocationInfo(String vehicleId,double lat,double lon,int direction,String speed,String bearing,String tripId)
	{
		this.vehicleId = vehicleId;
		this.lat = lat;
		this.lon = lon;
		this.direction = direction;
		this.speed = speed;
		this.bearing = bearing;
		this.tripId = tripId;
	}
	
	public String toString()
	{
		return "{vehicle=" + vehicleId + ", route=" + routeId + ", trip=" + tripId + ", direction=" + direction + ", lat=" + lat + ", lon=" + lon
				+ ", speed=" + speed + ", bearing=" + bearing + ", stop=" + stopId + "}";
	}
}
