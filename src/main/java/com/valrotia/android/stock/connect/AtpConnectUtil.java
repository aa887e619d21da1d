package com.valrotia.android.stock.connect;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import com.valrotia.android.stock.ByteCodec;
import com.valrotia.android.stock.ErrorResponseChecker;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockResponseParser;
import android.os.Build;
import android.util.Log;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.CryptoUtils;
import com.valrotia.android.stock.GlobalParams;
import com.valrotia.android.stock.ResponseException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.zip.DataFormatException;
import org.apache.http.util.EncodingUtils;

/**
 *
 * This is utility class for providing Atp connection service.
 *
 */
public class AtpConnectUtil {

	/**
	 * Generates a random UUID session key, sends it RSA-encrypted to TradeGetKey2 and returns
	 * {plain key, encoded ciphertext} when the server echoes the expected digest, otherwise null.
	 */
	public static String[] requestTradeKey(PublicKey pubKey) throws Exception {
		try {
			String sessionKey = UUID.randomUUID().toString();
			Cipher ec = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			ec.init(Cipher.ENCRYPT_MODE, pubKey);
			// getBytes() uses the platform default charset; the UUID string is plain ASCII, so the
			// bytes are the same under any common default.
			byte sessionKeyCiphered[] = ec.doFinal(sessionKey.getBytes());
			// The digest is the hex SHA-256 of the hex SHA-256 of the UUID string, so the server
			// must apply the same two rounds to the plain key it recovers.
			String sessionKeyDigest = StockFormatter.sha256Hex(StockFormatter.sha256Hex(sessionKey));
			String keyforPathInfo = ByteCodec.encode(sessionKeyCiphered);
			URL url = new URL(getProtocol(),
			                  BrokerConfig.tradeOptions.getAtpServer(),
			                  BrokerConfig.tradeOptions.getAtpPort(),
			                  new StringBuilder()
			                  .append("/TradeGetKey2?")
			                  .append(URLEncoder.encode(keyforPathInfo))
			                  .toString());
			ReferenceData.debugLog(new StringBuilder()
			                       .append("[AtpConnectUtil][tradeGetKey2]Url address: ")
			                       .append(url.toString())
			                       .toString());
			byte serverResponseCiphered[] = readUrlData(url);
			String serverResponse = new String(serverResponseCiphered);
			ReferenceData.debugLog(new StringBuilder()
			                       .append("[AtpConnectUtil][tradeGetKey2] Server response: ")
			                       .append(serverResponse).toString());
			// Order matters: the 401 and 500/1116 checks come first so those replies surface as
			// ServiceException, which the first catch rethrows unchanged instead of folding into
			// ERROR_9999.
			if(ErrorResponseChecker.isError401Atp(serverResponse) || ErrorResponseChecker.isError500Atp1116(serverResponse))
				throw new ServiceException(serverResponse);
			else if(ErrorResponseChecker.isAtpError(serverResponse))
				throw new Exception(serverResponse);
			else if(ErrorResponseChecker.isErrorLine(serverResponse))
				throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			String serverResponseHash = StockFormatter.toHex(ByteCodec.decode(serverResponseCiphered));
			// The key is accepted only when the decoded reply, as hex, equals the double SHA-256
			// hex of the plain session key; any other reply, including an empty one, gives null
			// rather than an exception.
			return serverResponseHash.equals(sessionKeyDigest) ? new String[] {
					sessionKey, keyforPathInfo
			} : null;
		} catch(ServiceException servicException) {
			servicException.printStackTrace();
			throw servicException;
		}catch (EOFException eofe) {
			eofe.printStackTrace();
		} catch (MalformedURLException mure) {
			mure.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (NullPointerException nlp) {
			nlp.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Only messages recognised as ATP or QC errors keep their text; every other exception,
			// including the ones thrown above with ERROR_9993, is checked here and otherwise
			// replaced by the ERROR_9999 message.
			if(ErrorResponseChecker.isAtpOrQcError(ex.getMessage())) 
				throw ex;
			else
				throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		}
		return null;
	}

	/**
	 * Same handshake as requestTradeKey, but against the TradeGetKey2A path.
	 */
	public static String[] requestTradeKeyA(PublicKey pubKey) throws Exception {
		try {
			String sessionKey = UUID.randomUUID().toString();
			Cipher ec = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			ec.init(Cipher.ENCRYPT_MODE, pubKey);
			byte sessionKeyCiphered[] = ec.doFinal(sessionKey.getBytes());
			String sessionKeyDigest = StockFormatter.sha256Hex(StockFormatter.sha256Hex(sessionKey));
			String keyforPathInfo = ByteCodec.encode(sessionKeyCiphered);
			URL url = new URL(getProtocol(),
			                  BrokerConfig.tradeOptions.getAtpServer(),
			                  BrokerConfig.tradeOptions.getAtpPort(),
			                  new StringBuilder()
			                  .append("/TradeGetKey2A?")
			                  .append(URLEncoder.encode(keyforPathInfo)).toString());
			ReferenceData.debugLog(new StringBuilder()
			                       .append("[AtpConnectUtil][tradeGetKey2A]Url address: ")
			                       .append(url.toString()).toString());
			byte serverResponseCiphered[] = readUrlData(url);
			String serverResponse = new String(serverResponseCiphered);
			ReferenceData.debugLog(new StringBuilder()
			                       .append("[AtpConnectUtil][tradeGetKey2A] Server response: ")
			                       .append(serverResponse).toString());
			if(ErrorResponseChecker.isError401Atp(serverResponse) || ErrorResponseChecker.isError500Atp1116(serverResponse))
				throw new ServiceException(serverResponse);	
			else if(ErrorResponseChecker.isAtpError(serverResponse))
				throw new Exception(serverResponse);
			else if(ErrorResponseChecker.isErrorLine(serverResponse))
				throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			// Same rule as in requestTradeKey: a digest mismatch yields null, not an exception.
			String serverResponseHash = StockFormatter.toHex(ByteCodec.decode(serverResponseCiphered));
			return serverResponseHash.equals(sessionKeyDigest) ? new String[] {
					sessionKey, keyforPathInfo
			} : null;
		} catch(ServiceException servicException) {
			servicException.printStackTrace();
			throw servicException;
		}catch (EOFException eofe) {
			eofe.printStackTrace();
		} catch (MalformedURLException mure) {
			mure.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (NullPointerException nlp) {
			nlp.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			if(ErrorResponseChecker.isAtpOrQcError(ex.getMessage()))
				throw ex;
			else
				throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		}
		return null;
	}

	/**
	 * Fetches the server public key from TradeGetPK2A and, as a side effect, stores any public IP
	 * and secondary port the reply carries in the shared config.
	 */
	public static PublicKey fetchPublicKey2A() {
		try {
			try {
				// The timestamp makes each query string differ from the last one; with "hh" the
				// hour is on a 12-hour clock, so e.g. 13:05 formats as 01.
				String param = URLEncoder.encode(new StringBuilder()
				                                 .append("+=1|")
				                                 .append(StockFormatter.formatDateWithPattern(new Date(), "yyyyMMddhhmmss.S"))
				                                 .toString(), "ISO-8859-1");
				// Host and port here come from BrokerConfig.atpServer and
				// BrokerConfig.atpPort, not from config.getHost() and getPort() as in the
				// other requests.
				URL url = new URL(getProtocol(),
				                  BrokerConfig.atpServer,
				                  BrokerConfig.atpPort,
				                  new StringBuilder()
				                  .append("TradeGetPK2A?").append(param).toString());
				ReferenceData.debugLog(new StringBuilder()
				                       .append("[AtpConnectUtil][tradeGetPK2A]Url address: ")
				                       .append(url.toString()).toString());
				byte responseBytes[] = readUrlData(url);
				String response = new String(responseBytes);
				ReferenceData.debugLog(new StringBuilder()
				                       .append("[AtpConnectUtil][tradeGetPK2A]response: ")
				                       .append(response).toString());

				if(ErrorResponseChecker.isAtpError(response))
					throw new Exception(response);
				else if(ErrorResponseChecker.isErrorLine(response))
					throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
				Map<String, String> values = StockResponseParser.parseIpServerInfo(response);
				String pubKeyStr = values.get("public_key");
				String encrPublicIP = values.get("public_ip");
				String encrSecondaryPort = values.get("secondary_port");

				String decryptedPublicIP = encrPublicIP != null ? decrypt(encrPublicIP) : null;
				String decryptedSecondaryPort = encrSecondaryPort != null ? decrypt(encrSecondaryPort) : null;

				// A missing or empty value leaves the previously stored public IP untouched.
				if(decryptedPublicIP != null && decryptedPublicIP.length() > 0)
				{
					ReferenceData.debugLog(new StringBuilder()
					                       .append("DecryptedPublicIP:").append(decryptedPublicIP).toString());
					BrokerConfig.tradeOptions.setAtpServer(decryptedPublicIP);
				}
				if(decryptedSecondaryPort != null && decryptedSecondaryPort.length() > 0)
				{
					ReferenceData.debugLog(new StringBuilder().append("Decrypted secondary port:")
					                       .append(decryptedSecondaryPort).toString());
					// A non-numeric port throws NumberFormatException, which the
					// NullPointerException catch does not cover and the generic handler turns into
					// ERROR_9999.
					BrokerConfig.tradeOptions.setAtpPort(Integer.parseInt(decryptedSecondaryPort));
				}
				return StockFormatter.loadPublicKey(pubKeyStr);
			} catch (EOFException ex) {
				ex.printStackTrace();
			} catch (MalformedURLException mue) {
				mue.printStackTrace();
				throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
			} catch (UnsupportedEncodingException encode) {
				encode.printStackTrace();
			} catch (NullPointerException nlp) {
				nlp.printStackTrace();
			} catch (FileNotFoundException file) {
				file.printStackTrace();
			} catch (NoSuchAlgorithmException nsae) {
				throw nsae;
			} catch (InvalidKeySpecException ikse) {
				throw ikse;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
					throw e;
				else
					throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
			return null;
		} catch (Throwable undeclared) {
			// rethrows checked exceptions without declaring them
			throw StockFormatter.sneakyThrow(undeclared);
		}
	}

	/**
	 * Like fetchPublicKey, but an empty decoded public IP falls back to the configured host before
	 * it is stored.
	 */
	public static PublicKey fetchPublicKeyLbSupport() {
		try {
			try {
				String param = URLEncoder.encode(new StringBuilder()
				                                 .append("+=1|")
				                                 .append(StockFormatter.formatDateWithPattern(new Date(), "yyyyMMddhhmmss.S"))
				                                 .toString(), "ISO-8859-1");

				URL url = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), new StringBuilder()
				                  .append("TradeGetPK?")
				                  .append(param).toString());
				ReferenceData.debugLog(new StringBuilder()
				                       .append("[AtpConnectUtil][tradeGetPK_LBSupport]Url address: ")
				                       .append(url.toString())
				                       .toString());
				byte responseBytes[] = readUrlData(url);
				String response = new String(responseBytes);
				ReferenceData.debugLog(new StringBuilder()
				                       .append("[AtpConnectUtil][tradeGetPK_LBSupport]response: ")
				                       .append(response).toString());

				if(ErrorResponseChecker.isAtpError(response))
					throw new Exception(response);
				else if(ErrorResponseChecker.isErrorLine(response))
					throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");

				Map<String, String> ipInfo = StockResponseParser.parseIpServerInfo(response);

				String pubKeyStr = ipInfo.get("public_key");
				String publicIP = ipInfo.get("public_ip");
				String privateIP = ipInfo.get("private_ip");
				String secondaryPort = null;
				if(ipInfo.get("secondary_port")!=null)
					secondaryPort = ipInfo.get("secondary_port");

				// public_ip and private_ip are required: a missing one makes getBytes throw
				// NullPointerException, which is caught and leads to return null.
				byte decrypted[] = ByteCodec.decode(publicIP.getBytes("ISO-8859-1"));
				String decryptedPublicIP = new String(decrypted, "ISO-8859-1");
				// Without this fallback an empty public IP would be written into the config and
				// override the host.
				if(decryptedPublicIP.length()==0)
					decryptedPublicIP=BrokerConfig.tradeOptions.getAtpServer();
				byte decrypted2[] = ByteCodec.decode(privateIP.getBytes("ISO-8859-1"));
				String decryptedprivateIP = new String(decrypted2, "ISO-8859-1");
				ReferenceData.debugLog(new StringBuilder()
				                       .append("decrypted public IP: ")
				                       .append(decryptedPublicIP).toString());
				// secondary_port is optional; when absent the stored secondary port keeps its
				// previous value.
				if(secondaryPort != null)
				{
					byte decrypted3[] = ByteCodec.decode(secondaryPort.getBytes("ISO-8859-1"));
					String decryptedSecondaryPort = new String(decrypted3, "ISO-8859-1");
					BrokerConfig.tradeOptions.setAtpPort(Integer.parseInt(decryptedSecondaryPort));
					ReferenceData.debugLog(new StringBuilder()
					                       .append("decrypted secondary port:")
					                       .append(decryptedSecondaryPort).toString());	
				}
				// The public IP is stored only after the port step succeeds, so a bad port value
				// leaves the old IP in place.
				BrokerConfig.tradeOptions.setAtpServer(decryptedPublicIP);
				return StockFormatter.loadPublicKey(pubKeyStr);
			} catch (EOFException ex) {
				ex.printStackTrace();
			} catch (MalformedURLException mue) {
				mue.printStackTrace();
				throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
			} catch (UnsupportedEncodingException encode) {
				encode.printStackTrace();
			} catch (NullPointerException nlp) {
				nlp.printStackTrace();
			} catch (FileNotFoundException file) {
				file.printStackTrace();
			} catch (NoSuchAlgorithmException nsae) {
				throw nsae;
			} catch (InvalidKeySpecException ikse) {
				throw ikse;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
					throw e;
				else
					throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
			return null;
		} catch (Throwable undeclared) {
			// rethrows checked exceptions without declaring them
			throw StockFormatter.sneakyThrow(undeclared);
		}
	}

	/**
	 * Fetches the public key from TradeGetPK and stores the decoded public IP in the config even
	 * when it is empty.
	 */
	public static PublicKey fetchPublicKey() {
		try {
			try {
				String param = URLEncoder.encode(new StringBuilder()
				                                 .append("+=1|")
				                                 .append(StockFormatter.formatDateWithPattern(new Date(), "yyyyMMddhhmmss.S"))
				                                 .toString(), "ISO-8859-1");
				URL url = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), new StringBuilder()
				                  .append("TradeGetPK?")
				                  .append(param).toString());
				ReferenceData.debugLog(new StringBuilder()
				                       .append("[AtpConnectUtil][tradeGetPK]Url address: ")
				                       .append(url.toString())
				                       .toString());
				byte responseBytes[] = readUrlData(url);
				String response = new String(responseBytes);
				ReferenceData.debugLog(new StringBuilder()
				                       .append("[AtpConnectUtil][tradeGetPK]response: ")
				                       .append(response).toString());
				if(ErrorResponseChecker.isAtpError(response))
					throw new Exception(response);
				else if(ErrorResponseChecker.isErrorLine(response))
					throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
				Map<String, String> ipInfo = StockResponseParser.parseIpServerInfo(response);

				String pubKeyStr = ipInfo.get("public_key");
				String publicIP = ipInfo.get("public_ip");
				String privateIP = ipInfo.get("private_ip");
				String secondaryPort = null;
				if(ipInfo.get("secondary_port")!=null)
					secondaryPort = ipInfo.get("secondary_port");

				byte decrypted[] = ByteCodec.decode(publicIP.getBytes("ISO-8859-1"));
				String decryptedPublicIP = new String(decrypted, "ISO-8859-1");
				byte decrypted2[] = ByteCodec.decode(privateIP.getBytes("ISO-8859-1"));
				String decryptedprivateIP = new String(decrypted2, "ISO-8859-1");
				ReferenceData.debugLog(new StringBuilder()
				                       .append("decrypted public IP: ")
				                       .append(decryptedPublicIP).toString());
				if(secondaryPort != null)
				{
					byte decrypted3[] = ByteCodec.decode(secondaryPort.getBytes("ISO-8859-1"));
					String decryptedSecondaryPort = new String(decrypted3, "ISO-8859-1");
					BrokerConfig.tradeOptions.setAtpPort(Integer.parseInt(decryptedSecondaryPort));
					ReferenceData.debugLog(new StringBuilder()
					                       .append("decrypted secondary port:")
					                       .append(decryptedSecondaryPort).toString());	
				}
				// Unlike fetchPublicKeyLbSupport there is no fallback here, so an empty decoded IP
				// replaces the stored one.
				BrokerConfig.tradeOptions.setAtpServer(decryptedPublicIP);
				return StockFormatter.loadPublicKey(pubKeyStr);
			} catch (EOFException ex) {
				ex.printStackTrace();
			} catch (MalformedURLException mue) {
				mue.printStackTrace();
				throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
			} catch (UnsupportedEncodingException encode) {
				encode.printStackTrace();
			} catch (NullPointerException nlp) {
				nlp.printStackTrace();
			} catch (FileNotFoundException file) {
				file.printStackTrace();
			} catch (NoSuchAlgorithmException nsae) {
				throw nsae;
			} catch (InvalidKeySpecException ikse) {
				throw ikse;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
					throw e;
				else
					throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
			return null;
		} catch (Throwable undeclared) {
			// rethrows checked exceptions without declaring them
			throw StockFormatter.sneakyThrow(undeclared);
		}
	}

	/**
	 * Requests a session from TradeGetSession; the raw reply bytes are returned as a hex string,
	 * or null after an I/O, EOF or null-pointer failure.
	 */
	public static String fetchSession() {
		try {
			try {
				// The path carries only a timestamp in "yyyyMMddhhmmss.S" form, e.g.
				// 20240105013015.7, with no other parameters.
				URL url = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(),
				                  new StringBuilder()
				                  .append("/TradeGetSession?")
				                  .append(StockFormatter.formatDateWithPattern(new Date(), "yyyyMMddhhmmss.S"))
				                  .toString());
				ReferenceData.debugLog(new StringBuilder()
				                       .append("[AtpConnectUtil][tradeGetSession]Url address: ")
				                       .append(url.toString()).toString());
				byte serverResponse[] = readUrlData(url);
				// Error checks run on the hex text, not on the raw bytes, so they only match if
				// the checker expects that hex form.
				String returnStr = N2nUtil.toHex(serverResponse, true);
				ReferenceData.debugLog(new StringBuilder()
				                       .append("[AtpConnectUtil][tradeGetSession]Server response: ")
				                       .append(returnStr).toString());
				if(ErrorResponseChecker.isAtpError(returnStr))
					throw new Exception(returnStr);
				else if(ErrorResponseChecker.isErrorLine(returnStr))
					throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
				return returnStr;
			} catch (EOFException eofe) {
				eofe.printStackTrace();
			} catch (MalformedURLException mure) {
				mure.printStackTrace();
				throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (NullPointerException nlp) {
				nlp.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
					throw e;
				else
					throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
			}
			return null;
		} catch (Throwable undeclared) {
			// rethrows checked exceptions without declaring them
			throw StockFormatter.sneakyThrow(undeclared);
		}
	}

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
			URL url = new URL(getProtocol(), BrokerConfig.tradeOptions
					.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(),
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
			URL url = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(),
					BrokerConfig.tradeOptions.getAtpPort(),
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
		if (BrokerConfig.tradeOptions.isAesEncryption()) {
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
			if (BrokerConfig.tradeOptions.isAesEncryption()) {
				/* Get hashKey */
				key = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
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

				URL url = new URL(getProtocol(), BrokerConfig.tradeOptions
						.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(),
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
				URL url = new URL(getProtocol(), BrokerConfig.tradeOptions
						.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), path);
				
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
		if (BrokerConfig.tradeOptions.isAesEncryption()) {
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
			if (!BrokerConfig.tradeOptions.isAesEncryption()) {
				String requestParams = "PullMode=1|AppName=M|Language=EN|Compress=0|EncryptedUP=0|Encryption=0|AppCode=MA";//hardcode AppCode to MA
				if (BrokerConfig.isNewsEnabled) {
					requestParams += ("|PullCompress=1");
				}
				if (BrokerConfig.tradeOptions.isE2eeEncryption()) {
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

				URL tradeLoginUrl = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), "/[" + userID + "]TradeLogin?" + requestParams);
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
				if (BrokerConfig.tradeOptions.isE2eeEncryption()) {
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
				URL tradeLoginUrl = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), "/[0]TradeLogin?" + URLEncoder.encode(headerAndData, "ISO-8859-1"));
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
	public static String tradeLogout(Map<String, String> tradeLogoutParams) throws ServiceException {
		String userParam = tradeLogoutParams.get("USERPARAM");
		try {
			URL tradeLogoutUrl = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), "/[" + userParam + "]TradeLogout");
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
		
		if (BrokerConfig.tradeOptions.isAesEncryption()) {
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
			if (!BrokerConfig.tradeOptions.isAesEncryption()) {
				String requestParams = "'=" + sender_code + "|.=" + account_no + "|M=" + branch_code + "|3=" + broker_code + "|Z=" + portfolio_type;
				URL tradePortfolioUrl = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), "/[" + userParamInTxt + "]TradePortfolio?" + requestParams);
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
				URL tradePortfolioUrl = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), "/[0]TradePortfolio?" + URLEncoder.encode(headerAndData, "ISO-8859-1"));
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
			throw StockFormatter.sneakyThrow(undeclared);
		}
	}

