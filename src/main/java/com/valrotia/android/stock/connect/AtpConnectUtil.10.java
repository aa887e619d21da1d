package com.valrotia.android.stock.connect;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.apache.http.util.EncodingUtils;

public class AtpConnectUtil {

	/** 
	 * Validate One FA
	 * @param requestParams
	 * @return response
	 * @throws Exception 
	 */
	public static String validateOneFa(Map<String,Object> requestParams) throws Exception {
		String otpSecretType = null;
		byte[] otpSecretBytes = null;
		
		if (com.valrotia.android.stock.AppConfig.settings.isRequestEncryptionEnabled()) {
			otpSecretBytes = (byte[])requestParams.get("USERPARAMINBYTE");
		}else
			otpSecretType = (String) requestParams.get("USERPARAM");
		
		String tradeSessionId = (String) requestParams.get("USERNAME");
		String e2eeRandomNum = (String) requestParams.get("E2EERANDOMNUM");
		String pin = (String) requestParams.get("PASSWORD");
		String rsaPin = (String) requestParams.get("RSAPASSWORD");
		
		try {
			StringBuilder param = new StringBuilder();
			param.append("+=").append(tradeSessionId)
				.append("|,=").append(rsaPin)
				.append("|-=").append(pin)
				.append("|.=").append(e2eeRandomNum);
			
			com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidateOneFA]InputParam: +=" + tradeSessionId + ";");
				
			if (!com.valrotia.android.stock.AppConfig.settings.isRequestEncryptionEnabled()) {
				URL url = new URL(getProtocol(), com.valrotia.android.stock.AppConfig.settings.getHost(), com.valrotia.android.stock.AppConfig.settings.getPort(), "/[" + otpSecretType + "]ValidateOneFA?" + param.toString());
				com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidateOneFA]Url address: " + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort());
	 
				byte[] data = readUrlData(url);
				String response=new String(data,"ISO-8859-1");
				com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidateOneFA]Server response: " + response);
				return response;
			}
			
			// Encrypt the parameters and send them with the secret inside an STX/ETX frame
			byte[] key = com.valrotia.android.stock.CryptoUtils.sha256(com.valrotia.android.stock.AppConfig.getEncryptionSeed());
			byte[] tempd = param.toString().trim().getBytes("ISO-8859-1");
			byte[] req = com.valrotia.android.stock.CryptoUtils.encryptAes(tempd, key);
			String newParam = com.valrotia.android.stock.ByteCodec.encode(req);
			
			String type = "10";
			
			String csv = type + "|" + (char)2 + com.valrotia.android.stock.ByteCodec.encode(otpSecretBytes) + "|" + newParam + (char)3 + "E";
			String encData = URLEncoder.encode(csv, "ISO-8859-1");
				
			URL url = new URL(getProtocol(), com.valrotia.android.stock.AppConfig.settings.getHost(), com.valrotia.android.stock.AppConfig.settings.getPort(), "/[0]ValidateOneFA?" + encData);
			com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidateOneFA]Url address: " + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort());
				
			byte[] data = readUrlData(url);
			
			String response=new String(data,"ISO-8859-1");
			
			String startStr = "10|"+(char)2;
			String endStr = (char)3+"E";
			
			int first = 0,
				last = -1;
			
			try {
				first = response.indexOf(startStr)+startStr.length();
				last = response.indexOf(endStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (first != -1 && last != -1) {
				String sub = response.substring(first,last);
				byte[] tempArr=null;
				try {
					tempArr = com.valrotia.android.stock.ByteCodec.decode(sub.getBytes("ISO-8859-1"));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
					tempArr = com.valrotia.android.stock.CryptoUtils.decryptAes(tempArr, key);
					String string = new String(tempArr, "ISO-8859-1");
					if (response.indexOf(startStr) >0)
						response = response.substring(0,response.indexOf(startStr)) +string;
					else response = string;
			}
			
			com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidateOneFA]Server response: " + response);
			
			if (com.valrotia.android.stock.ErrorResponseChecker.isError401Atp(response) || com.valrotia.android.stock.ErrorResponseChecker.isError500Atp1116(response)) {
				throw new com.valrotia.android.stock.ServiceException(response);
			} else if (com.valrotia.android.stock.ErrorResponseChecker.isAtpError(response)) {
				throw new Exception(response);
			} else if (com.valrotia.android.stock.ErrorResponseChecker.isErrorLine(response)) {
				throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
			return response;
		}
		catch (EOFException er) {
			er.printStackTrace();
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
			if (com.valrotia.android.stock.ErrorResponseChecker.isAtpOrQcError(e.getMessage())) {
				throw e;
			} else {
				throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
		}
		return null;
	}

	/** 
	 * Validate Prelogin
	 * @param requestParams
	 * @return response
	 * @throws Exception 
	 */
	public static String validatePreLogin(Map<String,Object> requestParams) throws Exception {
		String secretType = null;
		byte[] otpSecretBytes = null;

		
		if (com.valrotia.android.stock.AppConfig.settings.isRequestEncryptionEnabled()) {
			otpSecretBytes = (byte[])requestParams.get("USERPARAM_KEY");
		}else
			secretType = (String) requestParams.get("USERPARAM_KEY");
		
		String tradeSessionId = (String) requestParams.get("USERNAME");
		String rsaPin = (String) requestParams.get("RSAPASSWORD");
		String e2eeRandomNum = (String) requestParams.get("E2EERANDOMNUM");
	    String deviceId = (String) requestParams.get("DEVICEID");
	    String senderCode = (String) requestParams.get("SENDER_CODE");
	    String pin = (String) requestParams.get("PASSWORD");
	    
		StringBuilder param = new StringBuilder();
		param.append("+=").append(tradeSessionId).
		append("|").append(StockFormatter.paramKeyChar(47)).append("=").append(deviceId).
		append("|").append(StockFormatter.paramKeyChar(48)).append("=").append("MA").
		append("|").append(StockFormatter.paramKeyChar(49)).append("=").append(senderCode);
	
		if (com.valrotia.android.stock.AppConfig.settings.isE2eeEnabled()) {
			param.append("|,=").
	        	append(rsaPin).
	        	append("|-=").
	        	append(pin).
	        	append("|.=").
	        	append(e2eeRandomNum);
		} else {
			param.append("|,=").
			append(mixNibbles(pin));
		}
		
		try{
			if (!com.valrotia.android.stock.AppConfig.settings.isRequestEncryptionEnabled()) {
				String param_raw="/[" + secretType + "]ValidatePreLogin?" + param.toString();
				
		            URL url = new URL(getProtocol(), com.valrotia.android.stock.AppConfig.settings.getHost(), com.valrotia.android.stock.AppConfig.settings.getPort(), param_raw);
		            com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidatePreLogin]Url address: " + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort());
		            com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidatePreLogin]param:+=" + tradeSessionId);
		            
		            byte[] data = readUrlData(url);
		            String response = null;
		            if (com.valrotia.android.stock.AppConfig.isNewsEnabled) {
		            	try {
		            		response = StockFormatter.decodeSegments(data, "", "a").toString();
		            	} catch (DataFormatException e) {
							e.printStackTrace();
						}
		            } else {
		            	response = EncodingUtils.getString(data, "ISO-8859-1");
		            }
		            com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidatePreLogin]Server response: " + response);
					if (com.valrotia.android.stock.ErrorResponseChecker.isError401Atp(response) || com.valrotia.android.stock.ErrorResponseChecker.isError500Atp1116(response)) {
						throw new com.valrotia.android.stock.ServiceException(response);
					} else if (com.valrotia.android.stock.ErrorResponseChecker.isAtpError(response)) {
						throw new Exception(response);
					} else if (com.valrotia.android.stock.ErrorResponseChecker.isErrorLine(response)) {
						throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
					}
		            return response;
			}
			// Encrypt the parameters and send them with the secret inside an STX/ETX frame
			byte[] key = com.valrotia.android.stock.CryptoUtils.sha256(com.valrotia.android.stock.AppConfig.getEncryptionSeed());
			byte[] tempd = param.toString().trim().getBytes("ISO-8859-1");
			byte[] req = com.valrotia.android.stock.CryptoUtils.encryptAes(tempd, key);
			String newParam = com.valrotia.android.stock.ByteCodec.encode(req);
			
			String type = "10";
			
			String csv = type + "|" + (char)2 + com.valrotia.android.stock.ByteCodec.encode(otpSecretBytes) + "|" + newParam + (char)3 + "E";
			String encData = URLEncoder.encode(csv, "ISO-8859-1");
				
			com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidatePreLogin]param:+=" + tradeSessionId);
			URL url = new URL(getProtocol(), com.valrotia.android.stock.AppConfig.settings.getHost(), com.valrotia.android.stock.AppConfig.settings.getPort(), "/[0]ValidatePreLogin?" + encData);
			com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidatePreLogin]Url address: " + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort());
				
			byte[] data = readUrlData(url);
			
			String response=new String(data,"ISO-8859-1");
			com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidatePreLogin]response: " + response);
			
			String startStr = "10|"+(char)2;
			String endStr = (char)3+"E";
			
			int first = 0,
				last = -1;
			
			try {
				first = response.indexOf(startStr)+startStr.length();
				last = response.indexOf(endStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (first != -1 && last != -1) {
				String sub = response.substring(first,last);
				byte[] tempArr = com.valrotia.android.stock.ByteCodec.decode(sub.getBytes("ISO-8859-1"));
				tempArr = com.valrotia.android.stock.CryptoUtils.decryptAes(tempArr, key);
				if (com.valrotia.android.stock.AppConfig.isNewsEnabled) {
					// A response that cannot be decompressed is left as received
					try {
						String string = StockFormatter.decodeSegments(tempArr, "", "a").toString();
						if (response.indexOf(startStr) >0)
							response = response.substring(0,response.indexOf(startStr)) +string;
						else response = string;
					} catch (DataFormatException e) {
						e.printStackTrace();
					}
				} else {
					String string = new String(tempArr, "ISO-8859-1");
					if (response.indexOf(startStr) >0)
						response = response.substring(0,response.indexOf(startStr)) +string;
					else response = string;
				}
			}
			
			com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidatePreLogin]Server decrypted response: " + response);
			if (response == null) response = "";
			if (com.valrotia.android.stock.ErrorResponseChecker.isError401Atp(response) || com.valrotia.android.stock.ErrorResponseChecker.isError500Atp1116(response)) {
				throw new com.valrotia.android.stock.ServiceException(response);
			} else if (com.valrotia.android.stock.ErrorResponseChecker.isAtpError(response)) {
				throw new Exception(response);
			} else if (com.valrotia.android.stock.ErrorResponseChecker.isErrorLine(response)) {
				throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
			return response;
		}
		catch (com.valrotia.android.stock.ServiceException e) {
			e.printStackTrace();
			throw e;
		}
		catch (EOFException er){
			er.printStackTrace();
			return null;
		} 
		catch (MalformedURLException e) {
			e.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (IOException e){
			e.printStackTrace();
		}
		catch (NullPointerException npe) {
			npe.printStackTrace();
			return null;
		}
		catch (Exception e) {
			e.printStackTrace();
			if (com.valrotia.android.stock.ErrorResponseChecker.isAtpOrQcError(e.getMessage())) {
				throw e;
			} else {
				throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
		}
		return null;
	}

}
