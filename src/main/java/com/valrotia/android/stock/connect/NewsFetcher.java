/*
 * Requests archive news from the broker's configured URL and turns the JSON reply into
 * Announcement objects. It also supplies yyyy-MM-dd date strings for the query range.
 * fetchArchiveNews appends a fresh token from buildTimeToken plus the range and symbol parameters,
 * then returns the raw body as text for parseNewsItems. Network, HTTP and JSON failures are only
 * logged. The caller gets an empty string or a possibly partial list rather than an exception.
 */
package com.valrotia.android.stock.connect;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.model.Announcement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFetcher {
	
	/**
	 * The method returns whatever rows were parsed before any JSONException. A bad row stops
	 * parsing but keeps the earlier rows, and empty or non-JSON input yields an empty list.
	 */
	public static  ArrayList<Announcement> parseNewsItems(String strJSONResponse) {
		JSONObject results;
		ArrayList<Announcement> newsList=new ArrayList<Announcement>();
		try {
			results = new JSONObject(strJSONResponse);
 
		String msg="";
		if(results.has("msg"))
		{
			msg=results.getString("msg");
		}
		
		if(results.has("val"))
		{
			// The val text is parsed as an array of row objects, each read through the keys dt, t,
			// id and stk.
			JSONArray rows = new JSONArray(results.getString("val"));
			for (int i=0;i<rows.length();i++) {
				JSONObject row = rows.getJSONObject(i);
				 Announcement annc=new Announcement();
				 Date adate=StockFormatter.parseDate(row.getString("dt"), "yyyy-MM-dd HH:mm:ss");		
				 annc.setDate(adate);
				 String title=row.getString("t");
				 ReferenceData.debugLog("titlenews: "+title);
				 // Tags are stripped only when the title has a closing Origin tag. For example,
				 // "<Origin>X</Origin> Profit up" becomes "X Profit up".
				 if(title.contains("</Origin>") || title.contains("</origin>") ) 
				 title=title.replaceAll("<[^>]*>", "");
				 annc.setSource(title);
				 // The row's id field is stored as the URL, and stk is stored as the id.
				 annc.setUrl(row.getString("id"));
				 annc.setId(row.getString("stk"));				 
				 newsList.add(annc);
			}
		}
			
		} catch (JSONException e) {	
			e.printStackTrace();
		}
		return newsList;
	}
	
	/**
	 * Each call builds its own formatter in the device's default time zone, so no SimpleDateFormat
	 * instance is shared between threads.
	 */
	public static String formatDate(Date date)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(date);
	}
	
	/**
	 * Lines are joined with no separator, so line breaks are dropped. After an IOException, the
	 * text read so far is returned.
	 */
	private static String readStream(InputStream is) {
		BufferedReader in = null;

		StringBuffer sb = new StringBuffer();

		try {
			in = new BufferedReader(new InputStreamReader(is));

			String line = null;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();
	}
	public static String fetchArchiveNews(String code, String symbol, String startDate, String endDate)
	{
		String strJSONResponse="";
		String buildStr=buildTimeToken();
		String urlStr =BrokerConfig.tradeOptions.getArchiveNewsUrl();
		// Parameters are appended without encoding, and the string starts with t=. The configured
		// URL must therefore already end ready for a query, and the arguments must be URL-safe.
		urlStr += "t="+buildStr+"&df="+startDate+"&dt="+endDate+"&s="+code+"&k=&ns=REUTERS&r="+symbol+"&tr=20&sz=20";
    	ReferenceData.debugLog("getArchiveNews url: "+urlStr);

		URL url;
		HttpURLConnection conn = null;
		InputStream stream = null;
		try {
       
        url = new URL(urlStr);
	   
		conn = (HttpURLConnection) url.openConnection();
	 
		conn.connect();
					 
		int statusCode = Integer.valueOf(conn.getResponseCode());
			 
		// A non-200 response leaves the result as the empty string, the same as a network failure.
		if (statusCode == HttpURLConnection.HTTP_OK) {
			stream = conn.getInputStream();
				 
			if (stream != null) {
				strJSONResponse = readStream(stream);
			}
		 
		} else {
			ReferenceData.debugLog("Unable to fetch Archive News.");
		}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (conn != null) {
				conn.disconnect();
			}
		}
		return strJSONResponse;
	}
	
	public static String getTodayDate()
	{
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		//get current date time with Date()
		Date date = new Date();
		return formatDate(date);
	}
	
	// XORs the GMT+8 time (hhmmss) with the date (yyMMdd) and hex-encodes each character.
	public static String buildTimeToken() {
		// Both strings have six digits, so the loop runs six times. ASCII digits share the bits
		// 0x30, so each XOR falls in 0x00–0x0F. For example, '1' (0x31) with '2' (0x32) gives
		// 0x03, emitted as %03, so the token is 18 characters.
		String timeToken = "";
		Date currentTime = Calendar.getInstance().getTime();

		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("hhmmss");

		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8.00"));
		sdf2.setTimeZone(TimeZone.getTimeZone("GMT+8.00"));

		String str2 = sdf2.format(currentTime);
		String str1 = sdf.format(currentTime);

	
		char[] xorArray1 = str2.toCharArray();
		char[] xorArray2 = str1.toCharArray();
		for (int i = 0; i < xorArray1.length; i++) {
	
			int xoredDecimal = xorArray1[i] ^ xorArray2[i];
	
			timeToken += "%" + String.format("%02X", xoredDecimal);
	
		}
	
		return timeToken;

	}
	
	public static String getLastMonthDate()
	{
		Calendar cal = Calendar.getInstance();
		// Calendar.add clamps the day when the earlier month is shorter. For example, the 31st of
		// a month whose previous month has 30 days gives that month's 30th.
		cal.add(Calendar.MONTH, -1);		
		Date dateNew = cal.getTime();
		return formatDate(dateNew);
	}
	
	public static String getYesterdayDate()
	{
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		// Subtracting a day rolls across month and year boundaries. For example, the first of a
		// month gives the last day of the previous month.
		cal.add(Calendar.DATE, -1);		
		Date dateNew = cal.getTime();
		return formatDate(dateNew);
	
	}
	
}
