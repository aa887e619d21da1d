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

import com.valrotia.android.stock.AppPreferences;
import com.valrotia.android.stock.ByteCodec;
import com.valrotia.android.stock.ErrorResponseChecker;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockResponseParser;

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
			String keyforPathInfo = ByteCodec.encodeToString(sessionKeyCiphered);
			URL url = new URL(getProtocol(),
			                  AppPreferences.config.getHost(),
			                  AppPreferences.config.getPort(),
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
			String keyforPathInfo = ByteCodec.encodeToString(sessionKeyCiphered);
			URL url = new URL(getProtocol(),
			                  AppPreferences.config.getHost(),
			                  AppPreferences.config.getPort(),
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
				// Host and port here come from AppPreferences.lastSymbol and
				// AppPreferences.retryCount, not from config.getHost() and getPort() as in the
				// other requests.
				URL url = new URL(getProtocol(),
				                  AppPreferences.lastSymbol,
				                  AppPreferences.retryCount,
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
				Map<String, String> values = StockResponseParser.parseServerConfig(response);
				String pubKeyStr = values.get("public_key");
				String encrPublicIP = values.get("public_ip");
				String encrSecondaryPort = values.get("secondary_port");

				String decryptedPublicIP = decrypt(encrPublicIP);
				String decryptedSecondaryPort = decrypt(encrSecondaryPort);

				// A missing or empty value leaves the previously stored public IP untouched.
				if(decryptedPublicIP != null && decryptedPublicIP.length() > 0)
				{
					ReferenceData.debugLog(new StringBuilder()
					                       .append("DecryptedPublicIP:").append(decryptedPublicIP).toString());
					AppPreferences.config.setPublicIp(decryptedPublicIP);
				}
				if(decryptedSecondaryPort != null && decryptedSecondaryPort.length() > 0)
				{
					ReferenceData.debugLog(new StringBuilder().append("Decrypted secondary port:")
					                       .append(decryptedSecondaryPort).toString());
					// A non-numeric port throws NumberFormatException, which the
					// NullPointerException catch does not cover and the generic handler turns into
					// ERROR_9999.
					AppPreferences.config.setSecondaryPort(Integer.parseInt(decryptedSecondaryPort));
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
			throw sneakyThrow(undeclared);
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

				URL url = new URL(getProtocol(), AppPreferences.config.getHost(), AppPreferences.config.getPort(), new StringBuilder()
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
					decryptedPublicIP=AppPreferences.config.getHost();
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
					AppPreferences.config.setSecondaryPort(Integer.parseInt(decryptedSecondaryPort));
					ReferenceData.debugLog(new StringBuilder()
					                       .append("decrypted secondary port:")
					                       .append(decryptedSecondaryPort).toString());	
				}
				// The public IP is stored only after the port step succeeds, so a bad port value
				// leaves the old IP in place.
				AppPreferences.config.setPublicIp(decryptedPublicIP);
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
			throw sneakyThrow(undeclared);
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
				URL url = new URL(getProtocol(), AppPreferences.config.getHost(), AppPreferences.config.getPort(), new StringBuilder()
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
					AppPreferences.config.setSecondaryPort(Integer.parseInt(decryptedSecondaryPort));
					ReferenceData.debugLog(new StringBuilder()
					                       .append("decrypted secondary port:")
					                       .append(decryptedSecondaryPort).toString());	
				}
				// Unlike fetchPublicKeyLbSupport there is no fallback here, so an empty decoded IP
				// replaces the stored one.
				AppPreferences.config.setPublicIp(decryptedPublicIP);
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
			throw sneakyThrow(undeclared);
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
				URL url = new URL(getProtocol(), AppPreferences.config.getHost(), AppPreferences.config.getPort(),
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
			throw sneakyThrow(undeclared);
		}
	}
}
