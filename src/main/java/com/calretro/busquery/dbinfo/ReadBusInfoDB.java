/*
 * Builds two static maps from the city database files: route id to RouteInfo here, and route id to
 * its stop list in ReadStopInfo. Each initialize call empties both maps first, so the last call's
 * files replace all earlier data.
 */
package com.calretro.busquery.dbinfo;

import com.calretro.busquery.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Loads the city databases: UTF-8 text files with one stop a line,
 * "routeId,routeName,stopId,sequenceNo,goBack,stopName,lat,lon". The files hold one name per
 * stop, so the language is not used.
 */
public class ReadBusInfoDB{
	static HashMap routes=new HashMap();
	
	public static void initialize(String path,String language){
		ArrayList paths=new ArrayList();
		paths.add(path);
		initialize(paths,language);
	}
	
	public static void initialize(ArrayList paths,String language){
		routes.clear();
		ReadStopInfo.stops.clear();
		for (Iterator iterator = paths.iterator(); iterator.hasNext();) {
			String path = (String) iterator.next();
			try {
				String[] lines=FileUtil.read(path,"UTF-8").split("\n");
				for (int i=0;i<lines.length;i++){
					// trim() also drops a trailing \r. For example, "wel20,20,wel1_0,1,0,One,0,0"
					// gives route wel20 named "20" and stop wel1_0 with sequence 1 and goBack "0".
					String[] f=lines[i].trim().split(",");
					if (f.length<8)continue;
					// Every line of a route puts a new RouteInfo, so the name on the route's last
					// line wins.
					routes.put(f[0], new RouteInfo(f[0],f[1]));
					ArrayList list=(ArrayList) ReadStopInfo.stops.get(f[0]);
					if (list==null){
						list=new ArrayList();
						ReadStopInfo.stops.put(f[0], list);
					}
					list.add(new StopInfo(f[2],Integer.parseInt(f[3]),f[4],f[5],Double.parseDouble(f[6]),Double.parseDouble(f[7])));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static RouteInfo getRouteInfo(String routeId){
		return (RouteInfo) routes.get(routeId);
	}
}
