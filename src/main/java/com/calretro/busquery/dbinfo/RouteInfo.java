/*
 * Holds one route's id and name from the city database.
 */
package com.calretro.busquery.dbinfo;

public class RouteInfo{
	public String routeId;
	public String name;
	
	public RouteInfo(String routeId,String name){
		this.routeId=routeId;
		this.name=name;
	}
}
