/*
 * Sets up shared test state: a temp folder that StandIn serves, a default time zone, and resets of
 * GtfsRealtimeLoader's static settings and caches. Helpers write city databases, GTFS files and
 * feed bodies into the folder, give local clock strings relative to the start, and capture printed
 * output. start() must run before any other helper.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import stubs.StandIn;

/**
 * A temporary data folder served by the stand-in, and a clock set so that the local time of the
 * test city (and of the device) is about noon, away from midnight.
 */
class Fixture
{
	/**
	 * Root of the served files, set by start().
	 */
	static File dir;
	/**
	 * Whole hours east of GMT, chosen by start().
	 */
	static int offset;
	static String zone;
	static long startTime;
	
	static void start() throws Exception
	{
		dir = Files.createTempDirectory("busquery").toFile();
		StandIn.start(dir.getPath());
		// At 15:xx GMT, for example, the offset is -3, giving GMT-03:00 and local time 12:xx. 12
		// minus an hour of 0 to 23 always lies in -11 to 12.
		offset = 12 - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
		if(offset < -11)
			offset += 24;
		// %+03d gives a sign and two digits, as in "GMT-03:00" or "GMT+05:00".
		zone = String.format("GMT%+03d:00",offset);
		// Changing the JVM default zone makes Calendar and any SimpleDateFormat without its own
		// zone use the test zone.
		TimeZone.setDefault(TimeZone.getTimeZone(zone));
		// Base for clock(), fixed once per start() call.
		startTime = System.currentTimeMillis();
		GtfsRealtimeLoader.tripUpdateFileName = dir + "/tripUpdate.txt";
		GtfsRealtimeLoader.vehicleUpdateFileName = dir + "/vehicleUpdate.txt";
		GtfsRealtimeLoader.tripUpdatesEnabled = true;
		GtfsRealtimeLoader.vehiclePositionsEnabled = true;
		GtfsRealtimeLoader.verbose = false;
		GtfsRealtimeLoader.readFromFile = false;
		// Loader state is static, so caches left by an earlier test class are cleared.
		GtfsRealtimeLoader.tripDirectionCache.clear();
		GtfsRealtimeLoader.tripDirectionCacheTime.clear();
	}
	
	static void write(String path,String text) throws Exception
	{
		File file = new File(dir,path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(),text.getBytes("UTF-8"));
	}
	
	//the stand-in's file for the feed name's entry of a feed table
	static String feedFile(String[] feeds,String feedName) throws Exception
	{
		// Feed tables are flat, with three entries per feed: the name, then a value whose URL
		// follows "@".
		for(int i = 0; i < feeds.length; i += 3)
		{
			if(feeds[i].equals(feedName))
			{
				URL url = new URL(feeds[i+1].split("@")[1]);
				// A URL path ending in "/" maps to a file named "index" under it.
				return "feeds/" + url.getHost() + url.getPath() + (url.getPath().endsWith("/") ? "index" : "");
			}
		}
		return null;
	}
	
	static void feed(String[] feeds,String feedName,String text) throws Exception
	{
		write(feedFile(feeds,feedName),text);
	}
	
	//GTFS static data: trips "route,trip,direction;..." and stop times "trip,HH:mm,stop,seq;..."
	static void gtfs(String feed,String trips,String stopTimes) throws Exception
	{
		// The agency zone matches the default zone set in start().
		write("gtfs/" + feed + "/agency.txt","agency_timezone\n" + zone + "\n");
		write("gtfs/" + feed + "/trips.txt","route_id,trip_id,direction_id\n" + trips.replace(";","\n") + "\n");
		StringBuilder sb = new StringBuilder("trip_id,arrival_time,stop_id,stop_sequence\n");
		String[] rows = stopTimes.split(";");
		for(int i = 0; i < rows.length; i++)
		{
			String[] f = rows[i].split(",");
			// Seconds are appended, so "T1,12:05,1,1" becomes "T1,12:05:00,1,1".
			sb.append(f[0] + "," + f[1] + ":00," + f[2] + "," + f[3] + "\n");
		}
		write("gtfs/" + feed + "/stop_times.txt",sb.toString());
	}
	
	//city database, one stop a line
	static void db(String lines) throws Exception
	{
		write("citydb",lines.replace(";","\n"));
		// initialize clears earlier data, so each call replaces the whole database.
		ReadBusInfoDB.initialize(dir + "/citydb","en");
	}
	
	//local "HH:mm" minutes from the start of the test class
	static String clock(int minutes)
	{
		Calendar c = Calendar.getInstance();
		// With startTime at 12:20 local, for example, clock(65) gives "13:25".
		c.setTimeInMillis(startTime + minutes * 60000L);
		return String.format("%02d:%02d",c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE));
	}
	
	static long now()
	{
		// Unix time in seconds, the unit the feed timestamps use.
		return System.currentTimeMillis() / 1000;
	}
	
	static String out(Runnable run)
	{
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		try
		{
			run.run();
		}
		finally
		{
			// Restored in finally so that a failing run still gives System.out back.
			System.setOut(old);
		}
		return bytes.toString();
	}
}
