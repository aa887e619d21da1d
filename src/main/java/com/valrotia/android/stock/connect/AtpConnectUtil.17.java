package com.valrotia.android.stock.connect;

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
import java.util.zip.DataFormatException;

public class AtpConnectUtil
{
    public static String fetchTradeClient(Map<String, Object> ap)
    throws Exception {
		String userParam = "";
		byte[] userParamInByte = null;
		if(BrokerConfig.tradeOptions.isEncryptionEnabled()){
			userParamInByte = (byte[]) ap.get("USERPARAMINBYTE");	
		}
		else{
			userParam = (String) ap.get("USERPARAM");	
		}
		String senderCode = (String) ap.get("SENDER_CODE");
    	try {    		
    		String request = "";
    		String response = null;
    		if(!BrokerConfig.tradeOptions.isEncryptionEnabled()){
    			request = "/[" + userParam + "]TradeClient?'=" + senderCode ;
	    		URL url = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getAtpHost(), BrokerConfig.tradeOptions.getAtpPort(), request);
	    		ReferenceData.debugLog("[AtpConnectUtil][tradeClient]Url address: "+url.toString());
	    		
	    		byte[] b = AtpConnectUtil.readUrlData(url);
	    		
	    		if(BrokerConfig.isNewsEnabled) {
	    			try {
	    				response = StockFormatter.decodeSegments(b, "", "a").toString();
	    			} catch (DataFormatException dfe) {
	    				dfe.printStackTrace();
	    			}
	    		} else {
	    			response = new String(b, "ISO-8859-1");
	    		}
	    		
    		} else{
    			// Encrypt trade param and broker code
        		byte[] secureData;
                
                byte[] encryptionKey = CryptoUtils.sha256(BrokerConfig.getBrokerCode());

                char delimeter = (char) 2;
                char endTransmission = (char) 3;
                
                secureData = ("'="+senderCode).trim().getBytes("ISO-8859-1");
                byte[] encryptTradeParam = CryptoUtils.encryptAes(secureData, encryptionKey);
        		String strEncryptTradeParam = ByteCodec.encodeToString(encryptTradeParam);
        		String strUserParamInByte = ByteCodec.encodeToString(userParamInByte);
                String secureParam = 	"10|"
						                + delimeter+strUserParamInByte+
						                "|"
						                +strEncryptTradeParam+endTransmission
						                +"E";
                secureParam = URLEncoder.encode(secureParam, "ISO-8859-1");
                request = "/[0]TradeClient?"+ secureParam;
	    		URL url = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getAtpHost(), BrokerConfig.tradeOptions.getAtpPort(), request);
	    		ReferenceData.debugLog("[AtpConnectUtil][tradeClient]Url address: "+url.toString());
	    		
	    		byte[] b = AtpConnectUtil.readUrlData(url);
		    	String unencryptedReponse = new String(b, "ISO-8859-1");
		    	ReferenceData.debugLog("[AtpConnectUtil][tradeClient]response: " +unencryptedReponse);
		    	String PREFIX =   "10|"+delimeter;
		    	String delimiter =endTransmission+"E";
		    	int startIdx = 0;
		    	int endIdx = -1;
				try{
					startIdx = unencryptedReponse.indexOf(PREFIX)+PREFIX.length();
					endIdx = unencryptedReponse.indexOf(delimiter);
				}catch (Exception e) {
					e.printStackTrace();
				}
				// Without an encrypted section the raw response is kept
				String decryptedRespone=unencryptedReponse;
				if(startIdx != -1 && endIdx != -1){
					byte[] decodeByte =ByteCodec.decode(unencryptedReponse.substring(startIdx,endIdx).getBytes("ISO-8859-1"));
					 byte[] decryptedData = CryptoUtils.decryptAes(decodeByte, encryptionKey);
				     String decryptedResponse = null;
				     if(BrokerConfig.isNewsEnabled) {
				    	 try {
				    		 decryptedResponse = StockFormatter.decodeSegments(decryptedData, "", "a").toString();
				    	 } catch (DataFormatException dfe) {
				    		 dfe.printStackTrace();
				    	 }
				     } else {
				    	 decryptedResponse = new String(decryptedData, "ISO-8859-1");
				     }
				     if(decryptedResponse != null){
				      if(unencryptedReponse.indexOf(PREFIX)>0){
				    	  decryptedRespone = unencryptedReponse.substring(0, unencryptedReponse.indexOf(PREFIX))+decryptedResponse;
				      }else{
				    	  decryptedRespone = decryptedResponse; 
				      }
				     }
				}
				ReferenceData.debugLog("[AtpConnectUtil][tradeClient]Server decrypted response: " +decryptedRespone);
    			if(ErrorResponseChecker.isServiceError(decryptedRespone) || ErrorResponseChecker.isServiceFault(decryptedRespone)) {
    				throw new ServiceException(decryptedRespone);
    			}
    			
    			if(ErrorResponseChecker.isErrorResponse(decryptedRespone)) {
    				throw new Exception(decryptedRespone);
    			}
    			
    			if (ErrorResponseChecker.isBackendFailure(decryptedRespone))
    				throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
    			
    			return decryptedRespone;
    		}
    		
