/*
 * Performs blocking HTTP GET requests with HttpURLConnection and returns the response body as a
 * string. doGet builds the query with buildQueryString, reads the body through readBytes and
 * decodes it with the given charset; readString offers the same decoding for any stream. The
 * contentType and encoding fields change the request header and whether query values are
 * URL-encoded.
 */
package com.valrotia.android.stock.connect;

import com.valrotia.android.stock.ReferenceData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

public class HttpHelper {

    public String get(String url) throws IOException {
        return this.doGet(url, null, "UTF-8");
    }

    /**
     * Blocks the calling thread, so it has to run off the Android main thread; NewsLoader calls it
     * from AsyncTask.doInBackground.
     */
    public String doGet(String httpUrl, Map<String, String> params, String charset) throws IOException {
        String query = buildQueryString(params);
        if (query != null && query.trim().length() > 0) {
            httpUrl += "?" + query;
        }
        ReferenceData.debugLog("HttpHelper doGet:" +  httpUrl);
        URL middleUrl = new URL(httpUrl);
        HttpURLConnection con = null;
        try {
            try {
                con = (HttpURLConnection) middleUrl.openConnection();
                if (this.contentType != null)
                    con.setRequestProperty("Content-Type", this.contentType);
                con.setRequestMethod("GET");
                con.setConnectTimeout(8000);
                con.setReadTimeout(8000);
                con.connect();
                InputStream in = null;
                int code = con.getResponseCode();
                // Status 400 and above is not treated as failure: the error body is read and
                // returned like a normal body, so callers receive the server's error text.
                if (code >= 400){
                    ReferenceData.debugLog("Error code: " + code);
                    in = con.getErrorStream();
                }else{
                    in = con.getInputStream();
                }
                // getErrorStream can return null when there is no error body, and the method then
                // returns an empty string.
                if (in == null) {
                    return "";
                }
                byte[] body = readBytes(in);
                if (body == null) {
                    throw new IOException("Failed to read response body");
                }
                String ret = new String(body, charset);
                in.close();
                ReferenceData.debugLog("HttpHelper doGet response:" +  ret);
                return ret;
            } catch (IOException e) {
                throw e;
            }
        } finally {
            // disconnect runs on every exit path, including the early empty-string return and
            // thrown exceptions.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Joins key=value pairs with '&', skipping null values; keys are never encoded and values only
     * when encoding is set. For {a=1, b=null, c=x} the result is a=1&c=x, in the map's iteration
     * order, and a map whose values are all null gives null.
     */
    public String buildQueryString(Map<String, String> paramMap) throws UnsupportedEncodingException {
        if (paramMap == null || paramMap.size() == 0)
            return null;
        String params = null;
        Set<String> keySet = paramMap.keySet();
        for (String key : keySet) {
            Object obj = paramMap.get(key);
            String value = null;
            if (obj != null) {
                value = obj.toString();
                if (this.encoding != null) {
                    value = URLEncoder.encode(value, this.encoding);
                }
                params = (params == null ? "" : params + "&") + key + "=" + value;
            }
        }
        return params;
    }

    /**
     * Reads in 1024-byte chunks until read returns 0 or less, then closes both streams; a read
     * error is logged and null is returned instead of throwing.
     */
    public byte[] readBytes(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) > 0) {
                baos.write(buf, 0, len);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            ReferenceData.debugLog("HttpHelper" + e.getMessage());
        }finally {
            try {
                baos.close();
                is.close();
            } catch (IOException e) {
                ReferenceData.debugLog("HttpHelper" + e.getMessage());
            }

        }
        return null;
    }

    public String readString(InputStream is, String charset) throws UnsupportedEncodingException {
        byte[] btyeArr = readBytes(is);
        return new String(btyeArr, charset);
    }

    private String contentType;
    private String encoding;

}
