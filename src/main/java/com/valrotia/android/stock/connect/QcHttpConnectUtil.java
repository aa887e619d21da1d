/*
 * Sends HTTP GET requests to a quote server, whose host is BrokerConfig.senderCode and whose port
 * is BrokerConfig.pageSize, and returns each reply as text. Every public request follows the same
 * path: make sure a session exists (createSession gets a key and then calls login), put the
 * session code in square brackets at the front of the request path, and fetch the body with
 * readUrlString when isJavaQcEnabled() is set or with readUrlBytes otherwise. The body is then
 * optionally decoded with decodeSegments, checked for error lines, and most replies are cut down
 * to the text between the "[]" and "[END]" markers. The session is kept in the shared static
 * BrokerConfig.sessionState. An invalid-client or auth-challenge failure replaces that session and
 * the call returns null without retrying.
 */
package com.valrotia.android.stock.connect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ErrorResponseChecker;
import com.valrotia.android.stock.GlobalParams;
import com.valrotia.android.stock.PriceInfo;
import com.valrotia.android.stock.QuoteConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockFeedParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * All members are static and read their settings from BrokerConfig fields at call time. A change
 * to senderCode, pageSize or the trade options therefore affects the next request without any
 * reinitialisation.
 */
public class QcHttpConnectUtil {

    /**
     * Set only while readUrlString is renewing the session after an HTTP error. The renewal runs
     * getKey or getNewKey, which may call readUrlString again. If that inner request also fails,
     * the flag stops it from starting a second, nested renewal. The finally block clears the flag
     * even when createSession throws.
     */
    private static boolean renewingSession = false;

