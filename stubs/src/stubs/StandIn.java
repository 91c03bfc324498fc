/*
 * Static state ties the pieces together: start records the data folder on every call but binds and
 * starts the three servers only while the server list is empty, so a second start merely switches
 * folders, and stop must run before the ports can be bound again. Every exchange goes through
 * handle, which first appends a line to requests, then splits the raw query, decoding the values,
 * and either builds text from server or reads a file; a missing file gets 404 and any exception
 * gets 500. server chooses by its parameters: gettripid=1 lists each trip of the route with its
 * direction; a tripid list gives directions alone, or, with gettripid=stoptimes, one line per trip
 * of sequence*time*stop entries joined by @; and otherwise schedule builds the JSON. A route id
 * holds the feed folder in its first three characters and the GTFS route_id after them, and the
 * files are read again on each request.
 */
package stubs;

import com.google.protobuf.TextFormat;
import com.google.transit.realtime.GtfsRealtime;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the transit agencies' GTFS-realtime feeds and for the project's own server, for
 * runs and tests on this machine. It listens on 127.0.0.1 ports 80 and 8080 (HTTP) and 443
 * (HTTPS, with the certificate of the trust store setting) and reads its files per request from
 * a data folder:
 * - a request with a "routeid" parameter is the project's server, answered from the GTFS static
 *   files gtfs/FEED/agency.txt, trips.txt and stop_times.txt;
 * - any other request for host H and path P answers the file feeds/H/P ("index" for a path
 *   ending in "/"): JSON as it is, anything else read as GTFS-realtime text format and sent as
 *   the binary FeedMessage.
 */
public class StandIn
{
	static File dataDir;
	static ArrayList servers = new ArrayList();
	//"METHOD host/path?query [headers]" of every request, for tests to read
	public static ArrayList requests = new ArrayList();
	
	public static void main(String[] args) throws Exception
	{
		start(args[0]);
	}
	
	public static synchronized void start(String dir) throws Exception
	{
		dataDir = new File(dir);
		if(servers.size() > 0)
			return;
		servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1",80),0));
		servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1",8080),0));
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1",443),0);
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")),password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore,password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(),null,null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		servers.add(https);
		for(Iterator it = servers.iterator(); it.hasNext();)
		{
			HttpServer server = (HttpServer)it.next();
			server.createContext("/",StandIn::handle);
			server.start();
		}
	}
	
	public static synchronized void stop()
	{
		for(Iterator it = servers.iterator(); it.hasNext();)
			((HttpServer)it.next()).stop(0);
		servers.clear();
	}
	
