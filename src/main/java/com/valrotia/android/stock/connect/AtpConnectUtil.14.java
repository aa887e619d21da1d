package com.valrotia.android.stock.connect;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ByteCodec;
import com.valrotia.android.stock.CryptoUtils;
import com.valrotia.android.stock.DebugLogger;
import com.valrotia.android.stock.ErrorResponseChecker;
import com.valrotia.android.stock.ServiceException;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

// Requests to the ATP server, sent either plain or encrypted depending on the app preferences.
public class AtpConnectUtil {
	
	public static String getHintInfo(Map<String,Object> params) throws Exception {
		String resp = null;
		String tempUserParam ="";
		
		String encryptedInputRequest;
		String encodedUserParamString;
		String atpKey = (String)params.get("ADMIN_KEY");
		String strType = (String)params.get("USERNAME");
		String strCode = (String)params.get("SENDER_CODE");
		
		try {
			/* Plain */
			if(!BrokerConfig.AppPreferences.isEncryptedMode()){
				// Plain mode puts the admin key in the path brackets and queries by username
				// (".=") when one is given, otherwise by sender code ("+=").
				String urlLink = "/["+atpKey+"]GetHintInfo?"+(strType==null?"+=":".=")+(strType==null?strCode:strType);
				URL getHintInfoUrl = new URL(getProtocol(),BrokerConfig.AppPreferences.getHost(),BrokerConfig.AppPreferences.getPort(), urlLink);
				DebugLogger.debugLog("[AtpConnectUtil][getHintInfo]Url address: "+getHintInfoUrl.toString());
				resp = new String(readUrlData(getHintInfoUrl),"ISO-8859-1");
				DebugLogger.debugLog("[AtpConnectUtil][getHintInfo]Response: "+resp);
				return resp;
			} else {
			/* Encrypted */
				String STX = Character.toString((char) 2); 
				String ETX = Character.toString((char) 3); 
				
				// A username alone selects by type, a sender code alone by sender; any other mix leaves no request
				String inputRequest = (strCode==null && strType!=null) ? ".="+strType
						: (strCode!=null && strType==null) ? "+="+strCode : null;
				byte[] userParamBytes=null;
				String[] requestTradeKey = null;
				if(BrokerConfig.getBrokerCode()==null){
					if(android.os.Build.VERSION.SDK_INT>24){
						requestTradeKey = requestTradeKeyA(fetchPublicKey2A());
					}else{
						requestTradeKey = requestTradeKey(fetchPublicKey());
					}
					// The trade key response is cached so later calls reuse it; index 0 becomes
					// the broker code that seeds the AES key.
					BrokerConfig.setBrokerCode(requestTradeKey[0]);
					tempUserParam = requestTradeKey[0];
				}else{
					tempUserParam = BrokerConfig.getBrokerCode();
				}

				// A session passed by the caller takes precedence over the cached key and does not
				// replace it.
				if(params.get("USERPARAMINBYTE")!=null){
					userParamBytes = (byte[])params.get("USERPARAMINBYTE");
				}else{
					if(BrokerConfig.encryptionKey==null){
						if(android.os.Build.VERSION.SDK_INT>24){
							// requestTradeKey is set only when no broker code was cached, so
							// reaching here with a cached broker code but no cached key passes
							// null.
							userParamBytes = getTradeSession2A(requestTradeKey);
						}else{
							userParamBytes = getTradeSession2(requestTradeKey);
						}
						BrokerConfig.encryptionKey = userParamBytes;
					}else{
						userParamBytes = BrokerConfig.encryptionKey;
					}
				}
				
				// The request is encrypted with the SHA-256 of the broker code, and the response
				// is decrypted with the same key.
				byte[] ahashedKeyInByte = CryptoUtils.sha256(tempUserParam);
				
				// inputRequest is null when both or neither of username and sender code are given,
				// and trim() then throws a NullPointerException.
				byte[] encryptedData = CryptoUtils.encryptAes((inputRequest.trim()).getBytes("ISO-8859-1"), ahashedKeyInByte);
				encryptedInputRequest = ByteCodec.byteToString(encryptedData);
				encodedUserParamString = ByteCodec.byteToString(userParamBytes);
				
				// Frame layout: "10|", STX, encoded session bytes, "|", encrypted request, ETX,
				// "E"; the whole frame is URL-encoded as one query string.
				inputRequest = URLEncoder.encode("10|" + STX + encodedUserParamString + "|" + encryptedInputRequest + ETX + "E","ISO-8859-1");
				
				URL gethintinfoRequestUrl = new URL(getProtocol(), BrokerConfig.AppPreferences.getHost(),BrokerConfig.AppPreferences.getPort(),"/[0]GetHintInfo?" + inputRequest);
				DebugLogger.debugLog("[AtpConnectUtil][getHintInfo]Url address: "+ gethintinfoRequestUrl.toString());
				String gethintinfoData = new String(readUrlData(gethintinfoRequestUrl),"ISO-8859-1");
				DebugLogger.debugLog("[AtpConnectUtil][getHintInfo]response: "+ gethintinfoData);
				
				int startResponsePos = -1;
				int endResponsePos = -1;
				String startResponseDelimits = "10|" + STX;
				String endResponseDelimits = ETX + "E";
				try {
					// indexOf returns -1 when the start marker is absent, so this sum is never -1
					// and the guard below only checks the end marker.
					startResponsePos = gethintinfoData.indexOf(startResponseDelimits) + startResponseDelimits.length();
					endResponsePos = gethintinfoData.indexOf(endResponseDelimits);
				} catch (Exception e){
					e.printStackTrace();
				}
				
				if (startResponsePos != -1 && endResponsePos != -1) {		
					String encodedResponse = gethintinfoData.substring(startResponsePos, endResponsePos);
					byte[] encodedDecodedResponse = null;
					try{
						encodedDecodedResponse = ByteCodec.decode(encodedResponse.getBytes("ISO-8859-1"));
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A failed decode leaves this null, so decryption receives null instead of the
					// request failing at the decode step.
					byte[] encodedDecryptedResponse = CryptoUtils.decryptAes(encodedDecodedResponse, ahashedKeyInByte);
					String encodedDecryptedString = new String(encodedDecryptedResponse,"ISO-8859-1");
				
					// Text the server sent before the framed part is kept and the decrypted body
					// is appended after it; a frame at index 0 is replaced whole.
					if(gethintinfoData.indexOf(startResponseDelimits)>0){
						gethintinfoData = gethintinfoData.substring(0,gethintinfoData.indexOf(startResponseDelimits))+encodedDecryptedString;
					}else{
						gethintinfoData = encodedDecryptedString;
					}
				}
				
				resp = gethintinfoData;
				DebugLogger.debugLog("[AtpConnectUtil][GetHintInfo]Server decrypted response: "+resp);
				// This error clears the cached broker code and session key, so the next encrypted
				// call requests a fresh trade key and session.
				if(ErrorResponseChecker.isError500Atp1116(resp)){
					BrokerConfig.setBrokerCode(null);
					BrokerConfig.encryptionKey = null;
				}
				return resp;
			}
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
			throw e;
		} catch(MalformedURLException e){
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Returns null on end of stream, I/O failure or a null dereference; server error lines are
	 * raised as exceptions.
	 */
	public static String getMarginAlert(Map<String,Object> params) throws Exception {
		String inputRequest = "";
		String encodedResponse = "";
		String encodedDecodedResponse = "";
		String encryptedInputRequest = "";
		String encodedUserParamString = "";
		byte[] encodedInputRequest;
		byte[] encryptedData;
		String userParam = null;
		byte[] userParamInByte = null;
		
		if(BrokerConfig.AppPreferences.isEncryptedMode()){
			userParamInByte = (byte[])params.get("USERPARAMINBYTE");
		}else{
			userParam = (String)params.get("USERPARAM");
		}
		
		// A null sender code becomes the literal text "null" after the "'=" prefix.
		String salesCode = "'=" + (String)params.get("SENDER_CODE");
		String response = null;
		byte[] ahashedKeyInByte = null;
		
		try {
			/* Plain */
			if(!BrokerConfig.AppPreferences.isEncryptedMode()){
				String urlLink = "/["+userParam+"]GetMarginAlert?"+salesCode;
				URL getMarginAlertUrl = new URL(getProtocol(),BrokerConfig.AppPreferences.getHost(),BrokerConfig.AppPreferences.getPort(), urlLink);
				DebugLogger.debugLog("[AtpConnectUtil][GetMarginAlert]Url address: "+getMarginAlertUrl.toString());
				
				response = new String(readUrlData(getMarginAlertUrl),"ISO-8859-1");
				DebugLogger.debugLog("[AtpConnectUtil][GetMarginAlert]Server response: "+response);
				return response;
			}
			
			/* Encrypted */
			ahashedKeyInByte = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
			encodedInputRequest = (salesCode.trim()).getBytes("ISO-8859-1");

			DebugLogger.debugLog("[AtpConnectUtil][GetMarginAlert]InputParam: "+salesCode);

			encryptedData = CryptoUtils.encryptAes(encodedInputRequest, ahashedKeyInByte);
			encryptedInputRequest = ByteCodec.byteToString(encryptedData);
			encodedUserParamString = ByteCodec.byteToString(userParamInByte);

			final String STX = Character.toString((char) 2); 
			final String ETX = Character.toString((char) 3); 

			inputRequest = "10|" + STX + encodedUserParamString + "|" + encryptedInputRequest + ETX + 'E';

			inputRequest = URLEncoder.encode(inputRequest,"ISO-8859-1");

			URL getMarginAlertUrl = new URL(getProtocol(), BrokerConfig.AppPreferences.getHost(),BrokerConfig.AppPreferences.getPort(),"/[0]GetMarginAlert?" + inputRequest);
			DebugLogger.debugLog("[AtpConnectUtil][GetMarginAlert]Url address: "+ getMarginAlertUrl.toString());
			
			String data = new String(readUrlData(getMarginAlertUrl),"ISO-8859-1");

			int startResponsePos = -1;
			int endResponsePos = -1;
			String startResponseDelimits = "10|" + STX;
			String endResponseDelimits = ETX + "E";
			try {
				startResponsePos = data.indexOf(startResponseDelimits) + startResponseDelimits.length();
				endResponsePos = data.indexOf(endResponseDelimits);
			} catch (Exception e){
				e.printStackTrace();
			}

			if (startResponsePos != -1 && endResponsePos != -1) {
				encodedResponse = data.substring(startResponsePos, endResponsePos);
				byte[] encodedDecodedInByte = null;
				try{
					encodedDecodedInByte = ByteCodec.decode(encodedResponse.getBytes("ISO-8859-1"));
				} catch (IOException e) {
					e.printStackTrace();
				}

				byte[] encodedDecryptedInByte = CryptoUtils.decryptAes(encodedDecodedInByte, ahashedKeyInByte);
				encodedDecodedResponse = new String(encodedDecryptedInByte,"ISO-8859-1");
				
				if(data.indexOf(startResponseDelimits) > 0){
					data = data.substring(0, data.indexOf(startResponseDelimits)) + encodedDecodedResponse;
				}else{
					data = encodedDecodedResponse;
				}
			}

			final String output = data;

			DebugLogger.debugLog("[AtpConnectUtil][GetMarginAlert]Server response: "+output);

			// Session errors raise ServiceException, which the Exception handler below rethrows
			// only if isAtpOrQcError accepts its message; anything it rejects is replaced with
			// ERROR_9999.
			if(ErrorResponseChecker.isError401Atp(output) || ErrorResponseChecker.isError500Atp1116(output)){
				ServiceException se = new ServiceException(output);
				throw se;
			} else if(ErrorResponseChecker.isAtpError(output)){
				Exception e = new Exception(output);
				throw e;
			} else if(ErrorResponseChecker.isErrorLine(output)){
				Exception e = new Exception("ERROR_9993"+"-"+"Backend Process Return Fail."+"\n"
													+"Please try again."+"\n"
													+"If problem persist, may contact our support for further assistance."+"\n"
													+"Thanks.");
				throw e;
			}

			return output;

		} catch(EOFException e){
			e.printStackTrace();
			return null;
		} catch(MalformedURLException e){
			e.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (NullPointerException ioe){
			ioe.printStackTrace();
			return null;
		} catch (IOException ioe){
			ioe.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			// ATP and QC errors keep their server text; every other failure is replaced with a
			// generic ERROR_9999 message.
			if(ErrorResponseChecker.isAtpOrQcError(e.getMessage())){
				throw e;
			}else{
				Exception e2 = new Exception("ERROR_9999"+"."+"\n"
						+"Please try again."+"\n"
						+"If problem persist, may contact our support for further assistance."+"\n"
						+"Thanks.");  
				throw e2;
			}
		}
	}
	
}
