/*
 * Fetches GTFS-realtime trip-update and vehicle-position feeds for three-letter feed names and
 * turns them into per-trip arrival maps and vehicle location lists. Most feeds are protobuf; "wel"
 * and "dbn" are JSON. Each feed is described by a triple in one of two flat string arrays: name,
 * then type@url..., then an option. Loader methods open a stream through openFeedStream, parse it
 * and store the result under the feed name in static caches guarded by cacheLock. The static
 * getters load synchronously when no background loader runs, then poll those caches. Route-level
 * methods filter entities by route, fetch trip directions and stop times from a remote server, and
 * record which vehicles sit at which stop in the shared stopVehicles map.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.google.protobuf.TextFormat;
import com.google.transit.realtime.GtfsRealtime;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class GtfsRealtimeLoader
{
	public static final String byteOrderMark = "\uFEFF";
	
	/**
	 * Turns on console logging and raises the feed wait in the route methods from 2000 to 10000
	 * ms. It also makes the loaders save each downloaded feed to the file name plus the feed name,
	 * e.g. tripUpdate.txtbos.
	 */
	public static boolean verbose = false;
	/**
	 * When set, protobuf feeds and JSON trip updates are read from those per-feed files instead of
	 * the network. Protobuf files are in text format, matching what verbose mode writes with
	 * toString.
	 */
	public static boolean readFromFile = false;
	public static String tripUpdateFileName = "tripUpdate.txt";
	public static String vehicleUpdateFileName = "vehicleUpdate.txt";
	/**
	 * These switches are global, not per feed. startLoader clears one when its feed has no entry
	 * in that table, and nothing in this class sets it back, so one unsupported feed disables that
	 * feed type for every later call.
	 */
	public static boolean tripUpdatesEnabled = true;
	public static boolean vehiclePositionsEnabled = true;
	
	private final static String userAgent = "Mozilla/5.0";
	
	public boolean ready = false;
	boolean stopped = false;
	
	//vehicles at this stop
	private static HashMap stopVehicles = new HashMap();
	
	private static HashMap routeCache = new HashMap();
	/**
	 * Guards every read and write of the four feed caches below, which the loader methods fill and
	 * the polling getters read, possibly on different threads.
	 */
	private static Object cacheLock = new Object();
	/**
	 * Latest parsed protobuf message per three-letter feed name. A failed download or parse throws
	 * before the put, so the previous entry stays in place.
	 */
	private static HashMap tripFeedCache = new HashMap();
	private static HashMap vehicleFeedCache = new HashMap();
	/**
	 * Latest parsed JSON per feed name. A null stored here after a failed trip stream read looks
	 * the same as a missing entry to the getters, which keep polling.
	 */
	private static HashMap tripJsonCache = new HashMap();
	private static HashMap vehicleJsonCache = new HashMap();
	
	/**
	 * True once startLoader has started a background loader. While false, each getter downloads
	 * the feed on the calling thread before polling the cache.
	 */
	private static boolean feedsLoading = false;
	
	/**
	 * Maps a feed name to its '@'-separated key list. parseApiKeys rebuilds it from apiKey on
	 * every pickRandomApiKey call.
	 */
	public static HashMap apiKeys = new HashMap();
	/**
	 * Maps a route id to a map of trip id to direction string; getTripDirections fills it.
	 * tripDirectionCacheTime holds when each entry was stored, and entries are reused for two
	 * hours.
	 */
	public static HashMap tripDirectionCache = new HashMap();
	static HashMap tripDirectionCacheTime = new HashMap();
	
	//feed:key@key@...
	public static String apiKey;
	/**
	 * Builds the default apiKey string in the feed:key@key form that parseApiKeys expects: one
	 * feed with five '@'-separated keys for pickRandomApiKey to choose from.
	 */
	static
	{
		StringBuilder sb = new StringBuilder();
		sb.append("dbn:");
		sb.append("YOUR_DBN_API_KEY_1");
		sb.append("@");
		sb.append("YOUR_DBN_API_KEY_2");
		sb.append("@");
		sb.append("YOUR_DBN_API_KEY_3");
		sb.append("@");
		sb.append("YOUR_DBN_API_KEY_4");
		sb.append("@");
		sb.append("YOUR_DBN_API_KEY_5");
		apiKey = sb.toString();
	}
	
	//feed name, type@url[@method[@header:value...]], utc offset or option
	public static String tripUpdateFeeds[] = {
		"aus","1@https://data.texas.gov/download/rmk2-acnw/application%2Foctet-stream","-5",
		"ata","1@http://onebusaway.gatech.edu:8080/trip-updates","-4",
		"mtr","2@https://api.stm.info/pub/od/gtfs-rt/ic/v1/tripUpdates@POST@apikey:YOUR_STM_API_KEY","-4",
		"pt2","1@http://developer.trimet.org/ws/V1/TripUpdate?appID=YOUR_TRIMET_APP_ID",
		"usedelay",
		"hou","2@https://api.ridemetro.org/GtfsRealtime/TripUpdates@GET@Ocp-Apim-Subscription-Key:YOUR_RIDEMETRO_API_KEY","-5",
		"wel","2@https://api.opendata.metlink.org.nz/v1/gtfs-rt/tripupdates@GET@x-api-key:YOUR_METLINK_API_KEY","13",
		"vcv","2@https://gtfs.translink.ca/v2/gtfsrealtime?apikey=YOUR_TRANSLINK_API_KEY@GET","-7",
		"bos","2@https://cdn.mbta.com/realtime/TripUpdates.pb@GET","-4",
		"den","2@https://www.rtd-denver.com/files/gtfs-rt/TripUpdate.pb@GET","-6",
		"twc","2@https://svc.metrotransit.org/mtgtfs/tripupdates.pb@GET","-5",
		"wd2","2@https://api.wmata.com/gtfs/bus-gtfsrt-tripupdates.pb@GET@api_key:YOUR_WMATA_API_KEY","-4",
		"wt2","2@https://api.wmata.com/gtfs/rail-gtfsrt-tripupdates.pb@GET@api_key:YOUR_WMATA_API_KEY","-4",
		"yrt","2@http://rtu.york.ca/gtfsrealtime/TripUpdates@GET","-4",
		"sde","2@https://realtime.sdmts.com/api/api/gtfs_realtime/trip-updates-for-agency/MTS.pb?key=YOUR_SDMTS_API_KEY@GET","-7",
		"mmi","2@https://api.goswift.ly/real-time/miami/gtfs-rt-trip-updates@GET@Authorization:YOUR_SWIFTLY_API_KEY","-4",
		"rom","2@https://dati.comune.roma.it/catalog/dataset/a7dadb4a-66ae-4eff-8ded-a102064702ba/resource/bf7577b5-ed26-4f50-a590-38b8ed4d2827/download/rome_trip_updates.pb@GET","2", 
		"dbn","2@https://api.nationaltransport.ie/gtfsrtest/?format=json@GET@x-api-key:YOUR_DBN_API_KEY_2","1",
		"pho","1@https://app.mecatran.com/utw/ws/gtfsfeed/realtime/valleymetro?apiKey=YOUR_MECATRAN_API_KEY","-7",
	};

	//feed name, type@url[@method[@header:value...]], "id" if the vehicle id field is used
	public static String vehiclePositionFeeds[] = {
		"aus","1@https://data.texas.gov/download/eiei-9rpf/application%2Foctet-stream",null,
		"ata","1@http://onebusaway.gatech.edu:8080/trip-updates",null,
		"mtr","2@https://api.stm.info/pub/od/gtfs-rt/ic/v1/vehiclePositions@POST@apikey:YOUR_STM_API_KEY",null,
		"pt2","1@http://developer.trimet.org/ws/V1/VehiclePositions?appID=YOUR_TRIMET_APP_ID",
		"id",
		"nyc","1@http://gtfsrt.prod.obanyc.com/vehiclePositions?key=YOUR_MTA_BUSTIME_KEY",null,
		"wel","2@https://api.opendata.metlink.org.nz/v1/gtfs-rt/vehiclepositions@GET@x-api-key:YOUR_METLINK_API_KEY",null,
		"vcv","2@https://gtfs.translink.ca/v2/gtfsposition?apikey=YOUR_TRANSLINK_API_KEY@GET",null,
		"bos","2@https://cdn.mbta.com/realtime/VehiclePositions.pb@GET",null,
		"den","2@https://www.rtd-denver.com/files/gtfs-rt/VehiclePosition.pb@GET",null,
		"twc","2@https://svc.metrotransit.org/mtgtfs/vehiclepositions.pb@GET",null,
		"wd2","2@https://api.wmata.com/gtfs/bus-gtfsrt-vehiclepositions.pb@GET@api_key:YOUR_WMATA_API_KEY",null,
		"wt2","2@https://api.wmata.com/gtfs/rail-gtfsrt-vehiclepositions.pb@GET@api_key:YOUR_WMATA_API_KEY",null,
		"yrt","2@http://rtu.york.ca/gtfsrealtime/VehiclePositions@GET",
		"id",
		"sde","2@https://realtime.sdmts.com/api/api/gtfs_realtime/vehicle-positions-for-agency/MTS.pb?key=YOUR_SDMTS_API_KEY@GET",
		"id",
		"mmi","2@https://api.goswift.ly/real-time/miami/gtfs-rt-vehicle-positions@GET@Authorization:YOUR_SWIFTLY_API_KEY",null,
		"rom","2@https://dati.comune.roma.it/catalog/dataset/a7dadb4a-66ae-4eff-8ded-a102064702ba/resource/d2b123d6-8d2d-4dee-9792-f535df3dc166/download/rome_vehicle_positions.pb@GET",null,
		"pho","1@https://app.mecatran.com/utw/ws/gtfsfeed/vehicles/valleymetro?apiKey=YOUR_MECATRAN_API_KEY",
		"id"
	};
	
	/**
	 * Clears feedsLoading, so later getter calls go back to loading feeds on the calling thread,
	 * and sets this instance's stopped flag.
	 */
	public void stopLoading()
	{
		try
		{
			stopped = true;
			feedsLoading = false;
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Checks the feed against both tables by prefix match, e.g. "bos230" matches the "bos" entry,
	 * and clears the global flag of any table that lacks it. Then it starts a FeedLoaderThread for
	 * this instance and marks feeds as loading.
	 */
	public void startLoader(String feedPrefix,int utcOffset)
	{
		//tripUpdates not supported for this feed
		int index = 0;
		boolean bFound = false;
		// Stepping by 3 visits only the name slot of each triple, so the null option slots are
		// never touched.
		while(index < GtfsRealtimeLoader.tripUpdateFeeds.length)
		{
			if(feedPrefix.startsWith(GtfsRealtimeLoader.tripUpdateFeeds[index]))
			{
				bFound = true;
				break;
			}
			index += 3;
		}
		if(bFound == false)
			GtfsRealtimeLoader.tripUpdatesEnabled = false;
		
		//vehicle positions not supported for this feed
		index = 0;
		bFound = false;
		while(index < GtfsRealtimeLoader.vehiclePositionFeeds.length)
		{
			if(feedPrefix.startsWith(GtfsRealtimeLoader.vehiclePositionFeeds[index]))
			{
				bFound = true;
				break;
			}
			index += 3;
		}
		if(bFound == false)
			GtfsRealtimeLoader.vehiclePositionsEnabled = false;
		
		FeedLoaderThread loaderThread = new FeedLoaderThread(this,feedPrefix,utcOffset);
		loaderThread.start();
		feedsLoading = true;
	}
	
	/**
	 * Loads the vehicle-position feed named by the first three characters of prefix and stores it
	 * in the matching cache. Errors are printed rather than thrown. An opened stream is closed at
	 * the end; the early returns happen only when no stream was opened.
	 */
	public void loadVehiclePositionFeed(String prefix)
	{
	    GtfsRealtime.FeedMessage feed = null;
		
	    InputStream is = null;
		try
		{
			long start = System.currentTimeMillis();
			
			// Only the first three characters form the cache key, so "bos" and "bos123" store
			// under the same entry.
			String feedName = prefix.substring(0,3);
			
			// This JSON branch downloads even when readFromFile is set; in verbose mode only its
			// raw text is saved.
			if(isJsonFeed(prefix))
			{
				is = openVehiclePositionStream(prefix);
				if(is == null)
					return;
				
				String retStr = readStream(is);
				if(verbose && readFromFile == false && retStr != null)
					FileUtil.writeFile(vehicleUpdateFileName+feedName,retStr);
				// new JSONObject throws on a null or malformed body, which skips the cache update
				// and keeps the previous entry.
				JSONObject jsonResp = new JSONObject(retStr);
				
			    synchronized(cacheLock)  
			    {  
			    	vehicleJsonCache.put(feedName,jsonResp);
			    }
			}
			else
			{
				if(readFromFile)
				{
					String retStr = FileUtil.read(vehicleUpdateFileName+feedName,"UTF-8");
					GtfsRealtime.FeedMessage.Builder builder = GtfsRealtime.FeedMessage.newBuilder();
					// The file holds text-format protobuf as written by feed.toString() in verbose
					// mode, so it is parsed with TextFormat rather than parseFrom.
					TextFormat.getParser().merge(retStr, builder);
					feed = builder.build();
				}
				else
				{
					is = openVehiclePositionStream(prefix);
					if(is == null)
						return;
					
					// Binary protobuf is parsed straight from the HTTP stream.
					feed = GtfsRealtime.FeedMessage.parseFrom(is);
				}
				
				if(verbose && readFromFile == false && feed != null)
					FileUtil.writeFile(vehicleUpdateFileName+feedName,feed.toString());
				
				long end = System.currentTimeMillis();
				if(verbose)
					System.out.println("Getting feed: " + (end-start));
				
			    synchronized(cacheLock)  
			    {  
					vehicleFeedCache.put(feedName,feed);
			    }
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if(is != null)
		{
			try
			{
				is.close();
			}
			catch(Exception e){}
		}
	}
		
	/**
	 * Same flow as loadVehiclePositionFeed, but for trip updates. Here the JSON branch also
	 * honours readFromFile, and it stores null when the body could not be read.
	 */
	public void loadTripUpdateFeed(String prefix)
	{
	    GtfsRealtime.FeedMessage feed = null;

	    InputStream is = null;
		try
		{
			long start = System.currentTimeMillis();
			
			String feedName = prefix.substring(0,3);
			
			if(isJsonFeed(prefix))
			{
				JSONObject jsonResp = null;
				if(readFromFile)
				{
					String retStr = FileUtil.read(tripUpdateFileName+feedName,"UTF-8");
					jsonResp = new JSONObject(retStr);
				}
				else
				{
					is = openTripUpdateStream(prefix);
					if(is == null)
						return;
					
					String retStr = readStream(is);
					if(verbose && readFromFile == false && retStr != null)
						FileUtil.writeFile(tripUpdateFileName+feedName,retStr);
					// readStream returns null on any read error; jsonResp then stays null, and
					// null is what gets cached.
					if(retStr != null)
						jsonResp = new JSONObject(retStr);
				}
				
			    synchronized(cacheLock)  
			    {  
			    	tripJsonCache.put(feedName,jsonResp);
			    }
			}
			else
			{
				if(readFromFile)
				{
					String retStr = FileUtil.read(tripUpdateFileName+feedName,"UTF-8");
					GtfsRealtime.FeedMessage.Builder builder = GtfsRealtime.FeedMessage.newBuilder();
					TextFormat.getParser().merge(retStr, builder);
					feed = builder.build();
				}
				else
				{
					is = openTripUpdateStream(prefix);
					if(is == null)
						return;
					
					feed = GtfsRealtime.FeedMessage.parseFrom(is);
				}
				
				if(verbose && readFromFile == false && feed != null)
					FileUtil.writeFile(tripUpdateFileName+feedName,feed.toString());
				
				long end = System.currentTimeMillis();
				if(verbose)
					System.out.println("Getting feed: " + (end-start));
				
			    synchronized(cacheLock)  
			    {  
					tripFeedCache.put(feedName,feed);
			    }
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if(is != null)
		{
			try
			{
				is.close();
			}
			catch(Exception e){}
		}
	}

	/**
	 * Replaces the feed:key@key,... string. The change takes effect on the next key pick because
	 * keys are reparsed each time. apiKeys is never cleared, so entries for feeds missing from the
	 * new string remain.
	 */
	public static void setApiKey(String apiKey)
	{
		GtfsRealtimeLoader.apiKey = apiKey;
	}

	/**
	 * Test
	 * @param args
	 */
	public static void main(String[] args)
	{
		// Manual test driver: fetches directions for two trip names, runs the smoke test, then
		// prints arrivals and stopVehicles for one route using the offset from the trip-update
		// table.
		fetchTripDirections(new HashMap(),"bos230","48709789x,48709789");
		runSmokeTest();
		
		verbose = true;
		
		String feedId = "vcv119";
		
		/*Get UTC offset*/
		int utcOffset = getUtcOffset(feedId);
		HashMap arrivalTimes = getVehicleArrivalTimes(feedId,stopVehicles,utcOffset,null);
		System.out.println(arrivalTimes);
		System.out.println(stopVehicles);
	}
	
	/**
	 * Creates a loader instance only so stopLoading can be called at the end. No loader thread is
	 * started here, so every getter call in the loop downloads its feed synchronously.
	 */
	public static void runSmokeTest()
	{
		GtfsRealtimeLoader loader = new GtfsRealtimeLoader();
		verbose = true;
		ReadBusInfoDB.initialize("citydb/busphonex", "Zh_tw");
		ArrayList allBusLocs = getBusLocations("pho75");
		System.out.println(allBusLocs);
		int utcOffset = getUtcOffset("pho75");
		// Repeats the arrival and stop-vehicle queries 100 times, each one downloading the feeds
		// afresh.
		for(int i = 0; i < 100; i++)
		{
			verbose = true;
			HashMap extraVehicles = new HashMap();
			HashMap arrivalTimes = getVehicleArrivalTimes("pho75",stopVehicles,utcOffset,null);
			System.out.println(arrivalTimes);
			if(extraVehicles.size() > 0)
				System.out.println(extraVehicles);
			HashMap vehicles = getStopVehicles("pho75");
			System.out.println(vehicles);
		}
		loader.stopLoading();
	}
	
	//returns the type ("1" or "2") of the feed entry
	public static String getFeedType(String[] feeds,String feedPrefix)
	{
		try
		{
			// Returns the type before the first '@' of the first triple whose name equals the
			// first three characters, e.g. "2" for "bos123". It returns null when no triple
			// matches, when feedPrefix is shorter than three characters, or on any error.
			String feedName = feedPrefix.substring(0, 3);
			for(int index = 0; index < feeds.length; index += 3)
			{
				if(feeds[index].equals(feedName))
				{
					return feeds[index+1].split("@")[0];
				}
			}
			return null;
		}
		catch(Exception e)
		{}
		return null;
	}
	
	/**
	 * Opens the feed of the first table entry whose name equals the first three characters of
	 * feedPrefix. Type 1 uses URL.openStream with no headers. Type 2 opens a connection with the
	 * method from the third field, a User-Agent and any header:value fields. It returns null when
	 * nothing matches, the type is unknown or any step throws; the caller must close the stream.
	 */
	public static InputStream openFeedStream(String[] feeds,String feedPrefix)
	{
		InputStream is = null;
		try
		{
			String feedName = feedPrefix.substring(0, 3);
			for(int index = 0; index < feeds.length; index += 3)
			{
				if(feeds[index].equals(feedName))
				{
					String[] parts = feeds[index+1].split("@");
					if(parts[0].equals("1"))
					{
						// Any key= or appID= query value is replaced by a randomly chosen
						// configured key when the feed has keys.
						parts[1] = applyApiKey(feedName,parts[1]);
						
						URL url =new URL(parts[1]);
						is = url.openStream();
						return is;
					}
					else
					if(parts[0].equals("2"))
					{
						parts[1] = applyApiKey(feedName,parts[1]);
						
						URL url =new URL(parts[1]);
						HttpsURLConnection con = null;
						HttpURLConnection con2 = null;
						
						boolean https = false;
						// HTTPS URLs need the HttpsURLConnection cast; plain http ones use
						// HttpURLConnection, and the https flag picks the right object for the
						// header and stream calls below.
						if(parts[1].startsWith("https:"))
						{
							https = true;
							con = (HttpsURLConnection) url.openConnection();
							//add request header
							con.setRequestMethod(parts[2]);
							con.setRequestProperty("User-Agent", userAgent);
						}
						else
						{
							con2 = (HttpURLConnection) url.openConnection();
							//add request header
							con2.setRequestMethod(parts[2]);
							con2.setRequestProperty("User-Agent", userAgent);
						}
						
						//read custom headers
						for(int i = 3; i < parts.length; i++)
						{
							// Header fields are split on ':' into name and value. A name
							// containing "key" or "authorization", in any case, gets a random
							// configured key in place of the table value when one exists.
							String[] parts2 = parts[i].split(":");
							String val = parts2[1];
							if(parts2[0].toLowerCase().contains("key") ||
								parts2[0].toLowerCase().contains("authorization"))
							{
								String newVal = pickRandomApiKey(feedName);
								if(newVal != null)
									val = newVal;
							}
							if(https)
								con.setRequestProperty(parts2[0], val);
							else
								con2.setRequestProperty(parts2[0], val);
						}
				 
						// getInputStream sends the request. An error status of 400 or more throws,
						// and the catch below turns that into a null result.
						if(https)
							is = con.getInputStream();
						else
							is = con2.getInputStream();
					}
					// Only the first matching entry is tried, even if the open failed.
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return is;
	}
	
	
	/**
	 * Returns null without any network access while trip updates are disabled globally.
	 */
	public static InputStream openTripUpdateStream(String feedPrefix)
	{
		InputStream is = null;
		if(tripUpdatesEnabled == false)
			return is;
		
		is = openFeedStream(tripUpdateFeeds,feedPrefix);
		
		return is;
	}
	
	/**
	 * Returns the cached JSON trip-update message for a three-letter feed name. If no background
	 * loader runs, it first loads the feed synchronously. It then polls the cache every 250 ms for
	 * up to waitTimeMax ms, so 2000 gives eight sleeps. feedPrefix must equal a table name
	 * exactly, so a full route id returns null. Timeout, interruption and errors also give null.
	 */
	public static JSONObject getTripUpdateJson(String feedPrefix, int waitTimeMax)
	{
	    JSONObject msg = null;
		
		try
		{
			if(tripUpdatesEnabled == false)
				return msg;
			
			//feed not supported for this feed
			int index = 0;
			boolean bFound = false;
			while(index < tripUpdateFeeds.length)
			{
				if(feedPrefix.equals(tripUpdateFeeds[index]))
				{
					bFound = true;
					break;
				}
				index += 3;
			}
			if(bFound == false)
				return msg;
			
			//Load feed now if no loader is running
			if(feedsLoading == false)
			{
				GtfsRealtimeLoader gtfs = new GtfsRealtimeLoader();
				// The loader keys only on the first three characters, so the appended suffix
				// leaves the cache key equal to feedPrefix.
				gtfs.loadTripUpdateFeed(feedPrefix+"123");
			}
			
			//Wait for feed
			int sleepPeriod = 250;
			int runTime = 0;
			// A cached entry from an earlier load is returned at once, however old it is.
			while(runTime < waitTimeMax)
			{
			    synchronized(cacheLock)  
			    {  
					msg = (JSONObject)tripJsonCache.get(feedPrefix);
					if(msg != null)
						break;
			    }

				try
				{
					Thread.sleep(sleepPeriod);
					runTime += sleepPeriod;
				}
				catch(Exception e)
				{
					break;
				}
			}
		}
		catch(Exception e)
		{
			
		}

		return msg;
	}

	/**
	 * Protobuf counterpart of getTripUpdateJson, with the same exact-name lookup, synchronous-load
	 * and polling rules, reading tripFeedCache.
	 */
	public static GtfsRealtime.FeedMessage getTripUpdateFeed(String feedPrefix, int waitTimeMax)
	{
	    GtfsRealtime.FeedMessage feed = null;
		
		try
		{
			if(tripUpdatesEnabled == false)
				return feed;
			
			//feed not supported for this feed
			int index = 0;
			boolean bFound = false;
			while(index < tripUpdateFeeds.length)
			{
				if(feedPrefix.equals(tripUpdateFeeds[index]))
				{
					bFound = true;
					break;
				}
				index += 3;
			}
			if(bFound == false)
				return feed;
			
			//Load feed now if no loader is running
			if(feedsLoading == false)
			{
				GtfsRealtimeLoader gtfs = new GtfsRealtimeLoader();
				gtfs.loadTripUpdateFeed(feedPrefix+"123");
			}
			
			//Wait for feed
			int sleepPeriod = 250;
			int runTime = 0;
			// With waitTimeMax 0 or less the loop never runs, so null is returned even when the
			// cache already holds the feed.
			while(runTime < waitTimeMax)
			{
			    synchronized(cacheLock)  
			    {  
					feed = (GtfsRealtime.FeedMessage) tripFeedCache.get(feedPrefix);
					if(feed != null)
						break;
			    }
				
				try
				{
					Thread.sleep(sleepPeriod);
					runTime += sleepPeriod;
				}
				catch(Exception e)
				{
					break;
				}
			}
		}
		catch(Exception e)
		{
			
		}
	
		return feed;
	}
	
	/**
	 * Returns null without network access while vehicle positions are disabled; otherwise it
	 * delegates to openFeedStream with the vehicle table.
	 */
	public static InputStream openVehiclePositionStream(String feedPrefix)
	{
		if(vehiclePositionsEnabled == false)
			return null;
		
		InputStream is = null;
		is = openFeedStream(vehiclePositionFeeds,feedPrefix);
		return is;
	}

	/**
	 * For each of "key=" and "appID=" found in uri, drops everything from the marker onward and
	 * appends the marker plus a random key for feedName. Query parameters after the key are
	 * therefore lost: ".../x?key=A&f=1" becomes ".../x?key=K". "apikey=" also matches "key=". With
	 * no keys configured for the feed, the URI is returned unchanged.
	 */
	public static String applyApiKey(String feedName,String uri)
	{
		try
		{
			String [] includes = {"key=","appID="};
			for(int i = 0 ; i < includes.length; i++)
			{
				if(uri.contains(includes[i]))
				{
					int keyPos = uri.indexOf(includes[i]);
					if(keyPos < 0)
						continue;
					String str = uri.substring(0, keyPos);
					String str2 = pickRandomApiKey(feedName);
					if(str2 != null)
						uri = str + includes[i] + str2;
				}
			}
		}
		catch(Exception e)
		{}
		
		return uri;
	}
	
	/**
	 * Reads the third field of the feed's trip-update triple as whole hours, e.g. "-5" gives -5.
	 * It returns 0 when the feed has no trip-update entry, when feedPrefix is shorter than three
	 * characters, or when the field is not a number, such as "usedelay".
	 */
	public static int getUtcOffset(String feedPrefix)
	{
	    int utcOffset = 0;
		
		try
		{
			String feedName = feedPrefix.substring(0,3);

			int index = 0;
			while(index < tripUpdateFeeds.length)
			{
				if(feedName.equals(tripUpdateFeeds[index]))
				{
					utcOffset = Integer.parseInt(tripUpdateFeeds[index+2]);
					break;
				}
				index += 3;
			}

		}
		catch(Exception e)
		{
					
		}

		return utcOffset;
	}

	/**
	 * Builds a map from trip id to (stop key to arrival) for one route id, which is the feed name
	 * plus the route. JSON feeds and feeds flagged "usedelay" go to their own methods; the others
	 * use absolute times from the protobuf trip-update feed. An arrival under 60 minutes is stored
	 * as a minute count, otherwise as local "HH:mm", and past arrivals are dropped.
	 * directionLookup, when given, supplies directions and admits trips that have no route id.
	 */
	public static HashMap getVehicleArrivalTimes(String routeid,HashMap stopVehicles,int utcOffset,HashMap directionLookup)
	{
		HashMap arrivalTimes = new HashMap();
		
		// The route part after the three-letter feed name, with the fixed agency prefix in the
		// replace call removed.
		String busRouteId = routeid.substring(3).replace("MTA NYCT_","");
		String feedName = routeid.substring(0,3);
		
		//decide format
		if(isJsonFeed(routeid))
		{
			return getTripArrivalTimes(routeid,stopVehicles,utcOffset);
		}
		
		//Use delay
		if(usesDelayField(feedName))
		{
			return getTripUpdateArrivals(routeid,stopVehicles,utcOffset);
		}
		
		try
		{	    
			int waitTimeMax = 2000;
			
			if(verbose) //-v
			{
				waitTimeMax = 10000;
			}
	
			//Get messages
			GtfsRealtime.FeedMessage feed = getTripUpdateFeed(routeid.substring(0, 3),waitTimeMax);
			if(feed == null)
				return arrivalTimes;
			
			//epoch start for time conversion
		    SimpleDateFormat format = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
		    // Parsing the epoch text in the JVM's default zone gives minus that zone's offset in
		    // ms. Adding it below cancels the zone, so format() prints the clock time at
		    // utcOffset.
		    Date start = format.parse("1970 01 01 00:00:00");
		    
		    GtfsRealtime.FeedHeader header = feed.getHeader();
		    // Feed offset in seconds, e.g. -5 hours gives -18000.
		    long offset = utcOffset * 60 * 60;
		    
		    // Minutes until arrival are measured from each trip's timestamp, or from this header
		    // time when the trip has none, never from the local clock.
		    long currentTime = header.getTimestamp(); //use unadjusted for consistency
		    
			boolean addedVehicleCheck = false;
			Iterator<GtfsRealtime.FeedEntity> it = feed.getEntityList().iterator();
			while (it.hasNext()) 
			{
				try
				{
					GtfsRealtime.FeedEntity entity = it.next();
					if (entity.hasTripUpdate()) 
					{
						
						GtfsRealtime.TripUpdate tripUpdate = entity.getTripUpdate();
						
						long timestamp = tripUpdate.getTimestamp();
						if(timestamp == 0)//if not provided
							timestamp = currentTime; //use feed time;
						
						GtfsRealtime.TripDescriptor td = tripUpdate.getTrip();
						// Trips with no route id are kept only when directionLookup is given and
						// contains them; all other trips must match the route id exactly.
						String routeName = td.getRouteId();
						String tripId = td.getTripId();
						
						//no route id in feed: only keep trips we know
						if(directionLookup != null && routeName.isEmpty())
						{
							if(directionLookup.containsKey(tripId) == false)
								continue;
						}
						else
						{
							// For this feed only the route part before the first '_' is compared,
							// e.g. "15_A" compares as "15". Reassigning is harmless on later
							// entities because no '_' is left.
							if(feedName.equals("den"))
								busRouteId = busRouteId.split("_")[0];
							if(routeName.equals(busRouteId) == false)
								continue;
						}
						
						//Get trip direction
						String direction = "0";
						// Direction comes from the descriptor first, then from directionLookup,
						// then defaults to "0". A lookup miss returns null, which is reset to "0"
						// below.
						if(td.hasDirectionId())
						{
						    direction = String.valueOf(td.getDirectionId());
						}
						else
						if(directionLookup != null)
						{
							direction = (String)directionLookup.get(tripId);
						}
						if(direction == null)
							direction = "0";
						
						//Get vehicle id
						String vehId = "";
						try
						{
							GtfsRealtime.VehicleDescriptor vd = tripUpdate.getVehicle();
							// Feeds whose vehicle-table option is "id" take the vehicle id when
							// present. Otherwise the label is used, and with neither vehId stays
							// empty.
							if(usesVehicleIdField(feedName) == true && vd.hasId())
								vehId = vd.getId();
							else
							if(vd.hasLabel())
								vehId = vd.getLabel();
						}
						catch(Exception e2)
						{
							vehId = "";
						}
						
						if(verbose)
							System.out.println("TripId: " + tripId + ", Vehicle: " + vehId);
						
						// If any trip lacks a vehicle id, stopVehicles is cleared at the end,
						// discarding every vehicle added during this pass.
						if(vehId.isEmpty())
							addedVehicleCheck = true;
						
						int seq = 0;
						for(int i = 0; i < tripUpdate.getStopTimeUpdateCount();i++)
						{
							GtfsRealtime.TripUpdate.StopTimeUpdate stopUpdate = tripUpdate.getStopTimeUpdate(i);
							String stopId = stopUpdate.getStopId();
							int stopSeq = stopUpdate.getStopSequence();
							
							//get arrival
							long arrTime = stopUpdate.getArrival().getTime();
							// Arrival time falls back to departure time; a stop where both are 0
							// is skipped.
							if(arrTime == 0)
							{
							    arrTime = stopUpdate.getDeparture().getTime();
							}
							
							if(arrTime == 0)
							    continue;
							
							// Seconds from the trip timestamp to the arrival, e.g. 1000 s.
							int arrivalInSecs = (int) (arrTime - timestamp); 
							try
							{
								// Integer division gives 16 minutes for 1000 s. It truncates
								// toward zero, so an arrival 59 s in the past still yields 0 and
								// is kept; only results of 0 or more are stored.
								int arrivalInMins = arrivalInSecs/60;
								String arrivalTime = "";
								
								// Worked example: arrTime 3600 (01:00 UTC) with utcOffset -5 gives
								// 3600 - 18000 = -14400 s, which format() prints as 20:00.
								// Characters 11 to 16 of "yyyy MM dd HH:mm:ss" are the HH:mm part.
								long localTime = arrTime + offset; //apply offset
								localTime *= 1000;
								localTime += start.getTime();
								arrivalTime = format.format(new Date(localTime));
								arrivalTime = arrivalTime.substring(11,16);
										
							    //store
								if(arrivalInMins >= 0)
								{
								    if(arrivalInMins >= 0 && arrivalInMins < 60)
								    	arrivalTime = String.valueOf(arrivalInMins);
								    
								    // The stop key is stopId_direction, e.g. "1234_0"; the nyc
								    // feed adds a fixed prefix. stopVehicles keys also put the
								    // feed name in front, and only the first stored stop of a trip
								    // (seq 0) receives its vehicle.
								    String key = stopId+"_"+direction;
									if(feedName.equals("nyc"))
										key = "MTA_" + stopId+"_"+direction;
									
									//the vehicle is put at the first upcoming stop only
								    if(seq == 0 && vehId.isEmpty() == false && stopVehicles != null)
								    {
										HashSet vehicles = (HashSet)stopVehicles.get(feedName+key);
										if(vehicles == null)
										{
											vehicles = new HashSet();
											vehicles.add(vehId);
											stopVehicles.put(feedName+key, vehicles);
										}
										else
										{
											vehicles.add(vehId);
										}
										if(verbose) System.out.println("Add veh: " + vehId);
								    }
		
									HashMap tripTimes = (HashMap)arrivalTimes.get(tripId);
									if(tripTimes == null)
									{
										tripTimes = new HashMap();
										tripTimes.put(key,arrivalTime);
									    arrivalTimes.put(tripId, tripTimes);
									}
									else
									{
										tripTimes.put(key,arrivalTime);
									}
									
									seq++;
								}
							}
							catch(Exception e2)
							{
								// A formatting failure still advances seq, so the trip's vehicle
								// is then not placed at any later stop.
								seq++;
							}
						}
					}
				}
				catch(Exception ee)
				{
				}
			}
			
			if(addedVehicleCheck)
				stopVehicles.clear();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(verbose)
			System.out.println(arrivalTimes.keySet());
		
		return arrivalTimes;
	}

	/**
	 * Parses "feed:key@key,feed2:key" into apiKeys, one entry per comma-separated item. Items
	 * without exactly one ':' are ignored, and existing entries are kept unless overwritten. A
	 * null string throws, and the exception is swallowed.
	 */
	public static void parseApiKeys(String str)
	{
		try
		{
			String[] parts = str.split(",");
			for(int i = 0; i < parts.length; i++)
			{
				String[] parts2 = parts[i].split(":");
				if(parts2.length == 2)
				{
					apiKeys.put(parts2[0], parts2[1]);
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Computes delay-based arrivals for feeds flagged "usedelay". It collects per-stop delays for
	 * trips known to getTripDirections, then fetches the scheduled stop times of those trips from
	 * the server. The schedule is shifted from each reported stop onward, and each result becomes
	 * minutes from now or a clock time. Returns trip id to (stopId_firstField to value); an error
	 * keeps the trips added so far.
	 */
	public static HashMap getTripUpdateArrivals(String routeid,HashMap stopVehicles,int utcOffset)
	{
		HashMap arrivalTimes = new HashMap();
		
	    String feedName = routeid.substring(0,3);
		
		try
		{	    
			HashMap tripList = getTripDirections(routeid);
			
			int waitTimeMax = 2000;
			
			if(verbose) //-v
			{
				waitTimeMax = 10000;
			}
	
			//Get messages
			GtfsRealtime.FeedMessage feed = getTripUpdateFeed(routeid.substring(0, 3),waitTimeMax);
			if(feed == null)
				return arrivalTimes;
			
			ArrayList tripSet = new ArrayList();
			HashMap masterList = new HashMap();
			Iterator<GtfsRealtime.FeedEntity> it = feed.getEntityList().iterator();
			while (it.hasNext()) 
			{
				try
				{
					GtfsRealtime.FeedEntity entity = it.next();
					GtfsRealtime.TripUpdate tripUpdate = entity.getTripUpdate();
					
					//we don't know this trip
					String tripId = tripUpdate.getTrip().getTripId();
					// Trips missing from the server's direction list for this route are skipped.
					// That list is the only route filter in this method.
					if(!tripList.containsKey(tripId))
						continue;
					
					//Get vehicle id
					String vehId = "";
					try
					{
						if(tripUpdate.hasVehicle())
							vehId = tripUpdate.getVehicle().getId();
					}
					catch(Exception e2)
					{
						vehId = "";
					}
					
					//collect the delay of each stop
					for(int i = 0; i < tripUpdate.getStopTimeUpdateCount(); i++)
					{
						GtfsRealtime.TripUpdate.StopTimeUpdate stopUpdate = tripUpdate.getStopTimeUpdate(i);
						String stopId = stopUpdate.getStopId();
						// A stop update with no stop id is keyed "SEQ<n>" from its stop sequence,
						// e.g. "SEQ5". With neither, the id stays empty.
						if(stopId.isEmpty())
						{
							if(stopUpdate.hasStopSequence())
								stopId = "SEQ" + stopUpdate.getStopSequence();
						}
						
						//get arrival, else departure
						GtfsRealtime.TripUpdate.StopTimeEvent stopEvent = null;
						if(stopUpdate.hasArrival())
							stopEvent = stopUpdate.getArrival();
						else
						if(stopUpdate.hasDeparture())
						   stopEvent = stopUpdate.getDeparture();
						else
							continue;
						// Delay in seconds, taken from the arrival event or else the departure
						// event; updates with neither are skipped above.
						int delay = stopEvent.getDelay();
						
						//track tripid
						tripSet.add(tripId);

						String key = tripId;
						ArrayList allDelays = (ArrayList)masterList.get(key);
						if(allDelays == null)
						{
						    allDelays = new ArrayList();
							// Stored as "stopId_delay_vehId", e.g. "1234_120_8021", and split on
							// '_' again later.
							allDelays.add(stopId+"_"+delay+"_"+vehId);
							masterList.put(key, allDelays);
						}
						else
						{
							allDelays.add(stopId+"_"+delay+"_"+vehId);
						}
					}
				}
				catch(Exception ee)
				{
				}
			}
			
			
			//Get stop_times info
			HashMap stopTimes = getTripStopTimes(routeid,tripSet);
			// Route and stop info are loaded only for verbose logging.
			ArrayList stopsInfo = null;
			if(verbose)
			{
				RouteInfo r = ReadBusInfoDB.getRouteInfo(routeid);
				if(r != null)
				{
					System.out.println(r.name + " " + r.routeId);
					stopsInfo = ReadStopInfo.getStopInfoByRouteId(routeid);
				}
			}
			
			// Only trips the server returned stop times for are processed, and of those only trips
			// with collected delays.
			Iterator<String> lit = stopTimes.keySet().iterator();
			while(lit.hasNext())
			{
			 	String tripId = lit.next();
			 	
			 	ArrayList allDelays = (ArrayList)masterList.get(tripId);
			 	if(allDelays == null)
			 		continue;
			 		
			 	//Create map for this trip
			 	HashMap tripStops = new HashMap();
			 	HashMap stopTimes2 = new HashMap();
			 	
			    //add stop times
			    Iterator it2 = allDelays.iterator();
			    while (it2.hasNext())
			    {
			    	String pair = (String)it2.next();
			    	String[] parts = pair.split("_");
			    	
			    	//get delay
			    	String stopId = parts[0];
			    	Integer delay = Integer.parseInt(parts[1]);
			    	
			    	//get vehid
			    	String vehId = "";
					if(parts.length > 2)
						vehId = parts[2];
					
					//stop seq is first, then the stop times
					String delayData = (String)stopTimes.get(tripId);
					// Server line format: a first field, a comma, then '@'-separated entries whose
					// '*'-separated fields hold a time at index 1 and a stop id at index 2. The
					// key pairs the reported stop id with that first field.
					String[] timeParts = delayData.split(",");
					String stopSeq = timeParts[0];
					delayData = timeParts[1];
					
					
					String[] stopParts = delayData.split("@");
					
					String key = stopId + "_" + stopSeq;
										
					// Vehicles go into stopVehicles under feed name plus key for every reported
					// stop, except SEQ-keyed ones, which carry no real stop id.
					if(vehId.isEmpty() == false)
					{
						if(key.startsWith("SEQ") == false)//dont add invalid stops
						{	
							HashSet vehicles = (HashSet)stopVehicles.get(feedName+key);
							if(vehicles == null)
							{
								vehicles = new HashSet();
								vehicles.add(vehId);
								stopVehicles.put(feedName+key, vehicles);
							}
							else
							{
								vehicles.add(vehId);
							}
						}
					}
					
					if(verbose)
						System.out.println("Fill delay: trip: " + tripId + " , fromStop: " + key + " delay=" + delay + " " + delayData);
			 		
					// bAdd starts false for each delay entry and stays true once the reported stop
					// is reached. That stop and every later scheduled stop get the shifted time,
					// and later entries overwrite earlier ones for the stops they reach.
					boolean bAdd = false;
					//use this stop_time, estimate the following ones
			 		for(int i = 0; i < stopParts.length; i++)
			 		{
			 			//add delay
			 			String[] sparts = stopParts[i].split("\\*");
			 			String oldTime = sparts[1];
			 			// The delay is applied in whole minutes, truncated: 150 s adds 2.
			 			String newTime = TimeCalc.addMinutes(oldTime, delay/60);
			 			
			 			String stopKey = sparts[2] + "_" + stopSeq;
			 			
			 			if(key.equals(stopKey))
			 				bAdd = true;
			 			else
						if(key.startsWith("SEQ"))
						{
							//is our seq match? (special check for sequence)
							int seq = Integer.parseInt(key.split("_")[0].substring(3)); //number after SEQ
							// SEQ keys match by 1-based position in the schedule: SEQ3 matches the
							// third entry, where i is 2.
							if(seq == (i+1))
								bAdd = true;
						}
			 			
			 			if(bAdd)
			 			{
			 				//convert arrival time into new time
				 			stopTimes2.put(stopKey,newTime);

				 			if(verbose)
				 			{
				 				StopInfo stop = EstimateTimeInfo.findStopInfoByStopId(stopsInfo, feedName + stopKey);
				 				if(stop == null)
				 					System.err.println("Cant find stopid " + stopKey);
				 				else
				 					System.out.println(stop.sequenceNo + " " + stop.stopId + " " + stop.name() + ", " + oldTime + " -> " + newTime);
				 			}
			 			}
			 		}
			    }
			    
			    // Zone at utcOffset whole hours, e.g. -5 gives GMT-5.
			    TimeZone tz = TimeZone.getTimeZone("GMT+" + utcOffset);
				if(utcOffset < 0)
					tz = TimeZone.getTimeZone("GMT-" + (-utcOffset));
				
			    Set keys = stopTimes2.keySet();
			    if(verbose)
			    	System.out.println(keys);
			    for (final Iterator i = keys.iterator(); i.hasNext();)
				{
			    	String key = (String)i.next();
			    	String stopTime = (String)stopTimes2.get(key);
					
				    // Create a calendar object with the current time.
					Calendar aCalendar = Calendar.getInstance(tz);
				    Date aDate = new Date();
			
			        //read hours and minutes
					String curTime = "";
				    
				    // Hours 0 to 3 become 24 to 27, so just after midnight the clock compares with
				    // schedule times written past 24:00: 01:15 becomes 25:15. The default lenient
				    // parse rolls such hours into the next day for both strings alike.
				    int hour = aCalendar.get(Calendar.HOUR_OF_DAY);
				    if(hour <= 3)
				    	hour += 24;
					curTime = String.format("%02d",hour) + ":" + String.format("%02d",aCalendar.get(Calendar.MINUTE));
					
					//parse it
					String yearStr = String.format("%04d",(aDate.getYear() + 1900));
					String monthStr = String.format("%02d",(aDate.getMonth() + 1));
					String dayStr = String.format("%02d",aDate.getDate());
					String dateStr = yearStr + "/" + monthStr + "/" + dayStr;
					
					String timeStr1 = dateStr + " " + stopTime + ":00";
					String timeStr2 = dateStr + " " + curTime + ":00";
					SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					Date stopTimeObj = format2.parse(timeStr1);
					Date curTimeObj = format2.parse(timeStr2);
					
					// Differences of 0 to 59 are stored as a minute count, 60 and above as the
					// schedule clock string, and negative ones are dropped.
					int mins = DateDiff.minutesBetween(stopTimeObj, curTimeObj);
					
					if(mins >= 0 && mins < 60)
					{
						stopTime = String.valueOf(mins);
						tripStops.put(key, stopTime);
					}
					else
					if(mins >= 60)
					{
						tripStops.put(key, stopTime);
					}
					
					//print stops
					if(verbose)
					{
						StopInfo stop = EstimateTimeInfo.findStopInfoByStopId(stopsInfo, feedName + key);
						if(stop != null)
						{
							System.out.println(stop.sequenceNo + " " + key + " " + stop.name() + " -> " + mins);
						}
					}
				}
			    if(verbose)
			    	System.out.println("Put tripid: " + tripId);
			    
			    // A trip whose stops all fell outside that range still gets an entry with an empty
			    // map.
			    arrivalTimes.put(tripId,tripStops);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(verbose)
			System.out.println("Final tripset: " + arrivalTimes.keySet());
		
		return arrivalTimes;
	}
	
	/**
	 * Reads the whole stream into memory in 8 KB chunks until a read returns 0 or -1, then decodes
	 * it as UTF-8. It returns null on any error. The caller keeps ownership of the stream; only
	 * the internal buffer is closed here.
	 */
	public static String readStream(InputStream is)
	{
		String retStr = null;
		try
		{
			byte[] data;
			if(verbose)
				System.out.println("Downloading feed");
			{
			    ByteArrayOutputStream os = new ByteArrayOutputStream();
			    int nRead;
			    byte[] data2 = new byte[8192];
			    while ((nRead = is.read(data2)) > 0) 
				{
			        os.write(data2, 0, nRead);
			    }
			    data = os.toByteArray();
			    retStr = new String(data,"UTF-8");
				os.close();
				if(verbose)
					System.out.println("Downloading complete");
			}
		}
		catch(Exception e)
		{
			
		}
		return retStr;
	}
	
	/**
	 * Refreshes stopVehicles by running getBusLocations for the route, then returns the shared
	 * static map itself, which later calls clear and refill in place.
	 */
	public static HashMap getStopVehicles(String feedid)
	{
		getBusLocations(feedid);
		return stopVehicles;
	}

	/**
	 * Returns trip id to direction for a route id, reusing the cached map for two hours (7,200,000
	 * ms) and otherwise asking the server for "tripId,direction" lines. An empty result is cached
	 * too, so nothing is retried for two hours. A line without a comma throws, which skips caching
	 * and returns the map filled so far.
	 */
	public static HashMap getTripDirections(String feed)
	{
		HashMap tripList = new HashMap();
		try
		{
			Date updateTime = (Date)tripDirectionCacheTime.get(feed);
			if(updateTime != null)
			{
				Date curTime = new Date();
				if(curTime.getTime() - updateTime.getTime() < (60 * 60 * 2) * 1000L) //2 hour
				{
					HashMap data = (HashMap)tripDirectionCache.get(feed);
					if(data != null)
						return data;
					tripList = data;
				}
			}
			
			//get trips from cloud
			tripList = new HashMap();
			long startCs = System.currentTimeMillis();
			
			// The path is built by buildUrl from the server host and base path; gettripid=1 asks
			// for all trips of the route.
			String response = WebClient.download(buildUrl(ServerAddress.getHost() + WebClient.getBasePath() + "yy*getGTFSTripDirection" + WebClient.getPageSuffix()) + "?routeid="+feed+"&gettripid=1",500,2500);

			long endCs = System.currentTimeMillis();
			
			if(response != null)
			{	
				String[] lines = response.split("\n");
				for(int i = 0; i < lines.length; i++)
				{
					String[] parts = lines[i].split(",");
					tripList.put(parts[0], parts[1]);
				}
			}
		
			long endCs2 = System.currentTimeMillis();
			
			//Put in our cache
			tripDirectionCache.put(feed, tripList);
			tripDirectionCacheTime.put(feed, new Date());
			
			if(verbose)
			{
				System.out.println("Getting TRipDirection: " + (endCs-startCs) + " " + (endCs2-startCs));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return tripList;
	}

	/**
	 * JSON variant of getBusLocations. It reads entity[].vehicle objects and keeps only trips
	 * known to getTripDirections, with direction taken from that list or "0". Each BusLocationInfo
	 * gets speed "0.0" and the full route id. stopVehicles is cleared but not refilled, and an
	 * entity missing any required field is skipped.
	 */
	public static ArrayList getJsonBusLocations(String routeid)
	{
		//gets real-time Lat-Lon,speed,id from gtfs-realtime feeds
		ArrayList allBusLocs = new ArrayList();
		
		stopVehicles.clear();
		try
		{	    
			
			int waitTimeMax = 2000;
			
			if(verbose) //-v
			{
				waitTimeMax = 10000;
			}
	
			//Get messages
			JSONObject feed = getVehiclePositionJson(routeid.substring(0, 3),waitTimeMax);
			if(feed == null)
				return allBusLocs;

			HashMap tripList = getTripDirections(routeid);
			
			JSONArray entities = feed.getJSONArray("entity");
			for(int i = 0; i < entities.length(); i++)
			{
				try
				{
					JSONObject entity = entities.getJSONObject(i);
					
					JSONObject vehUpdate = entity.getJSONObject("vehicle");
					
					JSONObject tripUpdate = vehUpdate.getJSONObject("trip");
					
					String tripId = tripUpdate.getString("trip_id");
					
					//we don't know this trip
					if(!tripList.containsKey(tripId))
						continue;
					
					//Get location data
					double lat = vehUpdate.getJSONObject("position").getDouble("latitude");
					double lon = vehUpdate.getJSONObject("position").getDouble("longitude");
					double bearing = vehUpdate.getJSONObject("position").getDouble("bearing");
					
					String vehId = vehUpdate.getJSONObject("vehicle").getString("id");
					
					//Get trip direction
					int direction = 0;
					
					String str= (String)tripList.get(tripId);
					if(str == null)
						str = "0";
					direction = Integer.parseInt(str);
	
					try
					{
						BusLocationInfo p1 = new BusLocationInfo(vehId, lat,lon,direction,String.valueOf(0.0),String.valueOf((int) bearing),tripId);
						p1.routeId = routeid;
						allBusLocs.add(p1);
					}
					catch(Exception e2)
					{
						continue;
					}
				}
				catch(Exception ee)
				{
					
				}
			}
		}
			
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return allBusLocs;
	}
	
	/**
	 * Lists vehicle positions for a route id from the protobuf vehicle feed. As a side effect it
	 * rebuilds stopVehicles from each vehicle's stop id, or, lacking one, from the nearest stop in
	 * the right direction. A route id that is only the feed name, e.g. "bos", keeps every vehicle
	 * and leaves stopVehicles empty. JSON feeds go to getJsonBusLocations.
	 */
	public static ArrayList getBusLocations(String routeid)
	{
		//gets real-time Lat-Lon,speed,id from gtfs-realtime feeds
		ArrayList allBusLocs = new ArrayList();
		
		{
		    String feedName = routeid.substring(0,3);
		    String busRouteId = routeid.substring(3).replace("MTA NYCT_","");
		    
			// Cleared before any filtering, so on a failure callers see an empty map rather than
			// old vehicles.
			stopVehicles.clear();
			
			if(isJsonFeed(routeid))
			{
				return getJsonBusLocations(routeid);
			}
			
			try
			{	    
				int waitTimeMax = 2000;
				
				if(verbose) //-v
				{
					waitTimeMax = 10000;
				}
		
				HashMap tripList = null;
	
				//Get messages
				GtfsRealtime.FeedMessage feed = getVehiclePositionFeed(routeid.substring(0, 3),waitTimeMax);
				if(feed == null)
					return allBusLocs;
				
				Iterator<GtfsRealtime.FeedEntity> it = feed.getEntityList().iterator();
				while (it.hasNext()) 
				{
					try
					{
						
						GtfsRealtime.FeedEntity entity = it.next();
						if (entity.hasVehicle()) 
						{
							
							GtfsRealtime.VehiclePosition veh = entity.getVehicle();
							GtfsRealtime.TripDescriptor td = veh.getTrip();
	
							//skip if route name doesn't match ours (-routeid)
							String routeName = td.getRouteId();
							if(busRouteId.isEmpty() == false && feedName.equals("den"))
								busRouteId = busRouteId.split("_")[0];
							// Entities with no route id pass this check and are filtered by the
							// trip list below.
							if(busRouteId.isEmpty() == false && routeName.isEmpty() == false && routeName.equals(busRouteId) == false)
								continue;
							
							String tripId = td.getTripId();
							if(tripId == null)
								continue;
							if(tripId.isEmpty())
								continue;
							
							//no route id in feed: only keep trips known for this route
							try
							{
								// When the feed gives no route id, the trip must be in the
								// server's trip list for this route, and that route is then taken
								// as the vehicle's route.
								if(busRouteId.isEmpty() == false && routeName.isEmpty())
								{
									if(tripList == null)
										tripList = getTripDirections(routeid);
									if(tripList.containsKey(tripId) == false)
										continue;
									routeName = busRouteId;
								}
							}
							catch(Exception e2)
							{
							}
						    
							GtfsRealtime.Position location = veh.getPosition();
						    
							//Get location data
							double lat = location.getLatitude();
							double lon = location.getLongitude();
							double bearing = location.getBearing();
							double speed = location.getSpeed();
							
							String stopId = veh.getStopId();
							
							String vehicleId = "";
							GtfsRealtime.VehicleDescriptor vd = veh.getVehicle();
							// Same id choice as in getVehicleArrivalTimes, but when both are
							// missing it falls back to the vehicle id, which may be empty.
							if(usesVehicleIdField(feedName)==true && vd.hasId())
							{
								vehicleId = vd.getId();
							}
							else
							if(vd.hasLabel())
							{
								vehicleId = vd.getLabel();
							}
							if(vehicleId.isEmpty())
								vehicleId = vd.getId();
							
							String cityPrefix = "";
							// For the nyc feed, the vehicle id up to its first '_' is kept as a
							// route-id prefix, e.g. "X_123" gives "X_", before the agency prefixes
							// are stripped from the id.
							if(feedName.equals("nyc"))
								cityPrefix = vehicleId.split("_")[0] + "_";
	
							vehicleId = vehicleId.replace("MTA NYCT_","").replace("MTABC_","");
							
							int bearingI = (int) bearing;
							
							//Get trip direction
							Boolean bDirection = null; //default: direction known
							// bHasDirection stays null when the direction is known or looked up,
							// and becomes false only when the feed has no direction id and no
							// route was given.
							String direction = "0";
						    if(td.hasDirectionId() == true)
						    {
						    	direction = String.valueOf(td.getDirectionId());
						    }
						    else
						    if(busRouteId.isEmpty())
						    {
						    	bDirection = false; //false: no dir present in data
						    }
						    else
						    {
								// Directions come first from getVehicleDirections, which uses the
								// cached trip-update feed plus a server query, then from the
								// server trip list. A trip found in neither keeps "0". If tripList
								// was already loaded by the route-less check above, that list is
								// used directly.
								if(tripList == null)
									tripList = getVehicleDirections(routeid);
								String str = (String)tripList.get(tripId);
								if(str == null)
								{
									tripList = getTripDirections(routeid);
									str = (String)tripList.get(tripId);
									if(str != null)
										direction = str;
								}
								else
								{
									direction = str;
								}
						    }
							
							// A non-numeric direction throws, and the catch below skips the
							// entity.
							int dirI = Integer.parseInt(direction);
	
							BusLocationInfo p1 = new BusLocationInfo(vehicleId, lat,lon,dirI,String.valueOf(speed),String.valueOf(bearingI),tripId);
							p1.routeId = feedName+cityPrefix+routeName;
							p1.bHasDirection = bDirection;
							allBusLocs.add(p1);
				
							//Update StopVehicles table
							if(busRouteId.isEmpty() == false) //ignore set when routeid=
							{
								try
								{
									// Without a stop id, the nearest stop whose goBack equals the
									// direction is used, if its GPSDistance is under 50. The
									// stop's id loses its three-character feed prefix and
									// everything from the first '_' on, e.g. "bos1234_1" gives
									// "1234".
									if(stopId.isEmpty() && direction != null)
									{
										//get stop info for this bus route
										ArrayList stopsInfo = ReadStopInfo.getStopInfoByRouteId(p1.routeId);
										double dist0 = 1E30;
										Iterator it2 = stopsInfo.iterator();
										String bestId = null;
										while(it2.hasNext())
										{
											StopInfo s = (StopInfo)it2.next();
											if(s.goBack.equals(direction) == false) //only get right direction
												continue;
											double dist = GPSDistance.GetDistance(s.lat(), s.lon(), lat, lon);
											if(dist < dist0)
											{
												dist0 = dist;
												bestId = s.stopId;
											}
										}
										
										//use nearest stop when closer than 50
										if(bestId != null && dist0 < 50)
										{
											stopId = bestId.substring(3).split("_")[0];
										}
									}
								}
								catch(Exception e2)
								{
								}
	
								if(stopId.isEmpty() == false && vehicleId != null)
								{
									String key;
									// Keys match getVehicleArrivalTimes: feed name, the nyc fixed
									// prefix, stop id, '_' and direction. The full key is also
									// copied into p1.stopId.
									if(feedName.equals("nyc"))
										key = feedName + "MTA_" + stopId+"_"+dirI;
									else
										key = feedName + stopId+"_"+dirI;
	
									HashSet vehicles = (HashSet)stopVehicles.get(key);
									if(vehicles == null)
									{
										vehicles = new HashSet();
										vehicles.add(vehicleId);
										stopVehicles.put(key, vehicles);
									}
									else
									{
										vehicles.add(vehicleId);
									}
									
									//update label too
									p1.stopId = key;
								}
							}
						}
					}
					catch(Exception e1)
					{	
						continue;
					}
				}
	
			}
			
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return allBusLocs;
	}

	/**
	 * Protobuf vehicle counterpart of getTripUpdateFeed. It needs an exact three-letter name,
	 * loads synchronously when no loader runs, then polls vehicleFeedCache every 250 ms for up to
	 * waitTimeMax ms.
	 */
	public static GtfsRealtime.FeedMessage getVehiclePositionFeed(String feedPrefix,int waitTimeMax)
	{
	    GtfsRealtime.FeedMessage feed = null;
		
		try
		{
			if(vehiclePositionsEnabled == false)
				return feed;
			
			//feed not supported for this feed
			int index = 0;
			boolean bFound = false;
			while(index < vehiclePositionFeeds.length)
			{
				if(feedPrefix.equals(vehiclePositionFeeds[index]))
				{
					bFound = true;
					break;
				}
				index += 3;
			}
			if(bFound == false)
				return feed;
			
			//Load feed now if no loader is running
			if(feedsLoading == false)
			{
				GtfsRealtimeLoader gtfs = new GtfsRealtimeLoader();
				gtfs.loadVehiclePositionFeed(feedPrefix+"123");
			}
			
			//Wait for feed
			int sleepPeriod = 250;
			int runTime = 0;
			while(runTime < waitTimeMax)
			{
			    synchronized(cacheLock)  
			    {  
					feed = (GtfsRealtime.FeedMessage) vehicleFeedCache.get(feedPrefix);
					if(feed != null)
						break;
			    }
				
				try
				{
					Thread.sleep(sleepPeriod);
					runTime += sleepPeriod;
				}
				catch(Exception e)
				{
					break;
				}
			}
		}
		catch(Exception e)
		{
			
		}
	
		return feed;
	}
	
	/**
	 * JSON vehicle counterpart under the same rules, reading vehicleJsonCache.
	 */
	public static JSONObject getVehiclePositionJson(String feedPrefix,int waitTimeMax)
	{
	    JSONObject feed = null;
	    
		try
		{
			if(vehiclePositionsEnabled == false)
				return feed;
			
			//feed not supported for this feed
			int index = 0;
			boolean bFound = false;
			while(index < vehiclePositionFeeds.length)
			{
				if(feedPrefix.equals(vehiclePositionFeeds[index]))
				{
					bFound = true;
					break;
				}
				index += 3;
			}
			if(bFound == false)
				return feed;
			
			//Load feed now if no loader is running
			if(feedsLoading == false)
			{
				GtfsRealtimeLoader gtfs = new GtfsRealtimeLoader();
				gtfs.loadVehiclePositionFeed(feedPrefix+"123");
			}
			
			//Wait for feed
			int sleepPeriod = 250;
			int runTime = 0;
			while(runTime < waitTimeMax)
			{
			    synchronized(cacheLock)  
			    {  
					feed = (JSONObject) vehicleJsonCache.get(feedPrefix);
					if(feed != null)
						break;
			    }
				
				try
				{
					Thread.sleep(sleepPeriod);
					runTime += sleepPeriod;
				}
				catch(Exception e)
				{
					break;
				}
			}
		}
		catch(Exception e)
		{
			
		}
	
		return feed;
	}

	/**
	 * Diagnostic sweep over every table entry. It forms a route id by appending "1" to each feed
	 * name, then prints arrivals with a fixed offset of 1 and the stop-vehicle maps. It forces
	 * verbose on and always returns true.
	 */
	public static boolean testAllFeeds()
	{
		//test trip updates
		for(int i = 0; i < tripUpdateFeeds.length; i+=3)
		{
			verbose = true;
			
			String feedId = tripUpdateFeeds[i]+"1";
			
			/*UTC offset*/
			int utcOffset = 1;
			HashMap arrivalTimes = getVehicleArrivalTimes(feedId,stopVehicles,utcOffset,null);
			
		    System.out.println(arrivalTimes);
		}
		
		//get vehicle positions
		for(int i = 0; i < vehiclePositionFeeds.length; i+=3)
		{
			verbose = true;
		
			HashMap vehicles = null;
			{
				String feedId = vehiclePositionFeeds[i]+"1";
				
				//get vehicle positions + stop-vehicle tree
				vehicles = getStopVehicles(feedId);
		
			    System.out.println(vehicles);
			}
		}
		
		return true;
	}
	
	
	/**
	 * Only the first three characters matter: "wel" and "dbn" are JSON, everything else is
	 * protobuf, and a string shorter than three characters counts as protobuf.
	 */
	public static boolean isJsonFeed(String feed)
	{
		try
		{
			String feedName = feed.substring(0,3);
			if(feedName.equals("wel") ||
					feedName.equals("dbn"))
				return true;
		}
		catch(Exception e){}
		
		return false;
	}
	
	/**
	 * True only for an exact name in the vehicle table that is not served as JSON, e.g. "bos", but
	 * not "bos1" or "wel".
	 */
	public static boolean hasVehicleFeed(String feed)
	{
		try
		{
			for(int k = 0; k < vehiclePositionFeeds.length; k+=3)
			{
				if(feed.equals(vehiclePositionFeeds[k]) && (isJsonFeed(feed) == false))
				{
					return true;
				}
			}
		}
		catch(Exception e){}
		
		return false;
	}
	
	/**
	 * Walks the table in steps of three, the loop's i++ plus the i += 2 below, comparing names. It
	 * is true when that feed's option slot is "id".
	 */
	private static boolean usesVehicleIdField(String feed)
	{
		//these feeds use id
		for(int i = 0; i < vehiclePositionFeeds.length; i++)
		{
			if(vehiclePositionFeeds[i].equals(feed))
			{
				if(vehiclePositionFeeds[i+2] != null && vehiclePositionFeeds[i+2].equals("id"))
				{
					return true;
				}
			}
			i+=2; //skip url and option
		}
		return false;
	}
	
	
	/**
	 * Same walk over the trip-update table; true when the option slot is "usedelay".
	 */
	private static boolean usesDelayField(String feed)
	{
		//these feeds use delay
		for(int i = 0; i < tripUpdateFeeds.length; i++)
		{
			if(tripUpdateFeeds[i].equals(feed))
			{
				if(tripUpdateFeeds[i+2] != null && tripUpdateFeeds[i+2].equals("usedelay"))
				{
					return true;
				}
			}
			i+=2; //skip url and option
		}
		return false;
	}
	
	/**
	 * Reparses apiKey, then picks one of the feed's '@'-separated keys uniformly. With 5 keys and
	 * Math.random() at 0.73, (int)(0.73 * 5) = 3 selects the fourth key. It returns null when the
	 * feed has no keys or on error.
	 */
	private static String pickRandomApiKey(String feedName)
	{
		try
		{
			parseApiKeys(apiKey);
			String keyStr = (String) apiKeys.get(feedName);
			if(keyStr == null)
				return null;
			String[] fields = keyStr.split("@");
			double keyCount, random;
			keyCount = fields.length;
			random = Math.random();
			int rnd = (int) (random * keyCount);
			if(rnd >= keyCount)
				rnd = 0;
			keyStr = fields[rnd];
			if(verbose)
				System.out.println("KEY: #" + rnd);
			return keyStr;
		}
		catch(Exception e)
		{
			
		}
		return null;
	}
	
	/**
	 * Adds the http scheme and turns the tokens "xx*", "aa+" and "bb-" into '.' and "yy*" and
	 * "zz*" into '/', e.g. "yy*getGTFSTripDirection" becomes "/getGTFSTripDirection".
	 */
	static String buildUrl(String append)
	{
		return "ht" + "tp" + "://" + append.replace("xx*",".").replace("yy*","/").replace("aa+",".").replace("bb-",".").replace("zz*","/");
	}
	
	/**
	 * Asks the server for the directions of comma-separated trip names and expects one character
	 * per trip back. For example, "a,b" with response "01" puts a to "0" and b to "1" into
	 * tripList. A length mismatch adds nothing.
	 */
	public static void fetchTripDirections(HashMap tripList,String feed,String tripNames)
	{
		try
		{
			//get trips from cloud
			long startCs = System.currentTimeMillis();
				
			String response = WebClient.download(buildUrl(ServerAddress.getHost() + WebClient.getBasePath() + "yy*getGTFSTripDirection" + WebClient.getPageSuffix()) + "?routeid="+feed+"&tripid="+URLEncoder.encode(tripNames),500,2500);
																
			long endCs = System.currentTimeMillis();
						
			if(response != null)
			{
				//one direction character per trip
				String[] tripNamesSplit = tripNames.split(",");
				if(tripNamesSplit.length == response.length())
				{
					for(int i = 0; i < tripNamesSplit.length; i++)
					{
						tripList.put(tripNamesSplit[i] ,response.substring(i, i+1));
					}
				}
			}
			
			long endCs2 = System.currentTimeMillis();
			
			if(verbose)
			{
				System.out.println("Getting TRipDirection: " + (endCs-startCs) + " " + (endCs2-startCs));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests stop-time lines for the given trips in one call and maps the i-th response line to
	 * the i-th name in tripNames, keeping the whole line for the callers to split. If there are
	 * more lines than names, the call throws after the earlier lines are stored, and that partial
	 * map is returned.
	 */
	public static HashMap getTripStopTimes(String feed,ArrayList tripNames)
	{
		HashMap stopTimes = new HashMap();
		try
		{
			//get trips from cloud
			long startCs = System.currentTimeMillis();
			
			StringBuilder sb2 = new StringBuilder();
			Iterator it = tripNames.iterator();
			while(it.hasNext())
			{
				String s = (String)it.next();
				if(!sb2.toString().isEmpty())
					sb2.append(",");
				sb2.append(s);
			}
			// URLEncoder encodes spaces as '+', which is turned into %20 for the trip list.
			String response = WebClient.download(buildUrl(ServerAddress.getHost() + WebClient.getBasePath() + "yy*getGTFSTripDirection" + WebClient.getPageSuffix()) + "?routeid="+URLEncoder.encode(feed)+"&gettripid=stoptimes&tripid="+URLEncoder.encode(sb2.toString()).replace("+", "%20"),500,2500);
			if(verbose)
				System.out.println(response);
											
			long endCs = System.currentTimeMillis();
						
			if(response != null)
			{	
				String[] lines = response.split("\n");
				for(int i = 0; i < lines.length; i++)
				{
					String[] parts = lines[i].split(",");
					stopTimes.put(tripNames.get(i), lines[i]);
				}
			}
			
			long endCs2 = System.currentTimeMillis();
			
			if(verbose)
			{
				System.out.println("Getting TRipStopTimes: " + (endCs-startCs) + " " + (endCs2-startCs));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return stopTimes;
	}
	
	/**
	 * JSON variant of getTripUpdateArrivals. It reads entity[].trip_update objects for trips known
	 * to getTripDirections and collects per-stop delays. It then fetches scheduled stop times and
	 * shifts the schedule from each reported stop onward. Unlike the protobuf variant it has no
	 * SEQ fallback, and it records vehicles for every reported stop.
	 */
	public static HashMap getTripArrivalTimes(String feedid,HashMap stopVehicles,int utcOffset)
	{
	    String feedName = feedid.substring(0,3);
	    
		HashMap arrivalTimes = new HashMap();
		try
		{
				//Get tripid to direction mapping
				HashMap tripList = getTripDirections(feedid);
				
				int waitTimeMax = 2000;
				
				if(verbose) //-v
				{
					waitTimeMax = 10000;
				}
	
				//Get JSON messages
				JSONObject feed = getTripUpdateJson(feedid.substring(0, 3),waitTimeMax);
				if(feed == null)
					return arrivalTimes;
				
				ArrayList tripSet = new ArrayList();
				HashMap masterList = new HashMap();
				
				//tripupdate contains a stoptimeupdate with id, relTime, time
				
				JSONArray entities = feed.getJSONArray("entity");
				for(int i = 0; i < entities.length(); i++)
				{
					JSONObject tripUpdate;
					String tripId;
					try
					{
						JSONObject tripUpdatePair = entities.getJSONObject(i);
		
						tripUpdate = tripUpdatePair.getJSONObject("trip_update");
						
						//we don't know this trip
						tripId = tripUpdate.getJSONObject("trip").getString("trip_id");
						if(!tripList.containsKey(tripId))
							continue;
					}
					catch(Exception ee)
					{
						continue;
					}
						
					String vehId = "";
					try
					{
						if(tripUpdate.has("vehicle"))
						{
							JSONObject vehO = tripUpdate.getJSONObject("vehicle");
							vehId = vehO.get("id").toString();							
						}
					}
					catch(Exception e)
					{}
					
					JSONArray stopUpdate = null;
					try
					{
						// stop_time_update may be a single object or an array; both become a
						// JSONArray, and any other type leaves it empty.
						Object data = tripUpdate.get("stop_time_update");
						stopUpdate = new JSONArray();
						if(data instanceof JSONObject)
						{
							JSONObject obj = (JSONObject)data;
							stopUpdate.put(obj);
						}
						else
						if(data instanceof JSONArray)
						{
							stopUpdate = (JSONArray)data;
						}
					}
					catch(Exception e)
					{
						continue;
					}
					
					//collect the delay of each stop
					for(int i2 = 0; i2 < stopUpdate.length(); i2++)
					{
						try
						{							
							JSONObject stopUpdate0 = stopUpdate.getJSONObject(i2);
							String stopId = stopUpdate0.getString("stop_id");
							
							JSONObject arrTime = null; 
							if(stopUpdate0.has("arrival"))
								arrTime = stopUpdate0.getJSONObject("arrival");
							else
							if(stopUpdate0.has("departure"))
								arrTime = stopUpdate0.getJSONObject("departure");
							else
								continue;
							// A missing stop_id or delay ends this trip's stop list at that point
							// (break, not continue), keeping the delays collected so far.
							int delay = arrTime.getInt("delay");
							
							tripSet.add(tripId);
							
							ArrayList allDelays = (ArrayList)masterList.get(tripId);
							if(allDelays == null)
							{
							    allDelays = new ArrayList();
								allDelays.add(stopId+"_"+delay+"_"+vehId);
								masterList.put(tripId, allDelays);
							}
							else
							{
								allDelays.add(stopId+"_"+delay+"_"+vehId);
							}
						}
						catch(Exception e2)
						{
							break;
						}
					}
				}
				
				//Get stop times for these trips
				//tripid->stopid/seq

				HashMap tripStopMap = getTripStopTimes(feedid,tripSet);
				
				
				ArrayList stopsInfo = null;
				if(verbose)
				{
					RouteInfo r = ReadBusInfoDB.getRouteInfo(feedid);
					if(r != null)
					{
						System.out.println(r.name + " " + r.routeId);
						stopsInfo = ReadStopInfo.getStopInfoByRouteId(feedid);
					}
				}
			    
			    Iterator it = tripStopMap.keySet().iterator();
			    while (it.hasNext())
			    {
			    	String tripId = (String)it.next();
				    
				 	ArrayList allDelays = (ArrayList)masterList.get(tripId);
			    	if(allDelays == null)
			    		continue;
			    	
				 	HashMap tripStops = new HashMap();
				 	HashMap stopTimes2 = new HashMap();

				    //add stop times
				    Iterator it2 = allDelays.iterator();
				    while (it2.hasNext())
				    {
				    	String pair = (String)it2.next();
				    	String[] parts = pair.split("_");
				    	
				    	//get delay
				    	String stopId = parts[0];
				    	Integer delay = Integer.parseInt(parts[1]);
				    	
				    	//get vehid
						String vehId = "";
						if(parts.length > 2)
							vehId = parts[2];

						//stop seq is first, then the stop times
						String delayData = (String)tripStopMap.get(tripId);
						String[] timeParts = delayData.split(",");
						String stopSeq = timeParts[0];
						delayData = timeParts[1];
						
						String[] stopParts = delayData.split("@");
						
						String key = stopId + "_" + stopSeq;
											
						if(vehId.isEmpty() == false)
						{
							HashSet vehicles = (HashSet)stopVehicles.get(feedName+key);
							if(vehicles == null)
							{
								vehicles = new HashSet();
								vehicles.add(vehId);
								stopVehicles.put(feedName+key, vehicles);
							}
							else
							{
								vehicles.add(vehId);
							}
						}
						
						if(verbose)
							System.out.println("Fill delay: trip: " + tripId + " , fromStop: " + key + " delay=" + delay + " " + delayData);
				 		
						// As in the protobuf variant, the reported stop and every later scheduled
						// stop get the shifted time, and later delay entries overwrite earlier
						// ones.
						boolean bAdd = false;
						//use this stop_time, estimate the following ones
				 		for(int i = 0; i < stopParts.length; i++)
				 		{
				 			//add delay
				 			String[] sparts = stopParts[i].split("\\*");
				 			String oldTime = sparts[1];
				 			// Whole minutes, truncated: a 150 s delay adds 2.
				 			String newTime = TimeCalc.addMinutes(oldTime, delay/60);
				 			
				 			String stopKey = sparts[2] + "_" + stopSeq;
				 			
				 			if(key.equals(stopKey))
				 				bAdd = true;
				 			
				 			if(bAdd)
				 			{
				 				//convert arrival time into new time
					 			stopTimes2.put(stopKey,newTime);

					 			if(verbose)
					 			{
					 				StopInfo stop = EstimateTimeInfo.findStopInfoByStopId(stopsInfo, feedName + stopKey);
					 				if(stop == null)
					 					System.err.println("Cant find stopid " + stopKey);
					 				else
					 					System.out.println(stop.sequenceNo + " " + stop.stopId + " " + stop.name() + ", " + oldTime + " -> " + newTime);
					 			}
				 			}
				 		}
				 		
				    }
	
				    TimeZone tz = TimeZone.getTimeZone("GMT+" + utcOffset);
					if(utcOffset < 0)
						tz = TimeZone.getTimeZone("GMT-" + (-utcOffset));
					
				    Set keys = stopTimes2.keySet();
				    if(verbose)
				    	System.out.println(keys);
				    for (final Iterator i = keys.iterator(); i.hasNext();)
					{
				    	String key = (String)i.next();
				    	String stopTime = (String)stopTimes2.get(key);
						
					    // Create a calendar object with the current time.
						Calendar aCalendar = Calendar.getInstance(tz);
					    Date aDate = new Date();
				
				        //read hours and minutes
						String curTime = "";
					    
				    	// Hours 0 to 3 become 24 to 27, so 00:40 compares as 24:40 against
				    	// schedule times past midnight.
				    	int hour = aCalendar.get(Calendar.HOUR_OF_DAY);
				    	if(hour <= 3)
				    		hour += 24;
				    	curTime = String.format("%02d",(hour)) + ":" + String.format("%02d",aCalendar.get(Calendar.MINUTE));
						
						//parse it
						String yearStr = String.format("%04d",(aDate.getYear() + 1900));
						String monthStr = String.format("%02d",(aDate.getMonth() + 1));
						String dayStr = String.format("%02d",aDate.getDate());
						String dateStr = yearStr + "/" + monthStr + "/" + dayStr;
						
						String timeStr1 = dateStr + " " + stopTime + ":00";
						String timeStr2 = dateStr + " " + curTime + ":00";
						SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						Date stopTimeObj = format2.parse(timeStr1);
						Date curTimeObj = format2.parse(timeStr2);
						
						int mins = DateDiff.minutesBetween(stopTimeObj, curTimeObj);
						
						// Minute counts 0 to 59 are stored as numbers, 60 and above as the
						// schedule clock string, and negative values are dropped.
						if(mins >= 0 && mins < 60)
						{
							stopTime = String.valueOf(mins);
							tripStops.put(key, stopTime);
						}
						else
						if(mins >= 60)
						{
							tripStops.put(key, stopTime);
						}
						
						//print stops
						if(verbose)
						{
							StopInfo stop = EstimateTimeInfo.findStopInfoByStopId(stopsInfo, feedName + key);
							if(stop != null)
							{
								System.out.println(stop.sequenceNo + " " + key + " " + stop.name() + " -> " + mins);
							}
						}
					}
	
				    if(verbose)
				    	System.out.println("Put tripid: " + tripId);
				    arrivalTimes.put(tripId, tripStops);
			    }		
		}
			
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(verbose)
			System.out.println("Final tripset: " + arrivalTimes.keySet());
			
		return arrivalTimes;
	}

	/**
	 * Reads directions from the already cached trip-update feed without waiting. Trips of this
	 * route that carry a direction id are read directly; the rest are batched into one
	 * fetchTripDirections call. Returns an empty map when no trip-update feed is cached.
	 */
	private static HashMap getVehicleDirections(String feedid)
	{
		HashMap directions = new HashMap();
		
		try
		{
			String busRouteId = feedid.substring(3);
			String feedName = feedid.substring(0,3);

			HashSet tripIds = new HashSet();
			
			GtfsRealtime.FeedMessage feed = null;
			
		    synchronized(cacheLock)  
		    {  
				feed = (GtfsRealtime.FeedMessage) tripFeedCache.get(feedName);
		    }
			if(feed == null)
				return directions;
			
			Iterator<GtfsRealtime.FeedEntity> it = feed.getEntityList().iterator();
			while (it.hasNext()) 
			{
				GtfsRealtime.FeedEntity entity = it.next();

				GtfsRealtime.TripUpdate tripUpdate = entity.getTripUpdate();
				GtfsRealtime.TripDescriptor td = tripUpdate.getTrip();
				// Route ids are compared exactly, with no agency-prefix stripping.
				String routeName = td.getRouteId();
				//check route id
				if(busRouteId.equals(routeName) == false)
					continue;
				String tripid = td.getTripId();
				if(td.hasDirectionId())
				{
					directions.put(tripid, String.valueOf(td.getDirectionId()));
				}
				else
				{
					tripIds.add(tripid); 
				}
				
			}
			if(tripIds.size() == 0)
				return directions;
			
			//ask the server for the remaining trips
			StringBuilder sb = new StringBuilder();
			ArrayList tripIdList = new ArrayList();
			tripIdList.addAll(tripIds);
			Iterator it2 = tripIdList.iterator();
			while(it2.hasNext())
			{
				String s = (String)it2.next();
				if(!sb.toString().isEmpty())
					sb.append(",");
				sb.append(s);
			}
			
			fetchTripDirections(directions,feedid,sb.toString());
		}
		catch(Exception e)
		{}
		
		return directions;
	}



}
