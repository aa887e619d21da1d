/*
 * Shows one news article. On creation it reads the article id from the launching intent, shows a
 * progress dialog that cannot be cancelled, and asks NewsLoader for the article. The callback
 * fills in the title, the date and the HTML body, then closes the dialog. The dialog also works as
 * a flag: the callback only updates the views while the dialog is showing, and onDestroy dismisses
 * it, so a callback that arrives late does nothing.
 */
package com.valrotia.android.stock.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.connect.NewsLoader;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

public class KontanNewsDetailsActivity extends CustomWindow {
    private ProgressDialog progressDialog;
    private TextView titleView, dateView;
    private WebView contentView;
    public KontanNewsDetailsActivity() {}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kontan_news_details);
        titleText.setText(getResources().getString(R.string.news_module_title));
        iconImage.setImageResource(R.drawable.menuicon_news);

        titleView = (TextView) findViewById(R.id.txtTitle);
        dateView = (TextView) findViewById(R.id.txtPostDate);
        contentView = (WebView) findViewById(R.id.txtContent);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading news...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // This is null when the intent has no "NEWS_ID" extra, and it is passed to the loader
        // unchanged.
        String newsId = getIntent().getStringExtra("NEWS_ID");

        // Fetch details
        NewsLoader.fetchNewsDetail(newsId, new NewsLoader.NewsCallback() {
            @Override
            public void onNewsLoaded(NewsLoader.NewsArticle article) {
                // If the dialog has already been dismissed, for example by onDestroy, the result
                // is dropped instead of being written into a screen that is closing.
                if (!progressDialog.isShowing()) return;
                titleView.setText(article.title);
                dateView.setText(article.postingDate);
                // The base URL and history URL are both null, so the page is rendered from the
                // HTML string alone, read as UTF-8.
                contentView.loadDataWithBaseURL(null, article.content, "text/html", "UTF-8", null);
                progressDialog.dismiss();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
