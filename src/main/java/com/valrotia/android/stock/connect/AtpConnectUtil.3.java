package com.valrotia.android.stock.connect;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ByteCodec;
import com.valrotia.android.stock.CryptoUtils;
import com.valrotia.android.stock.ErrorResponseChecker;
import com.valrotia.android.stock.GlobalParams;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ResponseException;
import com.valrotia.android.stock.ServiceException;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class AtpConnectUtil {
	/**
	 * login to ATP web with username and password
	 * 
	 * @param tradeLoginParams -
	 *            key: USERNAME, PASSWORD, BROKER_ID, USERPARAM_KEY,
	 *            RSAPASSWORD, E2EERANDOMNUM, PARAM_STR_DEVICE_OS_TYPE,
	 *            PARAM_STR_DEVICE_OS_VERSION, PARAM_STR_DEVICE_MODEL,
	 *            PARAM_STR_DEVICE_CONNECTIVITY, PARAM_STR_SIM_OPERATOR_NAME,
	 *            PARAM_STR_EXTRA_INFO, PARAM_STR_SCREEN_SIZE, STR_LOGIN_TYPE
	 * @param sessionInfoBuffer -
	 *            receives the response string from ATP web
	 * @param sessionReturnStatus -
	 *            receives the [UserParam] value, may be null
	 * @return String - hex value of the user param
	 */
	public static String tradeLogin(Map<String, Object> tradeLoginParams, StringBuffer sessionInfoBuffer, StringBuffer sessionReturnStatus) throws Exception {
		String username = (String) tradeLoginParams.get("USERNAME");
		String password = (String) tradeLoginParams.get("PASSWORD");
		String broker_code = (String) tradeLoginParams.get("BROKER_ID");
		byte[] userIDInByte = null;
		String userID = null;
		if (BrokerConfig.tradeOptions.isEncryptedLogin()) {
			userIDInByte = (byte[]) tradeLoginParams.get("USERPARAM_KEY");
		} else {
			userID = (String) tradeLoginParams.get("USERPARAM_KEY");
		}
		String RSAPassword = (String) tradeLoginParams.get("RSAPASSWORD");
		String E2EERandomNumber = (String) tradeLoginParams.get("E2EERANDOMNUM");
		String osName = (String) tradeLoginParams.get("PARAM_STR_DEVICE_OS_TYPE");
		String version = (String) tradeLoginParams.get("PARAM_STR_DEVICE_OS_VERSION");
		String model = (String) tradeLoginParams.get("PARAM_STR_DEVICE_MODEL");
		String netType = (String) tradeLoginParams.get("PARAM_STR_DEVICE_CONNECTIVITY");
		String provider = (String) tradeLoginParams.get("PARAM_STR_SIM_OPERATOR_NAME");
		String content = (String) tradeLoginParams.get("PARAM_STR_EXTRA_INFO");
		String screenSize = (String) tradeLoginParams.get("PARAM_STR_SCREEN_SIZE");
		String loginType = (String) tradeLoginParams.get("STR_LOGIN_TYPE");
		
		try {
			if (!BrokerConfig.tradeOptions.isEncryptedLogin()) {
				String requestParams = "PullMode=1|AppName=M|Language=EN|Compress=0|EncryptedUP=0|Encryption=0|AppCode=MA";//hardcode AppCode to MA
				if (BrokerConfig.isNewsEnabled) {
					requestParams += ("|PullCompress=1");
				}
				if (BrokerConfig.tradeOptions.isRsaEnabled()) {
					requestParams = "[@RSAEnabled@]Username=" + username + "|Password=" + password + "|RSAPassword=" + RSAPassword + "|E2EERandomNumber=" + E2EERandomNumber + "|" + requestParams;
				} else {
					requestParams = "Username=" + username + "|Password=" + password + "|" + requestParams;
				}
				requestParams = requestParams + "|OSName=" + osName + "|Version=" + version + "|Model=" + model + "|NetType=" + netType + "|Provider=" + provider + "|Content=" + content + "|ScreenSize=" + screenSize;
				if (loginType != null && loginType.trim().length() > 0) {
					requestParams = requestParams + "|LoginType=" + loginType;
				}
				requestParams = requestParams + "|ClientIP=" + N2nUtil.getIpAddress(true);
				requestParams = URLEncoder.encode(requestParams, "ISO-8859-1");

				URL tradeLoginUrl = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getHost(), BrokerConfig.tradeOptions.getPort(), "/[" + userID + "]TradeLogin?" + requestParams);
				// the query holds the credentials, so it is left out of the log
				ReferenceData.debugLog("[AtpConnectUtil][tradeLogin]Url address: " + tradeLoginUrl.getProtocol() + "://" + tradeLoginUrl.getAuthority() + tradeLoginUrl.getPath());
				String responseString = "";
				byte[] result = AtpConnectUtil.readUrlData(tradeLoginUrl);
				responseString = new String(result, "ISO-8859-1");
				ReferenceData.debugLog("[AtpConnectUtil][tradeLogin]Server response: " + responseString);
				if (responseString.toUpperCase().startsWith("ERROR")) {
					String errorMessage = N2nUtil.parseErrorCode(responseString);
					throw new ResponseException(errorMessage, responseString);
				}
				sessionInfoBuffer.append(responseString);
				String tampstr = "[UserParam]=";
				int startIdx = responseString.indexOf(tampstr) + tampstr.length();
				int endIdx = responseString.indexOf("\r", startIdx);
				if (sessionReturnStatus != null) {
					sessionReturnStatus.append(responseString.substring(startIdx, endIdx));
				}
				
				
				String userParamVal = N2nUtil.extractHexValue(result, "[UserParam]=", false);
				return userParamVal;
				
			} else {
				String openDelimiter = Character.toString('\u0002');
				String closeDelimiter = Character.toString('\u0003');

				byte[] userPwdEncryptKey = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
				String requestParams = "";
				if (BrokerConfig.tradeOptions.isRsaEnabled()) {
					requestParams = "[@RSAEnabled@]Username=" + username + "|Password=" + password + "|RSAPassword=" + RSAPassword + "|E2EERandomNumber=" + E2EERandomNumber + "|PullMode=1|AppName=M|Language=EN|Compress=0|EncryptedUP=0|Encryption=0";
				} else {
					requestParams = "Username=" + mixNibbles(username) + "|Password=" + mixNibbles(password) + "|PullMode=1|AppName=M|Language=EN|Compress=0|EncryptedUP=1|Encryption=0";
				}
				if (BrokerConfig.isNewsEnabled) {
					requestParams += ("|PullCompress=1");
				}
				requestParams = requestParams + "|AppCode=MA"; //hardcode AppCode to MA
				requestParams = requestParams + "|OSName=" + osName + "|Version=" + version + "|Model=" + model + "|NetType=" + netType + "|Provider=" + provider + "|Content=" + content + "|ScreenSize=" + screenSize;
				if (loginType != null && loginType.trim().length() > 0) {
					requestParams = requestParams + "|LoginType=" + loginType;
				}
                                if (broker_code != null && broker_code.trim().length() > 0) {
                                        requestParams = requestParams + "|BHCode=" + broker_code;
                                }
				requestParams = requestParams + "|ClientIP=" + N2nUtil.getIpAddress(true);
				// the credentials before "|PullMode=" are left out of the log
				ReferenceData.debugLog("[AtpConnectUtil][tradeLogin]Params:" + requestParams.substring(requestParams.indexOf("|PullMode=")));
				byte[] encryptedData = CryptoUtils.encryptAes(requestParams.getBytes("ISO-8859-1"), userPwdEncryptKey);
				String encryptedRequestParams = ByteCodec.encode(encryptedData);

				String headerAndData = "10|" + openDelimiter + ByteCodec.encode(userIDInByte) + "|" + encryptedRequestParams + closeDelimiter + "E";

				// send all the request together
				URL tradeLoginUrl = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getHost(), BrokerConfig.tradeOptions.getPort(), "/[0]TradeLogin?" + URLEncoder.encode(headerAndData, "ISO-8859-1"));
				ReferenceData.debugLog("[AtpConnectUtil][tradeLogin]Url address: " + tradeLoginUrl.toString());
				String responseString = "";

				byte[] result = AtpConnectUtil.readUrlData(tradeLoginUrl);
				responseString = new String(result, "ISO-8859-1");
				ReferenceData.debugLog("[AtpConnectUtil][tradeLogin]response: " + responseString);

				String begin = "10|" + openDelimiter;
				String end = closeDelimiter + "E";
				String encryptedBody = "";

				// get body
				int iOpen = -1;
				int iClose = -1;
				try {
					iOpen = responseString.indexOf(begin) + begin.length();
					iClose = responseString.indexOf(end);
				} catch (Exception e) {
					e.printStackTrace();
					iOpen = -1;
					iClose = -1;
				}

				byte[] decryptedByteData = null;
				if ((iOpen != -1) && (iClose != -1)) {
					encryptedBody = responseString.substring(iOpen, iClose);
					decryptedByteData = CryptoUtils.decryptAes(ByteCodec.decode(encryptedBody.getBytes()), userPwdEncryptKey);
					String decryptedData = new String(decryptedByteData);

					if (responseString.indexOf(begin) > 0) {
						responseString = responseString.substring(0, responseString.indexOf(begin));
					} else {
						responseString = "";
					}
					responseString = responseString + decryptedData;
				}
				ReferenceData.debugLog("[AtpConnectUtil][tradeLogin]Server response after decrypt : " + responseString);
				if (null == responseString) {
					throw new Exception("ERROR_1038-ATP Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
				}

				// this is for get the session parameter from string result
				String tampstr = "[UserParam]=";
				int startIdx = responseString.indexOf(tampstr) + tampstr.length();
				int endIdx = responseString.indexOf("\r", startIdx);
				sessionInfoBuffer.append(responseString);
				if (responseString.toUpperCase().startsWith("ERROR")) {
					String errorMessage = N2nUtil.parseErrorCode(responseString);
					throw new ResponseException(errorMessage, responseString);
				} else if (ErrorResponseChecker.isError401Atp(responseString) || ErrorResponseChecker.isError500Atp1116(responseString)) {
					throw new ServiceException(responseString);
				} else if (ErrorResponseChecker.isAtpOrQcError(responseString)) {
					throw new Exception(responseString);
				} else if (startIdx == 11) {
					throw new Exception("ERROR_1038-ATP Connection Handshake Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
				}
				if (sessionReturnStatus != null) {
					sessionReturnStatus.append(responseString.substring(startIdx, endIdx));
				}
				
				String userParamVal = N2nUtil.extractHexValue(decryptedByteData, "[UserParam]=", true);//hex value of decrypted value
				
				byte[] userParamVal2 = N2nUtil.extractBytes(decryptedByteData, "[UserParam]=", true);
				BrokerConfig.encryptionKey = userParamVal2;
				return userParamVal;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * logout from the ATP server
	 * 
	 * @param tradeLogoutParams -
	 *            key USERPARAM
	 * @return String - response string from ATP web, null on error
	 */
	public static String tradeLogout(Map<String, String> tradeLogoutParams) {
		String userParam = tradeLogoutParams.get("USERPARAM");
		try {
			URL tradeLogoutUrl = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getHost(), BrokerConfig.tradeOptions.getPort(), "/[" + userParam + "]TradeLogout");
			ReferenceData.debugLog("[AtpConnectUtil][tradeLogout]Url address: " + tradeLogoutUrl.toString());
			String responseString = "";
			byte[] result = AtpConnectUtil.readUrlData(tradeLogoutUrl);
			responseString = new String(result, "ISO-8859-1");
			ReferenceData.debugLog("[AtpConnectUtil][tradeLogout]Server response: " + responseString);
			return responseString;
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	public static String tradePortfolio(Map<String, Object> portfolioParams) {
		// checked exceptions are rethrown without being declared
		try {

		byte[] userParamInByte = null;// byte format user param
		String	userParamInTxt = null;// txt format user param
		
		if (BrokerConfig.tradeOptions.isEncryptedLogin()) {
			userParamInByte = (byte[]) portfolioParams.get("USERPARAMINBYTE");
		} else {
			userParamInTxt = (String) portfolioParams.get("USERPARAM");
		}
		String sender_code = (String) portfolioParams.get("SENDER_CODE");
		String broker_code = (String) portfolioParams.get("BROKER_CODE");
		String account_no = (String) portfolioParams.get("ACCOUNT_NO");
		String branch_code = (String) portfolioParams.get("BRANCH_CODE");
		int portfolio_type = (Integer) portfolioParams.get(GlobalParams.portfolioTypeTag);
		try {
			if (!BrokerConfig.tradeOptions.isEncryptedLogin()) {
				String requestParams = "'=" + sender_code + "|.=" + account_no + "|M=" + branch_code + "|3=" + broker_code + "|Z=" + portfolio_type;
				URL tradePortfolioUrl = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getHost(), BrokerConfig.tradeOptions.getPort(), "/[" + userParamInTxt + "]TradePortfolio?" + requestParams);
				ReferenceData.debugLog("[AtpConnectUtil][tradePortfolio]Url address: " + tradePortfolioUrl.toString());
				String responseString = "";
				byte[] result = AtpConnectUtil.readUrlData(tradePortfolioUrl);
				responseString = new String(result, "ISO-8859-1");
				ReferenceData.debugLog("[AtpConnectUtil][tradePortfolio]Server response: " + responseString);
				if (ErrorResponseChecker.isError401Atp(responseString) || ErrorResponseChecker.isError500Atp1116(responseString)) {
					throw new ServiceException(responseString);
				} else if (ErrorResponseChecker.isAtpError(responseString)) {
					throw new Exception(responseString);
				} else if (ErrorResponseChecker.isErrorLine(responseString)) {
					throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
				}
				return responseString;
			} else {

				byte[] userPwdEncryptKey = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
				String requestParams = "'=" + sender_code + "|.=" + account_no + "|M=" + branch_code + "|3=" + broker_code + "|Z=" + portfolio_type;
				
				byte[] encryptedByteData = CryptoUtils.encryptAes(requestParams.trim().getBytes("ISO-8859-1"), userPwdEncryptKey);
				
				String encryptedRequestParams = ByteCodec.encode(encryptedByteData);

				String encryptedUserInTxt = ByteCodec.encode(userParamInByte);
				
				String openDelimiter = Character.toString('\u0002');
				String closeDelimiter = Character.toString('\u0003');
				String headerAndData = "10|" + openDelimiter + encryptedUserInTxt + "|" + encryptedRequestParams + closeDelimiter + "E";
				
				// send all the request together
				URL tradePortfolioUrl = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getHost(), BrokerConfig.tradeOptions.getPort(), "/[0]TradePortfolio?" + URLEncoder.encode(headerAndData, "ISO-8859-1"));
				ReferenceData.debugLog("[AtpConnectUtil][tradePortfolio]Url address: " + tradePortfolioUrl.toString());
				String responseString = "";
				byte[] result = AtpConnectUtil.readUrlData(tradePortfolioUrl);

				responseString = new String(result, "ISO-8859-1");
				ReferenceData.debugLog("[AtpConnectUtil][tradePortfolio]response: " + responseString);

				String begin = "10|" + openDelimiter;
				String end = closeDelimiter + "E";
				String encryptedBody = "";

				// get body
				int iOpen = -1;
				int iClose = -1;
				try {
					iOpen = responseString.indexOf(begin) + begin.length();
					iClose = responseString.indexOf(end);
				} catch (Exception e) {
					e.printStackTrace();
					iOpen = -1;
					iClose = -1;
				}

				String decryptedData = null;
				if ((iOpen != -1) && (iClose != -1)) {
					encryptedBody = responseString.substring(iOpen, iClose);
					byte[] decryptedByteData = CryptoUtils.decryptAes(ByteCodec.decode(encryptedBody.getBytes("ISO-8859-1")), userPwdEncryptKey);
					decryptedData = new String(decryptedByteData, "ISO-8859-1");

					if (responseString.indexOf(begin) > 0) {
						decryptedData = responseString.substring(0, responseString.indexOf(begin)) + decryptedData;
					}
				}		
		
				ReferenceData.debugLog("[AtpConnectUtil][tradePortfolio] Server decrypted response: " + decryptedData);
				
				if (ErrorResponseChecker.isError401Atp(decryptedData) || ErrorResponseChecker.isError500Atp1116(decryptedData)) {
					throw new ServiceException(decryptedData);
				} else if (ErrorResponseChecker.isAtpError(decryptedData)) {
					throw new Exception(decryptedData);
				} else if (ErrorResponseChecker.isErrorLine(decryptedData)) {
					throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
				}
				return decryptedData;
			}
		} catch (ServiceException tpe) {
			tpe.printStackTrace();
			throw tpe;
		} catch (EOFException tpe2) {
			tpe2.printStackTrace();
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (UnsupportedEncodingException ex1) {
			ex1.printStackTrace();
		} catch (IOException ex2) {
			ex2.printStackTrace();
		} catch (NullPointerException ex3) {
			ex3.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ErrorResponseChecker.isAtpOrQcError(ex.getMessage())) {
				throw ex;
			} else {
				throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
		}

		return null;
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

}
