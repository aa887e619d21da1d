package com.valrotia.android.stock.connect;
import com.valrotia.android.stock.AppGlobals;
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
import java.util.Map;

public class AtpConnectUtil {

    public static String checkSingleLogon(Map<String, Object> parameter) throws Exception {
        String userParam = null;
        byte[] userParamInByte = null;
        boolean isUseUpdateWsdbn = AppGlobals.preferences.isEncryptionEnabled();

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
                URL urlTemp = new URL(getProtocol(), AppGlobals.preferences.getAtpServerHost(), AppGlobals.preferences.getAtpServerPort(), strUrlServer);
                ReferenceData.debugLog("[AtpConnectUtil][CheckSingleLogon]Url address: " + urlTemp.toString());

                bytDataFromUrl = readUrlData(urlTemp);
                String response = new String(bytDataFromUrl);
                ReferenceData.debugLog("[AtpConnectUtil][CheckSingleLogon]Server Response: " + response);

                if (ErrorResponseChecker.isFatalError(response) || ErrorResponseChecker.isSessionError(response)) {
                    throw new ServiceException(response);
                } else if (ErrorResponseChecker.isErrorMessage(response)) {
                    throw new Exception(response);
                } else if (ErrorResponseChecker.isBackendFailure(response)) {
                    throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                } else {
                    return response;
                }
            } else {
                String data = "+=" + userName;
                byte[] shaKey = CryptoUtils.sha256(AppGlobals.getBrokerCode());

                String SOH = Character.toString((char) 2);
                String EOT = Character.toString((char) 3);
                String encryptedData = ByteCodec.encode(CryptoUtils.encryptAes(data.trim().getBytes("ISO-8859-1"), shaKey));
                String params = "10|" + SOH + ByteCodec.encode(userParamInByte) + "|" + encryptedData + EOT + "E";
                String nparams = URLEncoder.encode(params, "ISO-8859-1");
                strUrlServer = "/[0]CheckSingleLogon?" + nparams;

                URL urlTemp = new URL(getProtocol(), AppGlobals.preferences.getAtpServerHost(), AppGlobals.preferences.getAtpServerPort(), strUrlServer);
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

                if (ErrorResponseChecker.isFatalError(response) || ErrorResponseChecker.isSessionError(response)) {
                    throw new ServiceException(response);
                } else if (ErrorResponseChecker.isBackendFailure(response)) {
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
            if (ErrorResponseChecker.isKnownErrorMessage(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
        }
    }

    public static String updateClientTermsAndCondition(Map<String, Object> parameter) throws Exception {
        String userParam = null;
        byte[] userParamInByte = null;

        boolean isUseUpdateWsdbn = AppGlobals.preferences.isEncryptionEnabled();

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
                URL urlTemp = new URL(getProtocol(), AppGlobals.preferences.getAtpServerHost(), AppGlobals.preferences.getAtpServerPort(), strUrlServer);
                ReferenceData.debugLog("[AtpConnectUtil][UpdateClientTermsAndCondition]Url address: " + urlTemp.toString());

                bytDataFromUrl = readUrlData(urlTemp);
                String response = new String(bytDataFromUrl, "ISO-8859-1");

                ReferenceData.debugLog("[AtpConnectUtil][UpdateClientTermsAndCondition]Response server : " + response);

                if (ErrorResponseChecker.isFatalError(response) || ErrorResponseChecker.isSessionError(response)) {
                    throw new ServiceException(response);
                } else if (ErrorResponseChecker.isErrorMessage(response)) {
                    throw new Exception(response);
                } else if (ErrorResponseChecker.isBackendFailure(response)) {
                    throw new Exception("ERROR_9993-Backend Process Return Fail.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
                } else {
                    return response;
                }
            } else {
                String encryptBytes = null;
                String data = "+=" + clientCode + "|,=" + userName;
                String shaKeyPhrase = ByteCodec.encode(userParamInByte);

                byte[] shaKey = CryptoUtils.sha256(AppGlobals.getBrokerCode());

                byte[] enCrptData = CryptoUtils.encryptAes(data.trim().getBytes("ISO-8859-1"), shaKey);
                encryptBytes = ByteCodec.encode(enCrptData);

                String SOH = Character.toString((char) 2);
                String EOT = Character.toString((char) 3);

                String params = "10|" + SOH + shaKeyPhrase + "|" + encryptBytes + EOT + "E";

                String nparams = URLEncoder.encode(params, "ISO-8859-1");
                strUrlServer = "/[0]InsCliTCInfo?" + nparams;
                URL urlTemp = new URL(getProtocol(), AppGlobals.preferences.getAtpServerHost(), AppGlobals.preferences.getAtpServerPort(), strUrlServer);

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

                if (ErrorResponseChecker.isFatalError(response) || ErrorResponseChecker.isSessionError(response)) {
                    throw new ServiceException(response);
                } else if (ErrorResponseChecker.isErrorMessage(response)) {
                    throw new Exception(response);
                } else if (ErrorResponseChecker.isBackendFailure(response)) {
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
            if (ErrorResponseChecker.isKnownErrorMessage(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
        }
    }
}
