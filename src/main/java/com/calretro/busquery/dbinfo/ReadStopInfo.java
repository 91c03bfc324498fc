/*
 * Looks up a route's stops in the map that ReadBusInfoDB fills.
 */
package com.calretro.busquery.dbinfo;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadStopInfo{
	//route id -> StopInfo list, filled by ReadBusInfoDB
	static HashMap stops=new HashMap();
	
	public static ArrayList getStopInfoByRouteId(String routeId){
		ArrayList list=(ArrayList) stops.get(routeId);
		if (list==null){
			return new ArrayList();
		}
		// The stored list itself is returned, so a caller's changes reach the shared data.
		return list;
	}
}
