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
import java.util.Date;
import java.util.Map;

/**
 *
 * This is utility class for providing Atp connection service.
 *
 */
public class AtpConnectUtil {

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

            if (!BrokerConfig.tradeOptions.isEncryptionEnabled()) {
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

                    urlName.append(KEY_HINT_QUESTION);
                    urlName.append("=");
                    urlName.append(hintQuestion);

                    urlName.append(KEY_HINT_ANSWER);
                    urlName.append("=");
                    urlName.append(hintAnswer);

                    urlName.append(KEY_USER_TYPE);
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

                    urlName.append(KEY_HINT_QUESTION);
                    urlName.append("=");
                    urlName.append(hintQuestion);

                    urlName.append(KEY_HINT_ANSWER);
                    urlName.append("=");
                    urlName.append(hintAnswer);

                    urlName.append(KEY_USER_TYPE);
                    urlName.append("=");
                    urlName.append(TYPE_OF_USER);
                }

                // The file is null for an unknown request type
                URL url = new URL(getProtocol(), BrokerConfig.tradeOptions.getTradeHost(),
                                  BrokerConfig.tradeOptions.getTradePort(),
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
                                  BrokerConfig.tradeOptions.getTradeHost(),
                                  BrokerConfig.tradeOptions.getTradePort(),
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
            URL url = new URL(getProtocol(), BrokerConfig.tradeOptions.getTradeHost(),
                              BrokerConfig.tradeOptions.getTradePort(),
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
