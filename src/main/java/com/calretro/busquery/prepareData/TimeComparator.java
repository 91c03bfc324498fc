/*
 * Sorts mixed minute counts and clock strings for display.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Orders a stop's arrival strings: realtime minute counts ("5") first, by number, then clock
 * times ("14:05", "25:10") as text.
 */
public class TimeComparator implements Comparator<String>{
	public int compare(String a,String b){
		boolean aClock=a.contains(":");
		boolean bClock=b.contains(":");
		if (aClock!=bClock){
			return aClock?1:-1;
		}
		if (!aClock){
			try {
				// Compared as numbers so "5" comes before "12"; text that fails to parse falls
				// back to text order.
				return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
			}catch (Exception e) {
			}
		}
		// Zero-padded HH:mm text sorts in time order.
		return a.compareTo(b);
	}
}
