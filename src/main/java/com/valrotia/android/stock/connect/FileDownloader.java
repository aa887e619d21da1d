/*
 * Downloads the body of an HTTP GET response into a local file. Each kind of failure becomes a
 * plain Exception whose message is written for the user, while the stack trace goes to standard
 * error.
 */
package com.valrotia.android.stock.connect;

import com.valrotia.android.stock.ReferenceData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {
	
	public static void downloadFile(String fileURL, File f) throws Exception {
		
	   try {				
			URL url = new URL(fileURL);
			
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			int status = urlConnection.getResponseCode();
			ReferenceData.debugLog("FileDownloader response:"+status);
			
			// Any status other than 200, including redirects, gets the same message as a malformed
			// URL. This Exception is not caught by the handlers below, so it reaches the caller
			// unchanged.
			if (status != 200) {
				throw new Exception("ERROR_9996-Invalid URL Request.");
			}
			
			InputStream is = urlConnection.getInputStream();
			FileOutputStream out = new FileOutputStream(f);
			
			int len = 0;
			// The body is copied in chunks of up to 1 MiB; read returns -1 at end of stream, which
			// ends the loop.
			byte[] buffer = new byte[1024*1024];
			while((len = is.read(buffer)) > 0) {
				out.write(buffer, 0, len);						
			}
			out.flush();
			out.close();
			is.close();
		} catch (FileNotFoundException e) {				
			e.printStackTrace();
			throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		} catch (MalformedURLException e) {	
			e.printStackTrace();
			throw new Exception("ERROR_9996-Invalid URL Request.");
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("Network/Server Not Reachable. Please check your network connection and try again!\nIf problem persist, may contact our support for further assistance.\nThanks. (9998)");
		} 
		
		 
	}
	 

}
