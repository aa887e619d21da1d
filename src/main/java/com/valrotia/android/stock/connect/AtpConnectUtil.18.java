package com.valrotia.android.stock.connect;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ByteCodec;
import com.valrotia.android.stock.CryptoUtils;
import com.valrotia.android.stock.ErrorResponseChecker;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

// Handles trade requests sent to the ATP server: here the trade client limit lookup
// and the forgot password / PIN request.
// Members of the class used here, declared elsewhere in it:
//   public static String getProtocol()
//   public static byte[] readUrlData(URL url)
//   public static String requestForgetPassword(Map<String, Object> map, int i) throws Exception
public class AtpConnectUtil {

	public static String tradeClientLimit(Map<String, Object> param) throws Exception{
		byte[] userParamInByte = null;
		String userParam = null;
		if(BrokerConfig.preferences.isNewPasswordEncryption()){
			userParamInByte = (byte[]) param.get("USERPARAMINBYTE");
		}else{
			userParam = (String) param.get("USERPARAM");
		}
		String SENDER = (String) param.get("SENDER_CODE");
    	String ACCOUNT_NO = (String) param.get("ACCOUNT_NO");
    	String CLIENT_CODE = (String) param.get("CLIENT_CODE");
    	String BROKER_CODE = (String) param.get("BROKER_CODE");
    	String BRANCH_CODE = (String) param.get("BRANCH_CODE");
    	String EXCHANGE_CODE = (String) param.get("EXCHANGE_CODE");
    	String PAYMENT_TYPE = (String) param.get("PAYMENT_TYPE");
    	String PAYMENT_CURRENCY = (String) param.get("PAYMENT_CURRENCY");
    	String STOCK_CODE = "";
		if(BrokerConfig.preferences.isClientLimitByStock()){
			STOCK_CODE = (String) param.get("STOCK_CODE");
    	}
		try {
			if ((BrokerConfig.preferences.isNewPasswordEncryption())) {
				byte[] hashKey = CryptoUtils.sha256(BrokerConfig.getBrokerCode());

				String strOrg = "'" + "=" + SENDER + "|" + "."
						+ "=" + ACCOUNT_NO + "|" + "/" + "="
						+ CLIENT_CODE + "|" + "3" + "="
						+ BROKER_CODE + "|" + "M" + "="
						+ BRANCH_CODE + "|" + "P" + "="
						+ EXCHANGE_CODE;
				if (PAYMENT_TYPE != null)
					if (PAYMENT_TYPE.equalsIgnoreCase("CUT"))
					{
						strOrg += "|" + StockFormatter.toChar(137)
								+ "=" + PAYMENT_TYPE + "|"
								+ StockFormatter.toChar(138)
								+ "=" + PAYMENT_CURRENCY;
					}
				if (BrokerConfig.preferences.isClientLimitByStock())
				{
					strOrg += "|" + StockFormatter.toChar(152) + "=" + STOCK_CODE ;
				}
				byte[] orgBytes = strOrg.trim().getBytes("ISO-8859-1");
				byte[] encryptedBytes = CryptoUtils.encryptAes(orgBytes, hashKey);;
				String eObData = ByteCodec.encode(encryptedBytes);
				String userParamHash = ByteCodec.encode(userParamInByte);

				String indicator = "10|";
				String marker1 ="" + (char) 2;
				String marker2 = (char) 3+ "E";
				String strInputData = indicator + marker1
						+ userParamHash + "|" + eObData
						+ marker2;

				strInputData = URLEncoder.encode(strInputData, "ISO-8859-1");

				URL url = new URL(getProtocol(),
						BrokerConfig.preferences.getAtpServerHost(),
						BrokerConfig.preferences.getAtpServerPort(),
						"/[" + 0 + "]TradeClientLimit?" + strInputData);
				ReferenceData.debugLog("[AtpConnectUtil][tradeClientLimit]InputParam: " + strOrg);
				ReferenceData.debugLog("[AtpConnectUtil][tradeClientLimit]Url address: "+ url.toString());

				String result;
				byte[] responseBytes = readUrlData(url);
				result = new String(responseBytes, "ISO-8859-1");

				String startTagDoc = indicator+marker1;
				String endTagDoc = marker2;

				int startIndex = -1;
				int endIndex = -1;
				try {
					startIndex = result.indexOf(startTagDoc) + startTagDoc
							.length();
					endIndex = result.indexOf(endTagDoc);
				} catch (Exception e){
					e.printStackTrace();
				}

				String responsedbConfigDoc = null;
				if ((startIndex != -1) && (endIndex != -1)) {
					responsedbConfigDoc = result.substring(startIndex, endIndex);

					byte responseDbConfigByte[] = null;
					try {
						responseDbConfigByte = ByteCodec.decode(responsedbConfigDoc.getBytes("ISO-8859-1"));
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}

					byte decryptedBytes[] = CryptoUtils.decryptAes(responseDbConfigByte, hashKey);

					String responseStr = new String(decryptedBytes, "ISO-8859-1");
					
					if (result.indexOf(startTagDoc)>0) {
						result = result.substring(0, result.indexOf(startTagDoc)) + responseStr;
					} else {
						result = responseStr;
					}
				} 

				ReferenceData.debugLog("[AtpConnectUtil][tradeClientLimit]Server response: "+ result);
				//Checking of error 401,500
				if((ErrorResponseChecker.isError401Atp(result)) || (ErrorResponseChecker.isError500Atp1116(result))){
					throw new ServiceException(result);
				}else if((ErrorResponseChecker.isAtpError((result)))){
					throw new Exception(result);
				}else if ((ErrorResponseChecker.isErrorLine((result)))) {
					throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist" +
			       	     ", may contact our support for further assistance.\nThanks.");
				}
				return result;
				
			} else {
				String strFileName = "/[" + userParam + "]TradeClientLimit?" + "'"
						+ "=" + SENDER + "|" + "."
						+ "=" + ACCOUNT_NO + "|" + "/" + "="
						+ CLIENT_CODE + "|" + "3" + "="
						+ BROKER_CODE + "|" + "M" + "="
						+ BRANCH_CODE + "|" + "P" + "="
						+ EXCHANGE_CODE;

				if (PAYMENT_TYPE != null)
					if (PAYMENT_TYPE.equalsIgnoreCase("CUT"))
					{
						strFileName += "|" + StockFormatter.toChar(137)
								+ "=" + PAYMENT_TYPE + "|"
								+ StockFormatter.toChar(138)
								+ "=" + PAYMENT_CURRENCY ;
					}
				if (BrokerConfig.preferences.isClientLimitByStock())
				{
					strFileName += "|" + StockFormatter.toChar(152) + "=" + STOCK_CODE ;
				}

				ReferenceData.debugLog("strFileName:" + strFileName);
				URL url = new URL(getProtocol(),
						BrokerConfig.preferences.getAtpServerHost(),
						BrokerConfig.preferences.getAtpServerPort(),
						strFileName);
				ReferenceData.debugLog("[AtpConnectUtil][tradeClientLimit]Url address: "+ url.toString());

				String result;
				byte[] responseBytes = readUrlData(url);
				result = new String(responseBytes, "ISO-8859-1");
				ReferenceData.debugLog("[AtpConnectUtil][tradeClientLimit]Server response: "+ result);
				//Checking of error 401,500
				if(ErrorResponseChecker.isError401Atp(result) || ErrorResponseChecker.isError500Atp1116(result)){
					throw new ServiceException(result);
				}else if((ErrorResponseChecker.isAtpError(result))){
					throw new Exception(result);
				}else if ((ErrorResponseChecker.isErrorLine((result)))) {
					throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist" +
			       	     ", may contact our support for further assistance.\nThanks.");
				}
				return result;
			}
		}catch(ServiceException error){
			error.printStackTrace();
			throw error;
		}catch(EOFException error){
			error.printStackTrace();
		}catch(MalformedURLException error){
			error.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		}catch(UnsupportedEncodingException error){
			error.printStackTrace();
		}catch (IOException error) {
			error.printStackTrace();
		}catch (NullPointerException error){
			error.printStackTrace();
		}catch(Exception error){
			error.printStackTrace();
			if (ErrorResponseChecker.isAtpOrQcError(error.getMessage())) {
				throw error;
			}
			throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist" +
	       	     ", may contact our support for further assistance.\nThanks.");
		}
		return null;
	}
	
	public static String forgetPasswordOrPin(Map<String, Object> param, int intType) throws Exception {
		String USERNAME = (String) param.get("USERNAME");
		String ADMIN_KEY = (String) param.get("ADMIN_KEY");
		String HINT_QUESTION = (String) param.get("HINT_QUESTION");
		String HINT_ANSWER = (String) param.get("HINT_ANSWER");
		String HINT_EMAIL = (String) param.get("HINT_EMAIL");
		HttpURLConnection h = null;
		try {
			String strURL = "";
			String strOption = "Request";

			if (BrokerConfig.preferences.isNewPasswordEncryption()) {
				return requestForgetPassword(param, intType);
			} else {
				
				if (intType == 0)
					strURL = "/[" + ADMIN_KEY + "]TradeForgetPasswd";
		
				else if (intType == 1)
					strURL = "/[" + ADMIN_KEY + "]TradeForgetPIN";
		
				//Creating url for http
				URL url = new URL(getProtocol(),
						BrokerConfig.preferences.getAtpServerHost(),
						BrokerConfig.preferences.getAtpServerPort(),
						strURL);
		
				ReferenceData.debugLog("[AtpConnectUtil][tradeForgetPasswd]Url address: "+ url.toString());
		
				h = (HttpURLConnection) url.openConnection();
				h.setDoInput(true);
				h.setDoOutput(true);
				h.setRequestMethod("POST");
				h.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
		
				DataOutputStream wr = new DataOutputStream(h.getOutputStream());
				String strUserInputParam = strOption + "=" + "*=";
				String strOrg = "0";
				strOrg = USERNAME + "|" + "+" + "=" + HINT_EMAIL + "|" + ","
						+ "=" + HINT_QUESTION + "|" + "-" + "=" + HINT_ANSWER + "|"
						+ "." + "=" + strOrg;
				strUserInputParam = strUserInputParam + strOrg;
				wr.write(strUserInputParam.getBytes());
				
				wr.flush();
				wr.close();
				
		
				String result;
				InputStream responseStream = h.getInputStream();
				byte[] responseBytes = null;
				if(!(responseStream instanceof ByteArrayInputStream)){
				    ByteArrayOutputStream baos = new ByteArrayOutputStream( );
				    byte[] byteBuf = new byte[1024];
				    int nRead = 0;
				    while((nRead=responseStream.read(byteBuf, 0, byteBuf.length)) != -1){
				    	baos.write(byteBuf, 0, nRead);
					}
				   responseBytes = baos.toByteArray( );
				}else{
					int availableBytes = responseStream.available();
					responseBytes = new byte[availableBytes];
					responseStream.read(responseBytes, 0, availableBytes);
				}
				responseStream.close();
				
				result = new String(responseBytes, "ISO-8859-1");
				ReferenceData.debugLog("[AtpConnectUtil][tradeForgetPasswd]Response : "+ result);
				//Checking of error 401,500
				if((ErrorResponseChecker.isError401Atp(result)) || (ErrorResponseChecker.isError500Atp1116(result))){
					throw new ServiceException(result);
				}else if((ErrorResponseChecker.isAtpError((result)))){
					throw new Exception(result);
				}else if ((ErrorResponseChecker.isErrorLine((result)))) {
					throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist" +
			       	     ", may contact our support for further assistance.\nThanks.");
				}
				return result;
			}
			
		}catch(ServiceException error){
			error.printStackTrace();
			throw error;
		}catch(EOFException error){
			error.printStackTrace();
		}catch(MalformedURLException error){
			error.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		}catch(UnsupportedEncodingException error){
			error.printStackTrace();
		}catch (IOException error) {
			error.printStackTrace();
		}catch (NullPointerException error){
			error.printStackTrace();
		}catch(Exception error){
			error.printStackTrace();
			if (ErrorResponseChecker.isAtpOrQcError(error.getMessage())) {
				throw error;
			}
			throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist" +
	       	     ", may contact our support for further assistance.\nThanks.");
		} finally { 
			if (h != null) {
				h.disconnect();
			}
		}
		return null;
	}
}
