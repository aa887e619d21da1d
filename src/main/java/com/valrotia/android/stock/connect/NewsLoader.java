/*
 * Loads news summaries and single articles over HTTP on background threads and hands the results
 * to caller callbacks. Each public method starts an AsyncTask on the shared thread pool, calls
 * HttpHelper.doGet with its query parameters, and maps the JSON body with Gson onto the nested
 * response classes. The callback runs in onPostExecute on the main thread and receives null
 * whenever the request, the parse or the expected news field fails.
 */
package com.valrotia.android.stock.connect;

import android.os.AsyncTask;

import com.valrotia.android.stock.BrokerConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

public class NewsLoader {

    /**
     * Both URLs are read once, when the class is first loaded, so later changes to
     * BrokerConfig.tradeOptions are not seen here.
     */
    private static String newsListUrl = BrokerConfig.tradeOptions.getKontanNewsUrl();
    private static String newsDetailUrl = BrokerConfig.tradeOptions.getKontanNewsDetailsUrl();

    public interface NewsCallback {
        void onNewsLoaded(NewsArticle news);
    }
    public interface NewsListCallback {
        void onNewsListLoaded(List<NewsSummary> newsList);
    }

    // method fetches a news item by url title and passes it to the callback
    public static void fetchNewsDetail(String urlTitle, NewsCallback callback) {
        AsyncTask<String, Void, NewsArticle> myAsyncTask = new AsyncTask<String, Void, NewsArticle>() {
            @Override
            protected NewsArticle doInBackground(String... urlTitles) {
                // Only the first argument is used; executeOnExecutor passes exactly one.
                String urlTitle = urlTitles[0];
                HttpHelper httpHelper = new HttpHelper();
                NewsDetailResponse nResp = null;
                try {
                    Map<String, String> requestParams = new HashMap<>();
                    requestParams.put("apikey", "YOUR_API_KEY");
                    requestParams.put("url_judul", urlTitle);
                    String resp = httpHelper.doGet(newsDetailUrl, requestParams, "UTF-8");
                    Gson gson = new Gson();
                    // Gson returns null for an empty body, which doGet gives when there is no
                    // response stream, and error-status bodies are parsed the same way.
                    nResp = gson.fromJson(resp, NewsDetailResponse.class);
                } catch (IOException | JsonParseException ex) {
                    ex.printStackTrace();
                }
                if (nResp != null && nResp.news != null)
                    return nResp.news;
                else
                    return null;
            }

            @Override
            protected void onPostExecute(NewsArticle nNews) {
                // Runs on the main thread; callback must be non-null and must handle a null
                // article.
                callback.onNewsLoaded(nNews);
            }
        };
        myAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlTitle); // this will ensure the async task was carry out as parallel to each other
    }

    // method searches the news list and passes the found news to the callback
    public static void searchNews(String sWord, int offset, int limit, NewsListCallback callback) {

        AsyncTask<Void, Void, List<NewsSummary>> myAsyncTask = new AsyncTask<Void, Void, List<NewsSummary>>() {
            @Override
            protected List<NewsSummary> doInBackground(Void... voids) {
                HttpHelper httpHelper = new HttpHelper();
                NewsListResponse nResp = null;
                try {
                    Map<String, String> requestParams = new HashMap<>();
                    requestParams.put("apikey", "YOUR_API_KEY");
                    requestParams.put("format", "json");
                    // offset and limit are sent as decimal text; for offset 20 and limit 10 the
                    // query carries offset=20 and limit=10, with parameter order following HashMap
                    // iteration.
                    requestParams.put("offset", Integer.toString(offset));
                    requestParams.put("limit", Integer.toString(limit));
                    requestParams.put("search", sWord);
                    String resp = httpHelper.doGet(newsListUrl, requestParams, "UTF-8");
                    Gson gson = new Gson();
                    nResp = gson.fromJson(resp, NewsListResponse.class);
                } catch (IOException | JsonParseException ex) {
                    ex.printStackTrace();
                }
                // A response without a news key yields null rather than an empty list, while an
                // empty JSON array still yields an empty list.
                if (nResp != null && nResp.news != null) {
                    return nResp.news;
                } else
                    return null;
            }

            @Override
            protected void onPostExecute(List<NewsSummary> news) {
                callback.onNewsListLoaded(news);
            }
        };
        myAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // this will ensure the async task was carry out as parallel to each other
    }

    // class models the JSON structure of a news detail response
    public static class NewsDetailResponse {
        @SerializedName("news")
        public NewsArticle news;
    }

    /**
     * Gson fills these fields from the JSON keys judul, content and posting_date; postingDate is
     * kept as the raw string.
     */
    public static class NewsArticle {
        @SerializedName("judul")
        public String title;

        @SerializedName("content")
        public String content;

        @SerializedName("posting_date")
        public String postingDate;
    }

    // class models the JSON structure of a news list response
    public static class NewsListResponse {
        @SerializedName("news")
        public List<NewsSummary> news;
    }

    /**
     * urlTitle is the value fetchNewsDetail expects, which it sends as url_judul.
     */
    public static class NewsSummary {
        @SerializedName("url_judul")
        public String urlTitle;

        @SerializedName("judul")
        public String title;

        @SerializedName("posting_date")
        public String postingDate;
    }
}
