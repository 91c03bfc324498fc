/*
 * Tests GtfsRealtimeLoader's static helpers against feed bodies written into the Fixture folder
 * and served by StandIn, which records each request in StandIn.requests. Protobuf feeds are
 * written in text form starting with HEADER, and JSON feeds as JSON text. Each test writes the
 * files it needs, calls a helper and compares maps or request text. Static flags such as verbose
 * and readFromFile are shared by all tests, so they are reset right after use or in finally
 * blocks.
 */
package com.calretro.busquery.prepareData;

import static com.calretro.busquery.prepareData.GtfsRealtimeLoader.*;
import static org.junit.Assert.*;

import com.google.transit.realtime.GtfsRealtime;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIn;

public class GtfsRealtimeLoaderTest
{
	/**
	 * Start of a protobuf text-format header; tests append the timestamp and " }".
	 */
	static final String HEADER = "header { gtfs_realtime_version: \"2.0\" timestamp: ";
	
	@BeforeClass
	public static void data() throws Exception
	{
		Fixture.start();
	}
	
	@AfterClass
	public static void stop()
	{
		StandIn.stop();
	}
	
	/**
	 * Builds a map from alternating keys and values.
	 */
	static HashMap map(Object... keysAndValues)
	{
		HashMap map = new HashMap();
		for(int i = 0; i < keysAndValues.length; i += 2)
			map.put(keysAndValues[i],keysAndValues[i+1]);
		return map;
	}
	
	/**
	 * A set holding one value.
	 */
	static HashSet set(String value)
	{
		return new HashSet(Arrays.asList(value));
	}
	
	static String lastRequest()
	{
		// The most recent request recorded by StandIn.
		return (String)StandIn.requests.get(StandIn.requests.size() - 1);
	}
	
	@Test
	public void loaderThreadKeepsTheCacheFilled() throws Exception
	{
		String msg = HEADER + "1 } entity { id: \"1\" vehicle { trip { trip_id: \"D1\" } } }";
		Fixture.feed(tripUpdateFeeds,"den",msg);
		Fixture.feed(vehiclePositionFeeds,"den",msg);
		GtfsRealtimeLoader loader = new GtfsRealtimeLoader();
		loader.startLoader("den",-6);
		// Waits up to 5 s (100 x 50 ms) for the first load.
		for(int i = 0; i < 100 && loader.ready == false; i++)
			Thread.sleep(50);
		assertTrue(loader.ready);
		// With the served files gone, the reads below must come from the loader's cache, and the
		// unchanged request count confirms no new fetch.
		new File(Fixture.dir,Fixture.feedFile(tripUpdateFeeds,"den")).delete();
		new File(Fixture.dir,Fixture.feedFile(vehiclePositionFeeds,"den")).delete();
		int requests = StandIn.requests.size();
		assertEquals("D1",getVehiclePositionFeed("den",250).getEntity(0).getVehicle().getTrip().getTripId());
		assertEquals(1,getTripUpdateFeed("den",250).getHeader().getTimestamp());
		assertEquals(requests,StandIn.requests.size());
		
		// Once the loader is stopped, a read returns the newly served timestamp 2 instead of the
		// cached 1.
		loader.stopLoading();
		Fixture.feed(tripUpdateFeeds,"den",HEADER + "2 }");
		assertEquals(2,getTripUpdateFeed("den",250).getHeader().getTimestamp());
	}
	
