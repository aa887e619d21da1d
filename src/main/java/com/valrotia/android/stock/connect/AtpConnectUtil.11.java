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

public class AtpConnectUtil {

    public static boolean addFavoriteStock(Map<String,Object> params) {
        // Checked exceptions are passed on to the caller without being declared.
        try {
            URL url;
            String URLResponse = "";
            boolean isSuccess = false;
            boolean blnInByte = BrokerConfig.appPreferences.isEncryptedMode();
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
                if(!BrokerConfig.appPreferences.isEncryptedMode()) {
                    StringBuilder userBuff = new StringBuilder();
                    userBuff.append("/");
                    userBuff.append("[").append(userName).append("]Favorate?*=UpdFavListStk");
                    userBuff.append("|+=").append(senderCode);
                    userBuff.append("|-=").append(favoriteID);
                    userBuff.append("|.=A|/=0");
                    userBuff.append("|0=AC2B9B1AB3654898A049E153A06F5AF80.8621339868992101");
                    userBuff.append("|1=").append(symbolCode);
                    userBuff.append("|2=").append(exchangeCode);

                    url = new URL(getProtocol(), BrokerConfig.appPreferences.getAtpServer(),
                            BrokerConfig.appPreferences.getAtpPort(), userBuff.toString());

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

                    String usrParamEncB64 = ByteCodec.encodeBase64(encryptData);

                    StringBuilder finalUsrParamEncB64 = new StringBuilder();
                    finalUsrParamEncB64.append("10|");
                    finalUsrParamEncB64.append(STX); // STX
                    finalUsrParamEncB64.append(ByteCodec.encodeBase64(userParamByte)); // User param in Base64.
                    finalUsrParamEncB64.append("|");
                    finalUsrParamEncB64.append(usrParamEncB64); // Encrypted parameters in Base64.
                    finalUsrParamEncB64.append(ETX); // ETX
                    finalUsrParamEncB64.append("E");

                    String encoded2 = URLEncoder.encode(finalUsrParamEncB64.toString(), "ISO-8859-1");

                    StringBuilder urlBuff = new StringBuilder();
                    urlBuff.append("/[0]Favorate?"); // Static Value
                    urlBuff.append(encoded2);
                    url = new URL(getProtocol(), BrokerConfig.appPreferences.getAtpServer(),
                            BrokerConfig.appPreferences.getAtpPort(), urlBuff.toString());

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
                        byte[] b64DecodedB = ByteCodec.decodeBase64(encB64B);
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
            throw sneakyThrow(undeclared);
        }
    }

    public static String decrypt(String binaryStr) {
        String decryptStr = null;
        try {
            byte[] bin = binaryStr.getBytes("ISO-8859-1");
            byte[] dcrpt = ByteCodec.decodeBase64(bin);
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
        boolean blnInByte = BrokerConfig.appPreferences.isEncryptedMode();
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
            if(!BrokerConfig.appPreferences.isEncryptedMode()) {
                StringBuilder userBuff = new StringBuilder();
                userBuff.append("/");
                userBuff.append("[").append(userName).append("]Favorate?*=DelFavList");
                userBuff.append("|+=").append(senderCode);
                userBuff.append("|-=").append(favoriteID);
                url = new URL(getProtocol(), BrokerConfig.appPreferences.getAtpServer(),
                        BrokerConfig.appPreferences.getAtpPort(), userBuff.toString());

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

                String usrParamEncB64 = ByteCodec.encodeBase64(encryptData);

                StringBuilder finalUsrParamEncB64 = new StringBuilder();
                finalUsrParamEncB64.append("10|");
                finalUsrParamEncB64.append(STX); // STX
                finalUsrParamEncB64.append(ByteCodec.encodeBase64(userParamByte)); // User param in Base64.
                finalUsrParamEncB64.append("|");
                finalUsrParamEncB64.append(usrParamEncB64); // Encrypted parameters in Base64.
                finalUsrParamEncB64.append(ETX); // ETX
                finalUsrParamEncB64.append("E");

                String encoded2 = URLEncoder.encode(finalUsrParamEncB64.toString(), "ISO-8859-1");

                StringBuilder urlBuff = new StringBuilder();
                urlBuff.append("/[0]Favorate?"); // Static Value
                urlBuff.append(encoded2);
                url = new URL(getProtocol(), BrokerConfig.appPreferences.getAtpServer(),
                        BrokerConfig.appPreferences.getAtpPort(), urlBuff.toString());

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
                    byte[] b64DecodedB = ByteCodec.decodeBase64(encB64B);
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

}
