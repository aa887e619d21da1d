package com.valrotia.android.stock.connect;

import android.os.Build;

import com.valrotia.android.stock.AppLog;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ErrorResponseChecker;
import com.valrotia.android.stock.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

public class AtpConnectUtil {

    public static byte[] readUrlData(URL url) {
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
                    AppLog.debugLog("readUrlData - response code: " + responseCode);
                }
                catch(SocketTimeoutException e) {
                    // A timeout and a refused connection each bump their own counter, and the
                    // count is logged each time.
                    BrokerConfig.minPriceIndex++;
                    AppLog.debugLog("Catching socket time out from readUrlData=" + BrokerConfig.minPriceIndex);
                    e.printStackTrace();
                }
                catch(ConnectException e) {
                    BrokerConfig.maxPriceIndex++;
                    AppLog.debugLog("Catching connection exception from readUrlData=" + BrokerConfig.maxPriceIndex);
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
            // passes checked exceptions on although this method declares none
            throw sneakyRethrow(undeclared);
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
}