	static void handle(HttpExchange ex)
	{
		requests.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " " + ex.getRequestHeaders().entrySet());
		try
		{
			HashMap query = new HashMap();
			String raw = ex.getRequestURI().getRawQuery();
			if(raw != null)
			{
				String[] pairs = raw.split("&");
				for(int i = 0; i < pairs.length; i++)
				{
					String[] kv = pairs[i].split("=",2);
					query.put(kv[0],kv.length > 1 ? URLDecoder.decode(kv[1],"UTF-8") : "");
				}
			}
			byte[] body;
			if(query.containsKey("routeid"))
			{
				body = server(query).getBytes("UTF-8");
			}
			else
			{
				String host = ex.getRequestHeaders().getFirst("Host").split(":")[0];
				String path = ex.getRequestURI().getRawPath();
				if(path.endsWith("/"))
					path += "index";
				File file = new File(dataDir,"feeds/" + host + path);
				if(file.isFile() == false)
				{
					ex.sendResponseHeaders(404,-1);
					ex.close();
					return;
				}
				String text = new String(Files.readAllBytes(file.toPath()),"UTF-8");
				if(text.startsWith("{"))
				{
					body = text.getBytes("UTF-8");
				}
				else
				{
					GtfsRealtime.FeedMessage.Builder builder = GtfsRealtime.FeedMessage.newBuilder();
					TextFormat.merge(text,builder);
					body = builder.build().toByteArray();
				}
			}
			ex.sendResponseHeaders(200,body.length);
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				ex.sendResponseHeaders(500,-1);
			}
			catch(Exception e2){}
			ex.close();
		}
	}
	
	//rows of a GTFS file as column name -> value
	static ArrayList table(String feed,String name) throws Exception
	{
		ArrayList rows = new ArrayList();
		String[] lines = new String(Files.readAllBytes(new File(dataDir,"gtfs/" + feed + "/" + name).toPath()),"UTF-8").replace("\uFEFF","").split("\r?\n");
		String[] columns = lines[0].split(",");
		for(int i = 1; i < lines.length; i++)
		{
			if(lines[i].trim().isEmpty())
				continue;
			String[] values = lines[i].split(",",-1);
			HashMap row = new HashMap();
			for(int c = 0; c < columns.length && c < values.length; c++)
				row.put(columns[c].trim(),values[c].trim());
			rows.add(row);
		}
		return rows;
	}
	
	//trip id -> direction id of one route, by trip id
	static TreeMap trips(String routeId) throws Exception
	{
		TreeMap trips = new TreeMap();
		Iterator it = table(routeId.substring(0,3),"trips.txt").iterator();
		while(it.hasNext())
		{
			HashMap row = (HashMap)it.next();
			if(row.get("route_id").equals(routeId.substring(3)))
			{
				String dir = (String)row.get("direction_id");
				trips.put(row.get("trip_id"),dir == null || dir.isEmpty() ? "0" : dir);
			}
		}
		return trips;
	}
	
	//trip id -> stop_sequence -> "HH:mm*stopId"
	static HashMap stopTimes(String feed) throws Exception
	{
		HashMap stopTimes = new HashMap();
		Iterator it = table(feed,"stop_times.txt").iterator();
		while(it.hasNext())
		{
			HashMap row = (HashMap)it.next();
			TreeMap stops = (TreeMap)stopTimes.get(row.get("trip_id"));
			if(stops == null)
			{
				stops = new TreeMap();
				stopTimes.put(row.get("trip_id"),stops);
			}
			String time = (String)row.get("arrival_time");
			if(time.length() == 7)
				time = "0" + time;
			stops.put(Integer.valueOf((String)row.get("stop_sequence")),time.substring(0,5) + "*" + row.get("stop_id"));
		}
		return stopTimes;
	}
	
	static String server(HashMap query) throws Exception
	{
		String routeId = (String)query.get("routeid");
		String getTripId = (String)query.get("gettripid");
		StringBuilder sb = new StringBuilder();
		if("1".equals(getTripId))
		{
			TreeMap trips = trips(routeId);
			for(Iterator it = trips.keySet().iterator(); it.hasNext();)
			{
				String tripId = (String)it.next();
				sb.append(tripId + "," + trips.get(tripId) + "\n");
			}
			return sb.toString();
		}
		if(query.containsKey("tripid"))
		{
			TreeMap trips = trips(routeId);
			boolean withStopTimes = "stoptimes".equals(getTripId);
			HashMap stopTimes = withStopTimes ? stopTimes(routeId.substring(0,3)) : null;
			String[] tripIds = ((String)query.get("tripid")).split(",");
			for(int i = 0; i < tripIds.length; i++)
			{
				String dir = (String)trips.get(tripIds[i]);
				if(dir == null)
					dir = "";
				if(withStopTimes == false)
				{
					sb.append(dir);
					continue;
				}
				sb.append(dir + ",");
				TreeMap stops = (TreeMap)stopTimes.get(tripIds[i]);
				for(Iterator it = stops == null ? Collections.emptyIterator() : stops.keySet().iterator(); it.hasNext();)
				{
					Integer seq = (Integer)it.next();
					if(sb.charAt(sb.length() - 1) != ',')
						sb.append("@");
					sb.append(seq + "*" + stops.get(seq));
				}
				sb.append("\n");
			}
			return sb.toString();
		}
		return schedule(query).toString();
	}
	
	//version=3.0: the timetable of each route and direction from ts on, or the whole day with stopid
	static JSONArray schedule(HashMap query) throws Exception
	{
		String ts = (String)query.get("ts");
		boolean wholeDay = query.containsKey("stopid");
		JSONArray result = new JSONArray();
		String[] routeIds = ((String)query.get("routeid")).split(",");
		for(int r = 0; r < routeIds.length; r++)
		{
			String feed = routeIds[r].substring(0,3);
			String zone = (String)((HashMap)table(feed,"agency.txt").get(0)).get("agency_timezone");
			int offset = TimeZone.getTimeZone(zone).getOffset(System.currentTimeMillis()) / 3600000;
			TreeMap trips = trips(routeIds[r]);
			HashMap stopTimes = stopTimes(feed);
			for(int d = 0; d <= 1; d++)
			{
				JSONArray paths = new JSONArray();
				TreeMap stops = new TreeMap();
				boolean timeLeft = false;
				int k = 0;
				for(Iterator it = trips.keySet().iterator(); it.hasNext();)
				{
					String tripId = (String)it.next();
					if(trips.get(tripId).equals(String.valueOf(d)) == false)
						continue;
					k++;
					paths.put(k + "#" + tripId);
					TreeMap tripStops = (TreeMap)stopTimes.get(tripId);
					for(Iterator it2 = tripStops == null ? Collections.emptyIterator() : tripStops.keySet().iterator(); it2.hasNext();)
					{
						Integer seq = (Integer)it2.next();
						String[] timeStop = ((String)tripStops.get(seq)).split("\\*");
						if(timeStop[0].compareTo(ts) >= 0)
							timeLeft = true;
						else
						if(wholeDay == false)
							continue;
						TreeSet stop = (TreeSet)stops.get(seq);
						if(stop == null)
						{
							stop = new TreeSet();
							stops.put(seq,stop);
						}
						stop.add(timeStop[0] + "*" + timeStop[1] + "*" + k);
					}
				}
				JSONArray stopTable = new JSONArray();
				for(Iterator it = stops.keySet().iterator(); it.hasNext();)
				{
					Integer seq = (Integer)it.next();
					TreeSet stop = (TreeSet)stops.get(seq);
					JSONArray times = new JSONArray();
					JSONArray tripNumbers = new JSONArray();
					String stopId = null;
					for(Iterator it2 = stop.iterator(); it2.hasNext();)
					{
						String[] timeStop = ((String)it2.next()).split("\\*");
						stopId = timeStop[1];
						times.put(timeStop[0]);
						tripNumbers.put(Integer.parseInt(timeStop[2]));
					}
					stopTable.put(new JSONObject().put("s",seq).put("i",stopId).put("t",times).put("p",tripNumbers));
				}
				result.put(new JSONObject().put("r",routeIds[r]).put("d",d).put("p",paths).put("s",stopTable)
						.put("l",timeLeft ? 0 : 1).put("hs",k > 0 ? 1 : 0).put("t",offset));
			}
		}
		return result;
	}
}
