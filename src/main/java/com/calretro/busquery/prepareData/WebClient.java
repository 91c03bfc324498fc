/*
 * Fetches a URL over HTTP as text and returns null on failure instead of throwing.
 */
package com.calretro.busquery.prepareData;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebClient
{
	public static String getBasePath()
	{
		return "";
	}
	
	public static String getPageSuffix()
	{
		return "";
	}
	
	public static String download(String url,int connectTimeoutMs,int readTimeoutMs)
	{
		return download(url,connectTimeoutMs,readTimeoutMs,null);
	}
	
	/**
	 * GETs url and returns the answer as UTF-8 text, or null on any failure. A non-null
	 * accessToken is sent in the "accessToken" header.
	 */
	public static String download(String url,int connectTimeoutMs,int readTimeoutMs,String accessToken)
	{
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(connectTimeoutMs);
			con.setReadTimeout(readTimeoutMs);
			if(accessToken != null)
				con.setRequestProperty("accessToken", accessToken);
			// try-with-resources closes the stream. An HTTP error status makes getInputStream
			// throw, which also ends in null.
			try(InputStream is = con.getInputStream())
			{
				// The whole body is read into memory before it is decoded.
				return new String(is.readAllBytes(),"UTF-8");
			}
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
