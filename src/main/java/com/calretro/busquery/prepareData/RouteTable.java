/*
 * Lists the feed names and a parallel on/off array.
 */
package com.calretro.busquery.prepareData;

/**
 * The feed names of GtfsRealtimeLoader's feed tables; disabled[i] turns cityCodes[i] off.
 */
public class RouteTable{
	public static String[] cityCodes={"aus","ata","mtr","pt2","nyc","hou","wel","vcv","bos","den","twc","wd2","wt2","yrt","sde","mmi","rom","dbn","pho"};
	/**
	 * Sized from cityCodes so the indexes match; every entry starts false.
	 */
	public static boolean[] disabled=new boolean[cityCodes.length];
}
