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

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ByteCodec;
import com.valrotia.android.stock.CryptoUtils;
import com.valrotia.android.stock.ErrorResponseChecker;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;

public class AtpConnectUtil {

	/**
	 * Requests a trade session and returns the AES-decrypted payload of the framed reply. Returns
	 * null on read or encoding failures, or when the end frame is missing. Throws ServiceException
	 * for session or auth errors.
	 */
	public static byte[] getTradeSession2(String[] param) throws Exception {
		byte[] rtnVal;
		String result = null;
		int startIdx = 0;
		int endIdx = 0;

		String startChar = Character.toString(((char) 2));
		String endChar = Character.toString(((char) 3));

		try {
			// The AES key is the SHA-256 of param[0], and the same key decrypts the framed reply.
			// param[1] is URL-encoded as the query string.
			byte[] key = CryptoUtils.sha256(param[0]); // Get hashKey
			URL url = new URL(getProtocol(), BrokerConfig.AppPreferences
					.getHost(), BrokerConfig.AppPreferences.getPort(),
					"/TradeGetSession2?" + URLEncoder.encode(param[1]));
			ReferenceData.debugLog("[AtpConnectUtil][tradeGetSession2]Url address:"+url.toString());
			byte[] data = readUrlData(url);
			// ISO-8859-1 maps each byte to exactly one char. This keeps the character positions
			// found by indexOf aligned with the raw response bytes.
			result = new String(data, "ISO-8859-1");

			// The 401 and 1116 responses are raised as ServiceException before the general ATP
			// check. The later isAtpError test would otherwise turn them into a plain Exception.
			if (ErrorResponseChecker.isError401Atp(result)
					|| ErrorResponseChecker.isError500Atp1116(result)) {
				throw new ServiceException(result);
			}

			if (ErrorResponseChecker.isAtpError(result)) {
				throw new Exception(result);
			}

			if (ErrorResponseChecker.isErrorLine(result)) {
				throw new Exception(
						"ERROR_9993-Backend Process Return Fail.\n"
								+ "Please try again.\n"
								+ "If problem persist, may contact our support for further assistance.\n"
								+ "Thanks.");
			}

			// The encrypted payload is framed as "10|", STX (char 2), the payload, then ETX (char
			// 3) and "E". This is the same frame getTradeHistory builds for its request.
			String startTag = "10|" + startChar;
			String endTag = endChar + "E";

			try {
				// The content starts right after the four-character start tag, so startIdx points
				// past "10|" and STX.
				startIdx = result.indexOf(startTag) + startTag.length();
				endIdx = result.indexOf(endTag);
			} catch (Exception e) {
				startIdx = -1;
				endIdx = -1;
				e.printStackTrace();
			}

			// decrypt the result
			if (startIdx != -1 && endIdx != -1) {
				String encryptedString = result.substring(startIdx, endIdx);

				byte[] encryptedBytes = encryptedString.getBytes();
				byte[] cipherText = ByteCodec.decode(encryptedBytes);
				rtnVal = CryptoUtils.decryptAes(cipherText, key);

			} else {
				return null;
			}

		} catch (ServiceException e) {
			e.printStackTrace();
			throw e;

		} catch (EOFException e) {
			e.printStackTrace();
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

		} catch (Exception e) {
			e.printStackTrace();

			// Messages already recognised as backend errors pass through unchanged. Anything else
			// is replaced with a generic ERROR_9999 text, so callers only see known error formats.
			if (ErrorResponseChecker.isAtpOrQcError(e.getMessage())) {
				throw e;
			} else {
				throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
		}

		return rtnVal;
	}

	/**
	 * Same flow as getTradeSession2, but against the TradeGetSession2A path.
	 */
	public static byte[] getTradeSession2A(String[] param) throws Exception {
		byte[] rtnVal;
		String result = null;
		int startIdx = 0;
		int endIdx = 0;

		String startChar = Character.toString(((char) 2));
		String endChar = Character.toString(((char) 3));

		try {
			byte[] key = CryptoUtils.sha256(param[0]); // Get hashKey
			URL url = new URL(getProtocol(), BrokerConfig.AppPreferences.getHost(),
					BrokerConfig.AppPreferences.getPort(),
					"/TradeGetSession2A?" + URLEncoder.encode(param[1]));
			ReferenceData.debugLog("[AtpConnectUtil][tradeGetSession2A]Url address:"+url.toString());
			byte[] data = readUrlData(url);
			result = new String(data, "ISO-8859-1");

			if (ErrorResponseChecker.isError401Atp(result)
					|| ErrorResponseChecker.isError500Atp1116(result)) {
				throw new ServiceException(result);
			}

			if (ErrorResponseChecker.isAtpError(result)) {
				throw new Exception(result);
			}

			if (ErrorResponseChecker.isErrorLine(result)) {
				throw new Exception(
						"ERROR_9993-Backend Process Return Fail.\n"
								+ "Please try again.\n"
								+ "If problem persist, may contact our support for further assistance.\n"
								+ "Thanks.");
			}

			String startTag = "10|" + startChar;
			String endTag = endChar + "E";

			try {
				startIdx = result.indexOf(startTag) + startTag.length();
				endIdx = result.indexOf(endTag);
			} catch (Exception e) {
				startIdx = -1;
				endIdx = -1;
				e.printStackTrace();
			}

			// decrypt the result
			if (startIdx != -1 && endIdx != -1) {
				String encryptedString = result.substring(startIdx, endIdx);

				byte[] encryptedBytes = encryptedString.getBytes();
				byte[] cipherText = ByteCodec.decode(encryptedBytes);
				rtnVal = CryptoUtils.decryptAes(cipherText, key);

			} else {
				return null;
			}

		} catch (ServiceException e) {
			e.printStackTrace();
			throw e;

		} catch (EOFException e) {
			e.printStackTrace();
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

		} catch (Exception e) {
			e.printStackTrace();

			if (ErrorResponseChecker.isAtpOrQcError(e.getMessage())) {
				throw e;
			} else {
				throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
		}

		return rtnVal;
	}

	/**
	 * Fetches trade history as text. In byte-param mode the request is AES-encrypted with a key
	 * from the hint info and wrapped in the STX/ETX frame, and the reply is decrypted the same
	 * way. Otherwise the parameters go in the path as plain text. Error checks run on the final
	 * text in both modes.
	 */
	public static String getTradeHistory(Map<String, Object> parameters) throws Exception {
		byte[] userParamInBytes = null;
		String userParam = null;
		if (BrokerConfig.AppPreferences.isByteParam()) {
			userParamInBytes = (byte[]) parameters.get("USERPARAMINBYTE");
		} else {
			userParam = (String) parameters.get("USERPARAM");
		}
		
		String sendCode = (String) parameters.get("SENDER_CODE");
		String accountNo = (String) parameters.get("ACCOUNT_NO");
		String branchCode = (String) parameters.get("BRANCH_CODE");
		String brokerCode = (String) parameters.get("BROKER_CODE");
		String exchCode = (String) parameters.get("EXCHANGE_CODE");
		String fromDate = (String) parameters.get("DATE_FROM");
		String toDate = (String) parameters.get("DATE_TO");
		
		// Fields are single-character keys joined by "|". "[" is always sent as "1", and the
		// broker code "3" is appended only when present.
		String param = "'=" + sendCode + "|" + ".=" + accountNo + "|"
				+ "M=" + branchCode + "|" + "P=" + exchCode + "|" + "[=" + "1"
				+ "|" + "^=" + fromDate + "|" + "_=" + toDate;

		if (brokerCode != null) {
			param += "|" + "3=" + brokerCode;
		}
		
		try {
			String result = "";
			byte[] key = null;
			if (BrokerConfig.AppPreferences.isByteParam()) {
				/* Get hashKey */
				key = CryptoUtils.sha256(BrokerConfig.getHintInfo());
				// encrypt the request param
				byte[] paramByte = param.trim()
						.getBytes("ISO-8859-1");
				byte[] encryptBytes = CryptoUtils.encryptAes(paramByte, key);
				String base64Param = ByteCodec.encode(encryptBytes);
				// The user param bytes travel encoded but unencrypted ahead of the encrypted
				// param, separated by "|".
				String encodedUserParam = ByteCodec.encode(userParamInBytes);

				String header = "10|" + Character.toString(((char) 2)) + encodedUserParam + "|"
						+ base64Param + Character.toString(((char) 3)) + "E";
				String urlEncode = URLEncoder.encode(header, "ISO-8859-1");

				ReferenceData.debugLog("[AtpConnectUtil][tradeHistory]param:"+param);

				URL url = new URL(getProtocol(), BrokerConfig.AppPreferences
						.getHost(), BrokerConfig.AppPreferences.getPort(),
						"/[" + 0 + "]" + "TradeHistory?" + urlEncode);

				ReferenceData.debugLog("[AtpConnectUtil][tradeHistory]Url address: "+url.toString());

				// read server response
				byte[] resultServer = readUrlData(url);
				String serverResult = new String(resultServer, "ISO-8859-1");

				ReferenceData.debugLog("[AtpConnectUtil][tradeHistory]response: "+serverResult);

				int startIdx = 0;
				int endIdx = 0;

				String startChar = Character.toString(((char) 2));
				String endChar = Character.toString(((char) 3));

				String startTag = "10|" + startChar;
				String endTag = endChar + "E";

				try {
					startIdx = serverResult.indexOf(startTag)
							+ startTag.length();
					endIdx = serverResult.indexOf(endTag);
				} catch (Exception e) {
					startIdx = -1;
					endIdx = -1;
					e.printStackTrace();
				}

				byte[] rtnVal;

				if (startIdx != -1 && endIdx != -1) {
					String encryptedString = serverResult.substring(startIdx,
							endIdx);

					// ISO-8859-1 keeps each char as one byte, so the encoded payload reaches
					// ByteCodec.decode unchanged.
					byte[] encryptedBytes = encryptedString
							.getBytes("ISO-8859-1");
					byte[] cipherText = ByteCodec.decode(encryptedBytes);
					rtnVal = CryptoUtils.decryptAes(cipherText, key);

					String decryptedResult = "";
					// With news enabled, the decrypted bytes are segment-decoded instead of read
					// as text. If that decoding fails, serverResult keeps the raw framed response.
					if (BrokerConfig.isNewsEnabled) {
						try {
							decryptedResult = StockFormatter.decodeSegments(
									rtnVal, "", "a").toString();
							// keep whatever precedes the encrypted block
							if (serverResult.indexOf(startTag) > 0) {
								decryptedResult = serverResult.substring(0,
										serverResult.indexOf(startTag))
										+ decryptedResult;
							}

							serverResult = decryptedResult;
						} catch (DataFormatException e) {
							e.printStackTrace();
						}
					} else {
						decryptedResult = new String(rtnVal, "ISO-8859-1");
						if (serverResult.indexOf(startTag) > 0) {
							decryptedResult = serverResult.substring(0,
									serverResult.indexOf(startTag))
									+ decryptedResult;
						}
						serverResult = decryptedResult;
					}
				}

				ReferenceData.debugLog("[AtpConnectUtil][tradeHistory]Server decrypted response: "+serverResult);

				if (serverResult != null) {
					result = serverResult;
				}

				// In byte-param mode the error checks run after decryption, because error markers
				// may sit inside the encrypted body.
				if (ErrorResponseChecker.isError401Atp(result)
						|| ErrorResponseChecker.isError500Atp1116(result)) {
					throw new ServiceException(result);
				}

				if (ErrorResponseChecker.isAtpError(result)) {
					throw new Exception(result);
				}

				if (ErrorResponseChecker.isErrorLine(result)) {
					throw new Exception(
							"ERROR_9993-Backend Process Return Fail.\n"
									+ "Please try again.\n"
									+ "If problem persist, may contact our support for further assistance.\n"
									+ "Thanks.");
				}

			} else {
				String path = "/[" + userParam + "]TradeHistory?" + param;
				URL url = new URL(getProtocol(), BrokerConfig.AppPreferences
						.getHost(), BrokerConfig.AppPreferences.getPort(), path);
				
				ReferenceData.debugLog("[AtpConnectUtil][tradeHistory]Url address: "+url.toString());
				ReferenceData.debugLog("[AtpConnectUtil][tradeHistory]param:"+path);

				// read server response
				byte[] data = readUrlData(url);
				String serverResult = null;
				if (BrokerConfig.isNewsEnabled) {
					try {
						// If segment decoding fails here, serverResult stays null and that null is
						// what the error checks receive.
						serverResult = StockFormatter.decodeSegments(data, "", "a").toString();
					} catch (DataFormatException e) {
						e.printStackTrace();
					}
				} else {
					serverResult = EncodingUtils.getString(data,
							"ISO-8859-1");
				}

				ReferenceData.debugLog("[AtpConnectUtil][tradeHistory]Server response: "+serverResult);

				if (ErrorResponseChecker.isError401Atp(serverResult)
						|| ErrorResponseChecker.isError500Atp1116(serverResult)) {
					throw new ServiceException(serverResult);
				}

				if (ErrorResponseChecker.isAtpError(serverResult)) {
					throw new Exception(serverResult);
				}

				if (ErrorResponseChecker.isErrorLine(serverResult)) {
					throw new Exception(
							"ERROR_9993-Backend Process Return Fail.\n"
									+ "Please try again.\n"
									+ "If problem persist, may contact our support for further assistance.\n"
									+ "Thanks.");
				}

				result = serverResult;
			}

			return result;

		} catch (ServiceException e) {
			e.printStackTrace();
			throw e;

		} catch (EOFException e) {
			e.printStackTrace();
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

		} catch (Exception e) {
			e.printStackTrace();

			if (ErrorResponseChecker.isAtpOrQcError(e.getMessage())) {
				throw e;
			} else {
				throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
		}

	}
}
