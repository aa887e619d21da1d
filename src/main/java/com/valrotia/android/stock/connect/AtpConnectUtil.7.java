package com.valrotia.android.stock.connect;

import android.util.Log;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ByteCodec;
import com.valrotia.android.stock.CryptoUtils;
import com.valrotia.android.stock.ErrorResponseChecker;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class AtpConnectUtil {

	public static String fetchInsCliInfo(Map<String,Object> inputParamMap) throws Exception {
		String funcName = "[AtpConnectUtil][InsCliInfo]";
		String inputParam = null;
		String serverResponse = null;
		byte[] byteResponse = null; //Responsible to handle binary xml response
		URL url = null;
		byte[] encryptedText = null;
		byte[] clientKeyHashing = null;
		byte[] userParamInByteArr = null;
		String userParam = null;
		boolean useByteParam = BrokerConfig.tradeOptions.usesByteParams();
		if(useByteParam){
			userParamInByteArr = (byte[])inputParamMap.get("USERPARAMINBYTE");
		}else{
			userParam = (String)inputParamMap.get("USERPARAM");
		}
		String senderCode = (String)inputParamMap.get("SENDER_CODE");
		String docType = (String)inputParamMap.get("DOC_TYPE");
		String docDesc = (String)inputParamMap.get("DOC_DESC");
		String docVersion = (String)inputParamMap.get("DOC_VERSION");
		
		inputParam = "'=" + senderCode
					+ "|,=" + docType
					+ "|-=" + docDesc
					+ "|.=" + docVersion;
		
		try{
			if(BrokerConfig.tradeOptions.usesByteParams()){
				clientKeyHashing = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
				
				ReferenceData.debugLog(funcName + "InputParam: " + inputParam);
				inputParam = inputParam.trim();
				
				encryptedText = CryptoUtils.encryptAes(inputParam.getBytes("ISO-8859-1"), clientKeyHashing);
				
				String userParamInByteSegment = null;
				String senderInputParamSegment = null;
				senderInputParamSegment = ByteCodec.encode(encryptedText);
				userParamInByteSegment = ByteCodec.encode(userParamInByteArr);
				char stx = 2; //STX
				char etx = 3; //ETX
				String clientSegment = Character.toString(stx) + userParamInByteSegment + "|" + senderInputParamSegment + Character.toString(etx) + "E";
				String insCliInfoSegment = "10" + "|" + clientSegment;				
				inputParam = insCliInfoSegment;
				inputParam = URLEncoder.encode(inputParam, "ISO-8859-1");
				url = new URL(getProtocol(),
			    			BrokerConfig.tradeOptions.getHost(),
			    			BrokerConfig.tradeOptions.getPort(),
			    			"/[0]InsCliInfo?" + inputParam);
				ReferenceData.debugLog(funcName + "Url address: " + url.toString());
				
				byteResponse = AtpConnectUtil.readUrlData(url);
				serverResponse = new String(byteResponse, "ISO-8859-1");			
				int startIndex = 0;
				int endIndex = 0;
				String encryptedByteStr = "";
				byte[] decryptedByte = null;
				String xmlStream = "";
				String xmlStreamPrefix = "";
				
				try{					
					xmlStreamPrefix = "10" + "|" + Character.toString((char)2);
					startIndex = serverResponse.indexOf(xmlStreamPrefix) + xmlStreamPrefix.length();
					endIndex = serverResponse.indexOf((Character.toString((char)3) + "E"));
				}catch(Exception ex){
					ex.printStackTrace();
					startIndex = -1;
					endIndex = -1;				
				}
				
				// Decrypt the payload framed between the STX prefix and the ETX suffix
				if(startIndex != -1 && endIndex != -1){
					encryptedByteStr = serverResponse.substring(startIndex,endIndex);
					
					try{
						byteResponse = ByteCodec.decode(encryptedByteStr.getBytes("ISO-8859-1"));
					}catch(IOException ex){
						ex.printStackTrace();
						byteResponse = null;
					}
					decryptedByte = CryptoUtils.decryptAes(byteResponse, clientKeyHashing);
					xmlStream = new String(decryptedByte, "ISO-8859-1");						
					if(serverResponse.indexOf(xmlStreamPrefix) > 0){
						serverResponse = serverResponse.substring(0, serverResponse.indexOf(xmlStreamPrefix)) + xmlStream;
					}else{
						serverResponse = xmlStream;
					}
				}
					
				ReferenceData.debugLog(funcName + "Server response: " + serverResponse);
					
				if (ErrorResponseChecker.isError401Atp(serverResponse) || ErrorResponseChecker.isError500Atp1116(serverResponse)){
			   		throw new ServiceException(serverResponse);
			   	}else if (ErrorResponseChecker.isAtpError(serverResponse)){
			   		throw new Exception(serverResponse);
				}else if (ErrorResponseChecker.isErrorLine(serverResponse)){
					throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
				}
			}else{
				url = new URL(getProtocol(),
			    			BrokerConfig.tradeOptions.getHost(),
			    			BrokerConfig.tradeOptions.getPort(),
			    			"/[" + userParam + "]InsCliInfo?" + inputParam);
				
				ReferenceData.debugLog(funcName + "Url address: " + url.toString());
				
				byteResponse = AtpConnectUtil.readUrlData(url);
				serverResponse = new String(byteResponse, "ISO-8859-1");
				ReferenceData.debugLog(funcName + "Server response: " + serverResponse);
			}
		}catch (EOFException ex) {
			ex.printStackTrace();
			serverResponse = null;
			
		}catch (MalformedURLException mue) {
			mue.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
			
		}catch (IOException ex) {
			ex.printStackTrace();
			serverResponse = null;
			
		}catch (NullPointerException ex) {
			ex.printStackTrace();
			serverResponse = null;
	    	
		}catch (Exception ex) { 
			ex.printStackTrace();
			if (ErrorResponseChecker.isAtpOrQcError(ex.getMessage())){
				throw ex;
		    }else{
		    	throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		    }			
		}
		
		return serverResponse;
	}
	
	public static boolean updateFavListName(Map<String,Object> inputParamMap) throws Exception {
		String funcName = "[AtpConnectUtil][updateFavListName]";
		String inputParam = null;
		String serverResponse = null;
		byte[] byteResponse = null; //Responsible to handle binary xml response
		URL url = null;
		byte[] encryptedText = null;
		byte[] clientKeyHashing = null;
		byte[] userParamInByteArr = null;
		String userParam = null;
		boolean useByteParam = BrokerConfig.tradeOptions.usesByteParams();
		
		if(useByteParam){
			userParamInByteArr = (byte[])inputParamMap.get("USERPARAMINBYTE");
		}else{
			userParam = (String)inputParamMap.get("USERPARAM");
		}
		String senderCode = (String)inputParamMap.get("SENDER_CODE");
		String favListID = (String)inputParamMap.get("FAVORATE_ID");
		String favListName = (String)inputParamMap.get("FAVORATE_NAME");
		
		try{
			if(BrokerConfig.tradeOptions.usesByteParams()){
				clientKeyHashing = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
				
				inputParam = "*=UpdFavListName"
						+ "|+=" + senderCode
						+ "|-=" + favListID
						+ "|.=" + favListName
						+ "|/=0"
						+ "|0=YOUR_ATP_PUBLIC_KEY";
				
				ReferenceData.debugLog(funcName + "InputParam: " + inputParam);
				
				encryptedText = CryptoUtils.encryptAes(inputParam.trim().getBytes("ISO-8859-1"), clientKeyHashing);
				String updateFavListSegment = null;
				String userParamInByteSegment = null;
				String senderInputParamSegment = null;
				userParamInByteSegment = ByteCodec.encode(userParamInByteArr);
				senderInputParamSegment = ByteCodec.encode(encryptedText);
				char stx = 2; //STX
				char etx = 3; //ETX
				String clientSegment = Character.toString(stx) + userParamInByteSegment + "|" + senderInputParamSegment + Character.toString(etx) + "E";
				updateFavListSegment = "10" + "|" + clientSegment;				
				inputParam = updateFavListSegment;
				inputParam = URLEncoder.encode(inputParam, "ISO-8859-1");
				url = new URL(getProtocol(),
			    			BrokerConfig.tradeOptions.getHost(),
			    			BrokerConfig.tradeOptions.getPort(),
			    			"/[0]Favorate?" + inputParam);
				ReferenceData.debugLog(funcName + "Url address: " + url.toString());
				
				byteResponse = AtpConnectUtil.readUrlData(url);
				serverResponse = new String(byteResponse, "ISO-8859-1");
				int startIndex = 0;
				int endIndex = 0;
				String encryptedByteStr = "";
				byte[] decryptedByte = null;
				String xmlStream = "";
				String xmlStreamPrefix = "";
				
				try{					
					xmlStreamPrefix = "10" + "|" + Character.toString((char)2);
					startIndex = serverResponse.indexOf(xmlStreamPrefix) + xmlStreamPrefix.length();
					endIndex = serverResponse.indexOf((Character.toString((char)3) + "E"));
				}catch(Exception ex){
					ex.printStackTrace();
					startIndex = -1;
					endIndex = -1;				
				}
				
				// Decrypt the payload framed between the STX prefix and the ETX suffix
				if(startIndex != -1 && endIndex != -1){
					encryptedByteStr = serverResponse.substring(startIndex,endIndex);
					byteResponse = ByteCodec.decode(encryptedByteStr.getBytes("ISO-8859-1"));
					decryptedByte = CryptoUtils.decryptAes(byteResponse, clientKeyHashing);
					xmlStream = new String(decryptedByte, "ISO-8859-1");						
					if(serverResponse.indexOf(xmlStreamPrefix) > 0){
						serverResponse = serverResponse.substring(0, serverResponse.indexOf(xmlStreamPrefix)) + xmlStream;
					}else{
						serverResponse = xmlStream;
					}
				}
				
				ReferenceData.debugLog(funcName + "Server response: " + serverResponse);
					
				if (serverResponse != null){
					if (ErrorResponseChecker.isError401Atp(serverResponse) || ErrorResponseChecker.isError500Atp1116(serverResponse)){
				   		throw new ServiceException(serverResponse);
				   	}else if (ErrorResponseChecker.isAtpError(serverResponse)){
				   		throw new Exception(serverResponse);
					}else if (ErrorResponseChecker.isErrorLine(serverResponse)){
						throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
					}
				}
			}else{
				inputParam = "*=UpdFavListName"
						+ "|+=" + senderCode
						+ "|-=" + favListID
						+ "|.=" + favListName
						+ "|/=0"
						+ "|0=YOUR_ATP_PUBLIC_KEY";
				url = new URL(getProtocol(),
			    			BrokerConfig.tradeOptions.getHost(),
			    			BrokerConfig.tradeOptions.getPort(),
			    			"/Favorate");
				
				ReferenceData.debugLog(funcName + "Url address: " + url.toString());
				
				byteResponse = AtpConnectUtil.postUrlData(url, inputParam, userParam);
				serverResponse = new String(byteResponse, "ISO-8859-1");
				ReferenceData.debugLog(funcName + "Server response: " + serverResponse);
				
				if (ErrorResponseChecker.isError401Atp(serverResponse) || ErrorResponseChecker.isError500Atp1116(serverResponse)){
			   		throw new ServiceException(serverResponse);
			   	}else if (ErrorResponseChecker.isAtpError(serverResponse)){
			   		throw new Exception(serverResponse);
				}else if (ErrorResponseChecker.isErrorLine(serverResponse)){
					throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
				}
			}
		}catch (ServiceException se) {
			se.printStackTrace();
			throw se;
			
		}catch (EOFException ex) {
			ex.printStackTrace();
			return false;
			
		}catch (MalformedURLException mue) {
			mue.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
			
		}catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
			return false;
			
		}catch (IOException ex) {
			ex.printStackTrace();
			return false;
			
		}catch (NullPointerException ex) {
			ex.printStackTrace();
			return false;
	    	
		}catch (Exception ex) { 
			ex.printStackTrace();

			Log.e("[AtpConnectUtil]", "[updateFavListName] e.getMessage() : " + ex.getMessage() );
			Log.e("[AtpConnectUtil]", "[updateFavListName] ErrorCodeConstants.isOwnException( e.getMessage() ) : " + ErrorResponseChecker.isAtpOrQcError(ex.getMessage()) );

			if (ErrorResponseChecker.isAtpOrQcError(ex.getMessage())){
				throw ex;
		    }else{
		    	throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		    }
			
		}
		
		return true;
	}
	
}