    		String unencryptedReponse = response;
    		ReferenceData.debugLog("[AtpConnectUtil][tradeClient]Server response: "+unencryptedReponse);
			if(ErrorResponseChecker.isServiceError(unencryptedReponse) || ErrorResponseChecker.isServiceFault(unencryptedReponse)) {
				throw new ServiceException(unencryptedReponse);
			}
			
			if(ErrorResponseChecker.isErrorResponse(unencryptedReponse)) {
				throw new Exception(unencryptedReponse);
			}
			
			if(ErrorResponseChecker.isBackendFailure(unencryptedReponse)) {
				throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
	    	return unencryptedReponse;
	    } catch(ServiceException sx){
			sx.printStackTrace();
			throw sx;
		} catch(EOFException eofe) {
			eofe.printStackTrace();
			return null;
		} catch(MalformedURLException me) {
			me.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch(UnsupportedEncodingException ue) {
			ue.printStackTrace();
			return null;
		} catch(IOException ex) {
			ex.printStackTrace();
			return null;
		} catch(NullPointerException npe) {
			npe.printStackTrace();
			return null;
		} catch (Exception t){
			t.printStackTrace();
			if(ErrorResponseChecker.isDisplayableError(t.getMessage()))
			throw t;
			else
			throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		}
	}
    
    
    /**
	 * Sends a trading password or PIN change request to the server
	 * 
	 * @param ap
	 *            request parameters
	 * @param chgPasswdType
	 *            0 to change the password, 1 to change the PIN
	 * @return server response
	 * @throws Exception
	 */
	public static String changePassword(Map<String, Object> ap, int chgPasswdType) throws Exception {
		String userParam = "";
		byte[] userParamInByte = null;
		if(BrokerConfig.tradeOptions.isEncryptionEnabled()){
			userParamInByte = (byte[]) ap.get("USERPARAMINBYTE");	
		}
		else{
			userParam = (String) ap.get("USERPARAM");	
		}
		String senderCode = (String) ap.get("SENDER_CODE");
		String userId = (String) ap.get("USERNAME");
		String oldPwd = (String) ap.get("OLD_PASSWORD");
		String newPwd = (String) ap.get("NEW_PASSWORD");
		// Mixed credentials are only sent in encrypted mode
		String mixedUserId = mixNibbles(userId);
		String mixedOldPwd = mixNibbles(oldPwd);
		String mixedNewPwd = mixNibbles(newPwd);
		byte[] responseData = null;
		String resp = null;

		try {
			String request = null;
			if(!BrokerConfig.tradeOptions.isEncryptionEnabled()){
				if (chgPasswdType == 0) {
					// tradeChgPasswd
					request = "/[" + userParam + "]TradeChgPasswd?"
							+ URLEncoder.encode("'=" + senderCode + "|*=" + userId + "|+=" + oldPwd + "|,=" + newPwd,
									"ISO-8859-1");
				} else if (chgPasswdType == 1) {
					// tradeChgPIN
					request = "/[" + userParam + "]TradeChgPIN?"
							+ URLEncoder.encode("'=" + senderCode + "|*=" + userId + "|-=" + oldPwd + "|.=" + newPwd,
									"ISO-8859-1");
				}

				URL url = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getAtpHost(),
						BrokerConfig.tradeOptions.getAtpPort(), request);
				// The query carries the credentials, so only the path is logged
				ReferenceData.debugLog("[AtpConnectUtil][tradeChgPasswd]Url address: " + url.getPath());

				responseData = AtpConnectUtil.readUrlData(url);
				resp = new String(responseData, "ISO-8859-1");
				ReferenceData.debugLog("[AtpConnectUtil][tradeChgPasswd]Server response: " + resp);
	
				if (ErrorResponseChecker.isServiceError(resp) || ErrorResponseChecker.isServiceFault(resp))
					throw new ServiceException(resp);
				if (ErrorResponseChecker.isErrorResponse(resp))
					throw new Exception(resp);
				if (ErrorResponseChecker.isBackendFailure(resp))
					throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}else{

				// Encrypt trade param and broker code
				byte[] secureData;
				byte[] encryptionKey = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
				char delimeter = (char) 2;
				char endTransmission = (char) 3;
				if (chgPasswdType == 0) {
					// tradeChgPasswd
					secureData = ("'=" + senderCode + "|*=" + mixedUserId + "|+=" + mixedOldPwd + "|,=" + mixedNewPwd)
							.getBytes("ISO-8859-1");
				} else {
					// tradeChgPIN
					secureData = ("'=" + senderCode + "|*=" + mixedUserId + "|-=" + mixedOldPwd + "|.=" + mixedNewPwd)
							.getBytes("ISO-8859-1");
				}

				byte[] response = CryptoUtils.encryptAes(secureData, encryptionKey);
				String strResponseData = ByteCodec.encodeToString(response);
				String strUserParamInByte = ByteCodec.encodeToString(userParamInByte);

				String secureParam = "10|"
						+ delimeter + strUserParamInByte + "|" + strResponseData
						+ endTransmission + "E";
				secureParam = URLEncoder.encode(secureParam);
				request = "";
				if (chgPasswdType == 0) {
					// tradeChgPasswd
					request = "/[" + 0 + "]TradeChgPasswd?" + secureParam;
				} else if (chgPasswdType == 1) {
					// tradeChgPIN
					request = "/[" + 0 + "]TradeChgPIN?" + secureParam;
				}

				URL url = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getAtpHost(),
						BrokerConfig.tradeOptions.getAtpPort(), request);
				ReferenceData.debugLog("[AtpConnectUtil][tradeChgPasswd]Url address: " + url.toString());
				responseData = AtpConnectUtil.readUrlData(url);
				
				resp = new String(responseData, "ISO-8859-1");
				ReferenceData.debugLog("[AtpConnectUtil][tradeChgPasswd]response : " + resp);
				
				String PREFIX = "10|" + delimeter;
				String delimiter = endTransmission + "E";
				int startIdx = 0;
				int endIdx = -1;
				try {
					startIdx = resp.indexOf(PREFIX) + PREFIX.length();
					endIdx = resp.indexOf(delimiter);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Without an encrypted section the raw response is kept
				String decryptedRespone = resp;
				if (startIdx != -1 && endIdx != -1) {
					byte[] decodeByte = ByteCodec.decode(resp.substring(startIdx, endIdx).getBytes("ISO-8859-1"));
					byte[] decryptedData = CryptoUtils.decryptAes(decodeByte, encryptionKey);
					String decryptedResponse = new String(decryptedData, "ISO-8859-1");
					if (resp.indexOf(PREFIX) > 0) {
						decryptedRespone = resp.substring(0, resp.indexOf(PREFIX)) + decryptedResponse;
					} else {
						decryptedRespone = decryptedResponse;
					}
				}
				ReferenceData.debugLog("[AtpConnectUtil][tradeChgPasswd]Server response: " + decryptedRespone);

				resp = decryptedRespone;
				if (ErrorResponseChecker.isServiceError(resp) || ErrorResponseChecker.isServiceFault(resp))
					throw new ServiceException(resp);

				if (ErrorResponseChecker.isErrorResponse(resp))
					throw new Exception(resp);

				if (ErrorResponseChecker.isBackendFailure(resp))
					throw new Exception(resp);

			}// end if else

		} catch (ServiceException sx) {
			sx.printStackTrace();
			throw sx;
		} catch (EOFException eofe) {
			eofe.printStackTrace();
			return null;
		} catch (MalformedURLException me) {
			me.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (UnsupportedEncodingException ue) {
			ue.printStackTrace();
			return null;
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			return null;
		} catch (Exception t) {
			t.printStackTrace();
			throw t;
		}

		return resp;
	}
    

}
