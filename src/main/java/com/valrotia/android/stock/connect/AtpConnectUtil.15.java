package com.valrotia.android.stock.connect;

import com.valrotia.android.stock.ByteCodec;
import com.valrotia.android.stock.CryptoUtils;
import com.valrotia.android.stock.GlobalParams;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ResponseChecker;
import com.valrotia.android.stock.ServiceException;
import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class AtpConnectUtil {

    public static String getOAuthAccessToken(Map<String, Object> objS) throws Exception {
        byte[] userParamBytes = null;
        String userParamStr = null;
        if (GlobalParams.appPreferences.isEncrypted()) {
            userParamBytes = (byte[]) objS.get("USERPARAMINBYTE");
        } else {
            userParamStr = (String) objS.get("USERPARAM");
        }

        String senderCode = (String) objS.get("SENDER_CODE");

        String responseStr = "";

        try {
            if (GlobalParams.appPreferences.isEncrypted()) {
                String temp = GlobalParams.getBrokerCode();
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
                        GlobalParams.appPreferences.getHost(),
                        GlobalParams.appPreferences.getPort(),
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
                        GlobalParams.appPreferences.getHost(),
                        GlobalParams.appPreferences.getPort(),
                        "/[" + userParamStr + "]GetOAuthAccessToken?" + inputParam);
                ReferenceData.debugLog("[AtpConnectUtil][GetOAuthAccessToken]Url address: " + url.toString());

                responseStr = new String(readUrlData(url), "ISO-8859-1");
                ReferenceData.debugLog("[AtpConnectUtil][GetOAuthAccessToken]Server response length: " + responseStr.length());
                return responseStr;
            }

            ReferenceData.debugLog("[AtpConnectUtil][GetOAuthAccessToken]Server response length: " + responseStr.length());

            if (ResponseChecker.isError401Atp(responseStr) || ResponseChecker.isError500Atp1116(responseStr)) {
                throw new ServiceException(responseStr);
            } else if (ResponseChecker.isAtpError(responseStr)) {
                throw new Exception(responseStr);
            } else if (ResponseChecker.isErrorLine(responseStr)) {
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
            if (ResponseChecker.isAtpOrQcError(ee.getMessage())) {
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
        if (GlobalParams.appPreferences.isEncrypted()) {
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

            if (GlobalParams.appPreferences.isEncrypted()) {
                String temp = GlobalParams.getBrokerCode();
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
                        GlobalParams.appPreferences.getHost(),
                        GlobalParams.appPreferences.getPort(),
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
                        GlobalParams.appPreferences.getHost(),
                        GlobalParams.appPreferences.getPort(),
                        "/[" + userParamStr + "]ValidateOTP?" + inputParam);
                ReferenceData.debugLog("[AtpConnectUtil][ValidateOTP]Url address: " + url.getPath());

                responseStr = new String(readUrlData(url), "ISO-8859-1");
                ReferenceData.debugLog("[AtpConnectUtil][ValidateOTP]Server response: " + responseStr);
                return responseStr;
            }

            ReferenceData.debugLog("[AtpConnectUtil][ValidateOTP]Server response: " + responseStr);

            if (ResponseChecker.isError401Atp(responseStr) || ResponseChecker.isError500Atp1116(responseStr)) {
                throw new ServiceException(responseStr);
            } else if (ResponseChecker.isAtpError(responseStr)) {
                throw new Exception(responseStr);
            } else if (ResponseChecker.isErrorLine(responseStr)) {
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
            if (ResponseChecker.isAtpOrQcError(ee.getMessage())) {
                throw ee;
            } else {
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
            }
        }
        return responseStr;
    }
}
