/*
 * Keeps an in-memory table of per-stop arrival rows in static state shared by all callers. Each
 * row is an Object[] of routeId, stopId, vehicle, two time texts, seconds and html. Callers clear
 * a route's rows before inserting fresh ones, and printing writes every row as comma-joined text.
 */
package com.calretro.busquery.dbinfo;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The arrival estimates shown for each stop, one row per stop.
 */
public class EstimateTimeInfo{
	/**
	 * Every method that touches this list is synchronized and so locks the class.
	 */
	private static ArrayList rows=new ArrayList();
	
	public static synchronized void clear(String routeId){
		for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
			Object[] row = (Object[]) iterator.next();
			if (row[0].equals(routeId)){
				// Removal goes through the iterator, because removing from the list inside the
				// loop would throw ConcurrentModificationException.
				iterator.remove();
			}
		}
	}
	
	public static synchronized void insertSingaporeEstimateTime(String routeId,String stopId,String vehicle,String timeText,String timeText2,int seconds,String html){
		rows.add(new Object[]{routeId,stopId,vehicle,timeText,timeText2,seconds,html});
	}
	
	public static synchronized void printEstimateTime(){
		for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
			Object[] row = (Object[]) iterator.next();
			StringBuilder sb=new StringBuilder();
			for (int i=0;i<row.length;i++){
				if (i>0){
					sb.append(",");
				}
				// Null fields print as "null", so a row without html ends in ",null".
				sb.append(row[i]);
			}
			System.out.println(sb.toString());
		}
	}
	
	public static StopInfo findStopInfoByStopId(ArrayList stopList,String stopId){
		if (stopList==null)return null;
		for (Iterator iterator = stopList.iterator(); iterator.hasNext();) {
			StopInfo stopInfo = (StopInfo) iterator.next();
			// The first stop with an equal id wins, and no match gives null.
			if (stopInfo.stopId.equals(stopId)){
				return stopInfo;
			}
		}
		return null;
	}
}
