/*
 * Static helpers for push registration. They keep registration state in the GCM_INFO and APP_DATA
 * shared preferences, fetch the alert server's public keys, turn request JSON into a signed and
 * encrypted token through JwtFactory, and send requests over HttpURLConnection. The methods chain:
 * fetchPublicKeySet supplies the PublicKeySet that signClaims needs, signClaims turns a built JSON
 * object into a token, and registerDevice sends such a token through postRegistration. The build
 * methods read the device token from preferences, so it must be saved first or dvTkn goes out
 * empty. Every method that takes a broker code replaces it with the configured broker code when
 * that is non-empty.
 */
package com.valrotia.android.stock.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.connect.N2nUtil;
import com.valrotia.android.stock.connect.StockFormatter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationApi {

    /**
     * Removes the registered flag, the app and OS versions and the stored token, so
     * getGcmRegistrationId returns "" afterwards. GCM_USERNAME, written by saveGcmUsernameAndId,
     * stays in place. commit writes synchronously.
     */
    public static void clearGcmInfo(Context context) {
        ReferenceData.debugLog("clearGcmInfoFromPref");
        SharedPreferences prefs = context.getSharedPreferences("GCM_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("GCM_REG_APP_VERSION");
        editor.remove("GCM_REGISTERATION_ID");
        editor.remove("GCM_REG_OS_VERSION");
        editor.remove("HAS_DEVICE_REGISTERED");

        editor.commit();
    }

    /**
     * Joins all lines with their line breaks dropped, so a multi-line body comes back as one line.
     * On a read error it returns whatever was read so far instead of throwing.
     */
    private static String readStream(InputStream is) {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Expects an object with a "keys" array of JWK objects, each having kty, kid, alg and e. The
     * array is kept as JSON text for signClaims. The kid is overwritten for each element, so with
     * two keys the second one's kid wins. A missing "keys" member, a missing field or malformed
     * JSON yields null, and an empty array yields a set with keys "[]" and a null kid.
     */
    public static PublicKeySet parsePublicKeys(String publicKeys) {
        PublicKeySet publicKeysObj = new PublicKeySet();
        String kty, kid, alg, e;

        try {
            JSONObject obj = new JSONObject(publicKeys);
            if (obj.has("keys")) {
                JSONArray keysObj = new JSONArray(obj.getString("keys"));
                publicKeysObj.setKeys(keysObj.toString());
                String keyId;
                for (int i = 0;i<keysObj.length();i++) {
                    keyId = keysObj.getString(i);
                    JSONObject derivedObj = new JSONObject(keyId);

                    kty = derivedObj.getString("kty");
                    publicKeysObj.setKty(kty);

                    kid = derivedObj.getString("kid");
                    publicKeysObj.setKid(kid);

                    alg = derivedObj.getString("alg");
                    publicKeysObj.setAlg(alg);

                    e = derivedObj.getString("e");
                    publicKeysObj.setE(e);
                }
            }
            else {
                publicKeysObj = null;
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
            publicKeysObj = null;
        }
        return publicKeysObj;
    }

    /**
     * Hex-encodes the MD5 digest of str's bytes in the platform default charset as 32 lowercase
     * digits. The & 0xff turns each signed byte into a value from 0 to 255, so byte -1 prints as
     * "ff".
     */
    public static String md5(String str) {
        MessageDigest md5 = null;
        StringBuffer sb = null;
        try {
            md5 = MessageDigest.getInstance("MD5");

            md5.update(str.getBytes());
            byte[] digest = md5.digest();

            sb = new StringBuffer();
            for (byte aDigest : digest) {
                sb.append(String.format("%02x", aDigest & 0xff));
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    //*** Public API *************************************************************************

    public static String requestGcmToken(final ResultCallback callback) throws IOException {
        // Asks Firebase for the instance ID asynchronously and returns null at once. The token
        // arrives only through callback: on success as (token, null), on failure as (null, the
        // task's exception). The token is not stored here.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task ->
        {
            if (!task.isSuccessful()) {
                ReferenceData.debugLog("debugGCM== getInstanceId failed" + task.getException());
                callback.onResult(null, task.getException());
                return;
            }
            callback.onResult(task.getResult().getToken(), null);
        });
        return null;
    }

    /**
     * Returns the token saved by saveGcmUsernameAndId, or "" when none was saved or clearGcmInfo
     * removed it. The build methods send this value as dvTkn.
     */
    public static String getGcmRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("GCM_INFO", Context.MODE_PRIVATE);
        return prefs.getString("GCM_REGISTERATION_ID", "");
    }

    /**
     * Records the app and OS versions with the registered flag; it does not store the token
     * itself.
     */
    public static void saveGcmInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("GCM_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GCM_REG_APP_VERSION", N2nUtil.getAppVersionName(context));
        editor.putString("GCM_REG_OS_VERSION", N2nUtil.getOsVersion());
        editor.putBoolean("HAS_DEVICE_REGISTERED", true);
        editor.commit();
    }

    /**
     * Returns the body of a GET as one line, or null if the connection gives no input stream. Any
     * status other than 200 throws "httpGet Failed.", and an IOException is rethrown as a plain
     * Exception with the same message. The stream and the connection are released in every case.
     */
    public static String httpGet(String urlString) throws Exception {

        URL url = null;
        HttpURLConnection con = null;
        InputStream response = null;
        String result = null;

        try {
            url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.connect();

            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("httpGet Failed.");

            response = con.getInputStream();
            if (response != null) {
                result = readStream(response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        } finally {
            if (response != null)
                try {
                    response.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            if (con != null)
                con.disconnect();
        }
        return result;
    }

    /**
     * POSTs the object's JSON text and returns the response body. It returns null on any URL or
     * I/O failure, because errors are only printed. HttpURLConnection's getInputStream throws for
     * error statuses, so a 4xx or 5xx reply also yields null.
     */
    public static String httpPostJson(String urlString, JSONObject jsonObj) {
        URL url = null;
        HttpURLConnection con = null;
        InputStream response = null;
        String result = null;

        ReferenceData.debugLog("StockAlertUtil.httpPostJson: url=" + urlString);
        ReferenceData.debugLog("StockAlertUtil.httpPostJson: json=" + jsonObj.toString());

        try {
            url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            // Send post request.
            String body = jsonObj.toString();
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(body);
            wr.close();

            response = con.getInputStream();
            if (response != null) {
                result = readStream(response);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }

    /**
     * Posts a request for the alert server's public keys to the configured key URL and parses the
     * reply. It returns null when the post fails or when parsePublicKeys rejects the response.
     */
    public static PublicKeySet fetchPublicKeySet(String brokerCode) {
        String url = BrokerConfig.tradeOptions.getStockAlertPublicKey();
        String tmpBrokerCode = BrokerConfig.tradeOptions.getBrokerCode();
        if (tmpBrokerCode != null && tmpBrokerCode.length() > 0) {
            brokerCode = tmpBrokerCode;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("s", "");
            json.put("msg", "");
            json.put("ct", "1");
            json.put("ae", "1");

            JSONObject evObj = new JSONObject();
            evObj.put("appId", "MA");
            evObj.put("bh", brokerCode);
            json.put("ev", evObj);
            // cs is the MD5 of evObj's exact serialized text, so adding, renaming or reordering ev
            // fields changes the checksum the server receives.
            json.put("cs", md5(evObj.toString()));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ReferenceData.debugLog("StockAlertUtil.getPublicKeyUrl=" + url);
        String response = RegistrationApi.httpPostJson(url, json);
        ReferenceData.debugLog("StockAlertUtil.getPublicKey response:" + response);

        PublicKeySet publicKeysObj = null;
        if (response != null) {
            publicKeysObj = parsePublicKeys(response);
        }
        return publicKeysObj;
    }

    /**
     * Turns json into a signed and encrypted token for the key held in publicKeysObj. It returns
     * null when the private key can't be loaded, when the JWT build reports anything other than
     * "200", or when publicKeysObj is null, because the resulting exception is caught below.
     */
    public static String signClaims(PublicKeySet publicKeysObj, Context context, String brokerCode, JSONObject json) {
        String payload = null;
        Map<String, String> map = new HashMap<String, String>();

        String tmpBrokerCode = BrokerConfig.tradeOptions.getBrokerCode();
        if (tmpBrokerCode != null && tmpBrokerCode.length() > 0) {
            brokerCode = tmpBrokerCode;
        }

        try {
            RSAPrivateKey pvkPrivateKey = null;
            try {
                // The private key comes from the configured JWT setting. A load failure is
                // rethrown with a fixed message and caught by the outer block, so the method
                // returns null.
                pvkPrivateKey = StockFormatter.loadPrivateKey(BrokerConfig.tradeOptions.getStockAlertJwt());
            } catch (Exception ovkException) {
                ovkException.printStackTrace();
                throw new Exception("StockAlertUtil: Failed to generate JWT keys.");
            }

            // Process built keys.
            ReferenceData.debugLog("claimJson:" + json.toString());
            // Removing every bracket turns the one-element array "[{...}]" into the single JWK
            // object that createSignedJwt expects. With two keys the text becomes "{...},{...}",
            // which is not one JWK, so signing fails and null is returned.
            String resRawKeys = (publicKeysObj.getKeys()).replace("[", "").replace("]", "");
            // Fixed arguments: audience "SANS", expiry 10 minutes ahead, not-before 10 minutes
            // back, and an empty subject.
            map = JwtFactory.createSignedJwt(resRawKeys, pvkPrivateKey, publicKeysObj.getKid(), brokerCode, "SANS"
                    , 10, 10, "", json.toString());

            if (map.containsKey("s")) {
                if (map.get("s").equals("200")) {
                    payload = map.get("v");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Builds the subscribe request, with "opt" set to "S". userName goes to "cc" and username to
     * "lid". Device fields come from N2nUtil and the token from preferences. A JSONException stops
     * the filling, and the partly built object is returned.
     */
    public static JSONObject buildSubscriptionJson(Context context, String brokerCode, String userName, String username, String screenSize) {
        JSONObject json = new JSONObject();

        String tmpBrokerCode = BrokerConfig.tradeOptions.getBrokerCode();
        if (tmpBrokerCode != null && tmpBrokerCode.length() > 0) {
            brokerCode = tmpBrokerCode;
        }

        try {
            json.put("opt", "S");
            json.put("ex", BrokerConfig.tradeOptions.getPrimaryExchg());
            json.put("spc", BrokerConfig.tradeOptions.getLmsSponsor());
            json.put("bh", brokerCode);
            json.put("appId", "MA");
            json.put("cc", userName);
            json.put("bdlID", context.getPackageName());
            json.put("lid", username);
            json.put("dvTkn", getGcmRegistrationId(context));
            json.put("pfmNm", N2nUtil.getPlatformName());   //PfmNm
            json.put("appV", N2nUtil.getAppVersionName(context));
            json.put("dvMdl", N2nUtil.getDeviceModel());   //DvMdl
            json.put("dvNwT", N2nUtil.getSimOperator(context)); //DvNwT
            json.put("dvNWPvd", N2nUtil.getNetworkInfo(context));  //DvNWPvd
            json.put("pfmInfo", N2nUtil.getOsVersion());
            json.put("pfmScSz", screenSize);
            json.put("imei", N2nUtil.getDeviceIdentifier(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Differs from buildSubscriptionJson only in "opt", which is "X" here.
     */
    public static JSONObject buildUnsubscribeJson(Context context, String brokerCode, String userName, String username, String screenSize) {
        JSONObject json = new JSONObject();

        String tmpBrokerCode = BrokerConfig.tradeOptions.getBrokerCode();
        if (tmpBrokerCode != null && tmpBrokerCode.length() > 0) {
            brokerCode = tmpBrokerCode;
        }

        try {
            json.put("opt", "X");
            json.put("ex", BrokerConfig.tradeOptions.getPrimaryExchg());
            json.put("spc", BrokerConfig.tradeOptions.getLmsSponsor());
            json.put("bh", brokerCode);
            json.put("appId", "MA");
            json.put("cc", userName);
            json.put("bdlID", context.getPackageName());
            json.put("lid", username);
            json.put("dvTkn", getGcmRegistrationId(context));
            json.put("pfmNm", N2nUtil.getPlatformName());   //PfmNm
            json.put("appV", N2nUtil.getAppVersionName(context));
            json.put("dvMdl", N2nUtil.getDeviceModel());   //DvMdl
            json.put("dvNwT", N2nUtil.getSimOperator(context)); //DvNwT
            json.put("dvNWPvd", N2nUtil.getNetworkInfo(context));  //DvNWPvd
            json.put("pfmInfo", N2nUtil.getOsVersion());
            json.put("pfmScSz", screenSize);
            json.put("imei", N2nUtil.getDeviceIdentifier(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Builds the device request without opt or lid. The configured broker code, when non-empty,
     * replaces username, and username is what goes into "bh". With an empty configured code, the
     * username argument is sent as the broker code.
     */
    public static JSONObject buildDeviceJson(Context context, String userName, String username, String screenSize) {
        JSONObject json = new JSONObject();

        String tmpBrokerCode = BrokerConfig.tradeOptions.getBrokerCode();
        if (tmpBrokerCode != null && tmpBrokerCode.length() > 0) {
            username = tmpBrokerCode;
        }

        try {
            json.put("ex", BrokerConfig.tradeOptions.getPrimaryExchg());
            json.put("spc", BrokerConfig.tradeOptions.getLmsSponsor());
            json.put("bh", username);
            json.put("appId", "MA");
            json.put("cc", userName);
            json.put("bdlID", context.getPackageName());
            json.put("dvTkn", getGcmRegistrationId(context));
            json.put("pfmNm", N2nUtil.getPlatformName());   //PfmNm
            json.put("appV", N2nUtil.getAppVersionName(context));
            json.put("dvMdl", N2nUtil.getDeviceModel());   //DvMdl
            json.put("dvNwT", N2nUtil.getSimOperator(context)); //DvNwT
            json.put("dvNWPvd", N2nUtil.getNetworkInfo(context));  //DvNWPvd
            json.put("pfmInfo", N2nUtil.getOsVersion());
            json.put("pfmScSz", screenSize);
            json.put("imei", N2nUtil.getDeviceIdentifier(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Wraps a token with the broker code and app ID, sends it through postRegistration and returns
     * the server's "s" status. Any failure is rethrown as "Failed to register device."
     */
    public static String registerDevice(String jwtToken, String brokerCode) throws Exception {
        String tmpBrokerCode = BrokerConfig.tradeOptions.getBrokerCode();
        if (tmpBrokerCode != null && tmpBrokerCode.length() > 0) {
            brokerCode = tmpBrokerCode;
        }

        JSONObject json = new JSONObject();

        try {
            json.put("jwt", jwtToken);
            json.put("bh", brokerCode);
            json.put("appId", "MA");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            return postRegistration(json);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Failed to register device.");
        }
    }

    /**
     * Builds the account request from the static BrokerConfig email and mobile plus device
     * details, with "reGen" fixed to "Y". Unlike the other builders, it sends no device token or
     * bundle ID, and the sponsor goes under "spr" rather than "spc".
     */
    public static JSONObject buildAccountJson(Context context, String brokerCode, String username, String screenSize) {
        JSONObject json = new JSONObject();

        String tmpBrokerCode = BrokerConfig.tradeOptions.getBrokerCode();
        if (tmpBrokerCode != null && tmpBrokerCode.length() > 0) {
            brokerCode = tmpBrokerCode;
        }

        try {
            json.put("bh", brokerCode);
            json.put("ex", BrokerConfig.tradeOptions.getPrimaryExchg());
            json.put("lid", username);
            json.put("appId", "MA");

            json.put("mail", BrokerConfig.email);
            json.put("mbn", BrokerConfig.mobile);
            json.put("spr", BrokerConfig.tradeOptions.getLmsSponsor());
            json.put("reGen", "Y");

            json.put("pfmNm", N2nUtil.getPlatformName());   //PfmNm
            json.put("appV", N2nUtil.getAppVersionName(context));
            json.put("dvMdl", N2nUtil.getDeviceModel());   //DvMdl
            json.put("dvNwT", N2nUtil.getSimOperator(context)); //DvNwT
            json.put("dvNWPvd", N2nUtil.getNetworkInfo(context));  //DvNWPvd
            json.put("pfmInfo", N2nUtil.getOsVersion());
            json.put("pfmScSz", screenSize);
            json.put("imei", N2nUtil.getDeviceIdentifier(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Sets a flag in APP_DATA rather than GCM_INFO, so clearGcmInfo does not reset it.
     */
    public static void saveDoNotAskPush(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("DO_NOT_ASK_PUSH_NOTI", true);
        editor.commit();
    }

    /**
     * Stores the token under the key that getGcmRegistrationId and the build methods read, and
     * stores the username next to it.
     */
    public static void saveGcmUsernameAndId(Context context, String username, String gcmId) {
        SharedPreferences prefs = context.getSharedPreferences("GCM_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GCM_USERNAME", username);
        editor.putString("GCM_REGISTERATION_ID", gcmId);
        editor.commit();
    }

    /**
     * Sends params as a GET query and returns the "s" field of the JSON reply. Any failure,
     * including a non-200 status, a null or non-JSON body, or a reply without "s", is rethrown as
     * the same generic exception.
     */
    public static String postRegistration(JSONObject params) throws Exception {
        try {
            String eventstr = params.toString();
            String cs = md5(eventstr);

            String base_url = BrokerConfig.tradeOptions.getRegisterPushLink();
            base_url = base_url.trim();
            // The query is appended directly to the trimmed link, so the configured link must
            // already end in "?" or "&". cs is the MD5 of the unencoded event text, while ev
            // itself is URL-encoded as ISO-8859-1.
            String registerURL = base_url + "ct=0&ae=0&ev=" + URLEncoder.encode(eventstr, "ISO-8859-1") + "&cs=" + cs;

            ReferenceData.debugLog("RegisterDevice url: " + registerURL);
            ReferenceData.debugLog("RegisterDevice json: " + eventstr);

            String response = RegistrationApi.httpGet(registerURL);
            ReferenceData.debugLog("RegisterDevice response: " + response);

            JSONObject json_dict = new JSONObject(response);
            String status = json_dict.getString("s");

            return status;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Failed to register device.");
        }
    }

    /**
     * Receives the outcome of requestGcmToken: either a token with a null error, or null with the
     * failing task's exception.
     */
    public interface ResultCallback {
        abstract void onResult(String result, Exception error);
    }
}
