package com.valrotia.android.stock.connect;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ByteCodec;
import com.valrotia.android.stock.CryptoUtils;
import com.valrotia.android.stock.ErrorResponseChecker;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;

// Trade portfolio requests: builds the detail and sub-detail query strings, sends them,
// decrypts the replies and checks them for errors.
public class AtpConnectUtil {

	/**
	 * Trade Portfolio Detail Report  
	 * @param userInfoMap the request parameters
	 * @return Trade Portfolio Detail Report in String format, or return null if error.
	 * @throws Exception Throw Exception if an error occurs after retrieve/communicate from backend.
	 */
	public static String fetchTradePortfolioDetail(Map<String, Object> userInfoMap) { 
		try {
			String url = null;
			byte[] url_user_param_bytes = null;
			String url_user_param = null;
			String url_sender_code = (String) userInfoMap.get("SENDER_CODE");
			String url_account_no = (String) userInfoMap.get("ACCOUNT_NO");
			String url_broker_code = (String) userInfoMap.get("BROKER_CODE");
			String url_branch_code = (String) userInfoMap.get("BRANCH_CODE");
			String url_exchange_code = (String) userInfoMap.get("EXCHANGE_CODE");
			String url_stockPDCode = (String) userInfoMap.get("STOCK_CODE");

			String url_stock_code = null;
			String url_stock_suffix = null;

			if(url_stockPDCode != null) { //Combined stock code, split it url query
				int str_sep_index = url_stockPDCode.indexOf(".");
				url_stock_suffix = url_stockPDCode.substring(str_sep_index + 1);
				url_stock_code = url_stockPDCode.substring(0, str_sep_index);
			}

			String url_mode = (String) userInfoMap.get("MODE");

			byte[] r = null;
			String response = "";

			URL finalURL = null;

			if(BrokerConfig.AppPreferences.isEncryptionEnabled()){

				url_user_param_bytes = (byte[]) userInfoMap.get("USERPARAMINBYTE");

			}else{
				url_user_param = (String) userInfoMap.get("USERPARAM");
			}

			String tradePortfolio_Prefix = "10|";
			String tradePortfolio_PostFix = "E";

			try{

				if(BrokerConfig.AppPreferences.isEncryptionEnabled()){			

					String tradePortfolioDtlQueryStrLn = "'=" + url_sender_code + "|.=" + url_account_no + "|3=" + url_broker_code +
							"|M=" + url_branch_code + "|c=" + url_exchange_code + "|e=D|+=" + url_stock_code +	
							"|b=" + url_stock_suffix + "|g=" + url_mode;

					byte[] md5 = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
					byte[] tradePortfolioDtlQueryStrBytes = CryptoUtils.encryptAes(tradePortfolioDtlQueryStrLn.trim().getBytes("ISO-8859-1"),md5);

					String tradePortfolio_QueryByte = ByteCodec.encodeToString(tradePortfolioDtlQueryStrBytes);
					String user_param_Byte = ByteCodec.encodeToString(url_user_param_bytes);

					String STX = Character.toString((char) 0x02);
					String ETX = Character.toString((char) 0x03);

					StringBuilder sb = new StringBuilder();
					sb.append(tradePortfolio_Prefix);
					sb.append(STX);
					sb.append(user_param_Byte);
					sb.append("|");
					sb.append(tradePortfolio_QueryByte);
					sb.append(ETX);
					sb.append(tradePortfolio_PostFix);   	                

					String encodeURL = URLEncoder.encode(sb.toString(),"ISO-8859-1");

					//Add the ENCODED additional query string at the back, after 0
					url = "/[0]TradePrtfDtlRpt?" + encodeURL;

					finalURL = new URL(getProtocol(), BrokerConfig.AppPreferences.getHost(), BrokerConfig.AppPreferences.getPort(), url);
					ReferenceData.debugLog("[AtpConnectUtil][tradePortfolioDetailRpt]Url address: " + finalURL.toString());

					r = AtpConnectUtil.readUrlData(finalURL);

					response = new String(r, "ISO-8859-1");

					ReferenceData.debugLog("[AtpConnectUtil][tradePortfolioDetailRpt]response: " + response);

					String keyStart = tradePortfolio_Prefix + STX;
					String keyEnd = ETX + tradePortfolio_PostFix;

					String encData = null;

					int encDataStartIdx = 0;
					int encDataEndIdx = -1;

					//Extracts and decodes the encrypted content of response string
					try
					{
						encDataStartIdx = response.indexOf(keyStart) + keyStart.length();
						encDataEndIdx = response.indexOf(keyEnd);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					//Decrypt content between keystart and keyend
					if (encDataStartIdx != -1 && encDataEndIdx != -1)
					{
						byte[] temp = ByteCodec.decode(response.substring(encDataStartIdx, encDataEndIdx).getBytes("ISO-8859-1"));

						byte[] decryptedData = CryptoUtils.decryptAes(temp,md5);

						encData = new String(decryptedData, "ISO-8859-1");

						//Prepend whatever the server sent before 'keyStart'
						if(response.indexOf(keyStart) > 0)
						{
							encData = response.substring(0, response.indexOf(keyStart)) + encData;
						}
					}

					ReferenceData.debugLog("[AtpConnectUtil][tradePortfolioDetailRpt] Server decrypted response: " + encData);
					//Return null if encData is null
					response = encData;

					if (ErrorResponseChecker.isError401Atp(response) || ErrorResponseChecker.isError500Atp1116(response)) {
						throw new ServiceException(response);
					} else if (ErrorResponseChecker.isAtpError(response)) {
						throw new Exception(response);
					} else if (ErrorResponseChecker.isErrorLine(response)) {
						throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
					}

				}else{

					url = "/[" + url_user_param + "]TradePrtfDtlRpt?'=" + url_sender_code + "|.=" + url_account_no + "|3=" + url_broker_code +
							"|M=" + url_branch_code + "|c=" + url_exchange_code + "|e=D|+=" + url_stock_code +	
							"|b=" + url_stock_suffix + "|g=" + url_mode;

					finalURL = new URL(getProtocol(), BrokerConfig.AppPreferences.getHost(), BrokerConfig.AppPreferences.getPort(), url);

					ReferenceData.debugLog("[AtpConnectUtil][tradePortfolioDetailRpt]Url address: " + finalURL.toString());

					r = AtpConnectUtil.readUrlData(finalURL);

					//Compare using String check
					response = new String(r, "ISO-8859-1");

					ReferenceData.debugLog("[AtpConnectUtil][tradePortfolioDetailRpt]Server response: " + response);

					if (ErrorResponseChecker.isError401Atp(response) || ErrorResponseChecker.isError500Atp1116(response)) {
						throw new ServiceException(response);
					} else if (ErrorResponseChecker.isAtpError(response)) {
						throw new Exception(response);
					} else if (ErrorResponseChecker.isErrorLine(response)) {
						throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
					}

				}

				return response;
			}

			catch(com.valrotia.android.stock.ServiceException ce){
				ce.printStackTrace();
				throw ce;
			}catch (EOFException eofe){
				eofe.printStackTrace();
				return null;	      			
			}catch (MalformedURLException e) {
				e.printStackTrace();
				throw new MalformedURLException("ERROR_9996-Invalid URL Request.");			
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (NullPointerException e) {
				e.printStackTrace();
				return null;

			} catch(Exception e){
				e.printStackTrace();
				if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
					throw e;
				else
					throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
		} catch (Throwable undeclared) {
			// Checked exceptions leave this method without a throws clause
			throw rethrowUnchecked(undeclared);
		}

	}

	/**
	 * Trade Portfolio Sub Detail Report  
	 * @param userInfoMap the request parameters
	 * @return Trade Portfolio Sub Detail Report in String format, or return null if error.
	 * @throws Exception Throw Exception if an error occurs after retrieve/communicate from backend.
	 */
	public static String fetchTradePortfolioSubDetail(Map<String, Object> userInfoMap) {
		try {
			String url = null;	     		
			byte[] url_user_param_bytes = null;
			String url_user_param = null;
			String url_sender_code = (String) userInfoMap.get("SENDER_CODE");
			String url_account_no = (String) userInfoMap.get("ACCOUNT_NO");
			String url_broker_code = (String) userInfoMap.get("BROKER_CODE");
			String url_branch_code = (String) userInfoMap.get("BRANCH_CODE");
			String url_exchange_code = (String) userInfoMap.get("EXCHANGE_CODE");

			byte[] r = null;
			String response = "";

			URL finalURL = null;

			if(BrokerConfig.AppPreferences.isEncryptionEnabled()){

				url_user_param_bytes = (byte[]) userInfoMap.get("USERPARAMINBYTE");

			}else{
				url_user_param = (String) userInfoMap.get("USERPARAM");
			}

			String tradePortfolioSubDtl_Prefix = "10|";
			String tradePortfolioSubDtl_PostFix = "E";

			try{

				if(BrokerConfig.AppPreferences.isEncryptionEnabled()){		

					String tradePortfolioSubDtlQueryStrLn = "'=" + url_sender_code + "|.=" + url_account_no + "|3=" + url_broker_code +
							"|M=" + url_branch_code + "|c=" + url_exchange_code + "|e=D";

					byte[] md5 = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
					byte[] tradePortfolioSubDtlQueryStrBytes = CryptoUtils.encryptAes(tradePortfolioSubDtlQueryStrLn.trim().getBytes("ISO-8859-1"),md5);

					String tradePortfolioSubDtl_QueryByte = ByteCodec.encodeToString(tradePortfolioSubDtlQueryStrBytes);
					String user_param_Byte = ByteCodec.encodeToString(url_user_param_bytes);

					String STX = Character.toString((char) 0x02);
					String ETX = Character.toString((char) 0x03);

					StringBuilder sb = new StringBuilder();
					sb.append(tradePortfolioSubDtl_Prefix);
					sb.append(STX);
					sb.append(user_param_Byte);
					sb.append("|");
					sb.append(tradePortfolioSubDtl_QueryByte);
					sb.append(ETX);
					sb.append(tradePortfolioSubDtl_PostFix);   	                

					String encodeURL = URLEncoder.encode(sb.toString(),"ISO-8859-1");

					//Add the ENCODED additional query string at the back, after 0
					url = "/[0]TradePrtfSubDtlRpt?" + encodeURL;
					finalURL = new URL(getProtocol(), BrokerConfig.AppPreferences.getHost(), BrokerConfig.AppPreferences.getPort(), url);
					ReferenceData.debugLog("[AtpConnectUtil][tradePortfolioSubDetailRpt]Url address: " + finalURL.toString());

					r = AtpConnectUtil.readUrlData(finalURL);

					response = new String(r, "ISO-8859-1");

					ReferenceData.debugLog("[AtpConnectUtil][tradePortfolioSubDetailRpt]response: " + response);

					String keyStart = tradePortfolioSubDtl_Prefix + STX;
					String keyEnd = ETX + tradePortfolioSubDtl_PostFix;

					String encData = null;

					int encDataStartIdx = 0;
					int encDataEndIdx = -1;

					//Extracts and decodes the encrypted content of response string
					try
					{
						encDataStartIdx = response.indexOf(keyStart) + keyStart.length();
						encDataEndIdx = response.indexOf(keyEnd);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					//Decrypt content between keystart and keyend
					if (encDataStartIdx != -1 && encDataEndIdx != -1)
					{
						byte[] temp = ByteCodec.decode(response.substring(encDataStartIdx, encDataEndIdx).getBytes("ISO-8859-1"));

						byte[] decryptedData = CryptoUtils.decryptAes(temp,md5);

						encData = new String(decryptedData, "ISO-8859-1");

						//Prepend whatever the server sent before 'keyStart'
						if(response.indexOf(keyStart) > 0)
						{
							encData = response.substring(0, response.indexOf(keyStart)) + encData;
						}
					}

					ReferenceData.debugLog("[AtpConnectUtil][tradePortfolioSubDetailRpt] Server decrypted response: " + encData);

					//Return null if encData is null
					response = encData;

					if (ErrorResponseChecker.isError401Atp(response) || ErrorResponseChecker.isError500Atp1116(response)) {
						throw new ServiceException(response);
					} else if (ErrorResponseChecker.isAtpError(response)) {
						throw new Exception(response);
					} else if (ErrorResponseChecker.isErrorLine(response)) {
						throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
					}

				}else{

					url = "/[" + url_user_param + "]TradePrtfSubDtlRpt?'=" + url_sender_code + "|.=" + url_account_no + "|3=" + url_broker_code +
							"|M=" + url_branch_code + "|c=" + url_exchange_code + "|e=D";	

					finalURL = new URL(getProtocol(), BrokerConfig.AppPreferences.getHost(), BrokerConfig.AppPreferences.getPort(), url);
					ReferenceData.debugLog("[AtpConnectUtil][tradePortfolioSubDetailRpt]Url address: " + finalURL.toString());

					r = AtpConnectUtil.readUrlData(finalURL);

					//Compare using String check
					response = new String(r, "ISO-8859-1");

					ReferenceData.debugLog("[AtpConnectUtil][tradePortfolioSubDetailRpt]Server response: " + response);

					if (ErrorResponseChecker.isError401Atp(response) || ErrorResponseChecker.isError500Atp1116(response)) {
						throw new ServiceException(response);
					} else if (ErrorResponseChecker.isAtpError(response)) {
						throw new Exception(response);
					} else if (ErrorResponseChecker.isErrorLine(response)) {
						throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
					}

				}

				return response;
			}

			catch(com.valrotia.android.stock.ServiceException ce){
				ce.printStackTrace();
				throw ce;	      			
			} catch (EOFException eofe){
				eofe.printStackTrace();
				return null;	      			
			} catch (MalformedURLException e) {
				e.printStackTrace();
				throw new MalformedURLException("ERROR_9996-Invalid URL Request.");		
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (NullPointerException e) {
				e.printStackTrace();
				return null;

			} catch(Exception e){
				e.printStackTrace();

				if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
					throw e;
				else
					throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
		} catch (Throwable undeclared) {
			// Checked exceptions leave this method without a throws clause
			throw rethrowUnchecked(undeclared);
		}

	}
}
