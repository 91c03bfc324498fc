/*
 * Reads the server setting, which is null when the property is unset.
 */
package com.calretro.busquery.prepareData;

public class ServerAddress
{
	/**
	 * host[:port] of the project's server, from the setting busquery.server.
	 */
	public static String getHost()
	{
		return System.getProperty("busquery.server");
	}
}
