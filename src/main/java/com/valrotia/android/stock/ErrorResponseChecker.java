/*
 * Static checks on server response text. Each check upper-cases the text, keeps only the first
 * line, and matches it against a regular expression for a kind of error. A null input always gives
 * false. replaceVersionPlaceholder fills "##" in a message with the last octet of the configured
 * ATP server when that value is an IPv4 address, using isIpAddress to decide.
 */
package com.valrotia.android.stock;

import com.valrotia.android.stock.connect.N2nUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ErrorResponseChecker
{
	static
	{
		String message = "ERROR_9986-Fail to validate SSL Certificate.\n\nP/S : Detected device android version is "
							+N2nUtil.getOsVersion()+" while app supported version is 3.0 or above. Please upgrade device android version.";
	}
	
	public static String replaceVersionPlaceholder(String receivedData){
		/*
		 *Replace ## with the last part of the version when it is an IP address, else with 00.
		 */

		String version = BrokerConfig.tradeOptions.getAtpServer();
		String ipAddressCode = "00";
		
		if(isIpAddress(version)){	//Validate version if it is an IP Address.
			String[] parts = version.split("\\.");
			// isIpAddress has already confirmed four dot-separated parts, so index 3 is always
			// present.
			ipAddressCode = parts[3];
		} 

		if(receivedData.contains("##")){
			receivedData = receivedData.replace("##", ipAddressCode);
		}

		return receivedData;
	}
	
	/**
	 * True when the first line contains ERROR and, later, ATP, each as a whole word. For example,
	 * "Error 1000 from ATP" passes, while "ERRORS ATPX" fails.
	 */
	public static boolean isAtpError(String receivedData){
		boolean result = false;

		if(receivedData != null){
			String data = new String(receivedData);
			data = data.toUpperCase();
			int crIndex = data.indexOf("\r");
			int lfIndex = data.indexOf("\n");
			String[] tempDataArr = null;

			// The text is split on whichever line break comes first. For "A\r\nB" the first line
			// is "A". With no \r at all, it splits on \n, and a string without breaks stays whole
			// as element 0. An empty string gives [""], which never matches.
			if(crIndex != -1 && (lfIndex == -1 || crIndex <= lfIndex)){
				tempDataArr = data.split("\r", -1);
			}else{
				tempDataArr = data.split("\n", -1);
			}

			String checkedData = tempDataArr[0].toUpperCase(); //error to be checked

			if(checkedData.toUpperCase().matches(".*?\\b" +"\\s*"+ "ERROR" +"\\s*"+ "\\b.*?" +"\\b" +"\\s*"+ "ATP" +"\\s*"+ "\\b.*?")){
				result = true;
			}
		}

		return result;
	}
	
	/**
	 * Like isAtpError but needs only the whole word ERROR on the first line, e.g. "ERROR: timeout"
	 * is true.
	 */
	public static boolean isErrorLine(String receivedData){
		boolean result = false;

		if(receivedData != null){
			String data = new String(receivedData);
			data = data.toUpperCase();
			int crIndex = data.indexOf("\r");
			int lfIndex = data.indexOf("\n");
			String[] tempDataArr = null;

			if(crIndex != -1 && (lfIndex == -1 || crIndex <= lfIndex)){
				tempDataArr = data.split("\r", -1);
			}else{
				tempDataArr = data.split("\n", -1);
			}

			String checkedData = tempDataArr[0].toUpperCase(); //error to be checked

			if(checkedData.toUpperCase().matches(".*?\\b" +"\\s*"+ "ERROR" +"\\s*"+ "\\b.*?")){
				result = true;
			}
		}

		return result;
	}
	
	/**
	 * True when the first line holds either of two authentication-challenge phrases. The phrases
	 * are matched as plain substrings, with no word boundaries.
	 */
	public static boolean isAuthChallengeNull(String receivedData){
		boolean result = false;

		if(receivedData != null){
			String data = new String(receivedData);
			data = data.toUpperCase();
			int crIndex = data.indexOf("\r");
			int lfIndex = data.indexOf("\n");
			String[] tempDataArr = null;
			
			String checkedData = "";
			if(crIndex != -1 && (lfIndex == -1 || crIndex <= lfIndex)){
				tempDataArr = data.split("\r", -1);
			}else{
				tempDataArr = data.split("\n", -1);
			}
			checkedData = tempDataArr[0].toUpperCase(); //error to be checked
			if(checkedData.toUpperCase().matches(".*?RECEIVED AUTHENTICATION CHALLENGE IS NULL.*?") ||
					checkedData.toUpperCase().matches(".*?NO AUTHENTICATION CHALLENGES FOUND.*?")){
				result = true;
			}
		}

		return result;
	}
	
	//to check if error 1116 and status 500 from ATP.
	public static boolean isError500Atp1116(String receivedData){
		boolean result = false;

		if(receivedData != null){
			String data = new String(receivedData);
			data = data.toUpperCase();
			int crIndex = data.indexOf("\r");
			int lfIndex = data.indexOf("\n");
			String[] tempDataArr = null;

			if(crIndex != -1 && (lfIndex == -1 || crIndex <= lfIndex)){
				tempDataArr = data.split("\r", -1);
			}else{
				tempDataArr = data.split("\n", -1);
			}

			String checkedData = tempDataArr[0].toUpperCase(); //error to be checked

			if(checkedData.toUpperCase().matches(".*?ERROR.*?500.*?1116.*?ATP.*?")){
				result = true;
			}
		}

		return result;
	}
	
	//to check if error 401 and code 1100 or 1201 from ATP.
	public static boolean isError401Atp(String receivedData){
		boolean result = false;

		if(receivedData != null){
			String data = new String(receivedData);
			data = data.toUpperCase();
			int crIndex = data.indexOf("\r");
			int lfIndex = data.indexOf("\n");
			String[] tempDataArr = null;

			if(crIndex != -1 && (lfIndex == -1 || crIndex <= lfIndex)){
				tempDataArr = data.split("\r", -1);
			}else{
				tempDataArr = data.split("\n", -1);
			}

			String checkedData = tempDataArr[0].toUpperCase(); //error to be checked

			if(checkedData.toUpperCase().matches(".*?ERROR.*?401.*?1100.*?ATP.*?") ||
					checkedData.toUpperCase().matches(".*?ERROR.*?401.*?1201.*?ATP.*?")){
				result = true;
			}
		}

		return result;
	}
	
	/**
	 * Needs ERROR, 401, INVALID and CLIENT in that order on the first line, with anything between
	 * them.
	 */
	public static boolean isInvalidClientError(String receivedData){
		boolean result = false;

		if(receivedData != null){
			String data = new String(receivedData);
			data = data.toUpperCase();
			int crIndex = data.indexOf("\r");
			int lfIndex = data.indexOf("\n");
			String[] tempDataArr = null;

			if(crIndex != -1 && (lfIndex == -1 || crIndex <= lfIndex)){
				tempDataArr = data.split("\r", -1);
			}else{
				tempDataArr = data.split("\n", -1);
			}

			String checkedData = tempDataArr[0].toUpperCase(); //error to be checked
			if(checkedData.toUpperCase().matches(".*?ERROR.*?401.*?INVALID.*?CLIENT.*?")){
				result = true;
			}
		}

		return result;
	}
	/**
	 * True when the first line contains ATP, ERROR_9993 or QC as a whole word; any one of them is
	 * enough.
	 */
	public static boolean isAtpOrQcError(String receivedData){
		boolean result = false;

		if(receivedData != null){
			String data = new String(receivedData);
			data = data.toUpperCase();
			int crIndex = data.indexOf("\r");
			int lfIndex = data.indexOf("\n");
			String[] tempDataArr = null;
			String checkedData = "";
			if(crIndex != -1 && (lfIndex == -1 || crIndex <= lfIndex)){
				tempDataArr = data.split("\r", -1);
			}else{
				tempDataArr = data.split("\n", -1);
			}
			checkedData = tempDataArr[0].toUpperCase(); //error to be checked
			if(checkedData.matches(".*?\\b" +"\\s*"+ "ATP" +"\\s*"+ "\\b.*?") ||
					checkedData.matches(".*?\\b" +"\\s*"+ "ERROR_9993" +"\\s*"+ "\\b.*?") ||
							checkedData.matches(".*?\\b" +"\\s*"+ "QC" +"\\s*"+ "\\b.*?")){
				result = true;
			}
		}

		return result;
	}
	
	public static boolean isIpAddress(String s) {
	    Pattern IP_ADDRESS 
				= Pattern.compile(
						"^((25[0-5]|(2[0-4]|1[0-9]|[1-9]|)[0-9])(\\.(?!$)|$)){4}$");
	    Matcher matcher = IP_ADDRESS.matcher(s);
	    return matcher.matches();
	}
}
