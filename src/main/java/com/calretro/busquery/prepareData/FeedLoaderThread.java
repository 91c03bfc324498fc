/*
 * Runs the loader's trip update and vehicle position loads in a loop on a daemon thread, sharing
 * the loader's stopped and ready flags.
 */
package com.calretro.busquery.prepareData;

/**
 * Keeps the loader's feed caches for one feed filled: loads at once, then about every 30 s,
 * until stopLoading() is called.
 */
public class FeedLoaderThread extends Thread
{
	private GtfsRealtimeLoader loader;
	private String feedPrefix;
	
	public FeedLoaderThread(GtfsRealtimeLoader loader,String feedPrefix,int utcOffset)
	{
		this.loader = loader;
		this.feedPrefix = feedPrefix;
		setDaemon(true);
	}
	
	public void run()
	{
		while(loader.stopped == false)
		{
			if(GtfsRealtimeLoader.tripUpdatesEnabled)
				loader.loadTripUpdateFeed(feedPrefix);
			if(GtfsRealtimeLoader.vehiclePositionsEnabled)
				loader.loadVehiclePositionFeed(feedPrefix);
			// ready is raised only after both loads of a pass have run.
			loader.ready = true;
			
			// 300 sleeps of 100 ms make the 30 s pause. stopped is checked on every sleep, so
			// stopLoading ends the thread within about 100 ms.
			for(int i = 0; i < 300 && loader.stopped == false; i++)
			{
				try
				{
					Thread.sleep(100);
				}
				catch(Exception e)
				{
					return;
				}
			}
		}
	}
}
