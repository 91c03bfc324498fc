/*
 * Downloads a JSON bus timetable for one or more routes, merges it with realtime vehicle
 * predictions from GtfsRealtimeLoader, and passes per-stop arrival text to EstimateTimeInfo.
 * refreshRoutes builds the request URL, downloads and parses the array, then calls updateEstimates
 * for each route. updateEstimates calls parseSchedule, which returns a map from
 * "stopId@sequenceNo" to up to three comma-joined arrivals, and then formats that text as HTML for
 * each stop. After each refresh, the stopFlags entries for the routes are set to 1 under the
 * shared lock. fetchScheduleHtml and buildScheduleHtml separately render one stop's full timetable
 * as HTML.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusScheduleLoader{

	private final static String USER_AGENT = "Mozilla/5.0";
	public final static String byteOrderMark = "\uFEFF";
	
	/**
	 * When true, updateEstimates prints its timings and refreshRoutes keeps the last request URL
	 * and response body.
	 */
	public boolean debug = false;
	/**
	 * Set by refreshRoutes to the comma-joined getRouteLabel results, only for routes where
	 * isJsonFeed is true.
	 */
	public String lastLabel = "";
	/**
	 * Replaced by each refreshRoutes call with the caller's map; markStopVisited only overwrites
	 * keys already present.
	 */
	public HashMap stopFlags=new HashMap();
	/**
	 * Monitor for stopFlags updates, also replaced by each refreshRoutes call, so callers sharing
	 * this object serialize their access with markStopVisited.
	 */
	public Object lock=new Object();
	public String lastRequestUrl="";
	public String lastResponseBody="";
	
	/**
	 * Returns the "t" value of the last element, used by callers as a whole-hour GMT offset. An
	 * empty array gives 0; if an element lacks "t", the value read before the failure is returned.
	 * For example, t of 8 becomes "GMT+08:00" and -5 becomes "GMT-05:00".
	 */
	public static int readLastTime(JSONArray busSchedule){
		int i=0;
		int lastTime = 0;
		try {
			for (;i<busSchedule.length();i++) {
				JSONObject busRoute = busSchedule.getJSONObject(i);
				lastTime = busRoute.getInt("t");
			}
			return lastTime;
		}catch (Exception ex2) {
		}
		return lastTime;
	}
	
	/**
	 * Linear scan in list order, so the first stop whose id starts with the prefix wins. For
	 * example, prefix "abc1_0" also matches "abc1_0_2" if that stop comes first. Returns null for
	 * a null list, no match or any exception.
	 */
	public static StopInfo findStopByPrefix(ArrayList stationList,String routeStop){
		if (stationList==null)return null;
		try {
			for (Iterator iterator = stationList.iterator(); iterator.hasNext();) {
				StopInfo stopInfo = (StopInfo) iterator.next();
				if (stopInfo.stopId.startsWith(routeStop)) {
					return stopInfo;
				}
			}
		}catch (Exception ex2) {
		}
		return null;
	}
	
	/**
	 * Exact match on the trimmed id plus the direction, used by parseSchedule as a fallback when
	 * the prefix lookup fails. For example, "XYZ123_1_2" trims to "123". A null direction throws
	 * on the first stop, so the result is null.
	 */
	public static StopInfo findStopByPrefixAndDirection(ArrayList stationList,String stopId,String direction){
		if (stationList==null)return null;
		try {
			for (Iterator iterator = stationList.iterator(); iterator.hasNext();) {
				StopInfo stopInfo = (StopInfo) iterator.next();
				// The first three characters of the id are a prefix, the same one parseSchedule
				// calls cityCode. The rest is matched both before '_' and before '@'. Any
				// exception, such as an id shorter than three characters, ends the whole search
				// with null.
				if (stopInfo.stopId.substring(3).split("_")[0].equals(stopId) && direction.equals(stopInfo.goBack)) {
					return stopInfo;
				}
				if (stopInfo.stopId.substring(3).split("@")[0].equals(stopId) && direction.equals(stopInfo.goBack)) {
					return stopInfo;
				}
			}
		}catch (Exception ex2) {
		}
		return null;
	}
	
	/**
	 * Builds the map of "stopId@sequenceNo" to at most three comma-joined arrival strings for
	 * routeId. As side effects, it fills lastBusStops (direction to 1 when "l" is 1) and
	 * hasLastBusTime (direction to "hs", default 1). Realtime predictions are first pruned for
	 * stops the vehicle has passed. They then replace the scheduled times they cover, and the
	 * merged list is filtered against the current time in the timetable's zone.
	 */
	private static HashMap parseSchedule(String routeId,ArrayList stationList,JSONArray busSchedule,HashMap lastBusStops,HashMap hasLastBusTime,HashMap mqttVehicles){
		int lastTime=0;
		StopInfo stopInfo;
		HashMap schedule=new HashMap();
		HashMap vehicleList=new HashMap();
		String cityCode;
		try {
			// A routeId shorter than three characters, or a failure fetching predictions, returns
			// an empty map with both side-effect maps untouched.
			cityCode=routeId.substring(0, 3);
			lastTime = readLastTime(busSchedule);
			// vehicleList maps a trip or path id to a map from station key (station id, "_",
			// direction, optional repeat count) to a predicted time string.
			vehicleList=GtfsRealtimeLoader.getVehicleArrivalTimes(routeId, mqttVehicles, lastTime, mapStopToDirection(routeId, busSchedule));
		}catch (Exception e) {
			return schedule;
		}
		try {
			// updateEstimates always passes a new empty map, so pruning by bus location runs on
			// each call from there.
			if (mqttVehicles==null || mqttVehicles.size()==0){
				ArrayList vehiclePosition=GtfsRealtimeLoader.getBusLocations(routeId);
				if (vehiclePosition!=null){
					ArrayList stopStationList=ReadStopInfo.getStopInfoByRouteId(routeId);
					for (Iterator iterator = vehiclePosition.iterator(); iterator.hasNext();) {
						BusLocationInfo  busLocationInfo= (BusLocationInfo) iterator.next();
						int stopSequenceNo;
						if (busLocationInfo.stopId==null)continue;
						// The vehicle's current stop is found by prefix, and its sequence number
						// marks how far along the route the vehicle is.
						if ((stopInfo=BusScheduleLoader.findStopByPrefix(stopStationList,busLocationInfo.stopId))!=null){
							stopSequenceNo=stopInfo.sequenceNo;
						}else{
							continue;
						}
						HashMap vehicleArrivalTimes=(HashMap) vehicleList.get(busLocationInfo.tripId);
						if (vehicleArrivalTimes==null)continue;
						
						// drop predictions for stops the vehicle has already passed
						ArrayList removeRecord=new ArrayList();
						for (Iterator busKeyIter=vehicleArrivalTimes.keySet().iterator(); busKeyIter.hasNext();) {
							String currentStationId = (String) busKeyIter.next(); //1_0(_2)
							// The cityCode is prepended because stop-list ids carry the
							// three-character prefix while prediction keys do not.
							stopInfo=BusScheduleLoader.findStopByPrefix(stopStationList, cityCode+currentStationId);
							if (stopInfo==null){
								continue;
							}
							int sequenceNo=stopInfo.sequenceNo;
							// Only earlier stops in the vehicle's own direction are dropped. For
							// example, with the vehicle at sequence 5 in direction 0, a prediction
							// at sequence 3 with goBack "0" is removed and one at 7 is kept. A
							// non-numeric goBack abandons the pruning for all vehicles.
							if (sequenceNo<stopSequenceNo && busLocationInfo.direction==Integer.parseInt(stopInfo.goBack)){
								removeRecord.add(currentStationId);
							}
						}
						// Removal happens after the key scan, because removing during keySet
						// iteration would throw ConcurrentModificationException.
						for (Iterator iterator2 = removeRecord.iterator(); iterator2.hasNext();) {
							String stopRemove = (String) iterator2.next();
							vehicleArrivalTimes.remove(stopRemove);
						}
					}
				}
			}
		}catch (Exception e) {
		}
		try {
			for (int i=0;i<busSchedule.length();i++){
				JSONObject busRoute = busSchedule.getJSONObject(i);
				// The array can hold several routes, because refreshRoutes requests them all in
				// one download.
				if (!busRoute.getString("r").equals(routeId))continue;
				// This direction string keys lastBusStops and hasLastBusTime and forms the "_dir"
				// suffix of station keys.
				String dir=String.valueOf(busRoute.getInt("d")); //direction 1,2
				JSONArray sTable = busRoute.getJSONArray("s");//stop table
				if (busRoute.getInt("l") == 1){
					lastBusStops.put(dir,1);
				}
				
				int hasLastBus=1;
				try {
					hasLastBus = busRoute.getInt("hs");
				}catch (Exception ex2) {
				}
				hasLastBusTime.put(dir, hasLastBus);
				
				// Each "p" entry is "stopIndex#pathNo" and maps the index string to a path number.
				// A malformed entry ends the reading there, but earlier entries are kept.
				HashMap mapStop2PathNo=new HashMap();
				try {
					JSONArray mapStopToPath=busRoute.getJSONArray("p");
					for (int j=0;j<mapStopToPath.length();j++){
						String mp = mapStopToPath.getString(j);
						String[] mss=mp.split("#");
						mapStop2PathNo.put(mss[0], mss[1]);
					}
				}catch (Exception ex2) {
				}
				
				ArrayList<ScheduleEntry> schedList=new ArrayList<ScheduleEntry>();
				HashMap<String,Integer> stopFrequency=new HashMap<String,Integer>();
				// "t" and "p" are read in step. If "p" is shorter, getInt throws, and the outer
				// catch ends processing of this and all later routes.
				for (int j=0;j<sTable.length();j++){
					JSONObject stopRec=sTable.getJSONObject(j);
					int seq=stopRec.getInt("s");//sequence number
					String stationId=stopRec.getString("i");
					JSONArray arrivalArray=stopRec.getJSONArray("t");
					ArrayList arrivalTimes=new ArrayList();
					ArrayList<Integer> pathIndexes=new ArrayList<Integer>();
					JSONArray pathArray=stopRec.getJSONArray("p");
					for (int k=0;k<arrivalArray.length();k++){
						arrivalTimes.add(arrivalArray.getString(k));
						pathIndexes.add(pathArray.getInt(k));
					}
					schedList.add(new ScheduleEntry(seq,stationId,arrivalTimes,pathIndexes));
				}
				try {
					// drop scheduled trips that a realtime vehicle already covers at this stop
					for (int j=0;j<schedList.size();j++){
						ScheduleEntry scheduleEntry = schedList.get(j);
						for (int x=0;x<scheduleEntry.arrivalTimes.size();x++){
							// The index is turned into a string because mapStop2PathNo has string
							// keys. An unmapped index gives null, which matches no vehicle.
							String pathNo = (String) mapStop2PathNo.get(scheduleEntry.pathIndexes.get(x)+"");
							if (vehicleList.containsKey(pathNo)){
								HashMap vehicleTimes=(HashMap) vehicleList.get(pathNo);
								ArrayList<String> allVehicleList=new ArrayList<String>();
								for (Iterator busKeyIter=vehicleTimes.keySet().iterator(); busKeyIter.hasNext();) {
									String busKey = (String) busKeyIter.next();
									allVehicleList.add(busKey);
								}
								boolean allVehicleListRemove=false;
								for (Iterator iterator = allVehicleList.iterator(); iterator.hasNext();) {
									String passkey = (String) iterator.next();
									if (passkey.startsWith(scheduleEntry.stationId+"_")){
										allVehicleListRemove=true;
										break;
									}
								}
								if (allVehicleListRemove){
									scheduleEntry.arrivalTimes.remove(x);
									scheduleEntry.pathIndexes.remove(x);
									// Steps back so the element shifted into slot x is not skipped
									// after the removal.
									x--;
								}
								
							}
						}
					}
					// put the realtime predictions for this stop in front of the schedule
					for (int j=0;j<schedList.size();j++){
						ScheduleEntry scheduleEntry = schedList.get(j);
						String stationId=scheduleEntry.stationId;
						// At most one prediction per trip is put in front, with path index 0. The
						// key must equal stationId_dir exactly, for example "123_1", so keys with
						// a repeat suffix such as "123_1_2" are not matched.
						for (Iterator tripIter=vehicleList.keySet().iterator(); tripIter.hasNext();) {
							String tripId = (String) tripIter.next();
							HashMap vehicleTimes=(HashMap) vehicleList.get(tripId);
							for (Iterator busKeyIter=vehicleTimes.keySet().iterator(); busKeyIter.hasNext();) {
								String busKey = (String) busKeyIter.next();
								if (busKey.equals(stationId+"_"+dir)){
									String predictedTime=(String) vehicleTimes.get(busKey);
									scheduleEntry.arrivalTimes.add(0, predictedTime);
									scheduleEntry.pathIndexes.add(0, Integer.valueOf(0));
									break;
								}
							}
						}
					}
				}catch (Exception e) {
					// A failure here is printed, and the scheduled times continue as they were at
					// that point.
					e.printStackTrace();
				}
				
				for (int j=0;j<schedList.size();j++){
					ScheduleEntry scheduleEntry = schedList.get(j);
					StringBuilder arrivalTimeSb=new StringBuilder();
					int seq=scheduleEntry.sequenceNo;
					String stationId=scheduleEntry.stationId;
					Collections.sort(scheduleEntry.arrivalTimes,new TimeComparator());
					
					// A formatter is built per stop in the zone "GMT±hh:00" from lastTime. A
					// lastTime of 0 takes the else branch and gives "GMT-00:00".
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					if (lastTime>0){
						StringBuilder ss2=new StringBuilder();
						ss2.append("GMT");
						ss2.append("+");
						ss2.append(String.format("%02d", lastTime));
						ss2.append(":00");
						sdf.setTimeZone(TimeZone.getTimeZone(ss2.toString()));
					}else{
						StringBuilder ss2=new StringBuilder();
						ss2.append("GMT");
						ss2.append("-");
						ss2.append(String.format("%02d", -lastTime));
						ss2.append(":00");
						sdf.setTimeZone(TimeZone.getTimeZone(ss2.toString()));
					}
					Date date=new Date();
					String currentDate=sdf.format(date);
					// In "yyyy-MM-dd HH:mm:ss", characters 11 to 13 are the hour and 11 to 16 are
					// "HH:mm".
					int currentHour=Integer.parseInt(currentDate.substring(11,13));
					String currentTimeStr=currentDate.substring(11,16);
					int shown=0;
					// Times with ':' are skipped only if they are under two hours from the current
					// hour and sort before now. For example, at 14:20, "14:05" is skipped and
					// "15:10" is kept. "00:15" at 23:30 is kept because the hour difference is 23.
					// Entries without ':' and unparsable hours are always kept.
					for (int x=0;x<scheduleEntry.arrivalTimes.size();x++){
						if (shown>=3) break;//show next three bus
						String arrivalTimeString=(String) scheduleEntry.arrivalTimes.get(x);
						if (arrivalTimeString.contains(":")){
							try {
								int arrivalHour=Integer.parseInt(arrivalTimeString.substring(0, 2));
								arrivalHour=arrivalHour-currentHour;
								if (arrivalHour<0){
									arrivalHour=-arrivalHour;
								}
								if (arrivalHour<2){
									if (arrivalTimeString.compareTo(currentTimeStr)<0){
										continue;
									}
								}
							}catch (Exception ex) {
							}
						}
						if (!arrivalTimeSb.toString().isEmpty()){
							arrivalTimeSb.append(",");
						}
						arrivalTimeSb.append(scheduleEntry.arrivalTimes.get(x));
						shown++;
					}
					// Counts repeats of a station within this direction's table. The third
					// occurrence of "123" in direction "1" looks up "123_1_3", and the first looks
					// up "123_1".
					Integer countObj=stopFrequency.get(stationId);
					int currentCount=0;
					if (countObj==null){
						currentCount=1;
					}else{
						currentCount=countObj+1;
					}
					stopFrequency.put(stationId, currentCount);
					StringBuilder appendStopId=new StringBuilder();
					appendStopId.append(stationId);
					appendStopId.append("_");
					appendStopId.append(dir);
					if (currentCount>1){
						appendStopId.append("_");
						appendStopId.append(currentCount);
					}
					stopInfo=findStopByPrefix(stationList,cityCode+appendStopId.toString());
					if (stopInfo==null){
						// The fallback ignores the repeat count and returns the first match, so
						// repeat occurrences can land on the same stop. A later entry for the same
						// key overwrites an earlier one.
						stopInfo=findStopByPrefixAndDirection(stationList, stationId, dir);
					}
					if (stopInfo==null){
						continue;
					}
					// This key must match the lookup in updateEstimates.
					schedule.put(stopInfo.stopId+"@"+stopInfo.sequenceNo,arrivalTimeSb.toString());
				}
				
			}
		}catch (Exception ex3) {
		}
		return schedule;
	}
	
	/**
	 * Maps each path number, the part after '#' in the "p" entries, to the direction of routeId's
	 * record. Later records overwrite earlier ones. A malformed entry stops reading that record
	 * only.
	 */
	private static HashMap mapStopToDirection(String routeId,JSONArray busSchedule){
		HashMap returnValue=new HashMap();
		try {
			for (int i=0;i<busSchedule.length();i++){
				JSONObject busRoute = busSchedule.getJSONObject(i);
				if (!busRoute.getString("r").equals(routeId))continue;
				String dir=busRoute.get("d").toString(); //direction 1,2
				try {
					JSONArray mapStopToPath=busRoute.getJSONArray("p");
					for (int j=0;j<mapStopToPath.length();j++){
						String mp = mapStopToPath.getString(j);
						String[] mss=mp.split("#");
						returnValue.put(mss[1], dir);
					}
				}catch (Exception ex2) {
				}
			}
		}catch (Exception ex3) {
		}
		return returnValue;
	}
	

	/**
	 * Sample run for one route, with empty stopFlags, so markStopVisited changes nothing.
	 */
	public static void main(String[] args){
		ArrayList srcPaths=new ArrayList();
		srcPaths.add( "citydb/busboston");
		ReadBusInfoDB.initialize( srcPaths,"Zh_tw");
		BusScheduleLoader loader=new BusScheduleLoader();
		loader.debug=true;
		GtfsRealtimeLoader.verbose=true;
		GtfsRealtimeLoader rtLoader=new GtfsRealtimeLoader();
		rtLoader.startLoader("wel", 10);
		loader.refreshRoutes("wel20", new HashMap(),new Object(),4);
		
		EstimateTimeInfo.printEstimateTime();
		rtLoader.stopLoading();
	}
	
	
	
	/**
	 * Boxed so that null can signal a null list, no prefix match or any exception. Otherwise it is
	 * the index of the first match in list order.
	 */
	public static Integer indexOfStop(ArrayList list,String stopId){
		if (list==null)return null;
		try {
			for (int i=0;i<list.size();i++){
				StopInfo si = (StopInfo) list.get(i);
				if (si.stopId.startsWith(stopId))return i;
			}
			return null; //not found
		}catch (Exception ex2) {
			return null; //not found
		}
	}
	
	/**
	 * The first three characters are looked up in RouteTable.cityCodes, and the flag at the same
	 * index in RouteTable.disabled decides. Null or short ids, and any exception, give false.
	 */
	public static boolean isRouteEnabled(String routeId){
		try {
			String cityCode=routeId.substring(0,3);
			for (int i=0;i<RouteTable.cityCodes.length;i++){
				if (RouteTable.cityCodes[i].equals(cityCode) && ! RouteTable.disabled[i]){
					return true;
				}
			}
			return false;
		}catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Like isRouteEnabled but ignores the disabled flags.
	 */
	public static boolean isKnownRoute(String routeId){
		try {
			String cityCode=routeId.substring(0,3);
			for (int i=0;i<RouteTable.cityCodes.length;i++){
				if (RouteTable.cityCodes[i].equals(cityCode)){
					return true;
				}
			}
			return false;
		}catch (Exception e) {
			return false;
		}
	}

	/**
	 * For goBack "0" and "1", it takes the stop with the lowest sequence number below 99999,
	 * strips the first three characters and anything from the first '_', and joins the two as
	 * "a_b". A direction with no stops appears as "null", for example "123_null". An exception
	 * returns null.
	 */
	public String getRouteLabel(String routeId){
		try {
			ArrayList stopInfo=ReadStopInfo.getStopInfoByRouteId(routeId);
			String firstStop0=null;
			String firstStop1=null;
			int min0=99999;
			int min1=99999;
			for (Iterator iterator = stopInfo.iterator(); iterator.hasNext();) {
				StopInfo si = (StopInfo) iterator.next();
				if (si.goBack.equals("0") && si.sequenceNo<min0){
					min0=si.sequenceNo;
					firstStop0=si.stopId.substring(3).split("_")[0];
				}else if (si.goBack.equals("1") && si.sequenceNo<min1){
					min1=si.sequenceNo;
					firstStop1=si.stopId.substring(3).split("_")[0];
				}
			}
			return (firstStop0+"_"+firstStop1);
		}catch (Exception ex2) {
		}
		return null;
	}
	
	/**
	 * "&ts" is the device's local HH:mm from the deprecated Date getters. An empty string is
	 * returned when the download yields null or the body is not a JSON array.
	 */
	public String fetchScheduleHtml(String routeId,String direction,String selectedStationId,int sequenceNo,int accessToken,int maxRecord,String estimateTime){
		String routeIdEncode=URLEncoder.encode(routeId);
		String stationIdEncode=URLEncoder.encode(selectedStationId);
		
		Date date=new Date();
		String timeIndex="&ts="+String.format("%02d", date.getHours())+":"+String.format("%02d", date.getMinutes());
		StringBuilder serverUrl=new StringBuilder();
		serverUrl.append(ServerAddress.getHost());
		serverUrl.append(WebClient.getBasePath());
		serverUrl.append("zz*getBusScheduleGFTS");
		serverUrl.append(WebClient.getPageSuffix());
		String scheduleResult=WebClient.download(GtfsRealtimeLoader.buildUrl(serverUrl.toString())+"?routeid="+routeIdEncode+"&stopid="+stationIdEncode+"&direction="+direction+"&stopseq="+sequenceNo+"&version=3.0"+timeIndex,500,4000,String.valueOf(accessToken));
		if (scheduleResult==null){
			return "";
		}
		JSONArray jsResult=null;
		try{
			jsResult=new JSONArray(scheduleResult);
		}catch (Exception e) {
		}
		if (jsResult==null){
			return "";
		}else{
			scheduleResult=buildScheduleHtml(routeId,direction,selectedStationId, jsResult, maxRecord, estimateTime);
			return scheduleResult;
		}
	}
	
	/**
	 * currentTime starts as device time and is then replaced by the time in the GMT±lastTime zone,
	 * and it stays device time if that fails. Times are joined with "&emsp;" and broken with
	 * "<br>" after every maxRecord entries. For example, maxRecord 4 and 10 times give rows of 4,
	 * 4 and 2, and a maxRecord of 0 or less never breaks.
	 */
	public String buildScheduleHtml(String routeId,String direction,String selectedStationId,JSONArray jsResult,int maxRecord,String estimateTime){
		String currentTime="";
		try{
			Date date=new Date();
			currentTime=String.format("%02d", date.getHours())+":"+String.format("%02d", date.getMinutes());
			int lastTime = BusScheduleLoader.readLastTime(jsResult);
			Calendar c=null;
			String timeZoneId;
			if (lastTime>0){
				StringBuilder ss2=new StringBuilder();
				ss2.append("GMT");
				ss2.append("+");
				ss2.append(String.format("%02d", lastTime));
				timeZoneId=ss2.toString();
			}else{
				StringBuilder ss2=new StringBuilder();
				ss2.append("GMT");
				ss2.append("-");
				ss2.append(String.format("%02d", -lastTime));
				timeZoneId=ss2.toString();
			}
			timeZoneId=timeZoneId+":00";
			c=Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
			currentTime=String.format("%02d", c.get(Calendar.HOUR_OF_DAY))+":"+String.format("%02d", c.get(Calendar.MINUTE));
		}catch (Exception e) {
		}
		String returnValue="";
		try{
			// Stop ids in the response lack the three-character prefix. An id shorter than three
			// characters throws and yields "".
			String stopId=selectedStationId.substring(3);
			for (int i=0;i<jsResult.length();i++){
				JSONObject jsObj=jsResult.getJSONObject(i);
				if (jsObj.getString("r").equals(routeId)){
					String dir=String.valueOf(jsObj.getInt("d"));
					if (direction!=null && !dir.equals(direction))continue;
					JSONArray jsSub=jsObj.getJSONArray("s");
					for (int j=0;j<jsSub.length();j++){
						JSONObject jsSub2=jsSub.getJSONObject(j);
						if (jsSub2.getString("i").equals(stopId)){
							JSONArray jsArrivalTime=jsSub2.getJSONArray("t");
							StringBuilder sb=new StringBuilder();
							sb.append("<font color=#ff0000><u><b>"+"Scheduled Timetables"+"</b></u></font><br>");
							int row_n=0;	int firstOne=1;
							for (int p=0;p<jsArrivalTime.length();p++){
								if (row_n>0){
									sb.append("&emsp;");
								}
								row_n++;
								String tim=jsArrivalTime.getString(p);
								// With no estimate, past times are grey, the first upcoming time
								// is red and later ones are blue. With an estimate, only the time
								// equal to it is red.
								if (estimateTime==null){
									if (tim.compareTo(currentTime)>=0){
										if (firstOne==1){
											firstOne=0;
											sb.append("<font color=#ff0000><b>"+tim+"</b></font>");
										}else{
											StringBuilder ss2=new StringBuilder();
											ss2.append("<font color=#55aabb><b>");
											ss2.append(tim);
											ss2.append("</b></font>");
											sb.append(ss2.toString());
										}
									}else{
										StringBuilder ss2=new StringBuilder();
										ss2.append("<font color=#888888>");
										ss2.append(tim);
										ss2.append("</font>");
										sb.append(ss2.toString());
									}
								}else if (!estimateTime.equals(tim)){
									StringBuilder ss2=new StringBuilder();
									ss2.append("<font color=#55aabb><b>");
									ss2.append(tim);
									ss2.append("</b></font>");
									sb.append(ss2.toString());
								}else{
									StringBuilder ss2=new StringBuilder();
									ss2.append("<font color=#ff0000><b>");
									ss2.append(tim);
									ss2.append("</b></font>");
									sb.append(ss2.toString());
								}
								if (row_n==maxRecord){
									sb.append("<br>");
									row_n=0;
								}
							}
							// If several records match, the last one's HTML is returned.
							returnValue=sb.toString();
						}
					}
				}
			}
			return returnValue;
		}catch (Exception e) {
			return returnValue;
		}
	}
	
	public boolean updateEstimates(String cityCode,String routeId,JSONArray busTime){
		HashMap schedule=new HashMap();
		ArrayList stationList;
		try {
			stationList=ReadStopInfo.getStopInfoByRouteId(routeId);
			HashMap lastBusStops=new HashMap();
			HashMap hasLastBusTime=new HashMap();
			long start=System.currentTimeMillis();
			HashMap mqttVehicles=new HashMap();
			// Passed empty, so parseSchedule prunes predictions using bus locations.
			schedule=parseSchedule(routeId,stationList,busTime,lastBusStops,hasLastBusTime,mqttVehicles);
			long end=System.currentTimeMillis();
			if (debug){
				System.out.println("Total ParseBusScheduleInsied: "+(end-start));
			}
			start=System.currentTimeMillis();
			HashMap rtBusStops=new HashMap();
			// parseSchedule does not add to mqttVehicles, so stop vehicles come from
			// getStopVehicles. They are used for vehicle names only when the route is not a JSON
			// feed.
			if (mqttVehicles.size()==0){
				rtBusStops=GtfsRealtimeLoader.getStopVehicles(routeId);
			}else{
				rtBusStops=mqttVehicles;
			}
			if (!GtfsRealtimeLoader.isJsonFeed(routeId)){
				mqttVehicles=rtBusStops;
			}
			end=System.currentTimeMillis();
			if (debug){
				System.out.println("downloadGTFSRouteVehicle: "+(end-start));
			}
			// Cleared first, so stops that get neither arrivals nor a last-bus flag end up with no
			// entry for this route.
			EstimateTimeInfo.clear(routeId);
			for (Iterator iterator = stationList.iterator(); iterator.hasNext();) {
				StopInfo si = (StopInfo) iterator.next();
				String arrivals=(String) schedule.get(si.stopId+"@"+si.sequenceNo);
				if (arrivals!=null){
					String[] arrivalTimes = arrivals.split(",");
					String nextBusVehicle="";
					String nextBusTimeStr="";
					int nextBusTime=-1;
					StringBuilder allBusString=new StringBuilder();
					for (int p=0;p<arrivalTimes.length;p++){
						String time=arrivalTimes[p];
						int showTime=0;
						try {
							// Takes the first element the HashSet iterator returns, which has no
							// defined order. A value of another type throws, and the vehicle is
							// left unchanged.
							HashSet vehicleList=(HashSet) mqttVehicles.get(si.stopId);
							if (vehicleList!=null){
								for (Iterator iterator2 = vehicleList.iterator(); iterator2.hasNext();) {
									nextBusVehicle=(String) iterator2.next();
									break;
								}
							}
						}catch (Exception exvh2) {
						}
						// Clock times are marked -98 and shown as text. Otherwise the entry is
						// minutes, stored as seconds: "5" becomes 300 and is shown as "5 min". A
						// non-numeric entry becomes -1 and shows empty text.
						if (time.contains(":")){
							showTime=-98;
						}else{
							try{
								showTime=Integer.parseInt(time)*60;
								time="";
							}catch(Exception ex){
								showTime=-1;
								time="";
							}
						}

						
						String prefixStr="";
						String postfixStr="";
						// The first arrival is enlarged and becomes the next-bus value.
						// nextBusTimeStr stays empty for minute counts.
						if (p==0){
							prefixStr="<big><big>";
							postfixStr="</big></big>";
							nextBusTime=showTime;
							nextBusTimeStr=time;
						}
						if (!allBusString.toString().isEmpty()){
							allBusString.append("<br>");
						}
						if (showTime<0){
							allBusString.append("<font color=\"#99ff99\">● </font><b><font color=\"#0000aa\">"+prefixStr+time+postfixStr+"</font></b>");
						}else{
							allBusString.append("<font color=\"#99ff99\">● </font><b><font color=\"#0000aa\">"+prefixStr+Math.round((double)showTime/60)+postfixStr+" min</font></b>");
						}
					}
					EstimateTimeInfo.insertSingaporeEstimateTime(routeId,si.stopId,nextBusVehicle,nextBusTimeStr,nextBusTimeStr,nextBusTime,allBusString.toString());
				}else{
					// Keyed by goBack, which matches only if goBack uses the same strings as the
					// timetable's "d" values.
					Integer hasLastBus=(Integer) hasLastBusTime.get(si.goBack);
					if ((hasLastBus!=null && hasLastBus.intValue()==0) || lastBusStops.get(si.goBack)!=null){
						EstimateTimeInfo.insertSingaporeEstimateTime(routeId,si.stopId,"","","",-1,null);
					}
				}
			}
			return true;
		}catch (Exception ex2) {
			// Any exception skips the remaining stops and reports failure.
			ex2.printStackTrace();
			return false;
		}
	}
	
	/**
	 * routeIds is an '@'-separated list, and every route uses the first three characters of the
	 * whole string as cityCode. A string shorter than three characters throws here uncaught.
	 */
	public boolean refreshRoutes(String routeIds,HashMap stopFlags,Object lock,int accessToken){
		this.stopFlags=stopFlags;
		this.lock=lock;
		String cityCode=routeIds.substring(0, 3);
		String[] split = routeIds.split("@");
		StringBuilder allRoute=new StringBuilder();
		StringBuilder allLabel=new StringBuilder();
		int maxRecord=4000;
		for (int i=0;i<split.length;i++){
			if (!allRoute.toString().isEmpty()){
				allRoute.append(",");
			}
			allRoute.append(split[i]);
			if (GtfsRealtimeLoader.isJsonFeed(split[i])){
				String label=getRouteLabel(split[i]);
				if (!allLabel.toString().isEmpty()){
					allLabel.append(",");
				}
				allLabel.append(label);
			}
			// The download limit grows by 3000 per route, so two routes give 10000.
			maxRecord+=3000;
		}
		lastLabel=allLabel.toString();
		String routeIdEncode=URLEncoder.encode(allRoute.toString());
		Date date=new Date();
		String timeIndex="&ts="+String.format("%02d", date.getHours())+":"+String.format("%02d", date.getMinutes());
		StringBuilder serverUrl=new StringBuilder();
		serverUrl.append(ServerAddress.getHost());
		serverUrl.append(WebClient.getBasePath());
		serverUrl.append("zz*getBusScheduleGFTS");
		serverUrl.append(WebClient.getPageSuffix());
		String requestUrl=GtfsRealtimeLoader.buildUrl(serverUrl.toString())+"?routeid="+routeIdEncode+"&version=3.0"+timeIndex;
		String busTimeText=WebClient.download(requestUrl,500,maxRecord,String.valueOf(accessToken));
		if (busTimeText==null){
			return false;
		}
		if (debug){
			lastRequestUrl=requestUrl;
			lastResponseBody=busTimeText;
		}
		JSONArray busTime=null;
		try{
			busTime=new JSONArray(busTimeText);
		}catch (Exception ex2) {
		}
		// Without a parsable array, no estimates are touched.
		if (busTime==null){
			return false;
		}else{
			boolean returnValue=true;
			for (int i=0;i<split.length;i++){
				String routeId=split[i];
				// Every route is attempted even after a failure, and the result is true only if
				// all succeed.
				boolean estimateDone=updateEstimates(cityCode,routeId,busTime);
				if (!estimateDone){
					returnValue=false;
				}
			}
			if (this.stopFlags!=null && this.lock!=null){
				for (int i=0;i<split.length;i++){
					String routeId=split[i];
					// Called with route ids, so stopFlags keys are route ids here.
					markStopVisited(routeId);
				}
			}
			return returnValue;
		}
	}
	
	/**
	 * Only a key already present is set to 1, and absent keys are not added. A null lock throws,
	 * which refreshRoutes avoids by checking both fields.
	 */
	public void markStopVisited(String stopId){
		synchronized (lock) {
			Integer flagObj=(Integer) stopFlags.get(stopId);
			
			if (flagObj!=null){
				stopFlags.put(stopId,1);
			}
		}
	}

}