	// Trade portfolio requests: builds the detail and sub-detail query strings, sends them,
	// decrypts the replies and checks them for errors.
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

			if(BrokerConfig.tradeOptions.isAesEncryption()){

				url_user_param_bytes = (byte[]) userInfoMap.get("USERPARAMINBYTE");

			}else{
				url_user_param = (String) userInfoMap.get("USERPARAM");
			}

			String tradePortfolio_Prefix = "10|";
			String tradePortfolio_PostFix = "E";

			try{

				if(BrokerConfig.tradeOptions.isAesEncryption()){			

					String tradePortfolioDtlQueryStrLn = "'=" + url_sender_code + "|.=" + url_account_no + "|3=" + url_broker_code +
							"|M=" + url_branch_code + "|c=" + url_exchange_code + "|e=D|+=" + url_stock_code +	
							"|b=" + url_stock_suffix + "|g=" + url_mode;

					byte[] md5 = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
					byte[] tradePortfolioDtlQueryStrBytes = CryptoUtils.encryptAes(tradePortfolioDtlQueryStrLn.trim().getBytes("ISO-8859-1"),md5);

					String tradePortfolio_QueryByte = ByteCodec.encode(tradePortfolioDtlQueryStrBytes);
					String user_param_Byte = ByteCodec.encode(url_user_param_bytes);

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

					finalURL = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), url);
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