	/**
	 * Reads the whole reply body as raw bytes. Callers turn these bytes into ISO-8859-1 text or
	 * pass them to decodeSegments. The catch clauses keep only auth-challenge and server-error
	 * messages as they are and replace every other failure with a fixed user-facing message.
	 * Callers can therefore match on e.getMessage() only in those kept cases.
	 */
	private static byte[] readUrlBytes(URL url) throws Exception {

        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        HttpURLConnection connection = null;
        int responseCode = 0;
        try {

            // The property is process-wide. On platform levels below 8, every later
            // HttpURLConnection is opened without connection reuse, not only this one.
            if (Integer.parseInt(Build.VERSION.SDK) < 8) {
                System.setProperty("http.keepAlive", "false");
            }

            connection = (HttpURLConnection) url.openConnection();
            int byteCount = 0;

            // The 8000 ms limit covers connecting only. Reads from the input stream use the
            // connection's default read timeout.
            connection.setRequestMethod("GET");
            //NETWORK TIMEOUT 8s
            connection.setConnectTimeout(8000);
            // Asking for the response code sends the request. For an error status, the following
            // getInputStream() throws IOException, so a 4xx or 5xx reply always ends in the
            // IOException clause rather than returning a body.
            responseCode = connection.getResponseCode();
            ReferenceData.debugLog("debug: readurldata() responseCode=" + responseCode);

            inputStream = connection.getInputStream();

            // available() only sizes the chunk buffer. For example, 300 bytes ready gives a
            // 300-byte buffer, and nothing ready gives 1024. The loop below still reads until end
            // of stream, so a small first chunk does not shorten the result.
            if(inputStream.available() > 0)
            	byteCount = inputStream.available();
            else
            	byteCount = 1024;

            // A ByteArrayInputStream already holds its whole content, so one read of available()
            // bytes returns everything without copying through a ByteArrayOutputStream.
            if(inputStream instanceof ByteArrayInputStream) {
            	byte[] contentByte = new byte[byteCount];
            	inputStream.read(contentByte, 0, byteCount);
            	return contentByte;
            }

            // Appends each chunk up to its reported count, never the whole buffer, so stale bytes
            // from an earlier, longer read are not copied. A read of -1 ends the loop.
            outputStream = new ByteArrayOutputStream();
            byte[] bytes = new byte[byteCount];
            int count;
            while (true) {
                count = inputStream.read(bytes, 0, byteCount);
                if (count == -1)
                    break;
                outputStream.write(bytes, 0, count);
            }
            return outputStream.toByteArray();

        } catch (EOFException e) {
            // The clause order matters: EOFException is an IOException, so it has to be caught
            // before the IOException clause. An exception thrown from inside a catch clause skips
            // the sibling clauses. That means the final Exception clause only sees failures that
            // are neither IOException nor NullPointerException.
            e.printStackTrace();
            throw new EOFException("ERROR_9997-Fail To Retrieve Data.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        } catch(NullPointerException e) {
            e.printStackTrace();
            throw new NullPointerException("ERROR_9995-Fail To Retrieve Data.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        } catch (IOException e) {
            e.printStackTrace();
            // Only when ErrorResponseChecker recognises the message as an auth-challenge failure
            // is the original IOException rethrown. Callers depend on this to trigger
            // createSession. Any other network failure becomes the generic 9998 message.
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                throw e;
            else
                throw new IOException("Network/Server Not Reachable. Please check your network connection and try again!\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks. (9998)");
        } catch (Exception e) {
            // Keeps the message of server-reported errors that ErrorResponseChecker recognises so
            // the UI can show them. Everything else is reduced to ERROR_9999.
            if (ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        } finally {
            // Resources are released in reverse order of use. disconnect() runs last, so the
            // streams are closed before the underlying connection is dropped.
            if (outputStream != null)
                outputStream.close();
            if (inputStream != null)
                inputStream.close();
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Reads the reply as ISO-8859-1 text for the isJavaQcEnabled() path. Unlike readUrlBytes, it
     * may stop before end of stream once a chunk contains the segment end marker. ISO-8859-1 maps
     * every byte to exactly one char, so callers can call getBytes("ISO-8859-1") on the result and
     * get back the exact bytes that were received.
     */
    private static String readUrlString(URL url) throws Exception {

        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        HttpURLConnection connection = null;
        try {

            if (Integer.parseInt(Build.VERSION.SDK) < 8) {
                System.setProperty("http.keepAlive", "false");
            }
            connection = (HttpURLConnection) url.openConnection();
            int byteCount = 0;
            byte[] bytes = null;

            connection.setRequestMethod("GET");
            //NETWORK TIMEOUT 8s
            connection.setConnectTimeout(8000);
            // The response code is not read before getInputStream() here. It is read later, inside
            // the IOException clause, to decide whether to renew the session.
            inputStream = connection.getInputStream();

            if(inputStream.available() > 0)
                byteCount = inputStream.available();
            else
                byteCount = 1024;

            // For any stream other than a ByteArrayInputStream, the body is collected chunk by
            // chunk. Each chunk is checked for "[END]" so the method can return without waiting
            // for the server to close the connection.
            if(!(inputStream instanceof ByteArrayInputStream)) {
                outputStream = new ByteArrayOutputStream();
                bytes = new byte[byteCount];
                int count;
                while (true) {
                    count = inputStream.read(bytes, 0, byteCount);

                    if (count == -1) {
                        break;
                    } else {
                        outputStream.write(bytes, 0, count);
                        // This copy uses the platform default charset and serves only for the
                        // marker search. The returned text is built from outputStream with
                        // ISO-8859-1.
                        String rawData = new String(bytes);
                        // stop reading once the segment end marker has arrived
                        if (rawData.indexOf("[END]") != -1) {
                            // outputStream already holds every chunk written so far, including the
                            // one that contained the marker. The returned text therefore ends with
                            // "[END]" and anything that arrived after it in the same read.
                            return new String(outputStream.toByteArray(), "ISO-8859-1");
                        }
                    }
                }
                return new String(outputStream.toByteArray(), "ISO-8859-1");
            } else {
                // As in readUrlBytes, a ByteArrayInputStream is read in one call of available()
                // bytes.
                bytes = new byte[byteCount];
                inputStream.read(bytes, 0, byteCount);
                return new String(bytes, "ISO-8859-1");
            }

        } catch (EOFException e) {
            e.printStackTrace();
            throw new EOFException("ERROR_9997-Fail To Retrieve Data.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        } catch(NullPointerException e) {
            e.printStackTrace();
            throw new NullPointerException("ERROR_9995-Fail To Retrieve Data.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        } catch (IOException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                throw e;
            else {
                // Only a status above 400 triggers a renewal. For example, 401 or 500 replaces
                // BrokerConfig.sessionState, while 400 does not. The renewal replaces the session
                // but does not repeat the failed request, and the caller still gets the 9998
                // IOException.
                if (connection.getResponseCode() > 400 && !renewingSession) {
                    renewingSession = true;
                    try {
                        BrokerConfig.sessionState = createSession();
                    } finally {
                        renewingSession = false;
                    }
                }
                // This is thrown whether or not a renewal happened. A caller sees the same message
                // for a dropped network and for an expired session.
                throw new IOException("Network/Server Not Reachable. Please check your network connection and try again!\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks. (9998)");
            }
        } catch (Exception e) {
            if (ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        } finally {
            if (inputStream != null)
                inputStream.close();
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Sends a keep-alive for the given session code and logs the reply. All failures are printed
     * and swallowed, so the method never throws. The one side effect on failure is a session
     * renewal when the IOException carries an auth-challenge message.
     */
    public static void sendAlive(String qsession) throws ServiceException {

        try {

            // The session code goes in square brackets at the start of the path, for example
            // "/[abc]Alive". Every session-bound request in this class uses the same form.
            String urlString = "/[" + qsession + "]Alive";
            URL aliveUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize, urlString);

            ReferenceData.debugLog("[QcHttpConnectUtil][QCAlive] url: "+aliveUrl.toString());
            // Both branches give a byte[]. The ISO-8859-1 round trip on the readUrlString result
            // returns the received bytes unchanged.
            byte[] response = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(aliveUrl).getBytes("ISO-8859-1") : readUrlBytes(aliveUrl);
            ReferenceData.debugLog("[QcHttpConnectUtil][QCAlive] response: " + new String(response));
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // This works only because readUrlString and readUrlBytes rethrow an auth-challenge
            // IOException with its original message. The generic 9998 message never matches here.
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage())) {
                BrokerConfig.sessionState = createSession();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new session. The option flag chooses whether the key comes from GetNewKey or
     * GetKey, and the key is then used to log in. The result may be null when key retrieval or
     * login fails, because those failures are swallowed. A null stored in
     * BrokerConfig.sessionState makes the next request call createSession again.
     */
    public static PriceInfo createSession() {
        String qkey = BrokerConfig.tradeOptions.isQcGetNewKey() ? getNewKey() : getKey();
        return login(qkey, null);
    }

    @SneakyThrows
    public static PriceInfo login(String qkey, StringBuffer authResult) {

        String responseData =null, userParam = null, aliveTimeOut = "0";
        PriceInfo si = null;

        try {
            // Without a host no URL can be built, so this check fails early with a 9992 message.
            // The final catch clause passes that message on when ErrorResponseChecker recognises
            // it, and replaces it with 9999 otherwise.
            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");

            // The key goes in brackets just as the session code does in later requests. The mobile
            // client flags are added for both server modes.
            String loginUrlFormat = "/[" + qkey + "]Login2?ClientApp=mobile&PullMode=1";

            // The two branches differ in how the reply is fetched and parsed. When
            // isJavaQcEnabled() is not set, the raw bytes go to N2nUtil.extractValueByMode and
            // extractTrimmedValue. When it is set, the text goes to extractStringValue and
            // extractValue.
            if (!BrokerConfig.tradeOptions.isJavaQcEnabled()) {
                URL loginUrl = new URL("http",
                        BrokerConfig.senderCode, BrokerConfig.pageSize,
                        loginUrlFormat);

                ReferenceData.debugLog("[QcHttpConnectUtil][login] url :"
                        + loginUrl.toString());
                byte[] response = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(loginUrl).getBytes("ISO-8859-1")
                        : readUrlBytes(loginUrl);
                responseData = new String(response, "ISO-8859-1");
                ReferenceData.debugLog("[QcHttpConnectUtil][login]response: " + responseData);

                // An error line from the server is thrown as the message of a plain Exception. The
                // final catch clause then rethrows it unchanged or replaces it with ERROR_9999.
                if(ErrorResponseChecker.isErrorLine(responseData))
                    throw new Exception(responseData);
                // The full raw reply is appended to whatever the caller's buffer already holds.
                // onSymbolUpdate below receives that combined text, not just this reply.
                if (authResult != null) {
                    authResult.append(responseData);
                }

                userParam = N2nUtil.extractValueByMode(response, "[UserParams]=", false);
                aliveTimeOut = N2nUtil.extractTrimmedValue(response, "[AliveTimeOut]=", false);
                // A missing "[AliveTimeOut]=" value defaults to "0", so parseDouble always gets a
                // string. A non-numeric value still throws NumberFormatException, which ends in
                // the 9999 path.
                aliveTimeOut = (aliveTimeOut==null) ? "0" : aliveTimeOut;
                si = new PriceInfo();
                if(authResult != null)
                    si.onSymbolUpdate(authResult.toString());
                si.setCode(userParam);
                // The session code comes from the UserParams value. If the reply lacks it, the
                // code may be null, and later paths would contain "[null]".
                si.setPrice(Double.parseDouble(aliveTimeOut));
                si.onNameUpdate(qkey);
            } else {
                // This encryption flag is requested only in the isJavaQcEnabled() branch, and only
                // when isChartEnabled is set.
                loginUrlFormat += (BrokerConfig.isChartEnabled) ? "&UseEncryption=1" : "";
                URL loginUrl = new URL("http",
                        BrokerConfig.senderCode, BrokerConfig.pageSize,
                        loginUrlFormat);

                ReferenceData.debugLog("[QcHttpConnectUtil][login] url : "
                        + loginUrl.toString());
                responseData = readUrlString(loginUrl);
                ReferenceData.debugLog("[QcHttpConnectUtil][login] response : "
                        + responseData);

                if(ErrorResponseChecker.isErrorLine(responseData))
                    throw new Exception(responseData);
                if (authResult != null)
                    authResult.append(responseData);
                userParam = N2nUtil.extractStringValue(responseData, "[UserParams]=", false);
                aliveTimeOut = N2nUtil.extractValue(responseData, "[AliveTimeOut]=", false);
                aliveTimeOut = (aliveTimeOut==null) ? "0" : aliveTimeOut;
                si = new PriceInfo();
                if(authResult != null)
                    si.onSymbolUpdate(authResult.toString());
                si.setCode(userParam);
                si.setPrice(Double.parseDouble(aliveTimeOut));
                si.onNameUpdate(qkey);
            }

            return si;

        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // MalformedURLException is an IOException, so it is caught before the IOException
            // clause. It is rethrown as 9996, while other IOExceptions in this method end in
            // return null.
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrows only messages that ErrorResponseChecker recognises, including error lines
            // the server returned during login. All others become ERROR_9999.
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        // Reached only after a swallowed EOF, encoding, IO or null failure. createSession then
        // returns null.
        return null;
    }

    /**
     * Fetches a one-time key from the GetKey endpoint for login. When isJavaQcEnabled() is set,
     * the reply text is the key itself. Otherwise the raw bytes go through N2nUtil.generateAesKey.
     * Returns null on swallowed network failures.
     */
    @SneakyThrows
    public static String getKey() {

        try {
            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");

            // The current time, formatted to the tenth of a second, is appended so that no two
            // requests share a path. The "?" separator appears only when isJavaQcEnabled() is not
            // set, so the two server modes receive different path shapes.
            String getKeyStr = BrokerConfig.tradeOptions.isJavaQcEnabled() ?
                    ("/GetKey" + StockFormatter.formatDateWithPattern(new Date(), "yyyyMMddhhmmss.S")) :
                    ("/GetKey" + "?" + StockFormatter.formatDateWithPattern(new Date(), "yyyyMMddhhmmss.S"));
            URL getKeyUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    getKeyStr);
            ReferenceData.debugLog("[QcHttpConnectUtil][getKey]Url Address :"
                    + getKeyUrl.toString());

            String userParamKey =  (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(getKeyUrl) : N2nUtil.generateAesKey(readUrlBytes(getKeyUrl));
            ReferenceData.debugLog("[QcHttpConnectUtil][getKey]userParamKey :"
                    + userParamKey);

            // An error line is thrown as a ServiceException. getKey has no dedicated clause for
            // it, so it goes to the same rethrow-or-9999 handling as other failures.
            if (ErrorResponseChecker.isErrorLine(userParamKey))
                throw new ServiceException(userParamKey);


            return userParamKey;
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        return null;
    }

    /**
     * Like getKey, but the path is fixed with no time suffix, and only the first valid line of the
     * reply is used as the key. Chosen over getKey by createSession when isQcGetNewKey() is set.
     */
    @SneakyThrows
    public static String getNewKey() {

        try {
            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");

            URL getKeyUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    "/GetNewKey");
            ReferenceData.debugLog("[QcHttpConnectUtil][getNewKey]Url Address :"
                    + getKeyUrl.toString());

            String response =  (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(getKeyUrl) : N2nUtil.generateAesKey(readUrlBytes(getKeyUrl));
            ReferenceData.debugLog("[QcHttpConnectUtil][getNewKey]response :"
                    + response);

            if (ErrorResponseChecker.isErrorLine(response))
                throw new ServiceException(response);
            // The reply may hold several lines. StockFeedParser.firstValidLine picks the key line
            // and drops the rest.
            String userParamKey = StockFeedParser.firstValidLine(response);
            ReferenceData.debugLog("[QcHttpConnectUtil][getNewKey]userParamKey :"
                    + userParamKey);


            return userParamKey;
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        return null;
    }

    /**
     * Asks the server to map a symbol and exchange to a symbol code through the getstkmap function
     * and returns the extracted body. Unlike the other session-bound requests, it does not create
     * a session first. A null BrokerConfig.sessionState makes getCode() throw
     * NullPointerException, which is swallowed, and the method returns null.
     */
    @SneakyThrows
    public static String searchSymbolCode(String symbol, String exchange) {
        String symbolUrlFormat = null;
        String tmpResult = null;
        String mSymbolCode = null;

        try {
            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");

            // The symbol and exchange are placed into the function call as given, without
            // encoding. For example, "ABC" and "XY" produce "[F]=getstkmap(ABC,XY)".
            symbolUrlFormat = "/[" + BrokerConfig.sessionState.getCode() + "]FSEARCH?";

            symbolUrlFormat += "[F]=getstkmap(" + symbol + "," + exchange + ")";

            URL symbolUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    symbolUrlFormat);
            ReferenceData.debugLog("[QcHttpConnectUtil][FSEARCH]Url Address :"
                    + symbolUrl.toString());

            // When isJavaQcEnabled() is not set, the reply bytes go through N2nUtil.generateAesKey
            // just as in getKey, before the error-line check.
            tmpResult =  (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(symbolUrl) : N2nUtil.generateAesKey(readUrlBytes(symbolUrl));
            ReferenceData.debugLog("[QcHttpConnectUtil][FSEARCH]response :"
                    + tmpResult);

            if (ErrorResponseChecker.isErrorLine(tmpResult))
                throw new ServiceException(tmpResult);

            // StockFeedParser.extractBody pulls the payload out of the framed reply. Unlike most
            // methods here, this one does no manual "[]"/"[END]" trimming.
            mSymbolCode = StockFeedParser.extractBody(tmpResult);
            ReferenceData.debugLog("[QcHttpConnectUtil][FSEARCH]mSymbolCode :"
                    + mSymbolCode);

            return mSymbolCode;
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        return null;
    }

    /**
     * Fetches the listing for one sector. The sector code is first stored in QuoteConfig, and
     * QuoteConfig.getSectorPath() then supplies the request path. The reply is cut down to the
     * text between the "[]" and "[END]" markers. A reply of nine characters or fewer returns "". A
     * recognised invalid-client reply renews the session and returns null.
     */
    public static String getSectorFast(String sectorCode) throws Exception {
        String sectorUrlFormat = null;
        String mAllSectorFast = null;


        try {
            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");
            // A missing session is created here. If creation fails and returns null, the getCode()
            // call below throws NullPointerException, which is swallowed, and the method returns
            // null.
            if (BrokerConfig.sessionState == null)
                BrokerConfig.sessionState = createSession();

            // QuoteConfig must hold this sector code before getSectorPath() is called, so these
            // two calls must stay in this order.
            QuoteConfig.setSectorCode(sectorCode);
            sectorUrlFormat = "/[" + BrokerConfig.sessionState.getCode() + "]";
            sectorUrlFormat += QuoteConfig.getSectorPath();

            // The same isChartEnabled flag both asks for compression and, below, selects
            // decodeSegments over plain ISO-8859-1 text. Request and decoding therefore stay in
            // step.
            sectorUrlFormat += (BrokerConfig.isChartEnabled) ? "&[COMPRESS]=1" : "&[COMPRESS]=0";
            URL sectorUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    sectorUrlFormat);
            ReferenceData.debugLog("[QcHttpConnectUtil][sectorFast]URL: "
                    + sectorUrl.toString());

            byte[] response = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(sectorUrl).getBytes("ISO-8859-1")
                    : readUrlBytes(sectorUrl);
            if (BrokerConfig.isChartEnabled) {
                mAllSectorFast = StockFormatter.decodeSegments(response, "", "a").toString();
            } else {
                mAllSectorFast = new String(response, "ISO-8859-1");
            }
            ReferenceData.debugLog("[QcHttpConnectUtil][sectorFast]response: " + mAllSectorFast);

            // Invalid-client is checked before the general error-line test so that it raises a
            // ServiceException. That exception leads to the session-renewal clause, not to the
            // rethrow-or-9999 clause.
            if (ErrorResponseChecker.isInvalidClientError(mAllSectorFast)) {
                throw new ServiceException(mAllSectorFast);
            }
            if (ErrorResponseChecker.isErrorLine(mAllSectorFast))
                throw new Exception(mAllSectorFast);
            if (mAllSectorFast != null) {
                // Replies of nine characters or fewer are treated as having no rows and return an
                // empty string, not null.
                if (mAllSectorFast.length() <= 9) {
                    return "";
                }

                // Worked example: "H[]\r\nA,B\r\n[END]\r\n" splits on "[]" into "H" and
                // "\r\nA,B\r\n[END]\r\n". The second part is kept, and its leading CRLF is
                // removed. Splitting on "[END]" then gives "A,B\r\n", and the trailing CRLF is
                // removed, leaving "A,B". A reply with no "[]" keeps the whole text.
                String mAllSectorFastArr[] = mAllSectorFast
                        .split("\\[\\]");
                if (mAllSectorFastArr.length > 1) {
                    mAllSectorFast = mAllSectorFastArr[1];
                } else {
                    mAllSectorFast = mAllSectorFastArr[0];
                }

                // Only one leading CRLF is removed. Any further blank lines stay part of the
                // returned text.
                if (mAllSectorFast
                        .startsWith("\r\n"))
                    mAllSectorFast = mAllSectorFast.substring(
                            2,
                            mAllSectorFast.length());

                String mAllSectorFastArr2[] = mAllSectorFast
                        .split("\\[END\\]");

                // Anything after the first "[END]" is dropped, and only one trailing CRLF before
                // it is removed.
                if (mAllSectorFastArr2[0]
                        .endsWith("\r\n"))
                    mAllSectorFast = mAllSectorFastArr2[0]
                            .substring(
                                    0,
                                    mAllSectorFastArr2[0].length()
                                            - 2);
                else
                    mAllSectorFast = mAllSectorFastArr2[0];
            }
            ReferenceData.debugLog("[QcHttpConnectUtil][sectorFast]final response : "
                    + mAllSectorFast);

            return mAllSectorFast;
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (ServiceException e) {
            e.printStackTrace();
            // The renewed session is stored for later calls. This call still ends with return
            // null, so callers must treat null as retry-worthy.
            if(ErrorResponseChecker.isInvalidClientError(e.getMessage()))
                BrokerConfig.sessionState = createSession();
        } catch (IOException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                BrokerConfig.sessionState = createSession();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        // Reached after any swallowed failure or session renewal.
        return null;
    }

    /**
     * Fetches index rows for the given exchange codes with a fixed field list and no delta. The
     * reply is trimmed between the "[]" and "[END]" markers the same way getSectorFast trims its
     * reply. A reply of nine characters or fewer returns "".
     */
    public static String getIndices(String indExchgCodes) throws Exception {

        try {

            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");
            if (BrokerConfig.sessionState == null)
                BrokerConfig.sessionState = createSession();

            // The "[FAST]=" prefix is added only when isJavaQcEnabled() is set. The exchange codes
            // follow "Indices?" directly in the other mode. For example, codes "A,B" give
            // "Indices?[FAST]=A,B&..." when the flag is set and "Indices?A,B&..." when it is not.
            String marketUrlFormat = "/[" + BrokerConfig.sessionState.getCode() + "]Indices?"
                    + (BrokerConfig.tradeOptions.isJavaQcEnabled() ? "[FAST]=" : "")
                    + indExchgCodes + "&[FIELD]=33,38,50,51,98,55,56,57,132&[DELTA]=0";

            marketUrlFormat += (BrokerConfig.isChartEnabled) ? "&[COMPRESS]=1" : "&[COMPRESS]=0";

            URL marketUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    marketUrlFormat);
            ReferenceData.debugLog("[QcHttpConnectUtil][getIndices]url: "
                    + marketUrl.toString());


            byte[] buySellBytes = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(marketUrl).getBytes("ISO-8859-1")
                    : readUrlBytes(marketUrl);
            String mEquityListing = BrokerConfig.isChartEnabled ? (StockFormatter.decodeSegments(buySellBytes, "", "a")).toString() :
                    new String(buySellBytes, "ISO-8859-1");

            ReferenceData.debugLog("[QcHttpConnectUtil][getIndices]response: " + mEquityListing);

            if (ErrorResponseChecker.isInvalidClientError(mEquityListing)) {
                throw new ServiceException(mEquityListing);
            }
            if (ErrorResponseChecker.isErrorLine(mEquityListing))
                throw new Exception(mEquityListing);
            if (mEquityListing != null) {
                if (mEquityListing.length() <= 9) {
                    return "";
                }

                String mSectorListingArr[] = mEquityListing
                        .split("\\[\\]");
                if (mSectorListingArr.length > 1) {
                    mEquityListing = mSectorListingArr[1];
                } else {
                    mEquityListing = mSectorListingArr[0];
                }

                if (mEquityListing
                        .startsWith("\r\n"))
                    mEquityListing = mEquityListing.substring(
                            2, mEquityListing.length());

                String mSectorListingArr2[] = mEquityListing
                        .split("\\[END\\]");

                if (mSectorListingArr2[0]
                        .endsWith("\r\n"))
                    mEquityListing = mSectorListingArr2[0]
                            .substring(
                                    0,
                                    mSectorListingArr2[0].length()
                                            - 2);
                else
                    mEquityListing = mSectorListingArr2[0];
            }

            ReferenceData.debugLog("[QcHttpConnectUtil][getIndices]final response : "
                    + mEquityListing);

            return mEquityListing;

        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (ServiceException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isInvalidClientError(e.getMessage()))
                BrokerConfig.sessionState = createSession();
        } catch (IOException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                BrokerConfig.sessionState = createSession();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        return null;
    }


    /**
     * Returns the value after "=" in the first line of the Image COUNT reply for a sector and
     * exchange. For example, "H[]\r\nX=42\r\n[END]" yields "42". A line with no "=" falls through
     * to return null. Unlike the listing methods, it has no short-reply check.
     */
    @SneakyThrows
    public static String getImageCount(Map<String, String> counterMap) {

        String mSectorCode = counterMap.get("SECTOR_CODE");
        String mExchangeCode = counterMap.get("EXCHANGE_CODE");
        String[] parts;

        try {
            // "10000" requests all sectors, which the server expects as "10"
            mSectorCode = (mSectorCode == null) ? "10"
                    : (mSectorCode != null && mSectorCode.trim().equals(
                    "10000")) ? "10" : mSectorCode;

            // The sector default is resolved before these checks, so a missing SECTOR_CODE still
            // sends "10".
            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");
            if (BrokerConfig.sessionState == null)
                BrokerConfig.sessionState = createSession();
            String imageCountUrlFormat = "/[" + BrokerConfig.sessionState.getCode() + "]Image?[COUNT]="
                    + mSectorCode + "," + mExchangeCode;

            URL imageCountUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    imageCountUrlFormat);
            ReferenceData.debugLog("[QcHttpConnectUtil][imageCount]url: "
                    + imageCountUrl.toString());

            // In both modes the reply is held as ISO-8859-1 text. When isChartEnabled is set, it
            // is turned back into the same bytes for decodeSegments.
            String counter =  (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(imageCountUrl)
                    : new String(readUrlBytes(imageCountUrl), "ISO-8859-1");
            counter = BrokerConfig.isChartEnabled ? (StockFormatter.decodeSegments(counter.getBytes("ISO-8859-1"), "", "a")).toString()
                    : counter;

            ReferenceData.debugLog("[QcHttpConnectUtil][imageCount]response: "
                    + counter);

            if (ErrorResponseChecker.isInvalidClientError(counter)) {
                throw new ServiceException(counter);
            }
            if (ErrorResponseChecker.isErrorLine(counter))
                throw new Exception(counter);

            // Same "[]"/"[END]" trimming as the listing methods, written inline. A reply that is
            // all "[END]" leaves no parts to index, and the resulting exception ends in the 9999
            // path.
            parts = counter.split("\\[\\]");

            String segment = (parts.length > 1) ? parts[1] : parts[0];
            if (segment.startsWith("\r\n"))
                segment = segment.substring(2, segment.length());

            String tmpArr[] = segment.split("\\[END\\]");

            // split("=") splits on every "=", so "X=4=2" gives three parts and only "4" is
            // returned.
            String[] keyValue = ((tmpArr[0].endsWith("\r\n")) ? tmpArr[0]
                    .substring(
                            0,
                            tmpArr[0].length()
                                    - 2)
                    : tmpArr[0]).split("=");

            if (keyValue.length >= 2)
                return keyValue[1];
        } catch (ServiceException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isInvalidClientError(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (IOException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                BrokerConfig.sessionState = createSession();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        return null;
    }

    /**
     * Searches instruments by free text on one exchange. The market parameter comes from
     * BrokerConfig.defaultQuantity. Unlike getSectorFast, a reply of nine characters or fewer
     * returns null, not "".
     */
    public static String searchByText(Map<String, String> searchMap) throws Exception {

        String instrumentListing = null;
        String key = searchMap.get("SEARCH_TEXT");
        String mExchangeCode = searchMap.get("EXCHANGE_CODE");

        try {

            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");
            if (BrokerConfig.sessionState == null)
                BrokerConfig.sessionState = createSession();

            // The search text goes into the query without URL encoding. A space or "&" in
            // SEARCH_TEXT changes the query. The field list is sent only when isJavaQcEnabled() is
            // set, and the compression flag only when it is not.
            String symbolUrlFormat = "/[" + BrokerConfig.sessionState.getCode() + "]Image?[MSEARCH]=" + key
                    + "&[EXCHANGE]=" + mExchangeCode + "&[MARKET]=" + BrokerConfig.defaultQuantity
                    + ((BrokerConfig.tradeOptions.isJavaQcEnabled()) ? "&[FIELD]=33,38"
                    : ((BrokerConfig.isChartEnabled) ? "&[COMPRESS]=1" : "&[COMPRESS]=0"));

            URL symbolUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    symbolUrlFormat);

            ReferenceData.debugLog("[QcHttpConnectUtil][imageSearch]Url Address: "
                    + symbolUrl.toString());

            byte[] buySellBytes = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(symbolUrl).getBytes("ISO-8859-1") : readUrlBytes(symbolUrl);

            instrumentListing = (BrokerConfig.isChartEnabled) ? (StockFormatter.decodeSegments(buySellBytes, "", "a")).toString()
                    : new String(buySellBytes, "ISO-8859-1");

            ReferenceData.debugLog("[QcHttpConnectUtil][imageSearch]response: "
                    + instrumentListing);

            if (ErrorResponseChecker.isInvalidClientError(instrumentListing))
                throw new ServiceException(instrumentListing);
            if (ErrorResponseChecker.isErrorLine(instrumentListing))
                throw new Exception(instrumentListing);
            if (instrumentListing != null) {
                // This method and the other search and news methods return null for a short reply.
                // Callers cannot tell it apart from a failure.
                if (instrumentListing.length() <= 9) {
                    return null;
                }

                String newsArr[] = instrumentListing
                        .split("\\[\\]");
                if (newsArr.length > 1) {
                    instrumentListing = newsArr[1];
                } else {
                    instrumentListing = newsArr[0];
                }
                if (instrumentListing
                        .startsWith("\r\n"))
                    instrumentListing = instrumentListing
                            .substring(2,
                                    instrumentListing.length());

                String newsArr2[] = instrumentListing
                        .split("\\[END\\]");
                if (newsArr2[0]
                        .endsWith("\r\n"))
                    instrumentListing = newsArr2[0].substring(
                            0,
                            newsArr2[0].length() - 2);
                else
                    instrumentListing = newsArr2[0];
            }

            ReferenceData.debugLog("[QcHttpConnectUtil][imageSearch]final response : "
                    + instrumentListing);

            return instrumentListing;

        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (ServiceException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isInvalidClientError(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (IOException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                BrokerConfig.sessionState = createSession();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        return null;
    }

    /**
     * Fetches a sorted market image for a symbol, together with an exchange summary, and trims the
     * reply between the "[]" and "[END]" markers. A reply of nine characters or fewer returns
     * null.
     */
    @SneakyThrows
    public static String getImageMarket(Map<String, String> quoteMap) {
        String mEquityListing = null;
        String mSymbolCode = null;
        String mExchangeCode = null;
        String tmpExchangeCode = null;

        mSymbolCode = quoteMap.get("SYMBOL_CODE");
        mExchangeCode = quoteMap.get("EXCHANGE_CODE");

        // This runs before the try block, so a map with no EXCHANGE_CODE throws
        // NullPointerException straight to the caller instead of returning null. An exchange code
        // of "MY" is sent as "KL" in both the sort and the summary parameters.
        if (mExchangeCode.equals("MY"))
            tmpExchangeCode = "KL";
        else
            tmpExchangeCode = mExchangeCode;

        try {

            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");
            if (BrokerConfig.sessionState == null)
                BrokerConfig.sessionState = createSession();

            // The sort and field values are fixed, and only the exchange and symbol vary.
            // Compression is requested only when isJavaQcEnabled() is not set.
            String marketUrlFormat = "/[" + BrokerConfig.sessionState.getCode() + "]Image?[SORT]=0,19,1,10,0,0,"
                    + tmpExchangeCode + ",1," + mSymbolCode
                    + "&[FIELD]=33,38,51,98,56,57,40&[SUMMARY]=" + tmpExchangeCode + "&[DELTA]=0"
                    + ((BrokerConfig.tradeOptions.isJavaQcEnabled()) ? ""
                    : ((BrokerConfig.isChartEnabled) ? "&[COMPRESS]=1" : "&[COMPRESS]=0"));

            URL marketUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    marketUrlFormat);
            ReferenceData.debugLog("[QcHttpConnectUtil][imageMarket]url: "
                    + marketUrl.toString());

            byte[] buySellBytes = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(marketUrl).getBytes("ISO-8859-1") : readUrlBytes(marketUrl);
            mEquityListing = (BrokerConfig.isChartEnabled) ? (StockFormatter.decodeSegments(buySellBytes, "", "a")).toString()
                    : new String(buySellBytes, "ISO-8859-1");

            ReferenceData.debugLog("[QcHttpConnectUtil][imageMarket]response: "
                    + mEquityListing);

            if (ErrorResponseChecker.isInvalidClientError(mEquityListing))
                throw new ServiceException(mEquityListing);
            if (ErrorResponseChecker.isErrorLine(mEquityListing))
                throw new Exception(mEquityListing);
            if (mEquityListing != null) {
                if (mEquityListing.length() <= 9) {
                    return null;
                }

                String mMarketIndexArr[] = mEquityListing
                        .split("\\[\\]");
                if (mMarketIndexArr.length > 1) {
                    mEquityListing = mMarketIndexArr[1];
                } else {
                    mEquityListing = mMarketIndexArr[0];
                }

                if (mEquityListing
                        .startsWith("\r\n"))
                    mEquityListing = mEquityListing.substring(
                            2, mEquityListing.length());

                String mMarketIndexArr2[] = mEquityListing
                        .split("\\[END\\]");

                if (mMarketIndexArr2[0]
                        .endsWith("\r\n"))
                    mEquityListing = mMarketIndexArr2[0].substring(
                            0,
                            mMarketIndexArr2[0].length()
                                    - 2);
                else
                    mEquityListing = mMarketIndexArr2[0];
            }

            ReferenceData.debugLog("[QcHttpConnectUtil][imageMarket]final response : "
                    + mEquityListing);

            return mEquityListing;
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (ServiceException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isInvalidClientError(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (IOException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        return null;
    }

    /**
     * Fetches bid/ask depth for one symbol, with i sent as the LEVEL parameter. The reply is
     * trimmed between the "[]" and "[END]" markers, and a reply of nine characters or fewer
     * returns "".
     */
    public static String getImageDepth(String mSymbolCode, int i)
            throws Exception {

        String mBidAskDepth = null;

        try {
            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");
            if (BrokerConfig.sessionState == null)
                BrokerConfig.sessionState = createSession();

            // mSymbolCode and i are added to the query as given. For example, "ABC" and 5 give
            // "[BIDASK]=ABC&[LEVEL]=5".
            String bidAskUrlFormat = "/[" + BrokerConfig.sessionState.getCode() + "]Image?[BIDASK]=" + mSymbolCode
                    + "&[LEVEL]=" + i;

            bidAskUrlFormat += (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? ""
                    : ((BrokerConfig.isChartEnabled) ? "&[COMPRESS]=1" : "&[COMPRESS]=0");
            URL bidAskUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    bidAskUrlFormat);

            ReferenceData.debugLog("[QcHttpConnectUtil][imageQuote2] url response: "
                    + bidAskUrl.toString());

            byte[] bidAskBytes = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(bidAskUrl).getBytes("ISO-8859-1") : readUrlBytes(bidAskUrl);
            mBidAskDepth = BrokerConfig.isChartEnabled ? (StockFormatter.decodeSegments(bidAskBytes, "", "a")).toString()
                    : new String(bidAskBytes, "ISO-8859-1");
            ReferenceData.debugLog("[QcHttpConnectUtil][imageQuote2] depth response : "
                    + mBidAskDepth);

            if (ErrorResponseChecker.isInvalidClientError(mBidAskDepth)) {
                throw new ServiceException(mBidAskDepth);
            }
            if (ErrorResponseChecker.isErrorLine(mBidAskDepth))
                throw new Exception(mBidAskDepth);
            if (mBidAskDepth != null) {
                if (mBidAskDepth.length() <= 9) {
                    return "";
                }

                String tmpStr[] = mBidAskDepth
                        .split("\\[\\]");
                if (tmpStr.length > 1) {
                    mBidAskDepth = tmpStr[1];
                } else {
                    mBidAskDepth = tmpStr[0];
                }
                if (mBidAskDepth
                        .startsWith("\r\n"))
                    mBidAskDepth = mBidAskDepth.substring(
                            2,
                            mBidAskDepth.length());
                String tmpStr2[] = mBidAskDepth
                        .split("\\[END\\]");
                if (tmpStr2[0]
                        .endsWith("\r\n"))
                    mBidAskDepth = tmpStr2[0]
                            .substring(
                                    0,
                                    tmpStr2[0].length()
                                            - 2);
                else
                    mBidAskDepth = tmpStr2[0];
            }

            ReferenceData.debugLog("[QcHttpConnectUtil][imageQuote2]final response2 : "
                    + mBidAskDepth);

            return mBidAskDepth;
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (ServiceException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isInvalidClientError(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (IOException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        return null;
    }

    /**
     * Downloads and decodes an image from an absolute URL that is not tied to the quote server or
     * the session. Network and decode failures give null. A badly formed URL throws 9996.
     */
    public static Bitmap loadBitmap(String mUrl) throws Exception {

        Bitmap bm = null;
        InputStream imageFile = null;
        URL url = null;

        try {
            url = new URL(mUrl);
            ReferenceData.debugLog("[QcHttpConnectUtil][loadBitmap]url: "
                    + url.toString());
            imageFile = url.openStream();
            // BitmapFactory.decodeStream returns null for data it cannot decode. bm can therefore
            // be null even when no exception occurred.
            bm = BitmapFactory.decodeStream(imageFile);
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        } finally {
            // The stream is closed on every path, including the rethrow paths. If close() throws,
            // that IOException replaces the method's result.
            if (imageFile != null)
                imageFile.close();
        }

        return bm;
    }

    /**
     * Builds a chart URL from a server and a path chosen by chart type. It returns the reply text
     * with twelve characters removed from each end, or "" when the reply is 24 characters or
     * shorter.
     */
    public static String getChartImage(Map<String, Object> chartImageMap,
                                       int strChartType) throws Exception {
        String newsUrl = null;
        String newsIdentifier = null;
        String symbolCode = (String) chartImageMap.get("SYMBOL_CODE");

        try {
            // Both chart servers must be configured even though each chart type uses only one of
            // them.
            if (BrokerConfig.tradeOptions.getIntradayChartServer() == null || BrokerConfig.tradeOptions.getHistoricalChartServer() == null)
                throw new Exception("ERROR_9992-Invalid Chart URL Request.");
            // strChartType indexes QuoteConfig.chartPaths before the server switch. CHART_DURATION
            // must hold an Integer for types 1 and 3, because a missing value throws
            // NullPointerException and is swallowed.
            newsUrl = QuoteConfig.chartPaths[strChartType] + symbolCode;
            // chart types 1 and 3 take a duration parameter
            if (strChartType == 1 || strChartType == 3)
                newsUrl += "&d="
                        + ((Integer) chartImageMap
                        .get("CHART_DURATION")).intValue();

            String chartUrl = null;
            // Types 0, 2 and 4 use the intraday server, and types 1 and 3 use the historical one.
            // For any other type that chartPaths still accepts, chartUrl stays null. "null" plus
            // the path then has no protocol, and new URL throws MalformedURLException, which is
            // reported as 9996.
            switch (strChartType) {
                case 0:
                    chartUrl = BrokerConfig.tradeOptions.getIntradayChartServer();
                    break;
                case 1:
                    chartUrl = BrokerConfig.tradeOptions.getHistoricalChartServer();
                    break;
                case 2:
                    chartUrl = BrokerConfig.tradeOptions.getIntradayChartServer();
                    break;
                case 3:
                    chartUrl = BrokerConfig.tradeOptions.getHistoricalChartServer();
                    break;
                case 4:
                    chartUrl = BrokerConfig.tradeOptions.getIntradayChartServer();
                    break;
            }
            // chartUrl must already include the protocol and host, because it is joined directly
            // to the path and no port from BrokerConfig is added.
            URL cu = new URL(chartUrl + newsUrl);
            ReferenceData.debugLog("[QcHttpConnectUtil][chartImage]Url Address: "
                    + cu.toString());

            byte[] imageBytes = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(cu).getBytes("ISO-8859-1") : readUrlBytes(cu);
            newsIdentifier = new String(imageBytes, "ISO-8859-1");
            ReferenceData.debugLog("[QcHttpConnectUtil][chartImage]response: "
                    + newsIdentifier);

            if(ErrorResponseChecker.isErrorLine(newsIdentifier))
                throw new Exception(newsIdentifier);
            // strip the 12-character header and trailer around the image data
            if (newsIdentifier.length() > 24) {
                // For example, a 30-character reply becomes substring(12, 18), the six characters
                // in the middle. A 24-character reply becomes "".
                newsIdentifier = newsIdentifier
                        .substring(
                                12, newsIdentifier.length()
                                        - 12);
            } else {
                newsIdentifier = "";
            }
            return newsIdentifier;
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }
        return null;
    }

    /**
     * Searches by text within a sector and exchange and trims the reply between the "[]" and
     * "[END]" markers. Like searchByText, a reply of nine characters or fewer returns null.
     */
    @SneakyThrows
    public static String searchByTextAndSector(Map<String, String> searchMap) {

        String instrumentListing = null;
        String key = searchMap.get("SEARCH_TEXT");
        String mExchangeCode = searchMap.get("EXCHANGE_CODE");
        String mSectorCode = searchMap.get("SECTOR_CODE");

        // Only a missing sector code becomes "10". Unlike getImageCount and getImageSort, "10000"
        // is sent as given here.
        mSectorCode = (mSectorCode == null) ? "10" : mSectorCode;

        try {
            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");
            if (BrokerConfig.sessionState == null)
                BrokerConfig.sessionState = createSession();

            // Sector, search text and exchange fill fixed positions in a comma-separated SEARCH
            // list and are not encoded. A comma inside the search text shifts the positions that
            // follow it.
            String symbolUrlFormat = "/[" + BrokerConfig.sessionState.getCode() + "]Image?[SEARCH]=0,2,0,"
                    + mSectorCode + ",30,0," + key + "," + mExchangeCode
                    + ((BrokerConfig.tradeOptions.isJavaQcEnabled()) ? "&[FIELD]=33,38"
                    : ((BrokerConfig.isChartEnabled) ? "&[COMPRESS]=1"
                    : "&[COMPRESS]=0"));

            URL symbolUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    symbolUrlFormat);
            ReferenceData.debugLog("[QcHttpConnectUtil][imageSearch]Url Address: "
                    + symbolUrl.toString());

            byte[] buySellBytes = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(symbolUrl).getBytes("ISO-8859-1") : readUrlBytes(symbolUrl);

            instrumentListing = (BrokerConfig.isChartEnabled) ? (StockFormatter.decodeSegments(buySellBytes, "", "a")).toString()
                    : new String(buySellBytes, "ISO-8859-1");


            ReferenceData.debugLog("[QcHttpConnectUtil][imageSearch]response: "
                    + instrumentListing);

            if (ErrorResponseChecker.isInvalidClientError(instrumentListing))
                throw new ServiceException(instrumentListing);
            if (ErrorResponseChecker.isErrorLine(instrumentListing))
                throw new Exception(instrumentListing);
            if (instrumentListing != null) {
                if (instrumentListing.length() <= 9) {
                    return null;
                }

                String newsArr[] = instrumentListing
                        .split("\\[\\]");
                if (newsArr.length > 1) {
                    instrumentListing = newsArr[1];
                } else {
                    instrumentListing = newsArr[0];
                }
                if (instrumentListing
                        .startsWith("\r\n"))
                    instrumentListing = instrumentListing
                            .substring(2,
                                    instrumentListing.length());

                String newsArr2[] = instrumentListing
                        .split("\\[END\\]");
                if (newsArr2[0]
                        .endsWith("\r\n"))
                    instrumentListing = newsArr2[0].substring(
                            0,
                            newsArr2[0].length() - 2);
                else
                    instrumentListing = newsArr2[0];
            }

            ReferenceData.debugLog("[QcHttpConnectUtil][imageSearch]final response : "
                    + instrumentListing);

            return instrumentListing;

        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (ServiceException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isInvalidClientError(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (IOException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        return null;
    }

    /**
     * Fetches a sorted page of stocks through one of QuoteConfig.sortTemplates2. The template is
     * filled in, then session code, field list, market and compression flag are added, and the
     * reply is trimmed between the "[]" and "[END]" markers. A reply of nine characters or fewer
     * returns "".
     */
    @SneakyThrows
    public static String getImageSort(Map<String, String> sortMap, int strSortType, boolean fromPortfolio) {

        String mSortImage = null;
        String mSectorCode = null;
        String mExchangeCode = null;
        String qcField = "33,38,39,50,51,55,56,57,98,101,102,132,134,40";
        String qcFieldPortfolio = "33,38,39,50,51,55,56,57,98,101,102,132,134,40,58,68,78,88";
        String marketCode = null;

        mSectorCode = (String) sortMap.get("SECTOR_CODE");
        mExchangeCode = (String) sortMap.get("EXCHANGE_CODE");
        marketCode = (String) sortMap.get("MARKET_CODE");

        // As in getImageCount, a missing sector code or "10000" becomes "10".
        mSectorCode = (mSectorCode == null) ? "10" : (mSectorCode != null && mSectorCode
                .trim().equals("10000")) ? "10" : mSectorCode;

        // With no MARKET_CODE in the map, the market parameter comes from
        // BrokerConfig.defaultLotSize.
        marketCode = (marketCode == null) ? BrokerConfig.defaultLotSize : marketCode;

        try {
            String sortUrlFormat;
            int strSortTemp = strSortType;
            // A portfolio request ignores strSortType. It always uses template 7 and the longer
            // field list, which adds four fields.
            if(fromPortfolio) {
                strSortTemp = 7;
                qcField = qcFieldPortfolio;
            }

            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");
            if (BrokerConfig.sessionState == null)
                BrokerConfig.sessionState = createSession();

            // String.replace swaps every occurrence, so a placeholder used twice is filled twice.
            // The row count is fixed at 20, and the page comes from GlobalParams.portfolioType. A
            // null EXCHANGE_CODE makes replace throw NullPointerException, which is swallowed, and
            // the method returns null.
            sortUrlFormat = (QuoteConfig.sortTemplates2[strSortTemp])
                    .replace("%SECTOR", mSectorCode).replace("%EXCHANGE", mExchangeCode)
                    .replace("%COUNT", String.valueOf(20)).replace("%PAGE", String.valueOf(GlobalParams.portfolioType));

            sortUrlFormat = "/[" + BrokerConfig.sessionState.getCode() + "]" + sortUrlFormat;

            // The template supplies the query's opening "?", so only "&" parameters are added
            // here.
            sortUrlFormat += "&[FIELD]=" + qcField + "&[DELTA]=0&[MARKET]=" + marketCode;

            sortUrlFormat += (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? ""
                    : ((BrokerConfig.isChartEnabled) ? "&[COMPRESS]=1" : "&[COMPRESS]=0");
            URL mSortSectorUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    sortUrlFormat);
            ReferenceData.debugLog("[QcHttpConnectUtil][imageSort] url : "
                    + mSortSectorUrl.toString());

            byte[] sortBytes = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(mSortSectorUrl).getBytes("ISO-8859-1") : readUrlBytes(mSortSectorUrl);
            mSortImage = BrokerConfig.isChartEnabled ? (StockFormatter.decodeSegments(sortBytes, "", "a")).toString()
                    : new String(sortBytes, "ISO-8859-1");

            ReferenceData.debugLog("[QcHttpConnectUtil][imageSort] response : "
                    + mSortImage);

            if (ErrorResponseChecker.isInvalidClientError(mSortImage)) {
                throw new ServiceException(mSortImage);
            }
            if (ErrorResponseChecker.isErrorLine(mSortImage))
                throw new Exception(mSortImage);
            if (mSortImage != null) {
                if (mSortImage.length() <= 9) {
                    return "";
                }

                String mSortImageArr[] = mSortImage
                        .split("\\[\\]");
                if (mSortImageArr.length > 1) {
                    mSortImage = mSortImageArr[1];
                } else {
                    mSortImage = mSortImageArr[0];
                }

                if (mSortImage
                        .startsWith("\r\n"))
                    mSortImage = mSortImage.substring(
                            2,
                            mSortImage.length());

                String mSortImageArr2[] = mSortImage
                        .split("\\[END\\]");

                if (mSortImageArr2[0]
                        .endsWith("\r\n"))
                    mSortImage = mSortImageArr2[0].substring(
                            0,
                            mSortImageArr2[0].length()
                                    - 2);
                else
                    mSortImage = mSortImageArr2[0];
            }
            ReferenceData.debugLog("[QcHttpConnectUtil][imageSort]final response : "
                    + mSortImage);

            return mSortImage;
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (ServiceException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isInvalidClientError(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (IOException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        return null;
    }

    /**
     * Fetches quotes for several stock codes in one request. The field list comes from
     * QuoteConfig.quoteFields[type], and the reply is trimmed between the "[]" and "[END]"
     * markers. A reply of nine characters or fewer returns "".
     */
    @SneakyThrows
    public static String getImageQuote(String[] stockCodes, int type) throws ServiceException {

        String mStockFinancialInfo = null;
        int stockCodeSize;

        try {
            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");
            if (BrokerConfig.sessionState == null)
                BrokerConfig.sessionState = createSession();

            stockCodeSize = stockCodes.length;

            StringBuffer stockCodeStr = new StringBuffer();
            // Joins the codes with commas and puts no comma after the last one. For example,
            // {"A","B","C"} gives "A,B,C". An empty array gives an empty LSQUOTE value. A null
            // array throws NullPointerException, which is swallowed, and the method returns null.
            for (int i = 0; i < stockCodeSize; i++) {
                stockCodeStr.append(stockCodes[i]);
                if (i != (stockCodeSize - 1)) {
                    stockCodeStr.append(",");
                }
            }

            String fcsStocksUrlFormat = "/[" + BrokerConfig.sessionState.getCode() + "]Image?[LSQUOTE]="
                    + stockCodeStr.toString() + "&[FIELD]=" + QuoteConfig.quoteFields[type] + "&[DELTA]=0";

            // The FIELD17 parameter is added only when that trade option is on, and its position
            // before the compression flag does not affect the server.
            fcsStocksUrlFormat += (BrokerConfig.tradeOptions.isField17Enabled()) ? "&[FIELD17]=152,153" : "";
            fcsStocksUrlFormat += (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? ""
                    : ((BrokerConfig.isChartEnabled) ? "&[COMPRESS]=1" : "&[COMPRESS]=0");

            URL fcsStocksUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    fcsStocksUrlFormat);
            ReferenceData.debugLog("[QcHttpConnectUtil][imageQuote] url : "
                    + fcsStocksUrl.toString());

            byte[] fcsBytes = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(fcsStocksUrl).getBytes("ISO-8859-1") : readUrlBytes(fcsStocksUrl);
            mStockFinancialInfo = BrokerConfig.isChartEnabled ? (StockFormatter.decodeSegments(fcsBytes, "", "a")).toString()
                    : new String(fcsBytes, "ISO-8859-1");


            ReferenceData.debugLog("[QcHttpConnectUtil][imageQuote] response : "
                    + mStockFinancialInfo);

            if (ErrorResponseChecker.isInvalidClientError(mStockFinancialInfo)) {
                throw new ServiceException(mStockFinancialInfo);
            }
            if (ErrorResponseChecker.isErrorLine(mStockFinancialInfo))
                throw new Exception(mStockFinancialInfo);
            if (mStockFinancialInfo != null) {
                if (mStockFinancialInfo.length() <= 9) {
                    return "";
                }

                String mStockFinancialInfoArr[] = mStockFinancialInfo
                        .split("\\[\\]");
                if (mStockFinancialInfoArr.length > 1) {
                    mStockFinancialInfo = mStockFinancialInfoArr[1];
                } else {
                    mStockFinancialInfo = mStockFinancialInfoArr[0];
                }

                if (mStockFinancialInfo
                        .startsWith("\r\n"))
                    mStockFinancialInfo = mStockFinancialInfo
                            .substring(2,
                                    mStockFinancialInfo.length());

                String mStockFinancialInfoArr2[] = mStockFinancialInfo
                        .split("\\[END\\]");

                if (mStockFinancialInfoArr2[0]
                        .endsWith("\r\n"))
                    mStockFinancialInfo = mStockFinancialInfoArr2[0]
                            .substring(
                                    0,
                                    mStockFinancialInfoArr2[0].length()
                                            - 2);
                else
                    mStockFinancialInfo = mStockFinancialInfoArr2[0];
            }

            ReferenceData.debugLog("[QcHttpConnectUtil][imageQuote]final response : "
                    + mStockFinancialInfo);

            return mStockFinancialInfo;
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (ServiceException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isInvalidClientError(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (IOException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        return null;
    }

    /**
     * Queries news with the filters given. Each argument is added to the query as given, so a null
     * argument appears as the text "null". The trimmed text is stored in data, so every swallowed
     * failure and every session renewal returns null.
     */
    public static String getV2News(String kword, String target, String guid, String cat, String source, String frdt, String todt, int size, int from) throws Exception {
        String data = null;
        try {
            String instrumentListing = null;

            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");
            if (BrokerConfig.sessionState == null)
                BrokerConfig.sessionState = createSession();

            // A size of zero or less sends an empty SIZE value. A positive size, for example 25,
            // sends "[SIZE]=25". The ACTIVE parameter is always sent empty.
            String symbolUrlFormat = "/[" + BrokerConfig.sessionState.getCode() + "]V2NEWS?"
                    + "[KWORD]=" + kword
                    + "&[TARGET]=" + target
                    + "&[GUID]=" + guid
                    + "&[CAT]=" + cat
                    + "&[SOURCE]=" + source
                    + "&[ACTIVE]=&[FRDT]=" + frdt
                    + "&[TODT]=" + todt
                    + "&[SIZE]=" + ((size > 0) ? String.valueOf(size) : "")
                    + "&[FROM]=" + from;

            URL symbolUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    symbolUrlFormat);
            ReferenceData.debugLog("[QcHttpConnectUtil][getV2News]url: "
                    + symbolUrl.toString());

            byte[] buySellBytes = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(symbolUrl).getBytes("ISO-8859-1")
                    : readUrlBytes(symbolUrl);
            instrumentListing = (BrokerConfig.isChartEnabled) ? (StockFormatter.decodeSegments(buySellBytes, "", "a")).toString()
                    : new String(buySellBytes, "ISO-8859-1");

            ReferenceData.debugLog("[QcHttpConnectUtil][getV2News]response: "
                    + instrumentListing);

            if (ErrorResponseChecker.isInvalidClientError(instrumentListing)) {
                throw new ServiceException(instrumentListing);
            }
            if (ErrorResponseChecker.isErrorLine(instrumentListing))
                throw new Exception(instrumentListing);
            if (instrumentListing != null) {
                // A short reply returns null directly, without going through data.
                if (instrumentListing.length() <= 9) {
                    return null;
                }

                String mSectorListingArr[] = instrumentListing
                        .split("\\[\\]");
                if (mSectorListingArr.length > 1) {
                    instrumentListing = mSectorListingArr[1];
                } else {
                    instrumentListing = mSectorListingArr[0];
                }

                if (instrumentListing
                        .startsWith("\r\n"))
                    instrumentListing = instrumentListing.substring(
                            2,
                            instrumentListing.length());

                String mSectorListingArr2[] = instrumentListing
                        .split("\\[END\\]");

                if (mSectorListingArr2[0]
                        .endsWith("\r\n"))
                    instrumentListing = mSectorListingArr2[0]
                            .substring(
                                    0,
                                    mSectorListingArr2[0].length()
                                            - 2);
                else
                    instrumentListing = mSectorListingArr2[0];
            }

            ReferenceData.debugLog("[QcHttpConnectUtil][getV2News]final response : "
                    + instrumentListing);

            data = instrumentListing;
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (ServiceException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isInvalidClientError(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (IOException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        return data;
    }

    /**
     * Fetches the business-done feed for one code and returns the whole reply untrimmed. The
     * "[]"/"[END]" framing is left for the caller to parse.
     */
    @SneakyThrows
    public static String getBusinessDoneFeed(String code) {
        String qcURL = null;

        try {
            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");
            if (BrokerConfig.sessionState == null)
                BrokerConfig.sessionState = createSession();

            // This URL is built as a string with no port. It uses the default HTTP port rather
            // than BrokerConfig.pageSize, unless senderCode itself contains a port.
            String businessDoneUrl = "http://" + BrokerConfig.senderCode
                    + "/[" + BrokerConfig.sessionState.getCode()
                    + "]BusinessDone?,," + code
                    + ",10"
                    + ",10";

            // The compression flag is added after the comma-separated parameters with "&". It is
            // left out when isJavaQcEnabled() is set.
            businessDoneUrl += (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? "" : ((BrokerConfig.isChartEnabled) ? "&[COMPRESS]=1" : "&[COMPRESS]=0");
            URL qcReq = new URL(businessDoneUrl);
            ReferenceData.debugLog("[QcHttpConnectUtil][getBusinessDoneFeed] url response: " + qcReq);

            byte[] qcRes = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(qcReq).getBytes("ISO-8859-1")
                    : readUrlBytes(qcReq);

            qcURL = (BrokerConfig.isChartEnabled) ? (StockFormatter.decodeSegments(qcRes, "", "a")).toString()
                    : new String(qcRes, "ISO-8859-1");
            ReferenceData.debugLog("[QcHttpConnectUtil][getBusinessDoneFeed] BusinessDoneFeed response : " + qcURL);

            if (ErrorResponseChecker.isInvalidClientError(qcURL))
                throw new ServiceException(qcURL);
            if (ErrorResponseChecker.isErrorLine(qcURL))
                throw new Exception(qcURL);

            // Errors are checked, but the text is returned with its markers and line breaks
            // intact.
            return qcURL;
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
        } catch (ServiceException e) {
            e.printStackTrace();
            if (ErrorResponseChecker.isInvalidClientError(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (IOException e) {
            e.printStackTrace();
            if (ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if (ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }
        return null;
    }

    /**
     * Requests news after the given log stamp. It uses the same "[]"/"[END]" trimming as the
     * listing methods, and a reply of nine characters or fewer returns null.
     */
    public static String getNewsUpdate(String logstamp) throws Exception {
        String instrumentListing = null;
        String mSectorListing = null;

        try {

            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");
            if (BrokerConfig.sessionState == null)
                BrokerConfig.sessionState = createSession();

            // A comma comes before the stamp, so the request reads "News?,<stamp>". getNewsAll, by
            // contrast, appends its argument with no separator.
            String symbolUrlFormat = "/[" + BrokerConfig.sessionState.getCode() + "]News?," + logstamp;

            symbolUrlFormat += (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? ""
                    : ((BrokerConfig.isChartEnabled) ? "&[COMPRESS]=1" : "&[COMPRESS]=0");

            URL symbolUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    symbolUrlFormat);
            ReferenceData.debugLog("[QcHttpConnectUtil][newsUpdate]url: "
                    + symbolUrl.toString());

            byte[] buySellBytes = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(symbolUrl).getBytes("ISO-8859-1") : readUrlBytes(symbolUrl);
            instrumentListing = (BrokerConfig.isChartEnabled) ? (StockFormatter.decodeSegments(buySellBytes, "", "a")).toString()
                    : new String(buySellBytes, "ISO-8859-1");

            ReferenceData.debugLog("[QcHttpConnectUtil][newsUpdate]response: " + instrumentListing);

            if (ErrorResponseChecker.isInvalidClientError(instrumentListing)) {
                throw new ServiceException(instrumentListing);
            }
            if (ErrorResponseChecker.isErrorLine(instrumentListing))
                throw new Exception(instrumentListing);
            if (instrumentListing != null) {
                if (instrumentListing.length() <= 9) {
                    // The trimmed text is built in mSectorListing, so instrumentListing still
                    // holds the full decoded reply for the log line above.
                    return null;
                }

                String mSectorListingArr[] = instrumentListing
                        .split("\\[\\]");
                if (mSectorListingArr.length > 1) {
                    mSectorListing = mSectorListingArr[1];
                } else {
                    mSectorListing = mSectorListingArr[0];
                }

                if (mSectorListing
                        .startsWith("\r\n"))
                    mSectorListing = mSectorListing.substring(
                            2,
                            mSectorListing.length());

                String mSectorListingArr2[] = mSectorListing
                        .split("\\[END\\]");

                if (mSectorListingArr2[0]
                        .endsWith("\r\n"))
                    mSectorListing = mSectorListingArr2[0]
                            .substring(
                                    0,
                                    mSectorListingArr2[0].length()
                                            - 2);
                else
                    mSectorListing = mSectorListingArr2[0];
            }

            ReferenceData.debugLog("[QcHttpConnectUtil][newsUpdate]final response : "
                    + mSectorListing);

            return mSectorListing;

        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (ServiceException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isInvalidClientError(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (IOException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        return null;
    }

    /**
     * Like getNewsUpdate, but logval2 is appended right after "News?". The caller must supply the
     * whole query text.
     */
    public static String getNewsAll(String logval2) throws Exception {
        String instrumentListing = null;
        String mSectorListing = null;

        try {
            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");
            if (BrokerConfig.sessionState == null)
                BrokerConfig.sessionState = createSession();

            // No separator is added. For example, logval2 ",123" gives "News?,123", the same shape
            // that getNewsUpdate builds for stamp "123".
            String symbolUrlFormat = "/[" + BrokerConfig.sessionState.getCode() + "]News?" + logval2;
            symbolUrlFormat += (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? ""
                    : ((BrokerConfig.isChartEnabled) ? "&[COMPRESS]=1" : "&[COMPRESS]=0");

            URL symbolUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    symbolUrlFormat);
            ReferenceData.debugLog("[QcHttpConnectUtil][newsAll]url : "
                    + symbolUrl.toString());

            byte[] buySellBytes = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(symbolUrl).getBytes("ISO-8859-1") : readUrlBytes(symbolUrl);
            instrumentListing = (BrokerConfig.isChartEnabled) ? (StockFormatter.decodeSegments(buySellBytes, "", "a")).toString()
                    : new String(buySellBytes, "ISO-8859-1");

            ReferenceData.debugLog("[QcHttpConnectUtil][newsAll]response : "
                    + instrumentListing);

            if (ErrorResponseChecker.isInvalidClientError(instrumentListing)) {
                throw new ServiceException(instrumentListing);
            }
            if (ErrorResponseChecker.isErrorLine(instrumentListing))
                throw new Exception(instrumentListing);
            if (instrumentListing != null) {
                if (instrumentListing.length() <= 9) {
                    return null;
                }

                String mSectorListingArr[] = instrumentListing
                        .split("\\[\\]");
                if (mSectorListingArr.length > 1) {
                    mSectorListing = mSectorListingArr[1];
                } else {
                    mSectorListing = mSectorListingArr[0];
                }

                if (mSectorListing
                        .startsWith("\r\n"))
                    mSectorListing = mSectorListing.substring(
                            2,
                            mSectorListing.length());

                String mSectorListingArr2[] = mSectorListing
                        .split("\\[END\\]");

                if (mSectorListingArr2[0]
                        .endsWith("\r\n"))
                    mSectorListing = mSectorListingArr2[0]
                            .substring(
                                    0,
                                    mSectorListingArr2[0].length()
                                            - 2);
                else
                    mSectorListing = mSectorListingArr2[0];
            }

            ReferenceData.debugLog("[QcHttpConnectUtil][newsAll]final response : "
                    + mSectorListing);

            return mSectorListing;

        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (ServiceException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isInvalidClientError(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (IOException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        return null;
    }

    /**
     * Fetches an Image6 quote for a single symbol, with a fixed field list and the exchange taken
     * from the symbol code. The reply is trimmed between the "[]" and "[END]" markers, and a reply
     * of nine characters or fewer returns "".
     */
    public static String getImageQuote6(String symbolCode) throws Exception {
        String mQuote = null;

        try {
            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");
            if (BrokerConfig.sessionState == null)
                BrokerConfig.sessionState = createSession();

            // the exchange is the suffix after the last dot of the symbol code
            String exchangeCode = symbolCode.substring(symbolCode.lastIndexOf(".") + 1, symbolCode.length());
            // The exchange is derived before the URL is built. For example, "ABC.XY" sends
            // EXCHANGE XY, and "A.B.XY" also sends XY. A code with no dot gives lastIndexOf -1, so
            // the whole code is sent as the exchange.
            String quoteUrlFormat = "/[" + BrokerConfig.sessionState.getCode() + "]Image6?[EXCHANGE]=" + exchangeCode
                    + "&[LSQUOTE]=" + symbolCode + "&[FIELD]=33,56,57,232,231,191,101,102,135";

            URL quoteUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    quoteUrlFormat);
            ReferenceData.debugLog("[QcHttpConnectUtil][ImageQuote6]url:"
                    + quoteUrl.toString());

            byte[] quoteBytes = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(quoteUrl).getBytes("ISO-8859-1") : readUrlBytes(quoteUrl);
            mQuote = (BrokerConfig.isChartEnabled) ? (StockFormatter.decodeSegments(quoteBytes, "", "a")).toString()
                    : new String(quoteBytes, "ISO-8859-1");

            ReferenceData.debugLog("[QcHttpConnectUtil][imageQuote6]response : "
                    + mQuote);

            if (ErrorResponseChecker.isInvalidClientError(mQuote)) {
                throw new ServiceException(mQuote);
            }
            if (ErrorResponseChecker.isErrorLine(mQuote))
                throw new Exception(mQuote);
            if (mQuote != null) {
                // This method returns "" for a short reply. getNewsCategory below returns null for
                // the same case.
                if (mQuote.length() <= 9) {
                    return "";
                }

                String mQuoteArr[] = mQuote
                        .split("\\[\\]");
                if (mQuoteArr.length > 1) {
                    mQuote = mQuoteArr[1];
                } else {
                    mQuote = mQuoteArr[0];
                }

                if (mQuote
                        .startsWith("\r\n"))
                    mQuote = mQuote.substring(
                            2,
                            mQuote.length());

                String mQuoteArr2[] = mQuote
                        .split("\\[END\\]");

                if (mQuoteArr2[0]
                        .endsWith("\r\n"))
                    mQuote = mQuoteArr2[0]
                            .substring(
                                    0,
                                    mQuoteArr2[0].length()
                                            - 2);
                else
                    mQuote = mQuoteArr2[0];
            }

            ReferenceData.debugLog("[QcHttpConnectUtil][imageQuote6]final response : "
                    + mQuote);

            return mQuote;

        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (ServiceException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isInvalidClientError(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (IOException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        return null;
    }

    /**
     * Fetches the news category list for a fixed source and trims it between the "[]" and "[END]"
     * markers. A reply of nine characters or fewer returns null.
     */
    public static String getNewsCategory() throws Exception {
        String mNewsCategory = null;

        try {
            if (BrokerConfig.senderCode == null)
                throw new Exception("ERROR_9992-Invalid QC URL Request.");
            if (BrokerConfig.sessionState == null)
                BrokerConfig.sessionState = createSession();

            // Takes no arguments. Only the session code varies, so each call sends the same query.
            String categoryUrlFormat = "/[" + BrokerConfig.sessionState.getCode() + "]NEWSCATEGORY?[SOURCE]=999";

            URL categoryUrl = new URL("http",
                    BrokerConfig.senderCode, BrokerConfig.pageSize,
                    categoryUrlFormat);
            ReferenceData.debugLog("[QcHttpConnectUtil][NEWSCATEGORY]url: "
                    + categoryUrl.toString());

            byte[] categoryBytes = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(categoryUrl).getBytes("ISO-8859-1") : readUrlBytes(categoryUrl);
            mNewsCategory = (BrokerConfig.isChartEnabled) ? (StockFormatter.decodeSegments(categoryBytes, "", "a")).toString()
                    : new String(categoryBytes, "ISO-8859-1");

            ReferenceData.debugLog("[QcHttpConnectUtil][NEWSCATEGORY]response: "
                    + mNewsCategory);

            if (ErrorResponseChecker.isInvalidClientError(mNewsCategory)) {
                throw new ServiceException(mNewsCategory);
            }
            if (ErrorResponseChecker.isErrorLine(mNewsCategory))
                throw new Exception(mNewsCategory);
            if (mNewsCategory != null) {
                if (mNewsCategory.length() <= 9) {
                    return null;
                }

                String mNewsCategoryArr[] = mNewsCategory
                        .split("\\[\\]");
                if (mNewsCategoryArr.length > 1) {
                    mNewsCategory = mNewsCategoryArr[1];
                } else {
                    mNewsCategory = mNewsCategoryArr[0];
                }

                if (mNewsCategory
                        .startsWith("\r\n"))
                    mNewsCategory = mNewsCategory.substring(
                            2,
                            mNewsCategory.length());

                String mNewsCategoryArr2[] = mNewsCategory
                        .split("\\[END\\]");

                if (mNewsCategoryArr2[0]
                        .endsWith("\r\n"))
                    mNewsCategory = mNewsCategoryArr2[0]
                            .substring(
                                    0,
                                    mNewsCategoryArr2[0].length()
                                            - 2);
                else
                    mNewsCategory = mNewsCategoryArr2[0];
            }

            ReferenceData.debugLog("[QcHttpConnectUtil][NEWSCATEGORY]final response : "
                    + mNewsCategory);

            return mNewsCategory;

        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException(
                    "ERROR_9996-Invalid URL Request.");
        } catch (ServiceException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isInvalidClientError(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (IOException e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if(ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }

        return null;
    }

    /**
     * Fetches time-and-sales rows for one code, starting at startAt and returning up to noOfRows
     * rows. The whole reply is returned with its framing kept, as in getBusinessDoneFeed.
     */
    @SneakyThrows
    public static String getTransactionTimeSales(String code, int startAt, int noOfRows) {
        String timeSalesUrl = null;

        try {
            if (BrokerConfig.senderCode == null) throw new Exception("ERROR_9992-Invalid QC URL Request.");
            if (BrokerConfig.sessionState == null) {
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
            }

            // As in getBusinessDoneFeed, the string URL has no BrokerConfig.pageSize port. For
            // example, code "ABC", startAt 0 and noOfRows 50 give
            // "...]TRANSACT?[T]=ABC,0,0,0,0,50".
            String timeSalesRequest = "http://" + BrokerConfig.senderCode
                    + "/[" + BrokerConfig.sessionState.getCode()
                    + "]TRANSACT?[T]=" + code
                    + ",0,0,0," + String.valueOf(startAt) + "," + String.valueOf(noOfRows);
            // Unlike most requests here, the compression flag is added even when isJavaQcEnabled()
            // is set. Decoding is still chosen by isChartEnabled alone.
            timeSalesRequest += (BrokerConfig.isChartEnabled) ? "&[COMPRESS]=1" : "&[COMPRESS]=0";
            URL timeSalesRequestURL = new URL(timeSalesRequest);
            ReferenceData.debugLog("[QcHttpConnectUtil][transactionTimeSales] url response: " + timeSalesRequestURL.toString());

            byte[] timeSalesRes = (BrokerConfig.tradeOptions.isJavaQcEnabled()) ? readUrlString(timeSalesRequestURL).getBytes("ISO-8859-1")
                    : readUrlBytes(timeSalesRequestURL);
            timeSalesUrl = (BrokerConfig.isChartEnabled) ? (StockFormatter.decodeSegments(timeSalesRes, "", "a")).toString()
                    : new String(timeSalesRes, "ISO-8859-1");

            ReferenceData.debugLog("[QcHttpConnectUtil][transactionTimeSales] Transac response : " + timeSalesUrl);

            if (ErrorResponseChecker.isInvalidClientError(timeSalesUrl)) {
                throw new ServiceException(timeSalesUrl);
            }
            if (ErrorResponseChecker.isErrorLine(timeSalesUrl)) {
                throw new Exception(timeSalesUrl);
            }

            // Only error checks are applied, and no trimming is done before returning.
            return timeSalesUrl;
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
        } catch (ServiceException e) {
            e.printStackTrace();
            if (ErrorResponseChecker.isInvalidClientError(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (IOException e) {
            e.printStackTrace();
            if (ErrorResponseChecker.isAuthChallengeNull(e.getMessage()))
                BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if (ErrorResponseChecker.isAtpOrQcError(e.getMessage()))
                throw e;
            else
                throw new Exception("ERROR_9999.\n" + "Please try again.\n" + "If problem persist, may contact our support for further assistance.\n" + "Thanks.");
        }
        // Reached after swallowed failures or a session renewal. Callers must treat null as "retry
        // later".
        return null;
    }
}
