package com.valrotia.android.stock.connect;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.apache.http.util.EncodingUtils;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.CryptoUtils;
import com.valrotia.android.stock.ErrorResponseChecker;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;

public class AtpConnectUtil {

    public static String fetchPortfolioSummary(Map<String, Object> data) {
        try {
            String responseString = null;
            String encryptedData = null;

            String userParams = null;
            byte[] userParamBytes = null;

            if (BrokerConfig.appPreferences.usesByteParams()) {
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

                if (!BrokerConfig.appPreferences.usesByteParams()) {
                    String urlString = "/" + "[" + userParams + "]TradePrtfSummRpt" + "?" + "." + "=" + totalString + "|3=" + userId
                            + "|M=" + clientCode;

                    URL encodedUrl = new URL(getProtocol(), BrokerConfig.appPreferences.getHost(), BrokerConfig.appPreferences.getPort(), urlString);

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

                    URL encodedUrl = new URL(getProtocol(), BrokerConfig.appPreferences.getHost(), BrokerConfig.appPreferences.getPort(),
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
            throw sneakyThrow(undeclared);
        }
    }
    public static String fetchTradeStatus(Map<String, Object> data) {
        try {
            String responseString = null;
            String encryptedData = null;

            String userParams = null;
            byte[] userParamBytes = null;

            if (BrokerConfig.appPreferences.usesByteParams()) {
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

                if (!BrokerConfig.appPreferences.usesByteParams()) {
                    String urlString = "/" + "[" + userParams + "]TradeStatus" + "?" + "'" + "=" + userId + "|" + "." + "="
                            + totalString + "|M=" + clientCode + "|L=" + timeStamp;

                    URL encodedUrl = new URL(getProtocol(), BrokerConfig.appPreferences.getHost(), BrokerConfig.appPreferences.getPort(), urlString);

                    ReferenceData.debugLog("[AtpConnectUtil][tradeStatus]" + "Url address: " + encodedUrl.toString());
                    ReferenceData.debugLog("[AtpConnectUtil][tradeStatus]" + "param:" + urlString);

                    byte[] byteToConvert = readUrlData(encodedUrl);
                    StringBuilder decodedString = null;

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

                    URL encodedUrl = new URL(getProtocol(), BrokerConfig.appPreferences.getHost(), BrokerConfig.appPreferences.getPort(),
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
            throw sneakyThrow(undeclared);
        }
    }
}