	@Test
	public void busLocationsPlaceVehiclesAtTheirNearestStop() throws Exception
	{
		// The two stops are 0.0041 degrees of latitude apart, about 456 m.
		Fixture.db("pho75,75,pho1_0,1,0,One,33.4440,-112.0740;pho75,75,pho2_1,1,1,Two,33.4481,-112.0740");
		Fixture.gtfs("pho","75,P1,0;75,P4,1;75,P2,0","P1,08:00,1,1");
		// 5101 is near pho1_0 with direction 0. 5102 is near pho2_1 on P4, whose direction 1 comes
		// from trips.txt. 5103 is on route 76 and 5104 on unknown trip X1. 5105 on P2 is about 5.8
		// km north of the stops.
		Fixture.feed(vehiclePositionFeeds,"pho",HEADER + "1 }"
				+ "entity { id: \"1\" vehicle { trip { trip_id: \"P1\" route_id: \"75\" direction_id: 0 } vehicle { id: \"5101\" label: \"L1\" } position { latitude: 33.4442 longitude: -112.0741 } } }"
				+ "entity { id: \"2\" vehicle { trip { trip_id: \"P4\" route_id: \"75\" } vehicle { id: \"5102\" } position { latitude: 33.4482 longitude: -112.0739 } } }"
				+ "entity { id: \"3\" vehicle { trip { trip_id: \"Q1\" route_id: \"76\" } vehicle { id: \"5103\" } position { latitude: 33.4440 longitude: -112.0740 } } }"
				+ "entity { id: \"4\" vehicle { trip { trip_id: \"X1\" } vehicle { id: \"5104\" } position { latitude: 33.4440 longitude: -112.0740 } } }"
				+ "entity { id: \"5\" vehicle { trip { trip_id: \"P2\" } vehicle { id: \"5105\" } position { latitude: 33.5 longitude: -112.0740 } } }");
		ArrayList locations = getBusLocations("pho75");
		// 5103 and 5104 are left out.
		assertEquals(3,locations.size());
		BusLocationInfo first = (BusLocationInfo)locations.get(0), second = (BusLocationInfo)locations.get(1), third = (BusLocationInfo)locations.get(2);
		assertEquals("5101 pho1_0 0",first.vehicleId + " " + first.stopId + " " + first.direction);
		assertEquals("5102 pho2_1 1",second.vehicleId + " " + second.stopId + " " + second.direction);
		// 5105 gets its routeId but no stop.
		assertEquals("5105 pho75 null 0",third.vehicleId + " " + third.routeId + " " + third.stopId + " " + third.direction);
		// Maps each stop id to the ids of the vehicles placed there; 5105 is absent because it has
		// no stop.
		assertEquals(map("pho1_0",set("5101"),"pho2_1",set("5102")),getStopVehicles("pho75"));
		
		Fixture.gtfs("wel","21,T1,0","T1,08:00,1,1");
		// In this JSON feed, T1 belongs to route 21 by trips.txt, while X9 is not in trips.txt and
		// is dropped.
		Fixture.feed(vehiclePositionFeeds,"wel","{\"entity\":[{\"vehicle\":{\"trip\":{\"trip_id\":\"T1\"},\"vehicle\":{\"id\":\"41\"},\"position\":{\"latitude\":-41.3,\"longitude\":174.8,\"bearing\":90}}},"
				+ "{\"vehicle\":{\"trip\":{\"trip_id\":\"X9\"},\"vehicle\":{\"id\":\"49\"},\"position\":{\"latitude\":-41.3,\"longitude\":174.8,\"bearing\":90}}}]}");
		locations = getBusLocations("wel21");
		assertEquals(1,locations.size());
		assertEquals("41 wel21 T1",((BusLocationInfo)locations.get(0)).vehicleId + " " + ((BusLocationInfo)locations.get(0)).routeId + " " + ((BusLocationInfo)locations.get(0)).tripId);
	}
	
