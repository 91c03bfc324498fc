/*
 * Drives BusScheduleLoader over data built once for the class and served by StandIn: a city
 * database of routes wel20 and wel30, static trips for feed wel, one delay prediction and an empty
 * vehicle feed. Results are read back from EstimateTimeInfo's printed rows, which are static and
 * shared by every test, so each test sees whatever its refresh or update call left there. Clock
 * values are relative to the class start, so assertions allow a minute either way.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.*;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIn;

public class BusScheduleLoaderTest
{
	@BeforeClass
	public static void data() throws Exception
	{
		Fixture.start();
		// wel20 has stops wel1_0 and wel2_0 in direction 0 and wel3_1 in direction 1; wel30 has
		// wel4_0 and wel5_1.
		Fixture.db("wel20,20,wel1_0,1,0,One,0,0;wel20,20,wel2_0,2,0,Two,0,0;wel20,20,wel3_1,1,1,Three,0,0;"
				+ "wel30,30,wel4_0,1,0,Four,0,0;wel30,30,wel5_1,1,1,Five,0,0");
		// T0 to T2 run route 20 in direction 0. T0 passed stop 1 thirty minutes ago, T1 reaches
		// stops 1 and 2 in 5 and 15 minutes, and T2 in 65 and 75. T3 runs route 30 in direction 1
		// and reaches stop 5 in 20 minutes.
		Fixture.gtfs("wel","20,T0,0;20,T1,0;20,T2,0;30,T3,1",
				"T0," + Fixture.clock(-30) + ",1,1;T1," + Fixture.clock(5) + ",1,1;T1," + Fixture.clock(15) + ",2,2;"
				+ "T2," + Fixture.clock(65) + ",1,1;T2," + Fixture.clock(75) + ",2,2;T3," + Fixture.clock(20) + ",5,1");
		// Vehicle 7 on T1 runs 60 s late at stop 1, so its prediction there is 6 minutes.
		Fixture.feed(GtfsRealtimeLoader.tripUpdateFeeds,"wel","{\"entity\":[{\"trip_update\":{\"trip\":{\"trip_id\":\"T1\"},\"vehicle\":{\"id\":7},"
				+ "\"stop_time_update\":[{\"stop_id\":\"1\",\"arrival\":{\"delay\":60}}]}}]}");
		Fixture.feed(GtfsRealtimeLoader.vehiclePositionFeeds,"wel","{\"entity\":[]}");
	}
	
	@AfterClass
	public static void stop()
	{
		StandIn.stop();
	}
	
	static String rows(String routeId)
	{
		StringBuilder sb = new StringBuilder();
		String[] lines = Fixture.out(() -> EstimateTimeInfo.printEstimateTime()).split("\n");
		// Keeps only lines whose first field is the route id; the added comma stops a "wel2"
		// prefix from matching "wel20" rows.
		for(int i = 0; i < lines.length; i++)
			if(lines[i].startsWith(routeId + ","))
				sb.append(lines[i] + "\n");
		return sb.toString();
	}
	
	@Test
	public void refreshRoutesMergesScheduleAndPredictions()
	{
		BusScheduleLoader loader = new BusScheduleLoader();
		HashMap flags = new HashMap();
		flags.put("wel20",0);
		flags.put("other",0);
		// Routes are joined by "@", and the last argument is sent as the access token checked
		// further down.
		assertTrue(loader.refreshRoutes("wel20@wel30",flags,new Object(),4));
		String[] rows = (rows("wel20") + rows("wel30")).split("\n");
		// T1's predicted 6 minutes replaces its scheduled time; T2 follows as a clock time
		assertTrue(rows[0],rows[0].matches("wel20,wel1_0,7,,,3[06]0,.*<big><big>[56]</big></big> min.*<br>.*" + Fixture.clock(65) + ".*"));
		assertFalse(rows[0].contains(Fixture.clock(5)));
		// Stop 2 has no prediction, so T1's scheduled 15 minutes gives 900 or 960 seconds.
		assertTrue(rows[1],rows[1].matches("wel20,wel2_0,,,,(900|960),.*"));
		// A stop with no times gets seconds -1 and null html.
		assertTrue(rows[3],rows[3].startsWith("wel30,wel4_0,,,,-1,null"));
		// T3's time appears as clock text in both time fields.
		assertTrue(rows[4],rows[4].startsWith("wel30,wel5_1,," + Fixture.clock(20) + "," + Fixture.clock(20) + ",-98,"));
		// Requested routes already in the map are set to 1, other keys keep their value, and no
		// new keys are added.
		assertEquals(1,flags.get("wel20"));
		assertEquals(0,flags.get("other"));
		assertFalse(flags.containsKey("wel30"));
		// One label per route, joined by commas, in getRouteLabel's form.
		assertEquals("1_3,4_5",loader.lastLabel);
		assertTrue(StandIn.requests.toString().contains("Accesstoken=[4]"));
		
		// With the server setting pointed elsewhere, refresh returns false; the finally block
		// restores the setting for later tests.
		System.setProperty("busquery.server","localhost:9");
		try
		{
			assertFalse(loader.refreshRoutes("wel20",flags,new Object(),4));
		}
		finally
		{
			System.setProperty("busquery.server","localhost");
		}
	}
	
	@Test
	public void scheduleHtmlColoursTheStopsTimes()
	{
		String past = Fixture.clock(-30), next = Fixture.clock(5), later = Fixture.clock(65);
		BusScheduleLoader loader = new BusScheduleLoader();
		// With no chosen time, the past time is grey and the next one red. The sixth argument
		// changes where <br> falls.
		assertEquals("<font color=#ff0000><u><b>Scheduled Timetables</b></u></font><br><font color=#888888>" + past + "</font>&emsp;"
				+ "<font color=#ff0000><b>" + next + "</b></font><br><font color=#55aabb><b>" + later + "</b></font>",
				loader.fetchScheduleHtml("wel20","0","wel1",1,4,2,null));
		// Passing later as the last argument marks that time red and the others teal.
		assertEquals("<font color=#ff0000><u><b>Scheduled Timetables</b></u></font><br><font color=#55aabb><b>" + past + "</b></font>&emsp;"
				+ "<font color=#55aabb><b>" + next + "</b></font>&emsp;<font color=#ff0000><b>" + later + "</b></font>",
				loader.fetchScheduleHtml("wel20","0","wel1",1,4,0,later));
	}
	
	@Test
	public void routeAndStopLookups()
	{
		BusScheduleLoader loader = new BusScheduleLoader();
		assertEquals("1_3",loader.getRouteLabel("wel20"));
		// An unknown route gives "null_null".
		assertEquals("null_null",loader.getRouteLabel("wel99"));
		assertTrue(BusScheduleLoader.isRouteEnabled("pho75"));
		assertFalse(BusScheduleLoader.isRouteEnabled("xyz1"));
		// Too short to hold a feed code, so not known.
		assertFalse(BusScheduleLoader.isKnownRoute("ph"));
		// disabled is static, so the finally block switches pho back on for other tests.
		RouteTable.disabled[Arrays.asList(RouteTable.cityCodes).indexOf("pho")] = true;
		try
		{
			assertFalse(BusScheduleLoader.isRouteEnabled("pho75"));
			assertTrue(BusScheduleLoader.isKnownRoute("pho75"));
		}
		finally
		{
			RouteTable.disabled[Arrays.asList(RouteTable.cityCodes).indexOf("pho")] = false;
		}
		
		ArrayList stops = new ArrayList();
		StopInfo first = new StopInfo("wel12_0",1,"0","A",0,0);
		StopInfo second = new StopInfo("wel1_1",2,"1","B",0,0);
		StopInfo third = new StopInfo("wel7@3",3,"0","C",0,0);
		stops.addAll(Arrays.asList(first,second,third));
		// Matches by prefix, so "wel1_" skips wel12_0 and finds wel1_1.
		assertSame(second,BusScheduleLoader.findStopByPrefix(stops,"wel1_"));
		assertNull(BusScheduleLoader.findStopByPrefix(null,"wel1"));
		assertSame(second,BusScheduleLoader.findStopByPrefixAndDirection(stops,"1","1"));
		// Also matches an id with "@" after the number.
		assertSame(third,BusScheduleLoader.findStopByPrefixAndDirection(stops,"7","0"));
		// wel12_0 has direction 0 but number 12, so nothing matches.
		assertNull(BusScheduleLoader.findStopByPrefixAndDirection(stops,"1","0"));
		assertEquals(Integer.valueOf(2),BusScheduleLoader.indexOfStop(stops,"wel7"));
		assertNull(BusScheduleLoader.indexOfStop(stops,"wel9"));
		stops.add(0,new StopInfo("ab",0,"0","short",0,0));
		// An id shorter than the city prefix, placed first, makes the lookup give null.
		assertNull(BusScheduleLoader.findStopByPrefixAndDirection(stops,"7","0"));
	}
	
	@Test
	public void scheduleRules()
	{
		// An empty array gives 0.
		assertEquals(0,BusScheduleLoader.readLastTime(new JSONArray()));
		// T1 (trip 1) is covered by its prediction; a past time is skipped and leaves its place to a later one
		String rt = "[{\"r\":\"wel20\",\"d\":0,\"l\":0,\"t\":" + Fixture.offset + ",\"p\":[\"1#T1\",\"2#T9\"],\"s\":[{\"s\":1,\"i\":\"1\","
				+ "\"t\":[\"" + Fixture.clock(-10) + "\",\"" + Fixture.clock(5) + "\",\"" + Fixture.clock(30) + "\",\"" + Fixture.clock(40) + "\"],\"p\":[2,1,2,2]}]},"
				+ "{\"r\":\"wel20\",\"d\":1,\"l\":1,\"t\":" + Fixture.offset + ",\"p\":[],\"s\":[]}]";
		// Vehicle 7 in the expected row comes from the T1 prediction served in data().
		assertTrue(new BusScheduleLoader().updateEstimates("wel","wel20",new JSONArray(rt)));
		String[] rows = rows("wel20").split("\n");
		// Only two rows remain for wel20 after this update.
		assertEquals(2,rows.length);
		assertTrue(rows[0],rows[0].matches("wel20,wel1_0,7,,,3[06]0,.*[56]</big></big> min.*<br>.*" + Fixture.clock(30) + ".*<br>.*" + Fixture.clock(40) + "</font></b>"));
		// wel3_1 gets no times.
		assertEquals("wel20,wel3_1,,,,-1,null",rows[1]);
	}
}