					finalURL = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), url);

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
			throw StockFormatter.sneakyThrow(undeclared);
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

			if(BrokerConfig.tradeOptions.isAesEncryption()){

				url_user_param_bytes = (byte[]) userInfoMap.get("USERPARAMINBYTE");

			}else{
				url_user_param = (String) userInfoMap.get("USERPARAM");
			}

			String tradePortfolioSubDtl_Prefix = "10|";
			String tradePortfolioSubDtl_PostFix = "E";

			try{

				if(BrokerConfig.tradeOptions.isAesEncryption()){		

					String tradePortfolioSubDtlQueryStrLn = "'=" + url_sender_code + "|.=" + url_account_no + "|3=" + url_broker_code +
							"|M=" + url_branch_code + "|c=" + url_exchange_code + "|e=D";

					byte[] md5 = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
					byte[] tradePortfolioSubDtlQueryStrBytes = CryptoUtils.encryptAes(tradePortfolioSubDtlQueryStrLn.trim().getBytes("ISO-8859-1"),md5);

					String tradePortfolioSubDtl_QueryByte = ByteCodec.encode(tradePortfolioSubDtlQueryStrBytes);
					String user_param_Byte = ByteCodec.encode(url_user_param_bytes);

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
					finalURL = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), url);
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

					finalURL = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), url);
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
			throw StockFormatter.sneakyThrow(undeclared);
		}

	}

    public static String fetchPortfolioSummary(Map<String, Object> data) {
        try {
            String responseString = null;
            String encryptedData = null;

            String userParams = null;
            byte[] userParamBytes = null;

            if (BrokerConfig.tradeOptions.isAesEncryption()) {
                userParamBytes = (byte[]) data.get("USERPARAMINBYTE");
            } else {
                userParams = (String) data.get("USERPARAM");
            }

            String userId = (String) data.get("BROKER_CODE");
            String totalString = (String) data.get("ACCOUNT_NO");
            String clientCode = (String) data.get("BRANCH_CODE");

            try {
                byte[] keyBytes = null;

                String encodedString = null;

                if (!BrokerConfig.tradeOptions.isAesEncryption()) {
                    String urlString = "/" + "[" + userParams + "]TradePrtfSummRpt" + "?" + "." + "=" + totalString + "|3=" + userId
                            + "|M=" + clientCode;

                    URL encodedUrl = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), urlString);

                    ReferenceData.debugLog("[AtpConnectUtil][tradePortfolioSummaryRpt]" + "Url address: " + encodedUrl.toString());

                    responseString = new String(readUrlData(encodedUrl), "ISO-8859-1");

                    ReferenceData.debugLog("[AtpConnectUtil][tradePortfolioSummaryRpt]" + "Server response: " + responseString);
                    // Checking return error from response string
                    if (ErrorResponseChecker.isError401Atp(responseString) || ErrorResponseChecker.isError500Atp1116(responseString)) {
                        throw new ServiceException(responseString);
                    }
                    if (ErrorResponseChecker.isAtpError(responseString)) {
                        throw new Exception(responseString);
                    }
                    if (ErrorResponseChecker.isErrorLine(responseString)) {
                        throw new Exception("ERROR_9993" + "-" + "Backend Process Return Fail." + "\n" + "Please try again." + "\n"
                                + "If problem persist, may contact our support for further assistance." + "\n" + "Thanks.");
                    }
                } else {
                    keyBytes = CryptoUtils.sha256(BrokerConfig.getBrokerCode());

                    encodedString = "." + "=" + totalString + "|3=" + userId
                            + "|M=" + clientCode;

                    byte[] bekryptedData = CryptoUtils.encryptAes(encodedString.trim().getBytes("ISO-8859-1"), keyBytes);

                    encryptedData = com.valrotia.android.stock.ByteCodec.encode(bekryptedData);

                    String encodeByte = com.valrotia.android.stock.ByteCodec.encode(userParamBytes);

                    String st = Character.toString('\u0002');
                    String et = Character.toString('\u0003');
                    String urlString = "10" + "|" + st + encodeByte + "|" + encryptedData + et + 'E';

                    String encodedUrlWithData = URLEncoder.encode(urlString, "ISO-8859-1");

                    URL encodedUrl = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(),
                            "/" + "[" + "0" + "]TradePrtfSummRpt" + "?" + encodedUrlWithData);

                    ReferenceData.debugLog("[AtpConnectUtil][tradePortfolioSummaryRpt]" + "Url address: " + encodedUrl.toString());

                    responseString = new String(readUrlData(encodedUrl), "ISO-8859-1");

                    ReferenceData.debugLog("[AtpConnectUtil][tradePortfolioSummaryRpt]" + "response: " + responseString);

                    String decryptedMessage = null;

                    int startIndex = 0;
                    int endIndex = -1;

                    try {
                        startIndex = responseString.indexOf(("10" + "|" + st));
                        startIndex = startIndex + ("10" + "|" + st).length();
                        endIndex = responseString.indexOf((et + 'E'));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (startIndex != -1 && endIndex != -1) {

                        byte[] byteToDecrypt = responseString
                                .substring(startIndex, endIndex).getBytes(
                                        "ISO-8859-1");

                        byteToDecrypt = com.valrotia.android.stock.ByteCodec.decode(byteToDecrypt);

                        decryptedMessage = new String(CryptoUtils.decryptAes(byteToDecrypt, keyBytes), "ISO-8859-1");

                        if (responseString.indexOf(("10" + "|" + st)) > 0)
                            decryptedMessage = responseString.substring(0, responseString.indexOf(("10" + "|" + st)))
                                    + decryptedMessage;
                    }

                    ReferenceData.debugLog("[AtpConnectUtil][tradePortfolioSummaryRpt]" + "Server decrypted response: " + decryptedMessage);
                    responseString = decryptedMessage;

                    // Checking return error from response string
                    if (ErrorResponseChecker.isError401Atp(responseString) || ErrorResponseChecker.isError500Atp1116(responseString)) {
                        throw new ServiceException(responseString);
                    }
                    if (ErrorResponseChecker.isAtpError(responseString)) {
                        throw new Exception(responseString);
                    }
                    if (ErrorResponseChecker.isErrorLine(responseString)) {
                        throw new Exception("ERROR_9993" + "-" + "Backend Process Return Fail." + "\n" + "Please try again." + "\n"
                                + "If problem persist, may contact our support for further assistance." + "\n" + "Thanks.");
                    }
                }
            } catch (ServiceException ex) {
                ex.printStackTrace();
                throw ex;
            } catch (java.io.EOFException eofEx) {
                eofEx.printStackTrace();
                return null;
            } catch (java.net.MalformedURLException e) {
                e.printStackTrace();
                throw new java.net.MalformedURLException(
                        "ERROR_9996" + "-" + "Invalid URL Request." );
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                return null;
            }  catch (java.io.UnsupportedEncodingException ex) {
                ex.printStackTrace();
                return null;
            } catch (java.io.IOException ex) {
                ex.printStackTrace();
                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
                if(ErrorResponseChecker.isAtpOrQcError(ex.getMessage())){
                    throw ex;
                }else{
                    throw new Exception("ERROR_9999." + "\n" + "Please try again." + "\n"
                            + "If problem persist, may contact our support for further assistance." + "\n" + "Thanks.");
                }
            }
            return responseString;
        } catch (Throwable undeclared) {
            throw StockFormatter.sneakyThrow(undeclared);
        }
    }
    public static String fetchTradeStatus(Map<String, Object> data) throws ServiceException {
        try {
            String responseString = null;
            String encryptedData = null;

            String userParams = null;
            byte[] userParamBytes = null;

            if (BrokerConfig.tradeOptions.isAesEncryption()) {
                userParamBytes = (byte[]) data.get("USERPARAMINBYTE");
            } else {
                userParams = (String) data.get("USERPARAM");
            }

            String userId = (String) data.get("SENDER_CODE");
            String totalString = (String) data.get("ACCOUNT_NO");
            String clientCode = (String) data.get("BRANCH_CODE");
            String timeStamp = (String) data.get("TIME_STAMP");
            String statusString = (String) data.get("BROKER_CODE");

            try {
                byte[] keyBytes = null;

                String encodedString = null;

                if (!BrokerConfig.tradeOptions.isAesEncryption()) {
                    String urlString = "/" + "[" + userParams + "]TradeStatus" + "?" + "'" + "=" + userId + "|" + "." + "="
                            + totalString + "|M=" + clientCode + "|L=" + timeStamp;

                    URL encodedUrl = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), urlString);

                    ReferenceData.debugLog("[AtpConnectUtil][tradeStatus]" + "Url address: " + encodedUrl.toString());
                    ReferenceData.debugLog("[AtpConnectUtil][tradeStatus]" + "param:" + urlString);

                    byte[] byteToConvert = readUrlData(encodedUrl);
                    StringBuffer decodedString = null;

                    if (BrokerConfig.isNewsEnabled) {
                        try {
                            decodedString = StockFormatter.decodeSegments(byteToConvert, "", "a");
                            responseString = decodedString.toString();
                        } catch (DataFormatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        responseString = EncodingUtils.getString(byteToConvert, "ISO-8859-1");
                    }

                    ReferenceData.debugLog("[AtpConnectUtil][tradeStatus]" + "Server response: " + responseString);

                    // Checking return error from response string
                    if (ErrorResponseChecker.isError401Atp(responseString) || ErrorResponseChecker.isError500Atp1116(responseString)) {
                        throw new ServiceException(responseString);
                    }
                    if (ErrorResponseChecker.isAtpError(responseString)) {
                        throw new Exception(responseString);
                    }
                    if (ErrorResponseChecker.isErrorLine(responseString)) {
                        throw new Exception("ERROR_9993" + "-" + "Backend Process Return Fail." + "\n" + "Please try again." + "\n"
                                + "If problem persist, may contact our support for further assistance." + "\n" + "Thanks.");
                    }
                } else {
                    keyBytes = CryptoUtils.sha256(BrokerConfig.getBrokerCode());

                    encodedString = "'" + "=" + userId + "|" + "." + "=" + totalString + "|M="
                            + clientCode + "|L=" + timeStamp;

                    if (statusString != null) {
                        encodedString = encodedString + "|3=" + statusString;
                    }

                    byte[] bekryptedData = CryptoUtils.encryptAes(encodedString.trim().getBytes("ISO-8859-1"), keyBytes);

                    encryptedData = com.valrotia.android.stock.ByteCodec.encode(bekryptedData);

                    String encodeByte = com.valrotia.android.stock.ByteCodec.encode(userParamBytes);

                    String st = Character.toString('\u0002');
                    String et = Character.toString('\u0003');
                    String urlString = "10" + "|" + st + encodeByte + "|" + encryptedData + et + 'E';

                    String encodedUrlWithData = URLEncoder.encode(urlString, "ISO-8859-1");
                    ReferenceData.debugLog("[AtpConnectUtil][tradeStatus]" + "param:" + encodedString);

                    URL encodedUrl = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(),
                            "/" + "[" + "0" + "]TradeStatus" + "?" + encodedUrlWithData);

                    ReferenceData.debugLog("[AtpConnectUtil][tradeStatus]" + "Url address: " + encodedUrl.toString());

                    responseString = new String(readUrlData(encodedUrl), "ISO-8859-1");

                    ReferenceData.debugLog("[AtpConnectUtil][tradeStatus]" + "response: " + responseString);

                    // Stays the raw response when no framed payload is found or decoding fails
                    String decryptedMessage = responseString;

                    int startIndex = 0, endIndex = -1;

                    try {
                        startIndex = responseString.indexOf(("10" + "|" + st));
                        startIndex = startIndex + ("10" + "|" + st).length();
                        endIndex = responseString.indexOf((et + 'E'));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (startIndex != -1 && endIndex != -1) {

                        byte[] byteToDecrypt = responseString
                                .substring(startIndex, endIndex).getBytes(
                                        "ISO-8859-1");

                        byteToDecrypt = com.valrotia.android.stock.ByteCodec.decode(byteToDecrypt);
                        byte[] decryptData = CryptoUtils.decryptAes(byteToDecrypt, keyBytes);
                        if (BrokerConfig.isNewsEnabled) {
                            try {
                                decryptedMessage = StockFormatter.decodeSegments(decryptData, "", "a").toString();
                                if (responseString.indexOf(("10" + "|" + st)) > 0)
                                    decryptedMessage = responseString.substring(0, responseString.indexOf(("10" + "|" + st)))
                                            + decryptedMessage;
                            } catch (DataFormatException e) {
                                e.printStackTrace();
                            }
                        } else {
                            decryptedMessage = new String(decryptData, "ISO-8859-1");
                            if (responseString.indexOf(("10" + "|" + st)) > 0)
                                decryptedMessage = responseString.substring(0, responseString.indexOf(("10" + "|" + st)))
                                        + decryptedMessage;
                        }
                    }

                    ReferenceData.debugLog("[AtpConnectUtil][tradeStatus]" + "Server decrypted response: " + decryptedMessage);
                    responseString = decryptedMessage;
                    if (responseString == null) {
                        responseString = "";
                    }

                    // Checking return error from response string
                    if (ErrorResponseChecker.isError401Atp(responseString) || ErrorResponseChecker.isError500Atp1116(responseString)) {
                        throw new ServiceException(responseString);
                    }
                    if (ErrorResponseChecker.isAtpError(responseString)) {
                        throw new Exception(responseString);
                    }
                    if (ErrorResponseChecker.isErrorLine(responseString)) {
                        throw new Exception("ERROR_9993" + "-" + "Backend Process Return Fail." + "\n" + "Please try again." + "\n"
                                + "If problem persist, may contact our support for further assistance." + "\n" + "Thanks.");
                    }
                }
            } catch (ServiceException ex) {
                ex.printStackTrace();
                throw ex;
            } catch (java.io.EOFException eofEx) {
                eofEx.printStackTrace();
                return null;
            } catch (java.net.MalformedURLException e) {
                e.printStackTrace();
                throw new java.net.MalformedURLException("ERROR_9996" + "-" + "Invalid URL Request." );
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                return null;
            } catch (java.io.UnsupportedEncodingException ex) {
                ex.printStackTrace();
                return null;
            }catch (java.io.IOException ex) {
                ex.printStackTrace();
                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
                if(ErrorResponseChecker.isAtpOrQcError(ex.getMessage())){
                    throw ex;
                }else{
                    throw new Exception("ERROR_9999." + "\n" + "Please try again." + "\n"
                            + "If problem persist, may contact our support for further assistance." + "\n" + "Thanks.");
                }
            }
            return responseString;
        } catch (Throwable undeclared) {
            throw StockFormatter.sneakyThrow(undeclared);
        }
    }

	// Builds the trade ticket request from the order fields, encrypts it when the account sends its
	// user parameter as bytes, sends it and checks the reply.
	public static String tradeTicket(Map<String, Object> tradeData) throws Exception {
		String retVal = null;
		
		String shortSellFlag = Character.toString(StockFormatter.toChar(0x88));

		byte[] userParamByte = null;
		String userParamStr = null;
		if(BrokerConfig.tradeOptions.isAesEncryption())
			userParamByte = (byte[]) tradeData.get("USERPARAMINBYTE");
		else
			userParamStr = (String) tradeData.get("USERPARAM");

		String ticketNo = (String) tradeData.get("TICKET_NO");
		String senderCode = (String) tradeData.get("SENDER_CODE");
		String brokerCode = (String) tradeData.get("BROKER_CODE");
		String clientCode = (String) tradeData.get("CLIENT_CODE");
		String accountNo = (String) tradeData.get("ACCOUNT_NO");
		String actionCode = (String) tradeData.get("ACTION_CODE");
		String symbolCode = (String) tradeData.get("SYMBOL_CODE");
		String orderTimeStamp = (String) tradeData.get("ORDER_TIMESTAMP");
		String orderQuantity = (String) tradeData.get("ORDER_QUANTITY");
		String orderSource = (String) tradeData.get("ORDER_SOURCE");
		String branchCode = (String) tradeData.get("BRANCH_CODE");
		String exchangeCode = (String) tradeData.get("EXCHANGE_CODE");
		
		String tradePin = null;
		if(BrokerConfig.lastUser.equals(""))
			tradePin = (String) tradeData.get("TRADING_PIN");
		else
			tradePin = "123456";
		
		if(tradePin == null && !BrokerConfig.tradeOptions.isPinFeaturesEnabled())
			tradePin = "123456";
		
		String userCode = BrokerConfig.lastUser; 
		String passCode = BrokerConfig.lastPassword;

		String orderPrice = (String) tradeData.get("ORDER_PRICE");
		String orderType = (String) tradeData.get("ORDER_TYPE");
		String orderValidity = (String) tradeData.get("ORDER_VALIDITY");
		String paymentType = (String) tradeData.get("PAYMENT_TYPE");
		paymentType = (paymentType == null) ? "" : paymentType;
		String currencyCode = (String) tradeData.get("CURRENCY");
		String orderStopLimit = (String) tradeData.get("ORDER_STOPLIMIT");

		boolean isShortSellProceed = (Boolean) tradeData.get("SHORT_SELL_IS_PROCEED");
		boolean isExceed5BidProceed = (Boolean) tradeData.get("EXCEED_5_BID_IS_PROCEED");

		String minimumQuantity = (String) tradeData.get("MINIMUM_QUANTITY");
		String disclosedQuantity = (String) tradeData.get("DISCLOSED_QUANTITY");
		
		boolean isShortSellAware = (Boolean) tradeData.get("SHORT_SELL_IS_AWARE");
		String triggerPriceCode = (String) tradeData.get("TRIGGER_PRICE_TYPE");
		String triggerPriceDir = (String) tradeData.get("TRIGGER_PRICE_DIRECTION");
		boolean isPrivateOrder = tradeData.containsKey("IS_PRIVATE_ORDER")? (Boolean) tradeData.get("IS_PRIVATE_ORDER") : false;
		String externalOrderSource = tradeData.containsKey("EXTERNAL_ORDER_SOURCE")? ((String) tradeData.get("EXTERNAL_ORDER_SOURCE")).trim() : null;
		
		try {
			ticketNo = ticketNo.trim();
			senderCode = senderCode.trim();
			brokerCode = brokerCode.trim();
			clientCode = clientCode.trim();
			accountNo = accountNo.trim();
			actionCode = actionCode.trim();
			symbolCode = symbolCode.trim();
			orderTimeStamp = orderTimeStamp.trim();
			orderQuantity = orderQuantity.trim();
			orderSource = orderSource.trim();
			branchCode = branchCode.trim();
			exchangeCode = exchangeCode.trim();
			tradePin = tradePin.trim();
			orderPrice = orderPrice.trim();
			orderType = orderType.trim();
			orderValidity = orderValidity.trim();
			paymentType = paymentType.trim();
			currencyCode = currencyCode.trim();
			orderStopLimit = orderStopLimit.trim();
			minimumQuantity = minimumQuantity.trim();
			disclosedQuantity = disclosedQuantity.trim();
		}
		catch(Exception e) {
			throw new Exception("ERROR_9984-Invalid ATP Request Data.\nPlease try again.\nThanks.");
		}
		
		try {
			if(!BrokerConfig.tradeOptions.isAesEncryption()) {
				String tradePinEn = N2nUtil.scrambleAndEncode(tradePin);
				N2nUtil.scrambleAndEncode(passCode);
				
				String p = null;
				
				if(!actionCode.toUpperCase().equals("REVISE") && !actionCode.toUpperCase().equals("CANCEL")) {
					p = "/[" + userParamStr + "]TradeTicket?" + "*={" + ticketNo + "}|" + "2=" + senderCode + "|" + "3=" + brokerCode + "|" +
							"/=" + clientCode + "|" + ".=" + accountNo + "|" + "5=" + symbolCode + "|" + "7=" + orderTimeStamp + "|" +
							";=" + orderQuantity + "|" + Character.toString(StockFormatter.toChar(0x9f)) + "=" + orderStopLimit + "|" + "8=" + orderSource + "|" + "M=" + branchCode + "|" + "F=" + paymentType +
							"|" + "P=" + exchangeCode + "|" + "R=" + tradePinEn + "|" + "<=" + orderPrice + "|" + "6=" +
							orderType + "|" + "9=" + orderValidity + "|" + "4=" + actionCode + "|" + "B=" + currencyCode + "|" + shortSellFlag + "=MA";

					String expiryDate = (String) tradeData.get("ORDER_EXPIRY_DATE");
					if(expiryDate != null) {
						p = p + "|" + ":=" + expiryDate;
					}
					
					if(triggerPriceCode != null)
						p = p + "|" + Character.toString(StockFormatter.toChar(0x9a)) + "=" + triggerPriceCode;
					if(triggerPriceDir != null)
						p = p + "|" + Character.toString(StockFormatter.toChar(0x9b)) + "=" + triggerPriceDir;
					if(isPrivateOrder)
						p = p + "|" + Character.toString(StockFormatter.toChar(0xa8)) + "=" + "1";
					
					if(isShortSellAware) {
						if(!BrokerConfig.idssEnabled) {
							if(actionCode.toUpperCase().equals("SELL"))
								p = p + "|" + Character.toString(StockFormatter.toChar(0x81)) + "=" + "262144";
						}
						else {			
							if(actionCode.toUpperCase().equals("BUY") && BrokerConfig.idssFirstMethodEnabled)
								p = p + "|" + Character.toString(StockFormatter.toChar(0x81)) + "=" + "262144"; // 0x0004 0000
							else if(actionCode.toUpperCase().equals("SELL") && BrokerConfig.idssSecondMethodEnabled)
								p = p + "|" + Character.toString(StockFormatter.toChar(0x81)) + "=" + "262144";
						}
					}
					
					if(externalOrderSource != null && externalOrderSource.length() > 0)
						p = p + "|" + Character.toString(StockFormatter.toChar(0xC1)) + "=" + externalOrderSource;
				}
				else {
					String orderNo = (String) tradeData.get("ORDER_NO");
					String fixOrderNo = (String) tradeData.get("ORDER_FIXED_NO");
					long orderMatchQty = (Long) tradeData.get("ORDER_MATCHED_QTY");
					if(actionCode.toUpperCase().equals("CANCEL")) {
						p = "/[" + userParamStr + "]TradeTicket?" + "*={" + ticketNo + "}|" + "+=" + orderNo + "|" + ",=" + fixOrderNo + "|" + "2=" + senderCode + "|" + "3=" + brokerCode + "|" +
								"/=" + clientCode + "|" + ".=" + accountNo + "|" + "5=" + symbolCode + "|" + "7=" + orderTimeStamp + "|" +
								";=" + orderQuantity + "|" + "8=" + orderSource + "|" + "M=" + branchCode +
								"|" + "P=" + exchangeCode + "|" + "R=" + tradePinEn + "|" + "<=" + orderPrice + "|" + "6=" +
								orderType + "|" + "9=" + orderValidity + "|" + "4=" + actionCode + "|" + shortSellFlag + "=MA";
					}
					else if(actionCode.toUpperCase().equals("REVISE")) {
						p = "/[" + userParamStr + "]TradeTicket?" + "*={" + ticketNo + "}|" + "+=" + orderNo + "|" + ",=" + fixOrderNo + "|" + "2=" + senderCode + "|" + "3=" + brokerCode + "|" +
								"/=" + clientCode + "|" + ".=" + accountNo + "|" + "5=" + symbolCode + "|" + "7=" + orderTimeStamp + "|" +
								Character.toString(StockFormatter.toChar(0x9f)) + "=" + orderStopLimit + "|" + ";=" + orderQuantity + "|" +
								"E=" + String.valueOf(orderMatchQty) + "|" + "8=" + orderSource + "|" + "M=" + branchCode + 
								"|" + "P=" + exchangeCode + "|" + "R=" + tradePinEn + "|" + "<=" + orderPrice + "|" + "6=" +
								orderType + "|" + "9=" + orderValidity + "|" + "4=" + actionCode + "|" + shortSellFlag + "=MA";

						String expiryDate = (String) tradeData.get("ORDER_EXPIRY_DATE");
						if(expiryDate != null) {
							p = p + "|" + ":=" + expiryDate;
						}
						if(triggerPriceCode != null)
							p = p + "|" + Character.toString(StockFormatter.toChar(0x9a)) + "=" + triggerPriceCode;
						if(triggerPriceDir != null)
							p = p + "|" + Character.toString(StockFormatter.toChar(0x9b)) + "=" + triggerPriceDir;
					}
					
				}
				
				if(!minimumQuantity.equals("") || !disclosedQuantity.equals(""))
					p = p + "|" + "@=" + minimumQuantity + "|" + "A=" + disclosedQuantity;

				if(isShortSellProceed || isExceed5BidProceed)
					p = p + "|" + "L=" + "1";
					
				if(!userCode.equals(""))
					p = p + "|" + Character.toString(StockFormatter.toChar(0x8c)) + "=" + passCode + "|" + Character.toString(StockFormatter.toChar(0x8e)) + "=" + userCode;
				
				URL queryUrl = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), p);
				ReferenceData.debugLog("[AtpConnectUtil][tradeTicket]Url address: " + queryUrl.getProtocol() + "://" + queryUrl.getAuthority());
				
				byte[] siteResponseByte = readUrlData(queryUrl);
				retVal = new String(siteResponseByte, "ISO-8859-1");

				if(retVal.toUpperCase().contains("ERROR 502") || retVal.toUpperCase().contains("ERROR 509"))
					retVal = retVal.split("\r\n")[0];

				if (ErrorResponseChecker.isError401Atp(retVal) || ErrorResponseChecker.isError500Atp1116(retVal)) {
					throw new ServiceException(retVal);
				}
				
				ReferenceData.debugLog("[AtpConnectUtil][tradeTicket]Server response: " + retVal);
			} else {
				String brokerName = BrokerConfig.getBrokerCode();
				String stxChar = Character.toString((char) (int) 0x02);
				String etxChar = Character.toString((char) (int) 0x03);
				
				String tradePinEn = mixNibbles(tradePin);
				N2nUtil.scrambleAndEncode(passCode);
				
				String p = null;
				
				if(!actionCode.toUpperCase().equals("REVISE") && !actionCode.toUpperCase().equals("CANCEL")) {
					p = "*={" + ticketNo + "}|" + "2=" + senderCode + "|" + "3=" + brokerCode + "|" +
							"/=" + clientCode + "|" + ".=" + accountNo + "|" + "5=" + symbolCode + "|" + "7=" + orderTimeStamp + "|" +
							";=" + orderQuantity + "|" + Character.toString(StockFormatter.toChar(0x9f)) + "=" + orderStopLimit + "|" + "8=" + orderSource + "|" + "M=" + branchCode + "|" + "F=" + paymentType +
							"|" + "P=" + exchangeCode + "|" + "R=" + tradePinEn + "|" + "<=" + orderPrice + "|" + "6=" +
							orderType + "|" + "9=" + orderValidity + "|" + "4=" + actionCode + "|" + "B=" + currencyCode + "|" + shortSellFlag + "=MA";
					
					String expiryDate = (String) tradeData.get("ORDER_EXPIRY_DATE");
					if(expiryDate != null) {
						p = p + "|" + ":=" + expiryDate;
					}
					if(triggerPriceCode != null)
						p = p + "|" + Character.toString(StockFormatter.toChar(0x9a)) + "=" + triggerPriceCode;
					if(triggerPriceDir != null)
						p = p + "|" + Character.toString(StockFormatter.toChar(0x9b)) + "=" + triggerPriceDir;
					if(isPrivateOrder)
						p = p + "|" + Character.toString(StockFormatter.toChar(0xa8)) + "=" + "1";
					if(externalOrderSource != null && externalOrderSource.length() > 0)
						p = p + "|" + Character.toString(StockFormatter.toChar(0xC1)) + "=" + externalOrderSource;
					if(isShortSellAware) {
						if(!BrokerConfig.idssEnabled) {
							if(actionCode.toUpperCase().equals("SELL"))
								p = p + "|" + Character.toString(StockFormatter.toChar(0x81)) + "=" + "262144";
						}
						else {			
							if(actionCode.toUpperCase().equals("BUY") && BrokerConfig.idssFirstMethodEnabled)
								p = p + "|" + Character.toString(StockFormatter.toChar(0x81)) + "=" + "262144";
							else if(actionCode.toUpperCase().equals("SELL") && BrokerConfig.idssSecondMethodEnabled)
								p = p + "|" + Character.toString(StockFormatter.toChar(0x81)) + "=" + "262144"; // 0x0004 0000
						}
					}
				}
				else {
					String orderNo = (String) tradeData.get("ORDER_NO");
					String fixOrderNo = (String) tradeData.get("ORDER_FIXED_NO");
					long orderMatchQty = (Long) tradeData.get("ORDER_MATCHED_QTY");
					if(actionCode.toUpperCase().equals("CANCEL")) {
						p = "*={" + ticketNo + "}|" + "+=" + orderNo + "|" + ",=" + fixOrderNo + "|" + "2=" + senderCode + "|" + "3=" + brokerCode + "|" +
								"/=" + clientCode + "|" + ".=" + accountNo + "|" + "5=" + symbolCode + "|" + "7=" + orderTimeStamp + "|" +
								";=" + orderQuantity + "|" + "8=" + orderSource + "|" + "M=" + branchCode +
								"|" + "P=" + exchangeCode + "|" + "R=" + tradePinEn + "|" + "<=" + orderPrice + "|" + "6=" +
								orderType + "|" + "9=" + orderValidity + "|" + "4=" + actionCode + "|" + shortSellFlag + "=MA";
					}
					else if(actionCode.toUpperCase().equals("REVISE")) {
						p = "*={" + ticketNo + "}|" + "+=" + orderNo + "|" + ",=" + fixOrderNo + "|" + "2=" + senderCode + "|" + "3=" + brokerCode + "|" +
								"/=" + clientCode + "|" + ".=" + accountNo + "|" + "5=" + symbolCode + "|" + "7=" + orderTimeStamp + "|" +
								Character.toString(StockFormatter.toChar(0x9f)) + "=" + orderStopLimit + "|" + ";=" + orderQuantity + "|" +
								"E=" + String.valueOf(orderMatchQty) + "|" + "8=" + orderSource + "|" + "M=" + branchCode + 
								"|" + "P=" + exchangeCode + "|" + "R=" + tradePinEn + "|" + "<=" + orderPrice + "|" + "6=" +
								orderType + "|" + "9=" + orderValidity + "|" + "4=" + actionCode + "|" + shortSellFlag + "=MA";

						String expiryDate = (String) tradeData.get("ORDER_EXPIRY_DATE");
						if(expiryDate != null) {
							p = p + "|" + ":=" + expiryDate;
						}
						if(triggerPriceCode != null)
							p = p + "|" + Character.toString(StockFormatter.toChar(0x9a)) + "=" + triggerPriceCode;
						if(triggerPriceDir != null)
							p = p + "|" + Character.toString(StockFormatter.toChar(0x9b)) + "=" + triggerPriceDir;
					}
					
				}
				
				if(!minimumQuantity.equals("") || !disclosedQuantity.equals(""))
					p = p + "|" + "@=" + minimumQuantity + "|" + "A=" + disclosedQuantity;
				
				if(!userCode.equals(""))
					p = p + "|" + Character.toString((char) (int) 0x8e) + "=" + userCode + "|" + Character.toString((char) (int) 0x8c) + "=" + passCode;
				
				if(isShortSellProceed || isExceed5BidProceed)
					p = p + "|" + "L=" + "1";
				
				ReferenceData.debugLog("[AtpConnectUtil][tradeTicket]Have Encryption - InputParam length: " + p.length());
				
				
				byte[] symKey = CryptoUtils.sha256(brokerName);
				byte[] encryptedStr;			
				encryptedStr = CryptoUtils.encryptAes(p.trim().getBytes("ISO-8859-1"), symKey);
			
				String encryptedStrEn = ByteCodec.encode(encryptedStr);
				
				String userParamByteEnB64 = ByteCodec.encode(userParamByte);
				
				String bothPrm = "10|" + stxChar + userParamByteEnB64 + "|" + encryptedStrEn + etxChar + "E";
				String bothPrmEn = URLEncoder.encode(bothPrm, "ISO-8859-1");
				
				p = "/[0]TradeTicket?" + bothPrmEn;
	
				URL queryUrl = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), p);
				ReferenceData.debugLog("[AtpConnectUtil][tradeTicket]Url address: " + queryUrl.toString());
				
				byte[] siteResponseByte = readUrlData(queryUrl);
				retVal = new String(siteResponseByte, "ISO-8859-1");
				
				ReferenceData.debugLog("[AtpConnectUtil][tradeTicket] Server response: " + retVal);
				
				// The encrypted reply is framed as "10|" STX <payload> ETX "E"
				String headerReply = "10|" + stxChar;
				String footerReply = etxChar + "E";

				int startIndex = -1;
				int endIndex = -1;
				String str = null;
				byte[] dataInByte = null;
				
				try {
					startIndex = retVal.indexOf(headerReply);
					startIndex += headerReply.length();
					endIndex = retVal.indexOf(footerReply);
				}
				catch(Exception e) {e.printStackTrace();}
						
				if(startIndex != -1 && endIndex != -1) {
					str = retVal.substring(startIndex, endIndex);
					try {
						dataInByte = ByteCodec.decode(str.getBytes("ISO-8859-1"));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
					byte[] encryptedInByte = CryptoUtils.decryptAes(dataInByte, symKey);
					
					String decryptedString = new String(encryptedInByte, "ISO-8859-1");
					if(retVal.indexOf(headerReply) > 0) {
						retVal = retVal.substring(0, retVal.indexOf(headerReply));
						retVal = retVal + decryptedString;
					}
					else
						retVal = decryptedString;
				}
				
				if(retVal.toUpperCase().contains("ERROR 502") || retVal.toUpperCase().contains("ERROR 509")) {
					retVal = retVal.split("\r\n")[0];
					ReferenceData.debugLog("[AtpConnectUtil][tradeTicket] decryptedString : " + retVal);
				}
				
				ReferenceData.debugLog("[AtpConnectUtil][tradeTicket] Server decrypted response: " + retVal);
				
				if (ErrorResponseChecker.isError401Atp(retVal) || ErrorResponseChecker.isError500Atp1116(retVal)) {
					throw new ServiceException(retVal);
				}
				
				return retVal;
			}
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
		} catch(NullPointerException e) {
			e.printStackTrace();
			return null;
		} catch(Exception e) {
			e.printStackTrace();
			if(ErrorResponseChecker.isAtpOrQcError(e.getMessage())) throw e;
			else throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		}
		return retVal;
	}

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
		boolean useByteParam = BrokerConfig.tradeOptions.isAesEncryption();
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
			if(BrokerConfig.tradeOptions.isAesEncryption()){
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
			    			BrokerConfig.tradeOptions.getAtpServer(),
			    			BrokerConfig.tradeOptions.getAtpPort(),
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
			    			BrokerConfig.tradeOptions.getAtpServer(),
			    			BrokerConfig.tradeOptions.getAtpPort(),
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
		boolean useByteParam = BrokerConfig.tradeOptions.isAesEncryption();
		
		if(useByteParam){
			userParamInByteArr = (byte[])inputParamMap.get("USERPARAMINBYTE");
		}else{
			userParam = (String)inputParamMap.get("USERPARAM");
		}
		String senderCode = (String)inputParamMap.get("SENDER_CODE");
		String favListID = (String)inputParamMap.get("FAVORATE_ID");
		String favListName = (String)inputParamMap.get("FAVORATE_NAME");
		
		try{
			if(BrokerConfig.tradeOptions.isAesEncryption()){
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
			    			BrokerConfig.tradeOptions.getAtpServer(),
			    			BrokerConfig.tradeOptions.getAtpPort(),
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
			    			BrokerConfig.tradeOptions.getAtpServer(),
			    			BrokerConfig.tradeOptions.getAtpPort(),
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

    public static String updateRDSStatus(Map<String, Object> param) throws Exception
    {
        URL					                InsCliInfoUrl   = null;
        
        int			                        startPosition   = 0;
        int			                        endPosition     = 0;
              
        String		                        response        = null;
        String		                        finalResponse   = null;
        
        byte[]                              ActualResponse  = null;
        byte[]                              encryptedOutput = null;
        byte[]                              outPutStream    = null;
        byte[]		                        key             = null;
        byte[]		                        inputText       = null;  
        
        String                              userParam       = null;
    	String                              sendercode      = null;
    	String                              brokerCode      = null;    	
    	String                              branchCode      = null;
    	String                              versionNo       = null;
    	boolean								agree          = false;
        
        byte[]                              userParamByte   = null;
            
        if (BrokerConfig.tradeOptions.isAesEncryption())	        userParamByte  		= (byte[]) param.get("USERPARAMINBYTE");
     	else		        						    userParam   = (String) param.get("USERPARAM");		
     	
    	sendercode      = (String) param.get("SENDER_CODE");
    	brokerCode      = (String) param.get("BROKER_CODE");    	
    	branchCode      = (String) param.get("BRANCH_CODE");
    	versionNo       = (String) param.get("RDS_VERSIONNO");
    	agree           = (Boolean) param.get("RDS_AGREE_OR_DISAGREE");
        
        try
        {                    	            	            	
        	if (!BrokerConfig.tradeOptions.isAesEncryption())
            {    	        		    
	            StringBuilder inputParam = new StringBuilder();	            
	            inputParam.append("+=");	            
	            inputParam.append(sendercode);
	            
	            inputParam.append("|,=");
	            
	            inputParam.append("|-=" + brokerCode);
	            
	            inputParam.append("|.=" + branchCode);
	            
	            inputParam.append("|/=");
	            
	            inputParam.append("|0=" + (agree ? "1" : "0"));			            
								            
	            inputParam.append("|1=" + versionNo);
	            
	            inputParam.append("|2=" + "Electronic");		            
	            inputParam.append("|5=" + "MA");
	            
	            StringBuilder url_sb = new StringBuilder();
	            url_sb.append("/[");
	            url_sb.append(userParam);
	            url_sb.append("]UpdateRDSStatus?");
	            url_sb.append(inputParam.toString());
	            
	            InsCliInfoUrl = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), url_sb.toString());	              
	            ReferenceData.debugLog("[AtpConnectUtil][updateRDSStatus]Url address: " + InsCliInfoUrl.toString());
	            
	            ActualResponse = readUrlData(InsCliInfoUrl);	            
	            response = new String(ActualResponse, "ISO-8859-1");	            
	            ReferenceData.debugLog("[AtpConnectUtil][updateRDSStatus]Server response: " + response);
	           
	            if (ErrorResponseChecker.isError401Atp(response) || ErrorResponseChecker.isError500Atp1116(response))
	            {
	                throw new ServiceException(response);
	            }

	            if (ErrorResponseChecker.isAtpError(response))	
	                throw new Exception(response);	            
	            
                if (ErrorResponseChecker.isErrorLine(response))	            
                {
                    String tempErr = "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.";
                    throw new Exception(tempErr);
                }
                else
                {                    	                   	
                	return response;
                }
            }
        	else
            {   
            	// Encrypted request: the input is encrypted with a key derived from the broker code
            	// and sent between STX and ETX markers.
            	key             = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
            	StringBuilder inputParam = new StringBuilder();	            
	            inputParam.append("+=");	            
	            inputParam.append(sendercode);
	            
	            inputParam.append("|,=");
	            
	            inputParam.append("|-=" + brokerCode);
	            
	            inputParam.append("|.=" + branchCode);
	            
	            inputParam.append("|/=");
	            
	            inputParam.append("|0=" + (agree ? "1" : "0"));			            
								            
	            inputParam.append("|1=" + versionNo);
	            
	            inputParam.append("|2=" + "Electronic");		            
	            inputParam.append("|5=" + "MA");
            	inputText = inputParam.toString().trim().getBytes("ISO-8859-1");              	                
                inputText = CryptoUtils.encryptAes(inputText, key);
                String encodedInput = ByteCodec.encode(inputText);

                userParam = ByteCodec.encode(userParamByte);

                String STX	= Character.toString((char) 2);
                String ETX	= Character.toString((char) 3);
                
                String sendToServer = URLEncoder.encode("10" + "|" + STX + userParam + "|" + encodedInput + ETX + "E", "ISO-8859-1");                
            
                InsCliInfoUrl = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), "/[0]UpdateRDSStatus?" + sendToServer);	                
                ReferenceData.debugLog("[AtpConnectUtil][updateRDSStatus]Url address: " + InsCliInfoUrl.toString());
                ActualResponse = readUrlData(InsCliInfoUrl);	                    
                response = new String(ActualResponse, "ISO-8859-1");
                
                ReferenceData.debugLog("[AtpConnectUtil][updateRDSStatus]response: " + response);
              

		        String tempREsponse  = response;
		        String Text = "10" + "|" + STX;
		        String EXT	= ETX + "E";
		        try
		        {
		        	startPosition	= response.indexOf(Text) + (Text).length();
		            endPosition		= response.indexOf(EXT);
		        }
		        catch (Exception e)
		        {
		            startPosition	= -1;
		            endPosition		= -1;
		            e.printStackTrace();
		        }
		        
		        try
		        {
			        if (startPosition != -1 && endPosition != -1)
			        {
			            // Decrypt the framed payload and keep any text that came before the frame
			            response = response.substring(startPosition, endPosition);                
                        try
                        {                        	
                            outPutStream = ByteCodec.decode(response.getBytes("ISO-8859-1"));
                        }
                        catch (IOException e)    {e.printStackTrace();}

                        encryptedOutput = CryptoUtils.decryptAes(outPutStream, key);
                        response = new String(encryptedOutput, "ISO-8859-1");
                        
                        if (tempREsponse.indexOf(Text) > 0)
                        {
                        	finalResponse	= tempREsponse.substring(0,tempREsponse.indexOf(Text)) + response;
                        }
                        else
                        {
                        	finalResponse	= response;
                        }                                                
                    }
                    else
                    {
                        finalResponse = response;
                    }

	                ReferenceData.debugLog("[AtpConnectUtil][updateRDSStatus]Server decrypted response: " + finalResponse);
	            
	            
                    if (ErrorResponseChecker.isError401Atp(finalResponse) || ErrorResponseChecker.isError500Atp1116(finalResponse))	
                    {                        
                        throw new ServiceException(finalResponse);
                    }
    
                    if (ErrorResponseChecker.isAtpError(finalResponse))
                        throw new Exception(finalResponse);
    

                    if (ErrorResponseChecker.isErrorLine(finalResponse))                
                    {
                        String tempErr = "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.";
                        throw new Exception(tempErr);
                    }
                    else
                    {                    
                        return finalResponse;
                    }
		        }
				catch (NullPointerException e)		{e.printStackTrace(); return null;}
				catch (Exception e)
		        {
		        	throw e;
		        }
            }
        }
    	catch (NullPointerException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (ServiceException e)
        {	
            e.printStackTrace();
            throw e;
        }
        catch (EOFException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();

            throw new MalformedURLException("ERROR_9996-Invalid URL Request.");

        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
            {
                throw e;
            }
            else
            {
                String tempErr = "ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.";

                throw new Exception(tempErr);
            }
        }
    }
	
	public static String updateTncInfo(Map<String, Object> param) throws Exception
    {
        URL						        InsCliInfoUrl           = null;
        
        int								startPosition           = 0;
        int 							endPosition             = 0;
        
        byte[]							ActualResponse          = null;        
        byte[]							key                     = null;
        byte[]                          encryptedOutput         = null;
        byte[]                          outPutStream            = null;
        String                          inputText               = null;
        
        String 							response                = null;
        String							finalResponse           = null;
     	  
    	String                          userParam               = null;
    	String                          sendercode              = null;
    	String                          userName                = null;
    	String                          docType                 = null;  
    	
        byte[]                          userParamByte           = null;
        
        if (BrokerConfig.tradeOptions.isAesEncryption())	        userParamByte  		= (byte[]) param.get("USERPARAMINBYTE");
     	else		        						    userParam   = (String) param.get("USERPARAM");
    	
    	sendercode = (String) param.get("SENDER_CODE");
    	userName = (String) param.get("USERNAME");
    	docType = (String) param.get("DOC_TYPE");

        String 					inputParam1     = "+=" + sendercode + "|,=" + userName + "|/=" + docType;

        try
        {
            if (!BrokerConfig.tradeOptions.isAesEncryption())
            {
                InsCliInfoUrl = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), "/[" +	userParam +	"]InsCliTCInfo?" + inputParam1);              
                ReferenceData.debugLog("[AtpConnectUtil][updateTncInfo]Url address: " + InsCliInfoUrl.toString());
                
                ActualResponse = readUrlData(InsCliInfoUrl);
                
                response = new String(ActualResponse, "ISO-8859-1");
                
                ReferenceData.debugLog("[AtpConnectUtil][updateTncInfo]Server response: " + response);
                            	
                return response;
            }
            else
            {                
            	// Encrypted request: the input is encrypted with a key derived from the broker code
            	// and sent between STX and ETX markers.
            	key             = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
            	ReferenceData.debugLog("[AtpConnectUtil][updateTncInfo]InputParam: " + inputParam1);
            	inputParam1 = inputParam1.trim();              
            	inputText = ByteCodec.encode(CryptoUtils.encryptAes(inputParam1.getBytes("ISO-8859-1"), key));
                                
                userParam = ByteCodec.encode(userParamByte);
                
                String STX	= Character.toString((char) 2);
                String ETX	= Character.toString((char) 3);
                String sendToServer = URLEncoder.encode("10" + "|" + STX + userParam + "|" + inputText + ETX + "E", "ISO-8859-1");
                InsCliInfoUrl = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), "/[0]InsCliTCInfo?" + sendToServer);
                ReferenceData.debugLog("[AtpConnectUtil][updateTncInfo]Url address: " + InsCliInfoUrl.toString());
               
                ActualResponse = readUrlData(InsCliInfoUrl);
                
                response = new String(ActualResponse, "ISO-8859-1");                                
                
                String tempREsponse  = response;
                String Text = "10" + "|" + STX;
                String EXT = ETX + "E" ;
                try
                {
                    startPosition	= response.indexOf(Text) + (Text).length();
                    endPosition		= response.indexOf(EXT);
                }
                catch (Exception e)
                {
                    startPosition	= -1;
                    endPosition		= -1;
                    e.printStackTrace();
                }
                if (startPosition != -1 && endPosition != -1)
                {
                    // Decrypt the framed payload and keep any text that came before the frame
                    response = response.substring(startPosition, endPosition);
                    
                    try
                    {
                        outPutStream = ByteCodec.decode(response.getBytes("ISO-8859-1"));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        outPutStream 			= null;
                    }

                    encryptedOutput = CryptoUtils.decryptAes(outPutStream, key);
                    response = new String(encryptedOutput, "ISO-8859-1");
                    
                    if(tempREsponse.indexOf(Text)>0)
                        finalResponse = tempREsponse.substring(0,tempREsponse.indexOf(Text))+ response;
                    else
                        finalResponse = response;
                }
                else
                {
                    finalResponse = response;
                }
                ReferenceData.debugLog("[AtpConnectUtil][InsCliInfo]Server response: " + finalResponse);

                if (ErrorResponseChecker.isError401Atp(finalResponse) || ErrorResponseChecker.isError500Atp1116(finalResponse))	
                {                        
                    throw new ServiceException(finalResponse);
                }

                if (ErrorResponseChecker.isAtpError(finalResponse))
                    throw new Exception(finalResponse);
                

                if (ErrorResponseChecker.isErrorLine(finalResponse))                
                {
                    String tempErr = "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.";
                    throw new Exception(tempErr);
                }
                else
                {                    
                    return finalResponse;
                }
            }
        }        
        catch (NullPointerException e)		{e.printStackTrace(); return null;}
        catch (EOFException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();

            throw new MalformedURLException("ERROR_9996-Invalid URL Request.");

        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
            {
                throw e;
            }
            else
            {
                String tempErr = "ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.";

                throw new Exception(tempErr);
            }
        }
    }

    public static String checkSingleLogon(Map<String, Object> parameter) throws Exception {
        String userParam = null;
        byte[] userParamInByte = null;
        boolean isUseUpdateWsdbn = BrokerConfig.tradeOptions.isAesEncryption();

        if (isUseUpdateWsdbn) {
            userParamInByte = (byte[]) parameter.get("USERPARAMINBYTE");
        } else {
            userParam = (String) parameter.get("USERPARAM");
        }

        String userName = (String) parameter.get("USERNAME");

        byte[] bytDataFromUrl = null;

        try {
            String strUrlServer = "";

            if (!isUseUpdateWsdbn) {
                strUrlServer = "/[" + userParam + "]" + "CheckSingleLogon?+=" + userName;
                URL urlTemp = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), strUrlServer);
                ReferenceData.debugLog("[AtpConnectUtil][CheckSingleLogon]Url address: " + urlTemp.toString());

                bytDataFromUrl = readUrlData(urlTemp);
                String response = new String(bytDataFromUrl);
                ReferenceData.debugLog("[AtpConnectUtil][CheckSingleLogon]Server Response: " + response);

                if (ErrorResponseChecker.isError401Atp(response) || ErrorResponseChecker.isError500Atp1116(response)) {
                    throw new ServiceException(response);
                } else if (ErrorResponseChecker.isAtpError(response)) {
                    throw new Exception(response);
                } else if (ErrorResponseChecker.isErrorLine(response)) {
                    throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                } else {
                    return response;
                }
            } else {
                String data = "+=" + userName;
                byte[] shaKey = CryptoUtils.sha256(BrokerConfig.getBrokerCode());

                String SOH = Character.toString((char) 2);
                String EOT = Character.toString((char) 3);
                String encryptedData = ByteCodec.encode(CryptoUtils.encryptAes(data.trim().getBytes("ISO-8859-1"), shaKey));
                String params = "10|" + SOH + ByteCodec.encode(userParamInByte) + "|" + encryptedData + EOT + "E";
                String nparams = URLEncoder.encode(params, "ISO-8859-1");
                strUrlServer = "/[0]CheckSingleLogon?" + nparams;

                URL urlTemp = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), strUrlServer);
                ReferenceData.debugLog("[AtpConnectUtil][CheckSingleLogon]Url address: " + urlTemp.toString());

                bytDataFromUrl = readUrlData(urlTemp);
                String response = new String(bytDataFromUrl, "ISO-8859-1");

                ReferenceData.debugLog("[AtpConnectUtil][CheckSingleLogon]response: " + response);

                int percolKey_code_begin = 0;
                int percolKey_code_end = 0;

                // The encrypted payload sits between this header and footer.
                String headerTemp = "10|" + SOH;
                String footerTemp = EOT + "E";

                try {
                    percolKey_code_begin = response.indexOf(headerTemp) + headerTemp.length();
                    percolKey_code_end = response.indexOf(footerTemp);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    percolKey_code_end = -1;
                }

                String responseParam = "";

                if (percolKey_code_begin != -1 && percolKey_code_end != -1) {
                    responseParam = response.substring(percolKey_code_begin, percolKey_code_end);

                    byte[] decryptAesTemp;
                    byte[] decodeData = null;
                    try {
                        decodeData = ByteCodec.decode(responseParam.getBytes("ISO-8859-1"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    decryptAesTemp = CryptoUtils.decryptAes(decodeData, shaKey);
                    String decrpytResp = new String(decryptAesTemp, "ISO-8859-1");

                    if (response.indexOf(headerTemp) > 0) {
                        response = response.substring(0, response.indexOf(headerTemp)) + decrpytResp;
                    } else {
                        response = decrpytResp;
                    }
                }

                ReferenceData.debugLog("[AtpConnectUtil][CheckSingleLogon]Server response: " + response);

                if (ErrorResponseChecker.isError401Atp(response) || ErrorResponseChecker.isError500Atp1116(response)) {
                    throw new ServiceException(response);
                } else if (ErrorResponseChecker.isErrorLine(response)) {
                    throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                } else {
                    return response;
                }
            }
        } catch (ServiceException e) {
            e.printStackTrace();
            throw e;
        } catch (EOFException b) {
            b.printStackTrace();
            return null;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            if (ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
        }
    }

    public static String updateClientTermsAndCondition(Map<String, Object> parameter) throws Exception {
        String userParam = null;
        byte[] userParamInByte = null;

        boolean isUseUpdateWsdbn = BrokerConfig.tradeOptions.isAesEncryption();

        if (isUseUpdateWsdbn) {
            userParamInByte = (byte[]) parameter.get("USERPARAMINBYTE");
        } else {
            userParam = (String) parameter.get("USERPARAM");
        }

        String userName = (String) parameter.get("USERNAME");
        String clientCode = (String) parameter.get("SENDER_CODE");

        byte[] bytDataFromUrl = null;

        try {
            String strUrlServer = "";
            if (!isUseUpdateWsdbn) {
                strUrlServer =  "/[" + userParam + "]" + "InsCliTCInfo?+=" + clientCode + "|,=" + userName;
                URL urlTemp = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), strUrlServer);
                ReferenceData.debugLog("[AtpConnectUtil][UpdateClientTermsAndCondition]Url address: " + urlTemp.toString());

                bytDataFromUrl = readUrlData(urlTemp);
                String response = new String(bytDataFromUrl, "ISO-8859-1");

                ReferenceData.debugLog("[AtpConnectUtil][UpdateClientTermsAndCondition]Response server : " + response);

                if (ErrorResponseChecker.isError401Atp(response) || ErrorResponseChecker.isError500Atp1116(response)) {
                    throw new ServiceException(response);
                } else if (ErrorResponseChecker.isAtpError(response)) {
                    throw new Exception(response);
                } else if (ErrorResponseChecker.isErrorLine(response)) {
                    throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                } else {
                    return response;
                }
            } else {
                String encryptBytes = null;
                String data = "+=" + clientCode + "|,=" + userName;
                String shaKeyPhrase = ByteCodec.encode(userParamInByte);

                byte[] shaKey = CryptoUtils.sha256(BrokerConfig.getBrokerCode());

                byte[] enCrptData = CryptoUtils.encryptAes(data.trim().getBytes("ISO-8859-1"), shaKey);
                encryptBytes = ByteCodec.encode(enCrptData);

                String SOH = Character.toString((char) 2);
                String EOT = Character.toString((char) 3);

                String params = "10|" + SOH + shaKeyPhrase + "|" + encryptBytes + EOT + "E";

                String nparams = URLEncoder.encode(params, "ISO-8859-1");
                strUrlServer = "/[0]InsCliTCInfo?" + nparams;
                URL urlTemp = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), strUrlServer);

                ReferenceData.debugLog("[AtpConnectUtil][UpdateClientTermsAndCondition]Url address: " + urlTemp.toString());

                bytDataFromUrl = readUrlData(urlTemp);
                String response = new String(bytDataFromUrl, "ISO-8859-1");

                ReferenceData.debugLog("[AtpConnectUtil][UpdateClientTermsAndCondition]response: " + response);

                int percolKey_code_begin = 0;
                int percolKey_code_end = 0;

                // The encrypted payload sits between this header and footer.
                String headerTemp = "10|" + SOH;
                String footerTemp = EOT + "E";

                try {
                    percolKey_code_begin = response.indexOf(headerTemp) + headerTemp.length();
                    percolKey_code_end = response.indexOf(footerTemp);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    percolKey_code_end = -1;
                }

                if (percolKey_code_begin != -1 && percolKey_code_end != -1) {
                    String responseParam = response.substring(percolKey_code_begin, percolKey_code_end);
                    byte[] decodeData = ByteCodec.decode(responseParam.getBytes("ISO-8859-1"));
                    byte[] decryptAesTemp = CryptoUtils.decryptAes(decodeData, shaKey);
                    String decrpytResp = new String(decryptAesTemp, "ISO-8859-1");

                    if (response.indexOf(headerTemp) > 0) {
                        response = response.substring(0, response.indexOf(headerTemp)) + decrpytResp;
                    } else {
                        response = decrpytResp;
                    }
                }

                ReferenceData.debugLog("[AtpConnectUtil][UpdateClientTermsAndCondition]Server decrypted response: " + response);

                if (ErrorResponseChecker.isError401Atp(response) || ErrorResponseChecker.isError500Atp1116(response)) {
                    throw new ServiceException(response);
                } else if (ErrorResponseChecker.isAtpError(response)) {
                    throw new Exception(response);
                } else if (ErrorResponseChecker.isErrorLine(response)) {
                    throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                } else {
                    return response;
                }
            }
        } catch (ServiceException e) {
            e.printStackTrace();
            throw e;
        } catch (EOFException b) {
            b.printStackTrace();
            return null;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            if (ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
        }
    }

	/** 
	 * Validate One FA
	 * @param requestParams
	 * @return response
	 * @throws Exception 
	 */
	public static String validateOneFa(Map<String,Object> requestParams) throws Exception {
		String otpSecretType = null;
		byte[] otpSecretBytes = null;
		
		if (BrokerConfig.tradeOptions.isAesEncryption()) {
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
				
			if (!BrokerConfig.tradeOptions.isAesEncryption()) {
				URL url = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), "/[" + otpSecretType + "]ValidateOneFA?" + param.toString());
				com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidateOneFA]Url address: " + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort());
	 
				byte[] data = readUrlData(url);
				String response=new String(data,"ISO-8859-1");
				com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidateOneFA]Server response: " + response);
				return response;
			}
			
			// Encrypt the parameters and send them with the secret inside an STX/ETX frame
			byte[] key = com.valrotia.android.stock.CryptoUtils.sha256(BrokerConfig.getBrokerCode());
			byte[] tempd = param.toString().trim().getBytes("ISO-8859-1");
			byte[] req = com.valrotia.android.stock.CryptoUtils.encryptAes(tempd, key);
			String newParam = com.valrotia.android.stock.ByteCodec.encode(req);
			
			String type = "10";
			
			String csv = type + "|" + (char)2 + com.valrotia.android.stock.ByteCodec.encode(otpSecretBytes) + "|" + newParam + (char)3 + "E";
			String encData = URLEncoder.encode(csv, "ISO-8859-1");
				
			URL url = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), "/[0]ValidateOneFA?" + encData);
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

		
		if (BrokerConfig.tradeOptions.isAesEncryption()) {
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
		append("|").append(StockFormatter.toChar(47)).append("=").append(deviceId).
		append("|").append(StockFormatter.toChar(48)).append("=").append("MA").
		append("|").append(StockFormatter.toChar(49)).append("=").append(senderCode);
	
		if (BrokerConfig.tradeOptions.isE2eeEncryption()) {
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
			if (!BrokerConfig.tradeOptions.isAesEncryption()) {
				String param_raw="/[" + secretType + "]ValidatePreLogin?" + param.toString();
				
		            URL url = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), param_raw);
		            com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidatePreLogin]Url address: " + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort());
		            com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidatePreLogin]param:+=" + tradeSessionId);
		            
		            byte[] data = readUrlData(url);
		            String response = null;
		            if (BrokerConfig.isNewsEnabled) {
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
			byte[] key = com.valrotia.android.stock.CryptoUtils.sha256(BrokerConfig.getBrokerCode());
			byte[] tempd = param.toString().trim().getBytes("ISO-8859-1");
			byte[] req = com.valrotia.android.stock.CryptoUtils.encryptAes(tempd, key);
			String newParam = com.valrotia.android.stock.ByteCodec.encode(req);
			
			String type = "10";
			
			String csv = type + "|" + (char)2 + com.valrotia.android.stock.ByteCodec.encode(otpSecretBytes) + "|" + newParam + (char)3 + "E";
			String encData = URLEncoder.encode(csv, "ISO-8859-1");
				
			com.valrotia.android.stock.ReferenceData.debugLog("[AtpConnectUtil][ValidatePreLogin]param:+=" + tradeSessionId);
			URL url = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), "/[0]ValidatePreLogin?" + encData);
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
				if (BrokerConfig.isNewsEnabled) {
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

    public static boolean addFavoriteStock(Map<String,Object> params) {
        // Checked exceptions are passed on to the caller without being declared.
        try {
            URL url;
            String URLResponse = "";
            boolean isSuccess = false;
            boolean blnInByte = BrokerConfig.tradeOptions.isAesEncryption();
            byte[] userParamByte = null;
            String userName = null;

            if(blnInByte) {
                userParamByte = (byte[]) params.get("USERPARAMINBYTE");
            }
            else {
                userName = (String)params.get("USERPARAM");
            }

            String senderCode = (String)params.get("SENDER_CODE");
            String favoriteID = (String)params.get("FAVORATE_ID");
            String symbolCode = (String)params.get("SYMBOL_CODE");
            String exchangeCode = (String)params.get("EXCHANGE_CODE");

            // Exchange codes containing "D" are cut down to their first 2 chars.
            if(exchangeCode.contains("D")){
                exchangeCode = exchangeCode.substring(0, 2);
            }

            try{
                if(!BrokerConfig.tradeOptions.isAesEncryption()) {
                    StringBuilder userBuff = new StringBuilder();
                    userBuff.append("/");
                    userBuff.append("[").append(userName).append("]Favorate?*=UpdFavListStk");
                    userBuff.append("|+=").append(senderCode);
                    userBuff.append("|-=").append(favoriteID);
                    userBuff.append("|.=A|/=0");
                    userBuff.append("|0=AC2B9B1AB3654898A049E153A06F5AF80.8621339868992101");
                    userBuff.append("|1=").append(symbolCode);
                    userBuff.append("|2=").append(exchangeCode);

                    url = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(),
                            BrokerConfig.tradeOptions.getAtpPort(), userBuff.toString());

                    ReferenceData.debugLog("[AtpConnectUtil][addFavListStock]Url address: " + url.toString());
                    byte[] URLResponseInByte = readUrlData(url);
                    URLResponse = new String(URLResponseInByte, "ISO-8859-1");
                    ReferenceData.debugLog("[AtpConnectUtil][addFavListStock]Server response: " + URLResponse);
                    if (ErrorResponseChecker.isError401Atp(URLResponse) || ErrorResponseChecker.isError500Atp1116(URLResponse)) {
                        throw new ServiceException(URLResponse);
                    } else if (ErrorResponseChecker.isAtpError(URLResponse)) {
                        throw new Exception(URLResponse);
                    } else if (ErrorResponseChecker.isErrorLine(URLResponse)) {
                        throw new Exception("ERROR_9993" + "-"
                                + "Backend Process Return Fail.\nPlease try again.\n"
                                + "If problem persist, may contact our support for further assistance.\n"
                                + "Thanks.");
                    }

                    isSuccess = true;
                }
                else {
                    byte[] byteKey = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
                    char c1 = 2;
                    String STX = Character.toString (c1);

                    char c3 = 3;
                    String ETX = Character.toString (c3);
                    StringBuilder usrParamBuff = new StringBuilder();
                    usrParamBuff.append("*=UpdFavListStk");
                    usrParamBuff.append("|+=").append(senderCode);
                    usrParamBuff.append("|-=").append(favoriteID);
                    usrParamBuff.append("|.=A|/=0");
                    usrParamBuff.append("|0=AC2B9B1AB3654898A049E153A06F5AF80.8621339868992101");
                    usrParamBuff.append("|1=").append(symbolCode);
                    usrParamBuff.append("|2=").append(exchangeCode);

                    byte[] encryptedData = usrParamBuff.toString().trim().getBytes("ISO-8859-1");
                    byte[] encryptData = CryptoUtils.encryptAes(encryptedData, byteKey);

                    String usrParamEncB64 = ByteCodec.encode(encryptData);

                    StringBuilder finalUsrParamEncB64 = new StringBuilder();
                    finalUsrParamEncB64.append("10|");
                    finalUsrParamEncB64.append(STX); // STX
                    finalUsrParamEncB64.append(ByteCodec.encode(userParamByte)); // User param in Base64.
                    finalUsrParamEncB64.append("|");
                    finalUsrParamEncB64.append(usrParamEncB64); // Encrypted parameters in Base64.
                    finalUsrParamEncB64.append(ETX); // ETX
                    finalUsrParamEncB64.append("E");

                    String encoded2 = URLEncoder.encode(finalUsrParamEncB64.toString(), "ISO-8859-1");

                    StringBuilder urlBuff = new StringBuilder();
                    urlBuff.append("/[0]Favorate?"); // Static Value
                    urlBuff.append(encoded2);
                    url = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(),
                            BrokerConfig.tradeOptions.getAtpPort(), urlBuff.toString());

                    ReferenceData.debugLog("[AtpConnectUtil][addFavListStock]Url address: " + url.toString());
                    byte[] URLResponseInByte = readUrlData(url);

                    URLResponse = new String(URLResponseInByte, "ISO-8859-1");
                    ReferenceData.debugLog("[AtpConnectUtil][addFavListStock]response: " + URLResponse);
                    StringBuilder findStartSB = new StringBuilder();
                    findStartSB.append("10|");
                    findStartSB.append(STX); // STX

                    StringBuilder findEndSB = new StringBuilder();
                    findEndSB.append(ETX); // ETX
                    findEndSB.append("E");

                    // Look up index for start of string and for end of string.
                    int startIdx = 0;
                    int endIdx = 0;
                    try {
                        startIdx = URLResponse.indexOf(findStartSB.toString()) + findStartSB.toString().length();
                        endIdx = URLResponse.indexOf(findEndSB.toString());
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        startIdx = -1;
                        endIdx = -1;
                    }

                    // If start and end found, take this chunk only for decryption, and replace the encrypted part in "URLResponse".
                    if (startIdx != -1 && endIdx != -1) {
                        String encB64String = URLResponse.substring(startIdx, endIdx);
                        byte[] encB64B = encB64String.getBytes("ISO-8859-1");
                        byte[] b64DecodedB = ByteCodec.decode(encB64B);
                        byte[] decryptData = CryptoUtils.decryptAes(b64DecodedB, byteKey);
                        String decrypted = new String(decryptData, "ISO-8859-1"); // Convert to string value from byte value.

                        // Keep any text before the start marker in front of the decrypted part.
                        if (URLResponse.indexOf(findStartSB.toString()) > 0) { // Means got text before the start block.
                            URLResponse = URLResponse.substring(0, URLResponse.indexOf(findStartSB.toString())) + decrypted;
                        }
                        else { // Nothing before the start block, use the decrypted text alone.
                            URLResponse = decrypted;
                        }
                    }

                    ReferenceData.debugLog("[AtpConnectUtil][addFavListStock]Server decrypted response: " + URLResponse);
                    if (URLResponse != null) {
                        if (ErrorResponseChecker.isError401Atp(URLResponse) || ErrorResponseChecker.isError500Atp1116(URLResponse)) {
                            throw new ServiceException(URLResponse);
                        } else if (ErrorResponseChecker.isAtpError(URLResponse)) {
                            throw new Exception(URLResponse);
                        } else if (ErrorResponseChecker.isErrorLine(URLResponse)) {
                            throw new Exception("ERROR_9993" + "-"
                                    + "Backend Process Return Fail.\nPlease try again.\n"
                                    + "If problem persist, may contact our support for further assistance.\n"
                                    + "Thanks.");
                        }
                    }

                    isSuccess = true;
                }
            }catch(ServiceException sex){
                sex.printStackTrace();
                throw sex;
            } catch(EOFException eofex){
                eofex.printStackTrace();
            }
            catch(MalformedURLException mlex){
                mlex.printStackTrace();
                throw new MalformedURLException("ERROR_9996"+ "-" +"Invalid URL Request.");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (NullPointerException npe) {
                npe.printStackTrace();
            }
            catch(Exception ex){
                ex.printStackTrace();
                if (ErrorResponseChecker.isAtpOrQcError(ex.getMessage())){
                    throw ex;
                } else {
                    throw new Exception("ERROR_9999" + "."
                            + "\n"
                            + "Please try again."
                            + "\n"
                            + "If problem persist, may contact our support for further assistance."
                            + "\n"
                            + "Thanks.");
                }
            }
            return isSuccess;
        } catch (Throwable undeclared) {
            throw StockFormatter.sneakyThrow(undeclared);
        }
    }

    public static String decrypt(String binaryStr) {
        String decryptStr = null;
        try {
            byte[] bin = binaryStr.getBytes("ISO-8859-1");
            byte[] dcrpt = ByteCodec.decode(bin);
            decryptStr = new String(dcrpt, "ISO-8859-1");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return decryptStr;
    }

    public static boolean deleteFavoriteStock(Map<String, Object> params) throws Exception {
        URL url;
        String URLResponse = "";
        boolean isSuccess = false;
        boolean blnInByte = BrokerConfig.tradeOptions.isAesEncryption();
        byte[] userParamByte = null;
        String userName = null;

        if (blnInByte) {
            userParamByte = (byte[])params.get("USERPARAMINBYTE");
        }
        else {
            userName = (String)params.get("USERPARAM");
        }
        String senderCode = (String)params.get("SENDER_CODE");
        String favoriteID = (String)params.get("FAVORATE_ID");

        try{
            if(!BrokerConfig.tradeOptions.isAesEncryption()) {
                StringBuilder userBuff = new StringBuilder();
                userBuff.append("/");
                userBuff.append("[").append(userName).append("]Favorate?*=DelFavList");
                userBuff.append("|+=").append(senderCode);
                userBuff.append("|-=").append(favoriteID);
                url = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(),
                        BrokerConfig.tradeOptions.getAtpPort(), userBuff.toString());

                ReferenceData.debugLog("[AtpConnectUtil][deleteFavList]Url address: " + url.toString());
                byte[] URLResponseInByte = readUrlData(url);
                URLResponse = new String(URLResponseInByte, "ISO-8859-1");
                ReferenceData.debugLog("[AtpConnectUtil][deleteFavList]Server response: " + URLResponse);
                if (ErrorResponseChecker.isError401Atp(URLResponse) || ErrorResponseChecker.isError500Atp1116(URLResponse)) {
                    throw new ServiceException(URLResponse);
                } else if (ErrorResponseChecker.isAtpError(URLResponse)) {
                    throw new Exception(URLResponse);
                } else if (ErrorResponseChecker.isErrorLine(URLResponse)) {
                    throw new Exception("ERROR_9993" + "-"
                            + "Backend Process Return Fail.\nPlease try again.\n"
                            + "If problem persist, may contact our support for further assistance.\n"
                            + "Thanks.");
                }
                isSuccess = true;
            }
            else {
                byte[] byteKey = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
                char c1 = 2;
                String STX = Character.toString (c1);

                char c3 = 3;
                String ETX = Character.toString (c3);

                StringBuilder usrParamBuff = new StringBuilder();
                usrParamBuff.append("*=DelFavList");
                usrParamBuff.append("|+=").append(senderCode);
                usrParamBuff.append("|-=").append(favoriteID);

                byte[] encryptedData = usrParamBuff.toString().trim().getBytes("ISO-8859-1");
                byte[] encryptData = CryptoUtils.encryptAes(encryptedData, byteKey);

                String usrParamEncB64 = ByteCodec.encode(encryptData);

                StringBuilder finalUsrParamEncB64 = new StringBuilder();
                finalUsrParamEncB64.append("10|");
                finalUsrParamEncB64.append(STX); // STX
                finalUsrParamEncB64.append(ByteCodec.encode(userParamByte)); // User param in Base64.
                finalUsrParamEncB64.append("|");
                finalUsrParamEncB64.append(usrParamEncB64); // Encrypted parameters in Base64.
                finalUsrParamEncB64.append(ETX); // ETX
                finalUsrParamEncB64.append("E");

                String encoded2 = URLEncoder.encode(finalUsrParamEncB64.toString(), "ISO-8859-1");

                StringBuilder urlBuff = new StringBuilder();
                urlBuff.append("/[0]Favorate?"); // Static Value
                urlBuff.append(encoded2);
                url = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(),
                        BrokerConfig.tradeOptions.getAtpPort(), urlBuff.toString());

                ReferenceData.debugLog("[AtpConnectUtil][deleteFavList]Url address: " + url.toString());
                byte[] URLResponseInByte = readUrlData(url);

                URLResponse = new String(URLResponseInByte, "ISO-8859-1");
                ReferenceData.debugLog("[AtpConnectUtil][deleteFavList]response: " + URLResponse);

                StringBuilder findStartSB = new StringBuilder();
                findStartSB.append("10|");
                findStartSB.append(STX); // STX

                StringBuilder findEndSB = new StringBuilder();
                findEndSB.append(ETX); // ETX
                findEndSB.append("E");

                // Look up index for start of string and for end of string.
                int startIdx = 0;
                int endIdx = 0;
                try {
                    startIdx = URLResponse.indexOf(findStartSB.toString()) + findStartSB.toString().length();
                    endIdx = URLResponse.indexOf(findEndSB.toString());
                } catch (Exception exc) {
                    exc.printStackTrace();
                    startIdx = -1;
                    endIdx = -1;
                }

                // If start and end found, take this chunk only for decryption, and replace the encrypted part in "URLResponse".
                if (startIdx != -1 && endIdx != -1) {
                    String encB64String = URLResponse.substring(startIdx, endIdx);
                    byte[] encB64B = encB64String.getBytes("ISO-8859-1");
                    byte[] b64DecodedB = ByteCodec.decode(encB64B);
                    byte[] decryptData = CryptoUtils.decryptAes(b64DecodedB, byteKey);
                    String decrypted = new String(decryptData, "ISO-8859-1"); // Convert to string value from byte value.

                    // Keep any text before the start marker in front of the decrypted part.
                    if (URLResponse.indexOf(findStartSB.toString()) > 0) { // Means got text before the start block.
                        URLResponse = URLResponse.substring(0, URLResponse.indexOf(findStartSB.toString())) + decrypted;
                    }
                    else { // Nothing before the start block, use the decrypted text alone.
                        URLResponse = decrypted;
                    }
                }

                ReferenceData.debugLog("[AtpConnectUtil][deleteFavList]Server decrypted response: " + URLResponse);
                if (URLResponse != null) {
                    if (ErrorResponseChecker.isError401Atp(URLResponse) || ErrorResponseChecker.isError500Atp1116(URLResponse)) {
                        throw new ServiceException(URLResponse);
                    } else if (ErrorResponseChecker.isAtpError(URLResponse)) {
                        throw new Exception(URLResponse);
                    } else if (ErrorResponseChecker.isErrorLine(URLResponse)) {
                        throw new Exception("ERROR_9993" + "-"
                                + "Backend Process Return Fail.\nPlease try again.\n"
                                + "If problem persist, may contact our support for further assistance.\n"
                                + "Thanks.");
                    }
                }

                isSuccess = true;
            }
        }catch(ServiceException sex){
            sex.printStackTrace();
            throw sex;
        } catch(EOFException eofex){
            eofex.printStackTrace();
        }
        catch(MalformedURLException mlex){
            mlex.printStackTrace();
            throw new MalformedURLException("ERROR_9996"+ "-" +"Invalid URL Request.");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        catch(Exception ex){
            ex.printStackTrace();
            if (ErrorResponseChecker.isAtpOrQcError(ex.getMessage())){
                throw ex;
            } else {
                throw new Exception("ERROR_9999" + "."
                        + "\n"
                        + "Please try again."
                        + "\n"
                        + "If problem persist, may contact our support for further assistance."
                        + "\n"
                        + "Thanks.");
            }
        }
        return isSuccess;
    }

    private static final int delta = 0xF8;

	public static boolean deleteFavListStock( Map<String, Object> mapData )
	{
		try
		{
			String userParam = null;
			byte[] userParamInByte;

			if ( BrokerConfig.tradeOptions.isAesEncryption() )
				userParamInByte = ( byte[] ) mapData.get( "USERPARAMINBYTE" );
			else
			{
				userParam = ( String ) mapData.get( "USERPARAM" );
				userParamInByte = null;
			}
			final String senderCode = ( String ) mapData.get( "SENDER_CODE" );
			final String favoriteId = ( String ) mapData.get( "FAVORATE_ID" );
			final String symbolCode = ( String ) mapData.get( "SYMBOL_CODE" );
			String exchangeCode = ( String ) mapData.get( "EXCHANGE_CODE" );

			if ( exchangeCode.contains( "D" ) )
				exchangeCode = exchangeCode.substring( 0, 2 );

			try
			{
				if ( !BrokerConfig.tradeOptions.isAesEncryption() )
				{
					final String deleteUrlPath = "/[" + userParam + "]Favorate?*=DelFavListStk|+=" + senderCode
							+ "|-=" + favoriteId + "|1=" + symbolCode + "|2=" + exchangeCode;

					final URL url = new URL( getProtocol(),
											 BrokerConfig.tradeOptions.getAtpServer(),
											 BrokerConfig.tradeOptions.getAtpPort(),
											 deleteUrlPath );

					ReferenceData.debugLog( "[AtpConnectUtil][deleteFavListStock]Url address: " + url.toString() );

					final byte[] data = readUrlData( url );
					final String serverResponse = new String( data, "ISO-8859-1" );

					ReferenceData.debugLog( "[AtpConnectUtil][deleteFavListStock]Server response: " + serverResponse );

					if ( ErrorResponseChecker.isError401Atp( serverResponse ) || ErrorResponseChecker.isError500Atp1116( serverResponse ) )
						throw new ServiceException( serverResponse );

					if ( ErrorResponseChecker.isAtpError( serverResponse ) )
						throw new Exception( serverResponse );

					if ( ErrorResponseChecker.isErrorLine( serverResponse ) )
						throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );

					return true;
				}

				final byte[] hashedBrokerCode = CryptoUtils.sha256( BrokerConfig.getBrokerCode() );
				final byte[] encryptedInputParam = CryptoUtils.encryptAes( ( "*=DelFavListStk|+=" + senderCode + "|-=" + favoriteId
						+ "|1=" + symbolCode + "|2=" + exchangeCode ).trim().getBytes( "ISO-8859-1" ), hashedBrokerCode );

				final String stx = Character.toString( '\u0002' );
				final String etx = Character.toString( '\u0003' );

				// Encrypted request: user param and input param are wrapped between STX and ETX
				final String deleteUrlKey = URLEncoder.encode( "10|" + stx + ByteCodec.encode( userParamInByte ) + "|"
						+ ByteCodec.encode( encryptedInputParam ) + etx + "E", "ISO-8859-1" );

				final URL url = new URL( getProtocol(),
										 BrokerConfig.tradeOptions.getAtpServer(),
										 BrokerConfig.tradeOptions.getAtpPort(),
										 "/[0]Favorate?" + deleteUrlKey );

				ReferenceData.debugLog( "[AtpConnectUtil][deleteFavListStock]Url address: " + url.toString() );

				final byte[] data = readUrlData( url );
				String serverResponse = new String( data, "ISO-8859-1" );

				ReferenceData.debugLog( "[AtpConnectUtil][deleteFavListStock]response: " + serverResponse );

				final String dataIdentifier = "10|" + stx;
				final String endMarker = etx + "E";

				int startIndex = 0;
				int endIndex;
				try
				{
					startIndex = serverResponse.indexOf( dataIdentifier ) + dataIdentifier.length();
					endIndex = serverResponse.indexOf( endMarker );
				}
				catch( Exception e )
				{
					e.printStackTrace();
					endIndex = -1;
				}

				if ( startIndex != -1 && endIndex != -1 )
				{
					final byte[] responseDecrypted = CryptoUtils.decryptAes( ByteCodec.decode( serverResponse
							.substring( startIndex, endIndex ).getBytes( "ISO-8859-1" ) ), hashedBrokerCode );

					final String responseDecryptedStr = new String( responseDecrypted, "ISO-8859-1" );

					if ( serverResponse.indexOf( dataIdentifier ) > 0 )
						serverResponse = serverResponse.substring( 0, serverResponse.indexOf( dataIdentifier ) ) + responseDecryptedStr;
					else
						serverResponse = responseDecryptedStr;
				}

				ReferenceData.debugLog( "[AtpConnectUtil][deleteFavListStock]decrypted response: " + serverResponse );

				if ( serverResponse != null )
				{
					if ( ErrorResponseChecker.isError401Atp( serverResponse ) || ErrorResponseChecker.isError500Atp1116( serverResponse ) )
						throw new ServiceException( serverResponse );

					if ( ErrorResponseChecker.isAtpError( serverResponse ) )
						throw new Exception( serverResponse );

					if ( ErrorResponseChecker.isErrorLine( serverResponse ) )
						throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
				}

				return true;
			}
			catch( ServiceException e )
			{
				e.printStackTrace();
				throw e;
			}
			catch( EOFException e )
			{
				e.printStackTrace();
				return false;
			}
			catch( MalformedURLException e )
			{
				e.printStackTrace();
				throw new MalformedURLException( "ERROR_9996-Invalid URL Request." );
			}
			catch( UnsupportedEncodingException e )
			{
				e.printStackTrace();
				return false;
			}
			catch( IOException e )
			{
				e.printStackTrace();
				return false;
			}
			catch( NullPointerException e )
			{
				e.printStackTrace();
				return false;
			}
			catch( final Exception e )
			{
				e.printStackTrace();

				if ( ErrorResponseChecker.isAtpOrQcError( e.getMessage() ) )
					throw e;

				throw new Exception( "ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
			}
		}
		catch( Throwable e )
		{
			// the method declares no checked exceptions, so they are rethrown unchecked
			throw StockFormatter.sneakyThrow( e );
		}
	}
	
	public static String mixNibbles(final String aStringValue)
	{
		int len = aStringValue.length();
		String result = "";

		if (len > 0) 
		{
			int halflen = (len / 2) + (len % 2);
			for ( int i = 0; i < halflen; i++ )
			{
				final char baseChar = aStringValue.charAt(i);

				final char selectedChar;
				if ( ( halflen + i ) > ( len - 1 ) )
					selectedChar = '\0';
				else
					selectedChar = aStringValue.charAt( halflen + i );

				// high nibble of the first half joined with low nibble of the second half, and the reverse
				final int character1 = baseChar & 0xF0 | selectedChar & 0x0F;
				final int character2 = baseChar & 0x0F | selectedChar & 0xF0;

				result += (char) ( character1 ^ delta );
				result += (char) ( character2 ^ delta );
			}
		}
		return result;
	}

	public static String getAccountInfo( Map<String, Object> aMap ) throws Exception
	{
		final String adminKey  = (String) aMap.get( "ADMIN_KEY" );
		final String userName = (String) aMap.get( "USERNAME" );
		
		try
		{
			try
			{
				if ( !BrokerConfig.tradeOptions.isAesEncryption() )
				{
					final URL urlString = new URL( getProtocol(),
							 BrokerConfig.tradeOptions.getAtpServer(),
							 BrokerConfig.tradeOptions.getAtpPort(),
							 "/[" + adminKey + "]GetAccountInfo?.=" + userName );
					
					ReferenceData.debugLog("[AtpConnectUtil][getAccountInfo]Url address: " + urlString.toString());
					
					final byte[] urlData = readUrlData( urlString );
					final String serverResponse = new String( urlData, "ISO-8859-1" );
					
					ReferenceData.debugLog( "[AtpConnectUtil][getAccountInfo]Server response: " + serverResponse );
					
					if ( ErrorResponseChecker.isError401Atp( serverResponse ) || ErrorResponseChecker.isError500Atp1116( serverResponse ) )
						throw new ServiceException( serverResponse );
					
					if ( ErrorResponseChecker.isAtpError( serverResponse ) )
						throw new Exception( serverResponse );
					
					if ( ErrorResponseChecker.isErrorLine( serverResponse ) )
						throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
					
					return serverResponse;
				}
				return getHintInfo( aMap );
			}
			catch( ServiceException e )
			{
				e.printStackTrace();
				throw e;
			}
			catch( EOFException e )
			{
				e.printStackTrace();
			}
			catch( MalformedURLException e )
			{
				e.printStackTrace();
				throw new MalformedURLException( "ERROR_9996-Invalid URL Request." );
			}
			catch( UnsupportedEncodingException e )
			{
				e.printStackTrace();
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
			catch( NullPointerException e )
			{
				e.printStackTrace();
			}
			catch( final Exception e )
			{
				e.printStackTrace();
				
				if ( ErrorResponseChecker.isAtpOrQcError( e.getMessage() ) )
					throw e;
				
				throw new Exception( "ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
			}
			return null;
		}
		catch( Throwable e )
		{
			throw e;
		}
	}
	
	public static String getProtocol()
	{
		return ( BrokerConfig.tradeOptions.isAtpEnabledSSL() && BrokerConfig.isAlertEnabled ) ? "https" : "http";
	}
	
	public static String getClientBalance( Map<String, Object> map ) throws Exception
	{
		byte[] userParamInByte = null;
		String userParam = null;
		
		if ( BrokerConfig.tradeOptions.isAesEncryption() )
			userParamInByte = ( byte[] ) map.get( "USERPARAMINBYTE" );
		else
			userParam = ( String ) map.get( "USERPARAM" );
		
		final String senderCode = ( String ) map.get( "SENDER_CODE" );
		final String branchCode = ( String ) map.get( "BRANCH_CODE" );
		final String accountNo = ( String ) map.get( "ACCOUNT_NO" );
		final String exchangeCode = ( String ) map.get( "EXCHANGE_CODE" );
		final String brokerCode = ( String ) map.get( "BROKER_CODE" );
		
		final String inputParamTR = new StringBuffer().append( "'" )
								 .append( "=" )
								 .append( senderCode )
								 .append( "|-" )
								 .append( "=" )
								 .append( branchCode )
								 .append( "|" )
								 .append( "+" )
								 .append( "=" )
								 .append( accountNo )
								 .append( "|" )
								 .append( "." )
								 .append( "=" )
								 .append( exchangeCode )
								 .append( "|" )
								 .append( "," )
								 .append( "=" )
								 .append( brokerCode ).toString();
		
		try 
		{
			try
			{
				if ( !BrokerConfig.tradeOptions.isAesEncryption() )
				{
					final URL urlString = new URL( getProtocol(),
												 BrokerConfig.tradeOptions.getAtpServer(),
												 BrokerConfig.tradeOptions.getAtpPort(),
												 "/[" + userParam + "]GetClientBalance?" + inputParamTR );
					
					ReferenceData.debugLog("[AtpConnectUtil][GetClientBalance]Url address: " + urlString.toString());
					
					final byte[] urlData = readUrlData( urlString );
					final String serverResponse = new String( urlData, "ISO-8859-1" );
					
					ReferenceData.debugLog( "[AtpConnectUtil][GetClientBalance]Server response: " + serverResponse );
					
					return serverResponse;
				}
				
				final byte[] keyBytes = CryptoUtils.sha256( BrokerConfig.getBrokerCode() );
				
				ReferenceData.debugLog( "[AtpConnectUtil][GetClientBalance]InputParam: " + inputParamTR );
				
				final String inputParamEncrypted
					= ByteCodec.encode( CryptoUtils.encryptAes( inputParamTR
							.trim()
							.getBytes( "ISO-8859-1" ),
							keyBytes ) );
				
				final String userParamEncrypted
					= ByteCodec.encode( userParamInByte ); 
				
				final String stx = Character.toString( '\u0002' );
				final String etx = Character.toString( '\u0003' );
				
				// Encrypted request: user param and input param are wrapped between STX and ETX
				final String encodedRequest = 
					URLEncoder.encode( 
						"10|"
						+ stx
						+ userParamEncrypted
						+ "|"
						+ inputParamEncrypted
						+ etx
						+ "E",
						"ISO-8859-1" );
					
				final URL url = new URL( getProtocol(),
										 BrokerConfig.tradeOptions.getAtpServer(),
										 BrokerConfig.tradeOptions.getAtpPort(),
										 "/[0]GetClientBalance?" + encodedRequest );
				
				ReferenceData.debugLog( "[AtpConnectUtil][GetClientBalance]Url address: " + url.toString() );
				
				final byte[] urlData = readUrlData( url );
				String serverResponse = new String( urlData, "ISO-8859-1" );
				
				final String dataIdentifer = "10|" + stx;
				final String dataIdentifer2 = etx + "E";
				
				int startIndex = 0;
				int endIndex;
				try
				{
					startIndex = serverResponse.indexOf( dataIdentifer ) + dataIdentifer.length();
					endIndex = serverResponse.indexOf( dataIdentifer2 );
				}
				catch( Exception e )
				{
					e.printStackTrace();
					endIndex = -1;
				}
				
				if( startIndex != -1 && endIndex != -1 )
				{
					final String encryptedResponse = 				
						serverResponse.substring( startIndex, endIndex );

					byte[] data;
					try
					{
						data = ByteCodec.decode( encryptedResponse.getBytes( "ISO-8859-1" ) );
					}
					catch( IOException e )
					{
						e.printStackTrace();
						data = null;
					}
					
					final byte[] responseDecrypted =
						CryptoUtils.decryptAes( data, keyBytes );
				
					final String responseDecryptedStr
						= new String( responseDecrypted, "ISO-8859-1" );
					
					if( (serverResponse.indexOf( dataIdentifer )) > 0 )
						serverResponse = 
						serverResponse.substring( 0, (serverResponse.indexOf( dataIdentifer )) )
							+ responseDecryptedStr;
					else
						serverResponse = responseDecryptedStr;
				}
				
				ReferenceData.debugLog( "[AtpConnectUtil][GetClientBalance]Server response: " + serverResponse );
				
				if ( ErrorResponseChecker.isError401Atp( serverResponse ) || ErrorResponseChecker.isError500Atp1116( serverResponse ) )
					throw new ServiceException( serverResponse );
				
				if ( ErrorResponseChecker.isAtpError( serverResponse ) )
					throw new Exception( serverResponse );
				
				if ( ErrorResponseChecker.isErrorLine( serverResponse ) )
					throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
				
				return serverResponse;
			}
			catch( EOFException e )
			{
				e.printStackTrace();
				return null;
			}
			catch( MalformedURLException e )
			{
				e.printStackTrace();
				throw new MalformedURLException( "ERROR_9996-Invalid URL Request." );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				return null;
			}
			catch( NullPointerException e )
			{
				e.printStackTrace();
				return null;
			}
			catch( final Exception e )
			{
				e.printStackTrace();
				
				if ( ErrorResponseChecker.isAtpOrQcError( e.getMessage() ) )
					throw e;
				
				throw new Exception( "ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
			}
		} 
		catch (final Throwable e) 
		{
			throw e;
		}
	}

	public static String getFavListInfo(Map<String, Object> parameters) 
	{
		try
		{
			String errorMsg = "ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.";
			String reqParam = null;
			byte[] reqParamInBytes = null;
			
			if(BrokerConfig.tradeOptions.isAesEncryption() )
				reqParamInBytes = (byte[]) parameters.get("USERPARAMINBYTE");
			else
				reqParam = (String) parameters.get("USERPARAM");
			String senderCode = (String) parameters.get("SENDER_CODE");
			
			String urlStr;
			URL url = null;
			String responseStr = "";
			String processedResponseStr = "";
			String searchStr1 = "";
			String searchStr2 = "";
			int start = -1;
			int end = -1;
			byte[] encryptedConnMsg = null;
			
			try
			{
				if(!BrokerConfig.tradeOptions.isAesEncryption() )
					urlStr = "/[" + reqParam + "]Favorate?*=GetFavListInfo|+=" + senderCode + "|,=1";
				else
				{
					byte[] SHA = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
					byte[] encryptInfo = ("*=GetFavListInfo|+=" + senderCode + "|,=1").trim().getBytes("ISO-8859-1");
					encryptedConnMsg = CryptoUtils.encryptAes(encryptInfo, SHA);
					String stx = Character.toString((char)2);			//stx is (char)2
					String etx = Character.toString((char)3);			//etx is (char)3
					String l_version = "10";
					String encryptedConnMsgInB64 = ByteCodec.encode(encryptedConnMsg);		
					String ub64requestStr=URLEncoder.encode(l_version+"|"+stx+ByteCodec.encode(reqParamInBytes)+"|"+encryptedConnMsgInB64+etx+"E", "ISO-8859-1");

					url = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), "/[0]Favorate?" + ub64requestStr);
					ReferenceData.debugLog("[AtpConnectUtil][getFavListInfo]Url address: "+url.toString());
					
					responseStr = new String(readUrlData(url), "ISO-8859-1");
					ReferenceData.debugLog("[AtpConnectUtil][getFavListInfo]response: "+ responseStr);
					
					// the encrypted payload sits between "10|"+stx and etx+"E"
					searchStr1 = l_version+"|"+stx;
					searchStr2 = etx+"E";
					
					try
					{
						start = responseStr.indexOf(searchStr1);
						start += searchStr1.length();
						end = responseStr.indexOf(searchStr2);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					if(start != -1 && end != -1)
					{
						byte[] encryptedByte_raw = ByteCodec.decode(responseStr.substring(start, end).getBytes("ISO-8859-1"));
						byte[] decryptedByte = CryptoUtils.decryptAes(encryptedByte_raw, SHA);
						processedResponseStr = new String(decryptedByte, "ISO-8859-1");
						
						if(responseStr.indexOf(searchStr1) > 0)
							responseStr = responseStr.substring(0, responseStr.indexOf(searchStr1)) + processedResponseStr;
						else
							responseStr = processedResponseStr;
					}
					
					ReferenceData.debugLog("[AtpConnectUtil][getFavListInfo]Server decrypted response: "+ responseStr);
					
					if( ErrorResponseChecker.isError401Atp(responseStr) || ErrorResponseChecker.isError500Atp1116(responseStr)) 
						throw new ServiceException(responseStr);
					
					if( ErrorResponseChecker.isAtpError(responseStr) )
						throw new Exception(responseStr);

					if( ErrorResponseChecker.isErrorLine(responseStr) )
						throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
					
					return responseStr;
				}
					
				url = new URL(getProtocol(),
						BrokerConfig.tradeOptions.getAtpServer(),
						BrokerConfig.tradeOptions.getAtpPort(),
						urlStr);
				ReferenceData.debugLog("[AtpConnectUtil][getFavListInfo]Url address: "+url.toString());
				
				responseStr = new String(readUrlData(url), "ISO-8859-1");
				ReferenceData.debugLog("[AtpConnectUtil][getFavListInfo]Server response: "+ responseStr);
				
				if( ErrorResponseChecker.isError401Atp(responseStr) || ErrorResponseChecker.isError500Atp1116(responseStr))
					throw new ServiceException( responseStr );

				if( ErrorResponseChecker.isAtpError(responseStr) )
					throw new Exception( responseStr );

				if( ErrorResponseChecker.isErrorLine(responseStr) )
					throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
			}
			catch ( ServiceException se )
			{
				se.printStackTrace();
				throw se;
			}
			catch (EOFException eof)
			{
				eof.printStackTrace();
				return null;
			}
			catch ( MalformedURLException mex )
			{
				mex.printStackTrace();
				throw (new MalformedURLException("ERROR_9996-Invalid URL Request."));
			}
			catch ( UnsupportedEncodingException ex )
			{
				ex.printStackTrace();
				return null;
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				return null;
			}
			catch ( NullPointerException ne )
			{
				ne.printStackTrace();
				return null;
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
				if( ErrorResponseChecker.isAtpOrQcError(ex.getMessage()) )
					throw ( ex );
				else
					throw (new Exception(errorMsg));
			}
			
			return responseStr;
		}
		catch (Throwable undeclared)
		{
			throw StockFormatter.sneakyThrow(undeclared);
		}
	}
								
	public static String getFavListStockCode(Map<String, Object> parameters) 
	{
		try
		{
			String errorMsg = "ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.";
			String reqParam = null;
			byte[] reqParamInBytes = null;
			if(BrokerConfig.tradeOptions.isAesEncryption() )
				reqParamInBytes = (byte[]) parameters.get("USERPARAMINBYTE");
			else
				reqParam = (String) parameters.get("USERPARAM");
			String senderCode = (String) parameters.get("SENDER_CODE");
			String favorateId = (String) parameters.get("FAVORATE_ID");
			
			String urlStr;
			URL url = null;
			String responseStr = "";
			String processedResponseStr = "";
			String searchStr1 = "";
			String searchStr2 = "";
			int start = -1;
			int end = -1;
			byte[] encryptedConnMsg = null;
			
			try
			{
				if(!BrokerConfig.tradeOptions.isAesEncryption() )
					urlStr = "/["+ reqParam+"]Favorate?*=GetFavListStkCodeCache|+=" + senderCode  + "|-=" + favorateId;
				else
				{
					byte[] SHA = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
					String connString = ("*=GetFavListStkCodeCache|+=" + senderCode  + "|-=" + favorateId);
					byte[] encryptInfo = (connString).trim().getBytes("ISO-8859-1");
					encryptedConnMsg = CryptoUtils.encryptAes(encryptInfo, SHA);
					
					String stx = Character.toString((char)2);			//stx is (char)2
					String etx = Character.toString((char)3);			//etx is (char)3
					String l_version = "10";
					String encryptedConnMsgInB64 = ByteCodec.encode(encryptedConnMsg);
					String ub64requestStr=URLEncoder.encode(l_version+"|"+stx+ByteCodec.encode(reqParamInBytes)+"|"
							+encryptedConnMsgInB64+etx+"E", "ISO-8859-1");

					url = new URL(getProtocol(),
							BrokerConfig.tradeOptions.getAtpServer(),
							BrokerConfig.tradeOptions.getAtpPort(),
							"/[0]Favorate?" + ub64requestStr);
					ReferenceData.debugLog("[AtpConnectUtil][getFavListStockCode]Url address: "+url.toString());
					
					responseStr = new String(readUrlData(url), "ISO-8859-1");
					
					if( ErrorResponseChecker.isError401Atp(responseStr) || ErrorResponseChecker.isError500Atp1116(responseStr))
						throw new ServiceException( responseStr );
		
					if( ErrorResponseChecker.isAtpError(responseStr) )
						throw new Exception( responseStr );
		
					if( ErrorResponseChecker.isErrorLine(responseStr) )
						throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
					
					// the encrypted payload sits between "10|"+stx and etx+"E"
					searchStr1 = l_version+"|"+stx;
					searchStr2 = etx+"E";
					
					try
					{
						start = responseStr.indexOf(searchStr1);
						start += searchStr1.length();
						end = responseStr.indexOf(searchStr2);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					if(start != -1 && end != -1)
					{
						byte[] encryptedByte_raw = ByteCodec.decode(responseStr.substring(start, end).getBytes("ISO-8859-1"));
						byte[] decryptedByte = CryptoUtils.decryptAes(encryptedByte_raw, SHA);
						processedResponseStr = new String(decryptedByte, "ISO-8859-1");
						
						if(responseStr.indexOf(searchStr1) > 0)
							responseStr = responseStr.substring(0, responseStr.indexOf(searchStr1)) + processedResponseStr;
						else
							responseStr = processedResponseStr;
					}
					
					ReferenceData.debugLog("[AtpConnectUtil][getFavListStockCode]Server response: "+ responseStr);
					
					if( ErrorResponseChecker.isError401Atp(responseStr) || ErrorResponseChecker.isError500Atp1116(responseStr))
						throw new ServiceException( responseStr );
		
					if( ErrorResponseChecker.isAtpError(responseStr) )
						throw new Exception( responseStr );
		
					if( ErrorResponseChecker.isErrorLine(responseStr) )
						throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
					
					return responseStr;
				}
					
				url = new URL(getProtocol(),
						BrokerConfig.tradeOptions.getAtpServer(),
						BrokerConfig.tradeOptions.getAtpPort(),
						urlStr);
				ReferenceData.debugLog("[AtpConnectUtil][getFavListStockCode]Url address: "+url.toString());
				
				responseStr = new String(readUrlData(url), "ISO-8859-1");
				
				if( ErrorResponseChecker.isError401Atp(responseStr) || ErrorResponseChecker.isError500Atp1116(responseStr))
					throw new ServiceException( responseStr );

				if( ErrorResponseChecker.isAtpError(responseStr) )
					throw new Exception( responseStr );

				if( ErrorResponseChecker.isErrorLine(responseStr) )
					throw new Exception( "ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks." );
			}
			catch (ServiceException se)
			{
				se.printStackTrace();
				throw se;
			}
			catch (EOFException eof)
			{
				eof.printStackTrace();
				return null;
			}
			catch ( MalformedURLException mex )
			{
				mex.printStackTrace();
				throw (new MalformedURLException("ERROR_9996-Invalid URL Request."));
			}
			catch ( UnsupportedEncodingException uex )
			{
				uex.printStackTrace();
				return null;
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				return null;
			}
			catch ( NullPointerException ne )
			{
				ne.printStackTrace();
				return null;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				if( ErrorResponseChecker.isAtpOrQcError(ex.getMessage()) )
					throw ( ex );
				else
					throw (new Exception(errorMsg));
			}
			
			return responseStr;
		}
		catch (Throwable undeclared)
		{
			throw StockFormatter.sneakyThrow(undeclared);
		}
	}

	// Requests to the ATP server, sent either plain or encrypted depending on the app preferences.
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
			if(!BrokerConfig.tradeOptions.isAesEncryption()){
				// Plain mode puts the admin key in the path brackets and queries by username
				// (".=") when one is given, otherwise by sender code ("+=").
				String urlLink = "/["+atpKey+"]GetHintInfo?"+(strType==null?"+=":".=")+(strType==null?strCode:strType);
				URL getHintInfoUrl = new URL(getProtocol(),BrokerConfig.tradeOptions.getAtpServer(),BrokerConfig.tradeOptions.getAtpPort(), urlLink);
				ReferenceData.debugLog("[AtpConnectUtil][getHintInfo]Url address: "+getHintInfoUrl.toString());
				resp = new String(readUrlData(getHintInfoUrl),"ISO-8859-1");
				ReferenceData.debugLog("[AtpConnectUtil][getHintInfo]Response: "+resp);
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
				encryptedInputRequest = ByteCodec.encode(encryptedData);
				encodedUserParamString = ByteCodec.encode(userParamBytes);
				
				// Frame layout: "10|", STX, encoded session bytes, "|", encrypted request, ETX,
				// "E"; the whole frame is URL-encoded as one query string.
				inputRequest = URLEncoder.encode("10|" + STX + encodedUserParamString + "|" + encryptedInputRequest + ETX + "E","ISO-8859-1");
				
				URL gethintinfoRequestUrl = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(),BrokerConfig.tradeOptions.getAtpPort(),"/[0]GetHintInfo?" + inputRequest);
				ReferenceData.debugLog("[AtpConnectUtil][getHintInfo]Url address: "+ gethintinfoRequestUrl.toString());
				String gethintinfoData = new String(readUrlData(gethintinfoRequestUrl),"ISO-8859-1");
				ReferenceData.debugLog("[AtpConnectUtil][getHintInfo]response: "+ gethintinfoData);
				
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
				ReferenceData.debugLog("[AtpConnectUtil][GetHintInfo]Server decrypted response: "+resp);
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
		
		if(BrokerConfig.tradeOptions.isAesEncryption()){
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
			if(!BrokerConfig.tradeOptions.isAesEncryption()){
				String urlLink = "/["+userParam+"]GetMarginAlert?"+salesCode;
				URL getMarginAlertUrl = new URL(getProtocol(),BrokerConfig.tradeOptions.getAtpServer(),BrokerConfig.tradeOptions.getAtpPort(), urlLink);
				ReferenceData.debugLog("[AtpConnectUtil][GetMarginAlert]Url address: "+getMarginAlertUrl.toString());
				
				response = new String(readUrlData(getMarginAlertUrl),"ISO-8859-1");
				ReferenceData.debugLog("[AtpConnectUtil][GetMarginAlert]Server response: "+response);
				return response;
			}
			
			/* Encrypted */
			ahashedKeyInByte = CryptoUtils.sha256(BrokerConfig.getBrokerCode());
			encodedInputRequest = (salesCode.trim()).getBytes("ISO-8859-1");

			ReferenceData.debugLog("[AtpConnectUtil][GetMarginAlert]InputParam: "+salesCode);

			encryptedData = CryptoUtils.encryptAes(encodedInputRequest, ahashedKeyInByte);
			encryptedInputRequest = ByteCodec.encode(encryptedData);
			encodedUserParamString = ByteCodec.encode(userParamInByte);

			final String STX = Character.toString((char) 2); 
			final String ETX = Character.toString((char) 3); 

			inputRequest = "10|" + STX + encodedUserParamString + "|" + encryptedInputRequest + ETX + 'E';

			inputRequest = URLEncoder.encode(inputRequest,"ISO-8859-1");

			URL getMarginAlertUrl = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(),BrokerConfig.tradeOptions.getAtpPort(),"/[0]GetMarginAlert?" + inputRequest);
			ReferenceData.debugLog("[AtpConnectUtil][GetMarginAlert]Url address: "+ getMarginAlertUrl.toString());
			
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

			ReferenceData.debugLog("[AtpConnectUtil][GetMarginAlert]Server response: "+output);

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

    public static String getOAuthAccessToken(Map<String, Object> objS) throws Exception {
        byte[] userParamBytes = null;
        String userParamStr = null;
        if (BrokerConfig.tradeOptions.isAesEncryption()) {
            userParamBytes = (byte[]) objS.get("USERPARAMINBYTE");
        } else {
            userParamStr = (String) objS.get("USERPARAM");
        }

        String senderCode = (String) objS.get("SENDER_CODE");

        String responseStr = "";

        try {
            if (BrokerConfig.tradeOptions.isAesEncryption()) {
                String temp = BrokerConfig.getBrokerCode();
                byte[] tempbyte = CryptoUtils.sha256(temp);

                String output = "";

                String inputParam = "'=" + senderCode;

                ReferenceData.debugLog("[AtpConnectUtil][GetOAuthAccessToken]InputParam: " + inputParam);

                byte[] encrypted = CryptoUtils.encryptAes(inputParam.trim().getBytes("ISO-8859-1"), tempbyte);
                output = (ByteCodec.encode((byte[]) encrypted));

                String userParam2 = ByteCodec.encode(userParamBytes);

                String stx = Character.toString((char) 2);
                String etx = Character.toString((char) 3);

                // Payload framed as "10|" STX userParam "|" data ETX "E"
                String dataToSend = "10|" + stx + userParam2 + "|" + output + etx + "E";
                dataToSend = URLEncoder.encode(dataToSend, "ISO-8859-1");

                URL url = new URL(getProtocol(),
                        BrokerConfig.tradeOptions.getAtpServer(),
                        BrokerConfig.tradeOptions.getAtpPort(),
                        "/[0]GetOAuthAccessToken?" + dataToSend);
                ReferenceData.debugLog("[AtpConnectUtil][GetOAuthAccessToken]Url address: " + url.toString());

                responseStr = new String(readUrlData(url), "ISO-8859-1");

                StringBuilder startingString = new StringBuilder();
                startingString.append("10|").append(stx);

                StringBuilder endingString = new StringBuilder();
                endingString.append(etx).append("E");

                int startIndex = 0;
                int endIndex = 0;

                try {
                    startIndex = responseStr.indexOf(startingString.toString()) + startingString.toString().length();
                    endIndex = responseStr.indexOf(endingString.toString());
                } catch (Exception initIndexEx) {
                    initIndexEx.printStackTrace();
                    startIndex = -1;
                    endIndex = -1;
                }

                byte[] decodebyte = null;

                if (startIndex != -1 && endIndex != -1) {
                    String strSub = "";
                    strSub = responseStr.substring(startIndex, endIndex);

                    try {
                        decodebyte = ByteCodec.decode(strSub.getBytes("ISO-8859-1"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    byte[] decrypted = CryptoUtils.decryptAes(decodebyte, tempbyte);
                    String newResponse = new String(decrypted, "ISO-8859-1");
                    if (responseStr.indexOf(startingString.toString()) > 0) {
                        responseStr = responseStr.substring(0, responseStr.indexOf(startingString.toString())) + newResponse;
                    } else {
                        responseStr = newResponse;
                    }
                }
            } else {
                String inputParam = "'=" + senderCode;

                URL url = new URL(getProtocol(),
                        BrokerConfig.tradeOptions.getAtpServer(),
                        BrokerConfig.tradeOptions.getAtpPort(),
                        "/[" + userParamStr + "]GetOAuthAccessToken?" + inputParam);
                ReferenceData.debugLog("[AtpConnectUtil][GetOAuthAccessToken]Url address: " + url.toString());

                responseStr = new String(readUrlData(url), "ISO-8859-1");
                ReferenceData.debugLog("[AtpConnectUtil][GetOAuthAccessToken]Server response length: " + responseStr.length());
                return responseStr;
            }

            ReferenceData.debugLog("[AtpConnectUtil][GetOAuthAccessToken]Server response length: " + responseStr.length());

            if (ErrorResponseChecker.isError401Atp(responseStr) || ErrorResponseChecker.isError500Atp1116(responseStr)) {
                throw new ServiceException(responseStr);
            } else if (ErrorResponseChecker.isAtpError(responseStr)) {
                throw new Exception(responseStr);
            } else if (ErrorResponseChecker.isErrorLine(responseStr)) {
                throw new Exception("ERROR_9993-Backend Process Return Fail.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
            }

        } catch (EOFException eo) {
            eo.printStackTrace();
            return null;
        } catch (MalformedURLException mu) {
            mu.printStackTrace();
            throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
        } catch (IOException i) {
            i.printStackTrace();
            return null;
        } catch (NullPointerException np) {
            np.printStackTrace();
            return null;
        } catch (Exception ee) {
            ee.printStackTrace();
            if (ErrorResponseChecker.isAtpOrQcError(ee.getMessage())) {
                throw ee;
            } else {
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
            }
        }
        return responseStr;
    }

    public static String validateOtp(Map<String, Object> objS) throws Exception {
        byte[] userParamBytes = null;
        String userParamStr = null;
        if (BrokerConfig.tradeOptions.isAesEncryption()) {
            userParamBytes = (byte[]) objS.get("USERPARAMINBYTE");
        } else {
            userParamStr = (String) objS.get("USERPARAM");
        }

        String clientCode = (String) objS.get("CLIENT_CODE");
        String deviceId = (String) objS.get("DEVICEID");
        String otpValue = objS.get("OTPVALUE").toString();
        String device2FA = (String) objS.get("DEVICE_TYPE_2FA");
        String isTriggerSms = (String) objS.get("IS_TRIGGER_SMS");
        String challengeCode2FA = (String) objS.get("CHALLENGE_CODE_2FA");

        String responseStr = "";

        try {

            if (BrokerConfig.tradeOptions.isAesEncryption()) {
                String temp = BrokerConfig.getBrokerCode();
                byte[] tempbyte = CryptoUtils.sha256(temp);

                String output = "";

                String inputParam = "'=" + clientCode + "|+=" + deviceId + "|,=" + otpValue;
                if (device2FA != null) {
                    inputParam = inputParam + "|1=" + device2FA;
                    if (device2FA.equals("0103")) {
                        inputParam = inputParam + "|2=" + isTriggerSms;

                        if (isTriggerSms != null && isTriggerSms.equalsIgnoreCase("N")) {
                            inputParam = inputParam + "|4=" + challengeCode2FA;
                        }
                    }
                }

                ReferenceData.debugLog("[AtpConnectUtil][ValidateOTP]InputParam: " + inputParam.replace("|,=" + otpValue, "|,=***"));

                byte[] encrypted = CryptoUtils.encryptAes(inputParam.trim().getBytes("ISO-8859-1"), tempbyte);
                output = (ByteCodec.encode((byte[]) encrypted));

                String userParam2 = ByteCodec.encode(userParamBytes);

                String stx = Character.toString((char) 2);
                String etx = Character.toString((char) 3);

                // Payload framed as "10|" STX userParam "|" data ETX "E"
                String dataToSend = "10|" + stx + userParam2 + "|" + output + etx + "E";
                dataToSend = URLEncoder.encode(dataToSend, "ISO-8859-1");

                URL url = new URL(getProtocol(),
                        BrokerConfig.tradeOptions.getAtpServer(),
                        BrokerConfig.tradeOptions.getAtpPort(),
                        "/[0]ValidateOTP?" + dataToSend);
                ReferenceData.debugLog("[AtpConnectUtil][ValidateOTP]Url address: " + url.toString());

                responseStr = new String(readUrlData(url), "ISO-8859-1");

                StringBuilder startingString = new StringBuilder();
                startingString.append("10|").append(stx);

                StringBuilder endingString = new StringBuilder();
                endingString.append(etx).append("E");

                int startIndex = 0;
                int endIndex = 0;

                try {
                    startIndex = responseStr.indexOf(startingString.toString()) + startingString.toString().length();
                    endIndex = responseStr.indexOf(endingString.toString());
                } catch (Exception initIndexEx) {
                    initIndexEx.printStackTrace();
                    startIndex = -1;
                    endIndex = -1;
                }

                byte[] decodebyte = null;

                if (startIndex != -1 && endIndex != -1) {
                    String strSub = "";
                    strSub = responseStr.substring(startIndex, endIndex);

                    try {
                        decodebyte = ByteCodec.decode(strSub.getBytes("ISO-8859-1"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    byte[] decrypted = CryptoUtils.decryptAes(decodebyte, tempbyte);
                    String newResponse = new String(decrypted, "ISO-8859-1");
                    if (responseStr.indexOf(startingString.toString()) > 0) {
                        responseStr = responseStr.substring(0, responseStr.indexOf(startingString.toString())) + newResponse;
                    } else {
                        responseStr = newResponse;
                    }
                }

            } else {
                String inputParam = "'=" + clientCode + "|+=" + deviceId + "|,=" + otpValue;
                if (device2FA != null) {
                    inputParam = inputParam + "|1=" + device2FA;
                    if (device2FA.equals("0103")) {
                        inputParam = inputParam + "|2=" + isTriggerSms;

                        if (isTriggerSms != null && isTriggerSms.equalsIgnoreCase("N")) {
                            inputParam = inputParam + "|4=" + challengeCode2FA;
                        }
                    }
                }
                ReferenceData.debugLog("[AtpConnectUtil][ValidateOTP]urlAddress: " + inputParam.replace("|,=" + otpValue, "|,=***"));

                URL url = new URL(getProtocol(),
                        BrokerConfig.tradeOptions.getAtpServer(),
                        BrokerConfig.tradeOptions.getAtpPort(),
                        "/[" + userParamStr + "]ValidateOTP?" + inputParam);
                ReferenceData.debugLog("[AtpConnectUtil][ValidateOTP]Url address: " + url.getPath());

                responseStr = new String(readUrlData(url), "ISO-8859-1");
                ReferenceData.debugLog("[AtpConnectUtil][ValidateOTP]Server response: " + responseStr);
                return responseStr;
            }

            ReferenceData.debugLog("[AtpConnectUtil][ValidateOTP]Server response: " + responseStr);

            if (ErrorResponseChecker.isError401Atp(responseStr) || ErrorResponseChecker.isError500Atp1116(responseStr)) {
                throw new ServiceException(responseStr);
            } else if (ErrorResponseChecker.isAtpError(responseStr)) {
                throw new Exception(responseStr);
            } else if (ErrorResponseChecker.isErrorLine(responseStr)) {
                throw new Exception("ERROR_9993-Backend Process Return Fail.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
            }

        } catch (EOFException eo) {
            eo.printStackTrace();
            return null;
        } catch (MalformedURLException mu) {
            mu.printStackTrace();
            throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
        } catch (IOException i) {
            i.printStackTrace();
            return null;
        } catch (NullPointerException np) {
            np.printStackTrace();
            return null;
        } catch (Exception ee) {
            ee.printStackTrace();
            if (ErrorResponseChecker.isAtpOrQcError(ee.getMessage())) {
                throw ee;
            } else {
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
            }
        }
        return responseStr;
    }

    public static byte[] readUrlData(URL url) throws IOException, ServiceException {
        try {
            HttpURLConnection con = null;
            InputStream in = null;
            try {
                // Build.VERSION.SDK is a string and is parsed here. Connection reuse is switched
                // off below API level 8.
                if (Integer.parseInt(Build.VERSION.SDK) < 8)
                    System.setProperty("http.keepAlive", "false");
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");

                con.setConnectTimeout(8000);
                int responseCode = 0;
                // If the status cannot be read, responseCode stays 0 and the else branch calls
                // getInputStream. The same failure then reaches the IOException handler below.
                try {
                    responseCode = con.getResponseCode();
                    ReferenceData.debugLog("readUrlData - response code: " + responseCode);
                }
                catch(SocketTimeoutException e) {
                    // A timeout and a refused connection each bump their own counter, and the
                    // count is logged each time.
                    BrokerConfig.minPriceIndex++;
                    ReferenceData.debugLog("Catching socket time out from readUrlData=" + BrokerConfig.minPriceIndex);
                    e.printStackTrace();
                }
                catch(ConnectException e) {
                    BrokerConfig.maxPriceIndex++;
                    ReferenceData.debugLog("Catching connection exception from readUrlData=" + BrokerConfig.maxPriceIndex);
                    e.printStackTrace();
                }
                catch(IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                // HttpURLConnection's getInputStream throws for error statuses, so for these codes
                // the server's error body is read from getErrorStream and returned to the caller
                // as data instead of raising. If getErrorStream gives null, the read below fails
                // and surfaces as ERROR_9995.
                if (responseCode==502 || responseCode==500 || responseCode == 509 || responseCode == 513 || responseCode == 510) {
                    try {
                        in = con.getInputStream();
                    }
                    catch(Exception e) {
                        in = con.getErrorStream();
                    }
                }
                else {
                    in = con.getInputStream();
                }
                byte[] ret = null;
                // For a ByteArrayInputStream, available() is the whole remaining length, so one
                // read fills the array.
                if(in instanceof ByteArrayInputStream) {
                    int bytesAvailable = in.available();
                    ret = new byte[bytesAvailable];
                    in.read(ret, 0, bytesAvailable);
                }
                else {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    final int BUFF_SIZE = 1024;
                    byte[] buff = new byte[BUFF_SIZE];
                    // Other streams are drained in 1024-byte chunks until read returns -1. An
                    // empty body gives a zero-length array.
                    while(true) {
                        int bytesRead = in.read(buff, 0, BUFF_SIZE);
                        if(bytesRead==-1)
                            break;
                        bout.write(buff, 0, bytesRead);
                    }
                    ret = bout.toByteArray();
                }

                return ret;
            }
            catch (EOFException eofe) {
                eofe.printStackTrace();
                throw new EOFException("ERROR_9997-Fail To Retrieve Data.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                if(ErrorResponseChecker.isAuthChallengeNull(ioe.getMessage())) {
                    throw new ServiceException("Session is Expired");
                }
                throw new IOException("Network/Server Not Reachable. Please check your network connection and try again!\nIf problem persist, may contact our support for further assistance.\nThanks. (9998)");
            }
            catch (NullPointerException ne) {
                ne.printStackTrace();
                throw new NullPointerException("ERROR_9995-Fail To Retrieve Data.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
            }
            catch(Exception e) {
                e.printStackTrace();
                // Messages the checker recognises are rethrown unchanged so the caller can show
                // the server's text. All others are replaced with the generic ERROR_9999.
                if(!ErrorResponseChecker.isAtpOrQcError(e.getMessage())) {
                    throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                }
                throw e;
            }
            catch(Throwable tr) {
                // Errors that are not Exceptions are wrapped so callers only deal with
                // ServiceException.
                tr.printStackTrace();
                throw new ServiceException(tr.getMessage());
            }
            finally {
                // This runs on both the return and throw paths. The stream is closed before the
                // connection is released.
                if(in!=null) in.close();
                if(con!=null) con.disconnect();
            }
        }
        catch (Throwable undeclared) {
            // passes the other checked exceptions on although this method declares only these two
            throw StockFormatter.sneakyThrow(undeclared);
        }
    }

    /**
     * Posts a form body and returns the raw response bytes, with the same error mapping as
     * readUrlData.
     */
    public static byte[] postUrlData(URL url, String request, String userParams) throws Exception {
        HttpURLConnection con = null;
        InputStream in = null;
        try {
            if (Integer.parseInt(Build.VERSION.SDK) < 8)
                System.setProperty("http.keepAlive", "false");
            // Only request is URL-encoded; userParams is appended as given, so the caller must
            // encode it. URLEncoder.encode(String) uses the platform default charset.
            String rpc = "Request=" + URLEncoder.encode(request) + "&UserParams=" + userParams;
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The character count is used as the byte count. This holds only while every character
            // maps to one ISO-8859-1 byte, as written below. For example, "Request=a&UserParams=b"
            // is 22 characters and 22 bytes.
            con.setRequestProperty("Content-Length", Integer.toString(rpc.length()));
            con.setUseCaches(false);

            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");

            con.setConnectTimeout(8000);

            // The body must be written and closed before getResponseCode, which sends the request
            // and waits for the reply.
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(rpc.getBytes("ISO-8859-1"));
            wr.flush();
            wr.close();
            int responseCode = 0;
            try{
                responseCode = con.getResponseCode();
            }
            catch(IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            // Unlike GET, only 500 and 502 fall back to the error stream here.
            if (responseCode==502 || responseCode==500) {
                try {
                    in = con.getInputStream();
                }
                catch(Exception e) {
                    in = con.getErrorStream();
                }
            }
            else {
                in = con.getInputStream();
            }
            byte[] ret = null;
            
            // only a normal response falls back to the status message when there is no body stream
            if(in==null && responseCode!=502 && responseCode!=500) {
                // The status text is encoded with the platform default charset.
                ret = con.getResponseMessage().getBytes();
            }
            else if(in instanceof ByteArrayInputStream) {
                int bytesAvailable = in.available();
                ret = new byte[bytesAvailable];
                in.read(ret, 0, bytesAvailable);
            }
            else {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                final int BUFF_SIZE = 1024;
                byte[] buff = new byte[BUFF_SIZE];
                while(true) {
                    int bytesRead = in.read(buff, 0, BUFF_SIZE);
                    if(bytesRead==-1)
                        break;
                    bout.write(buff, 0, bytesRead);
                }
                ret = bout.toByteArray();
            }

            return ret;
        }
        catch (EOFException eofe) {
            eofe.printStackTrace();
            throw new EOFException("ERROR_9997-Fail To Retrieve Data.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            if(ErrorResponseChecker.isAuthChallengeNull(ioe.getMessage())) {
                throw new ServiceException("Session is Expired");
            }
            throw new IOException("Network/Server Not Reachable. Please check your network connection and try again!\nIf problem persist, may contact our support for further assistance.\nThanks. (9998)");
        }
        catch (NullPointerException ne) {
            ne.printStackTrace();
            throw new NullPointerException("ERROR_9995-Fail To Retrieve Data.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
        }
        catch(Exception e) {
            e.printStackTrace();
            if(!ErrorResponseChecker.isAtpOrQcError(e.getMessage())) {
                throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
            }
            throw e;
        }
        catch(Throwable tr) {
            tr.printStackTrace();
            throw new ServiceException(tr.getMessage());
        }
        finally {
            if(in!=null) in.close();
            if(con!=null) con.disconnect();
        }
    }

    public static String fetchTradeClient(Map<String, Object> ap)
    throws Exception {
		String userParam = "";
		byte[] userParamInByte = null;
		if(BrokerConfig.tradeOptions.isAesEncryption()){
			userParamInByte = (byte[]) ap.get("USERPARAMINBYTE");	
		}
		else{
			userParam = (String) ap.get("USERPARAM");	
		}
		String senderCode = (String) ap.get("SENDER_CODE");
    	try {    		
    		String request = "";
    		String response = null;
    		if(!BrokerConfig.tradeOptions.isAesEncryption()){
    			request = "/[" + userParam + "]TradeClient?'=" + senderCode ;
	    		URL url = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), request);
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
        		String strEncryptTradeParam = ByteCodec.encode(encryptTradeParam);
        		String strUserParamInByte = ByteCodec.encode(userParamInByte);
                String secureParam = 	"10|"
						                + delimeter+strUserParamInByte+
						                "|"
						                +strEncryptTradeParam+endTransmission
						                +"E";
                secureParam = URLEncoder.encode(secureParam, "ISO-8859-1");
                request = "/[0]TradeClient?"+ secureParam;
	    		URL url = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getAtpServer(), BrokerConfig.tradeOptions.getAtpPort(), request);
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
    			if(ErrorResponseChecker.isError401Atp(decryptedRespone) || ErrorResponseChecker.isError500Atp1116(decryptedRespone)) {
    				throw new ServiceException(decryptedRespone);
    			}
    			
    			if(ErrorResponseChecker.isAtpError(decryptedRespone)) {
    				throw new Exception(decryptedRespone);
    			}
    			
    			if (ErrorResponseChecker.isErrorLine(decryptedRespone))
    				throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
    			
    			return decryptedRespone;
    		}
    		
    		String unencryptedReponse = response;
    		ReferenceData.debugLog("[AtpConnectUtil][tradeClient]Server response: "+unencryptedReponse);
			if(ErrorResponseChecker.isError401Atp(unencryptedReponse) || ErrorResponseChecker.isError500Atp1116(unencryptedReponse)) {
				throw new ServiceException(unencryptedReponse);
			}
			
			if(ErrorResponseChecker.isAtpError(unencryptedReponse)) {
				throw new Exception(unencryptedReponse);
			}
			
			if(ErrorResponseChecker.isErrorLine(unencryptedReponse)) {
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
			if(ErrorResponseChecker.isAtpOrQcError(t.getMessage()))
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
		if(BrokerConfig.tradeOptions.isAesEncryption()){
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
			if(!BrokerConfig.tradeOptions.isAesEncryption()){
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

				URL url = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getAtpServer(),
						BrokerConfig.tradeOptions.getAtpPort(), request);
				// The query carries the credentials, so only the path is logged
				ReferenceData.debugLog("[AtpConnectUtil][tradeChgPasswd]Url address: " + url.getPath());

				responseData = AtpConnectUtil.readUrlData(url);
				resp = new String(responseData, "ISO-8859-1");
				ReferenceData.debugLog("[AtpConnectUtil][tradeChgPasswd]Server response: " + resp);
	
				if (ErrorResponseChecker.isError401Atp(resp) || ErrorResponseChecker.isError500Atp1116(resp))
					throw new ServiceException(resp);
				if (ErrorResponseChecker.isAtpError(resp))
					throw new Exception(resp);
				if (ErrorResponseChecker.isErrorLine(resp))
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
				String strResponseData = ByteCodec.encode(response);
				String strUserParamInByte = ByteCodec.encode(userParamInByte);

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

				URL url = new URL(AtpConnectUtil.getProtocol(), BrokerConfig.tradeOptions.getAtpServer(),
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
				if (ErrorResponseChecker.isError401Atp(resp) || ErrorResponseChecker.isError500Atp1116(resp))
					throw new ServiceException(resp);

				if (ErrorResponseChecker.isAtpError(resp))
					throw new Exception(resp);

				if (ErrorResponseChecker.isErrorLine(resp))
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

	// Handles trade requests sent to the ATP server: here the trade client limit lookup
	// and the forgot password / PIN request.
	// Members of the class used here, declared elsewhere in it:
	//   public static String getProtocol()
	//   public static byte[] readUrlData(URL url)
	//   public static String requestForgetPassword(Map<String, Object> map, int i) throws Exception
	public static String tradeClientLimit(Map<String, Object> param) throws Exception{
		byte[] userParamInByte = null;
		String userParam = null;
		if(BrokerConfig.tradeOptions.isAesEncryption()){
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
		if(BrokerConfig.tradeOptions.isTradingLimitPerStock()){
			STOCK_CODE = (String) param.get("STOCK_CODE");
    	}
		try {
			if ((BrokerConfig.tradeOptions.isAesEncryption())) {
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
				if (BrokerConfig.tradeOptions.isTradingLimitPerStock())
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
						BrokerConfig.tradeOptions.getAtpServer(),
						BrokerConfig.tradeOptions.getAtpPort(),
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
				if (BrokerConfig.tradeOptions.isTradingLimitPerStock())
				{
					strFileName += "|" + StockFormatter.toChar(152) + "=" + STOCK_CODE ;
				}

				ReferenceData.debugLog("strFileName:" + strFileName);
				URL url = new URL(getProtocol(),
						BrokerConfig.tradeOptions.getAtpServer(),
						BrokerConfig.tradeOptions.getAtpPort(),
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

			if (BrokerConfig.tradeOptions.isAesEncryption()) {
				return requestForgetPassword(param, intType);
			} else {
				
				if (intType == 0)
					strURL = "/[" + ADMIN_KEY + "]TradeForgetPasswd";
		
				else if (intType == 1)
					strURL = "/[" + ADMIN_KEY + "]TradeForgetPIN";
		
				//Creating url for http
				URL url = new URL(getProtocol(),
						BrokerConfig.tradeOptions.getAtpServer(),
						BrokerConfig.tradeOptions.getAtpPort(),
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

    private static final String DATE_EXPIRED_TOKEN_FORMAT = "yyyyMMddhhmmss.S";

    private static final String REQUEST_FORGET_PASSWORD = "TradeForgetPasswd2";
    private static final String REQUEST_FORGET_PIN = "TradeForgetPIN2";

    private static final String KEY_HINT_QUESTION_AND_ANSWER = "*";
    private static final String KEY_HINT_QUESTION = ",";
    private static final String KEY_HINT_ANSWER = "-";
    private static final String KEY_USER_TYPE = ".";

    private static final String KEY_TRADE_USER_PARAM = "USERPARAM";
    private static final String KEY_TRADE_USER_PARAM_IN_BYTE = "USERPARAMINBYTE";
    private static final String KEY_USERNAME = "USERNAME";
    private static final String KEY_HINT_QUESTION_VALUE = "HINT_QUESTION";
    private static final String KEY_HINT_ANSWER_VALUE = "HINT_ANSWER";

    /**
     * Sends a forget password (request type 0) or forget PIN (request type 1) request.
     */
    public static String requestForgetPassword(Map<String, Object> paramsMap, int requestType) throws Exception {
        String response = null;

        try{
            final String userName = (String) paramsMap.get(KEY_USERNAME);
            final String hintQuestion = (String) paramsMap.get(KEY_HINT_QUESTION_VALUE);
            final String hintAnswer = (String) paramsMap.get(KEY_HINT_ANSWER_VALUE);
            final int TYPE_OF_USER = 0;

            if (!BrokerConfig.tradeOptions.isAesEncryption()) {
                final String userParam = (String)paramsMap.get(KEY_TRADE_USER_PARAM);
                StringBuilder urlName = null;

                if (requestType == 0) {
                    urlName = new StringBuilder();
                    urlName.append("/[");
                    urlName.append(userParam);
                    urlName.append("]");
                    urlName.append(REQUEST_FORGET_PASSWORD);

                    urlName.append("?");
                    urlName.append(KEY_HINT_QUESTION_AND_ANSWER);
                    urlName.append("=");
                    urlName.append(userName);

                    urlName.append("|").append(KEY_HINT_QUESTION);
                    urlName.append("=");
                    urlName.append(hintQuestion);

                    urlName.append("|").append(KEY_HINT_ANSWER);
                    urlName.append("=");
                    urlName.append(hintAnswer);

                    urlName.append("|").append(KEY_USER_TYPE);
                    urlName.append("=");
                    urlName.append(TYPE_OF_USER);

                } else if (requestType == 1) {
                    urlName = new StringBuilder();
                    urlName.append("/[");
                    urlName.append(userParam);
                    urlName.append("]");
                    urlName.append(REQUEST_FORGET_PIN);

                    urlName.append("?");
                    urlName.append(KEY_HINT_QUESTION_AND_ANSWER);
                    urlName.append("=");
                    urlName.append(userName);

                    urlName.append("|").append(KEY_HINT_QUESTION);
                    urlName.append("=");
                    urlName.append(hintQuestion);

                    urlName.append("|").append(KEY_HINT_ANSWER);
                    urlName.append("=");
                    urlName.append(hintAnswer);

                    urlName.append("|").append(KEY_USER_TYPE);
                    urlName.append("=");
                    urlName.append(TYPE_OF_USER);
                }

                // The file is null for an unknown request type
                URL url = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(),
                                  BrokerConfig.tradeOptions.getAtpPort(),
                                  urlName != null ? urlName.toString() : null);
                // The query carries the hint answer in plain text, so it is left out of the log
                ReferenceData.debugLog(
                        "[AtpConnectUtil]"
                        + "[tradeForgetPasswd2]"
                        + "Url address: " + url.getProtocol() + "://" + url.getAuthority() + url.getPath());

                byte[] result = readUrlData(url);
                response = new String(result, "ISO-8859-1");
                ReferenceData.debugLog(
                        "[AtpConnectUtil]"
                        + "[tradeForgetPasswd2]"
                        + "Server response: " + response);
                if(ErrorResponseChecker.isError401Atp(response)
                || ErrorResponseChecker.isError500Atp1116(response)) {
                    throw new ServiceException(response);
                } else if(ErrorResponseChecker.isAtpError(response)) {
                    throw new Exception(response);
                } else if(ErrorResponseChecker.isErrorLine(response)) {
                    throw new Exception(
                            "ERROR_9993-Backend Process Return Fail.\n"
                            + "Please try again.\n"
                            + "If problem persist, may contact our support for further assistance.\n"
                            + "Thanks.");
                }
                return response;

            } else {
                final String prefix = Character.toString((char) 2);
                final String suffix = Character.toString((char) 3);
                final String broker = BrokerConfig.getBrokerCode();
                StringBuilder urlName = null;

                byte[] encKeyInBytes;
                if (paramsMap.get(KEY_TRADE_USER_PARAM_IN_BYTE) != null) {
                    encKeyInBytes = (byte[]) paramsMap.get(KEY_TRADE_USER_PARAM_IN_BYTE);
                } else {
                    encKeyInBytes = BrokerConfig.encryptionKey;
                }

                // The request parameters are encrypted with a key derived from the broker code
                byte[] aesKey = CryptoUtils.sha256(broker);
                StringBuilder sFlag = new StringBuilder();
                sFlag.append(KEY_HINT_QUESTION_AND_ANSWER);
                sFlag.append("=");
                sFlag.append(userName);
                sFlag.append("|");
                sFlag.append(KEY_HINT_QUESTION);
                sFlag.append("=");
                sFlag.append(hintQuestion);
                sFlag.append("|");
                sFlag.append(KEY_HINT_ANSWER);
                sFlag.append("=");
                sFlag.append(hintAnswer);
                sFlag.append("|");
                sFlag.append(KEY_USER_TYPE);
                sFlag.append("=");
                sFlag.append(TYPE_OF_USER);
                byte[] in = sFlag.toString().trim().getBytes("ISO-8859-1");
                byte[] results = CryptoUtils.encryptAes(in, aesKey);
                String encUusername = ByteCodec.encode(results);

                StringBuilder nFlag = new StringBuilder();
                nFlag.append("10");
                nFlag.append("|");
                nFlag.append(prefix);
                nFlag.append(ByteCodec.encode(encKeyInBytes));
                nFlag.append("|");
                nFlag.append(encUusername);
                nFlag.append(suffix);
                nFlag.append("E");
                String encodeString = URLEncoder.encode(nFlag.toString(), "ISO-8859-1");

                if (requestType == 0) {
                    urlName = new StringBuilder();
                    urlName.append("/[");
                    urlName.append(0);
                    urlName.append("]");
                    urlName.append(REQUEST_FORGET_PASSWORD);
                    urlName.append("?");
                    urlName.append(encodeString);

                } else if (requestType == 1) {
                    urlName = new StringBuilder();
                    urlName.append("/[");
                    urlName.append(0);
                    urlName.append("]");
                    urlName.append(REQUEST_FORGET_PIN);
                    urlName.append("?");
                    urlName.append(encodeString);

                }

                URL url = new URL(getProtocol(),
                                  BrokerConfig.tradeOptions.getAtpServer(),
                                  BrokerConfig.tradeOptions.getAtpPort(),
                                  urlName != null ? urlName.toString() : null);

                ReferenceData.debugLog(
                        "[AtpConnectUtil]"
                        + "[tradeForgetPasswd2]"
                        + "Url address: " + url.toString());

                byte[] result = readUrlData(url);
                response = new String(result, "ISO-8859-1");

                String flagPrefix = "10" + "|" + prefix;
                String flagSuffix = suffix + "E";
                if(response.indexOf("10") == -1) {
                    return response;
                }

                int startIndex = 0;
                int endIndex = 0;
                try {
                    startIndex = response.indexOf(flagPrefix) + flagPrefix.length();
                    endIndex = response.indexOf(flagSuffix);
                } catch (Exception e) {
                    startIndex = -1;
                    endIndex = -1;
                    e.printStackTrace();
                }

                // Decrypts the part between the markers and keeps any plain text before it
                if (startIndex != -1 && endIndex != -1) {
                    String encRespose = response.substring(startIndex, endIndex);
                    byte[] encResponseInBytes = null;
                    try {
                        encResponseInBytes = ByteCodec.decode(encRespose.getBytes("ISO-8859-1"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    byte[] decResponseInBytes = CryptoUtils.decryptAes(encResponseInBytes, aesKey);

                    String decResponse = new String(decResponseInBytes, "ISO-8859-1");
                    if(response.indexOf(flagPrefix) > 0) {
                        String noneEncrypt = response.substring(0, response.indexOf(flagPrefix));
                        response = noneEncrypt + decResponse;
                    } else {
                        response = decResponse;
                    }
                }
                ReferenceData.debugLog(
                        "[AtpConnectUtil]"
                        + "[tradeForgetPasswd2]"
                        + "Server response: " + response);
                if(ErrorResponseChecker.isError401Atp(response)
                || ErrorResponseChecker.isError500Atp1116(response)) {
                    throw new ServiceException(response);
                } else if(ErrorResponseChecker.isAtpError(response)) {
                    throw new Exception(response);
                }
                return response;
            }
        } catch (ServiceException er) {
            er.printStackTrace();
            throw er;
        } catch (EOFException er) {
            er.printStackTrace();
        } catch (MalformedURLException me) {
            me.printStackTrace();
            throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        } catch (IOException er) {
            er.printStackTrace();
        } catch (NullPointerException er) {
            er.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage())) {
                throw e;
            }
            throw new Exception(
                    "ERROR_9999.\n" +
                    "Please try again.\n" +
                    "If problem persist, may contact our support for further assistance.\n" +
                    "Thanks.");
        }
        return null;
    }

    public static String fetchE2EEParams() throws Exception {
        String response = null;
        try{
            URL url = new URL(getProtocol(), BrokerConfig.tradeOptions.getAtpServer(),
                              BrokerConfig.tradeOptions.getAtpPort(),
                              "/TradeGetE2EEParams"
                              + "?"
                              + StockFormatter.formatDateWithPattern(new Date(), DATE_EXPIRED_TOKEN_FORMAT));
            ReferenceData.debugLog(
                    "[AtpConnectUtil]"
                    + "[tradeGetE2EEParams]"
                    + "Url address: " + url.toString());

            byte[] result = readUrlData(url);
            response = new String(result, "ISO-8859-1");
            ReferenceData.debugLog(
                    "[AtpConnectUtil]"
                    + "[tradeGetE2EEParams]"
                    + "response: " + response);
            if (ErrorResponseChecker.isAtpError(response)) {
                throw new Exception(response);
            } else if (ErrorResponseChecker.isErrorLine(response)) {
                if (response.contains("500")) {
                    throw new IOException(response);
                } else {
                    throw new Exception(
                            "ERROR_9993-Backend Process Return Fail.\n"
                            + "Please try again.\n"
                            + "If problem persist, may contact our support for further assistance.\n"
                            + "Thanks.");
                }
            } else {
                return response;
            }
        } catch (EOFException er) {
            er.printStackTrace();
        } catch (MalformedURLException me) {
            me.printStackTrace();
            throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
        } catch (IOException er) {
            er.printStackTrace();
            throw er;
        } catch (NullPointerException er) {
            er.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage())) {
                throw e;
            }
            throw new Exception(
                    "ERROR_9999.\n" +
                    "Please try again.\n" +
                    "If problem persist, may contact our support for further assistance.\n" +
                    "Thanks.");
        }
        return null;
    }
}