	@Test
	public void arrivalTimesFromAbsoluteTimes() throws Exception
	{
		long now = Fixture.now();
		// V1 arrived at S0 two minutes ago, reaches S1 in 5 minutes and departs S2 in about 67
		// minutes. V2 is on route 120, V3 and V4 carry no route id, and V5 is on route 121 without
		// a direction id.
		Fixture.feed(tripUpdateFeeds,"vcv",HEADER + now + " }"
				+ "entity { id: \"1\" trip_update { trip { trip_id: \"V1\" route_id: \"119\" direction_id: 0 } vehicle { label: \"9119\" }"
				+ " stop_time_update { stop_id: \"S0\" arrival { time: " + (now - 120) + " } } stop_time_update { stop_id: \"S1\" arrival { time: " + (now + 300) + " } }"
				+ " stop_time_update { stop_id: \"S2\" departure { time: " + (now + 4000) + " } } } }"
				+ "entity { id: \"2\" trip_update { trip { trip_id: \"V2\" route_id: \"120\" direction_id: 0 } vehicle { label: \"9120\" } stop_time_update { stop_id: \"S1\" arrival { time: " + now + " } } } }"
				+ "entity { id: \"3\" trip_update { trip { trip_id: \"V3\" } vehicle { label: \"9130\" } stop_time_update { stop_id: \"S3\" arrival { time: " + (now + 600) + " } } } }"
				+ "entity { id: \"4\" trip_update { trip { trip_id: \"V4\" } vehicle { label: \"9140\" } stop_time_update { stop_id: \"S4\" arrival { time: " + now + " } } } }"
				+ "entity { id: \"5\" trip_update { trip { trip_id: \"V5\" route_id: \"121\" } vehicle { label: \"9150\" } stop_time_update { stop_id: \"S5\" arrival { time: " + (now + 300) + " } } } }");
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("GMT-7"));
		HashMap stopVehicles = new HashMap();
		// The past arrival at S0 is left out and 5 minutes stay a count, while S2, over an hour
		// away, becomes HH:mm in the feed's GMT-7. V3 is kept because the passed lookup gives it
		// direction 1; V4 is not in the lookup and V2 is on another route.
		assertEquals(map("V1",map("S1_0","5","S2_0",format.format(new Date((now + 4000) * 1000))),"V3",map("S3_1","10")),
				getVehicleArrivalTimes("vcv119",stopVehicles,getUtcOffset("vcv119"),map("V3","1")));
		// Keys join the feed name, stop and direction, and the values are vehicle labels.
		assertEquals(map("vcvS1_0",set("9119"),"vcvS3_1",set("9130")),stopVehicles);
		// without a direction lookup a trip that has no direction id counts as direction 0
		assertEquals(map("V5",map("S5_0","5")),getVehicleArrivalTimes("vcv121",new HashMap(),getUtcOffset("vcv121"),null));
	}
	
	@Test
	public void arrivalTimesFromReportedDelays() throws Exception
	{
		// R1 runs in direction 1: stop A 5 minutes ago, B in 10 and C in 70.
		Fixture.gtfs("pt2","100,R1,1","R1," + Fixture.clock(-5) + ",A,1;R1," + Fixture.clock(10) + ",B,2;R1," + Fixture.clock(70) + ",C,3");
		// A 120 s delay at B; R9 is not in trips.txt.
		Fixture.feed(tripUpdateFeeds,"pt2",HEADER + "1 }"
				+ "entity { id: \"1\" trip_update { trip { trip_id: \"R1\" } vehicle { id: \"301\" } stop_time_update { stop_id: \"B\" arrival { delay: 120 } } } }"
				+ "entity { id: \"2\" trip_update { trip { trip_id: \"R9\" } vehicle { id: \"309\" } stop_time_update { stop_id: \"B\" arrival { delay: 120 } } } }");
		HashMap stopVehicles = new HashMap();
		HashMap times = getVehicleArrivalTimes("pt2100",stopVehicles,Fixture.offset,null);
		assertEquals("[R1]",times.keySet().toString());
		HashMap trip = (HashMap)times.get("R1");
		// A is past, so only B and C remain.
		assertEquals(2,trip.size());
		// 10 minutes plus the 2 minute delay gives 11 or 12, depending on the seconds since the
		// class start.
		assertTrue(trip.get("B_1").equals("11") || trip.get("B_1").equals("12"));
		// The delay carries on to C, so 70 + 2 gives a clock time at 72 minutes.
		assertEquals(Fixture.clock(72),trip.get("C_1"));
		assertEquals(map("pt2B_1",set("301")),stopVehicles);
	}
	
	@Test
	public void arrivalTimesFromJsonDelays() throws Exception
	{
		Fixture.gtfs("wel","20,W1,0","W1," + Fixture.clock(-5) + ",1,1;W1," + Fixture.clock(10) + ",2,2");
		// stop_time_update is a single object here rather than an array, and the vehicle id is a
		// JSON number.
		Fixture.feed(tripUpdateFeeds,"wel","{\"entity\":[{\"trip_update\":{\"trip\":{\"trip_id\":\"W1\"},\"vehicle\":{\"id\":7},"
				+ "\"stop_time_update\":{\"stop_id\":\"2\",\"arrival\":{\"delay\":-60}}}},"
				+ "{\"trip_update\":{\"trip\":{\"trip_id\":\"W9\"},\"stop_time_update\":[{\"stop_id\":\"1\",\"arrival\":{\"delay\":0}}]}}]}");
		HashMap stopVehicles = new HashMap();
		HashMap times = getVehicleArrivalTimes("wel20",stopVehicles,Fixture.offset,null);
		assertEquals("[W1]",times.keySet().toString());
		String minutes = (String)((HashMap)times.get("W1")).get("2_0");
		// 10 minutes less 60 s early gives 8 or 9.
		assertTrue(minutes,minutes.equals("8") || minutes.equals("9"));
		assertEquals(map("wel2_0",set("7")),stopVehicles);
	}
	
	@Test
	public void feedAccess() throws Exception
	{
		Fixture.feed(tripUpdateFeeds,"mtr",HEADER + "1 }");
		Fixture.feed(tripUpdateFeeds,"aus",HEADER + "1 }");
		// The route id mtr1 selects the mtr entry.
		InputStream is = openFeedStream(tripUpdateFeeds,"mtr1");
		assertEquals(1,GtfsRealtime.FeedMessage.parseFrom(is).getHeader().getTimestamp());
		// mtr is fetched with POST plus key and user-agent headers.
		assertTrue(lastRequest(),lastRequest().matches("POST api.stm.info/pub/od/gtfs-rt/ic/v1/tripUpdates .*Apikey=\\[YOUR_STM_API_KEY\\].*")
				&& lastRequest().contains("User-agent=[Mozilla/5.0]"));
		openFeedStream(tripUpdateFeeds,"aus1").close();
		// aus is fetched with a plain GET.
		assertTrue(lastRequest().startsWith("GET data.texas.gov/download/rmk2-acnw/application%2Foctet-stream "));
		// There is no table entry for zzz, so the result is null.
		assertNull(openFeedStream(tripUpdateFeeds,"zzz1"));
		
		String keys = apiKey;
		// Keys are given as the feed, a colon, then keys separated by "@"; either key may be
		// chosen.
		setApiKey("mtr:K1@K2");
		try
		{
			openFeedStream(tripUpdateFeeds,"mtr1").close();
			assertTrue(lastRequest().matches(".*Apikey=\\[K[12]\\].*"));
			// The key parameter is replaced and the rest of the query dropped, while a feed
			// without keys keeps its URL.
			assertTrue(applyApiKey("mtr","https://h/x?key=A&b=1").matches("https://h/x\\?key=K[12]"));
			assertEquals("https://h/x?key=A",applyApiKey("yrt","https://h/x?key=A"));
		}
		finally
		{
			// Restores the previous keys and empties apiKeys for later tests.
			setApiKey(keys);
			apiKeys.clear();
		}
		assertEquals(-7,getUtcOffset("vcv119"));
		assertEquals(2,getUtcOffset("rom1"));
		assertEquals(1,getUtcOffset("dbn1"));
		assertEquals(-7,getUtcOffset("sde1"));
		assertEquals(-7,getUtcOffset("pho1"));
		assertEquals(0,getUtcOffset("pt2100"));
		assertEquals(0,getUtcOffset("nyc1"));
		assertEquals("1",getFeedType(tripUpdateFeeds,"ata1"));
		assertEquals("2",getFeedType(vehiclePositionFeeds,"mtr1"));
		assertNull(getFeedType(tripUpdateFeeds,"nyc1"));
		assertTrue(hasVehicleFeed("pho"));
		assertFalse(hasVehicleFeed("wel"));
		// hasVehicleFeed takes a feed name, not a route id, so pho75 gives false.
		assertFalse(hasVehicleFeed("pho75"));
	}
	
	@Test
	public void feedDumpsAreReadBack() throws Exception
	{
		Fixture.feed(tripUpdateFeeds,"bos",HEADER + "1 }");
		Fixture.feed(vehiclePositionFeeds,"bos",HEADER + "1 }");
		Fixture.feed(tripUpdateFeeds,"dbn","{\"entity\":[1]}");
		GtfsRealtimeLoader loader = new GtfsRealtimeLoader();
		// verbose makes the loads write feed dumps, such as tripUpdateFileName plus "bos".
		verbose = true;
		loader.loadTripUpdateFeed("bos1");
		loader.loadVehiclePositionFeed("bos1");
		loader.loadTripUpdateFeed("dbn1");
		verbose = false;
		assertTrue(new File(tripUpdateFileName + "bos").isFile());
		Fixture.feed(tripUpdateFeeds,"bos",HEADER + "2 }");
		Fixture.feed(vehiclePositionFeeds,"bos",HEADER + "2 }");
		Fixture.feed(tripUpdateFeeds,"dbn","{\"entity\":[2]}");
		// With readFromFile set, the getters return the dumped bodies with timestamp 1, although
		// the served ones now hold 2.
		readFromFile = true;
		try
		{
			assertEquals(1,getTripUpdateFeed("bos",250).getHeader().getTimestamp());
			assertEquals(1,getVehiclePositionFeed("bos",250).getHeader().getTimestamp());
			assertEquals("{\"entity\":[1]}",getTripUpdateJson("dbn",250).toString());
		}
		finally
		{
			readFromFile = false;
		}
	}
	
	@Test
	public void tripDirectionsFromTheServer() throws Exception
	{
		Fixture.gtfs("bos","230,t1,1;230,t2,0","t1,08:00,1,1");
		HashMap directions = new HashMap();
		// Trip ids are comma-separated, and each trip found gets its direction_id.
		fetchTripDirections(directions,"bos230","t2,t1");
		assertEquals(map("t1","1","t2","0"),directions);
		directions.clear();
		// A single unknown id leaves the map empty.
		fetchTripDirections(directions,"bos230","t1,unknown");
		assertEquals(0,directions.size());
		
		assertEquals(map("t1","1","t2","0"),getTripDirections("bos230"));
		Fixture.gtfs("bos","230,t1,1;230,t2,0;230,t3,1","t1,08:00,1,1");
		// The result is cached, so the new trip t3 is not seen yet.
		assertEquals(2,getTripDirections("bos230").size());
		// Moving the cache time 3 hours back makes the next call reload.
		tripDirectionCacheTime.put("bos230",new Date(System.currentTimeMillis() - 3 * 3600 * 1000L));
		assertEquals(3,getTripDirections("bos230").size());
	}
	
	@Test
	public void testAllFeedsQueriesEveryListedFeed() throws Exception
	{
		long now = Fixture.now();
		String msg = HEADER + now + " } entity { id: \"1\" trip_update { trip { trip_id: \"T1\" route_id: \"1\" direction_id: 0 } vehicle { id: \"9\" label: \"9\" }"
				+ " stop_time_update { stop_id: \"S1\" arrival { time: " + (now + 90) + " } } } }"
				+ " entity { id: \"2\" vehicle { trip { trip_id: \"T1\" route_id: \"1\" direction_id: 0 } vehicle { id: \"9\" label: \"9\" } stop_id: \"S1\" } }";
		String[][] tables = {tripUpdateFeeds,vehiclePositionFeeds};
		for(int t = 0; t < 2; t++)
			for(int i = 0; i < tables[t].length; i += 3)
				Fixture.feed(tables[t],tables[t][i],isJsonFeed(tables[t][i]) ? "{\"entity\":[]}" : msg);
		// Cleared so that only the requests from testAllFeeds are checked.
		StandIn.requests.clear();
		String output = Fixture.out(() -> assertTrue(testAllFeeds()));
		// Reset so that later loads do not write dumps.
		verbose = false;
		for(int t = 0; t < 2; t++)
		{
			for(int i = 0; i < tables[t].length; i += 3)
			{
				URL url = new URL(tables[t][i+1].split("@")[1]);
				// Every URL in both tables must have been requested.
				assertTrue(url.toString(),StandIn.requests.toString().contains(" " + url.getAuthority() + url.getPath()));
			}
		}
		// every protobuf feed but pt2's delays gives T1's arrival, every protobuf vehicle feed its stop
		assertEquals(15,output.split("\\{T1=\\{S1_0=1\\}\\}",-1).length - 1);
		// Counts the vehicle stop output for S1 in direction 0 holding vehicle 9.
		assertEquals(16,output.split("S1_0=\\[9\\]\\}",-1).length - 1);
	}
}
