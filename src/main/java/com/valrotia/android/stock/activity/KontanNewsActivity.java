/*
 * Shows a news list. onCreate shows a non-cancellable progress dialog and asks NewsLoader for one
 * page of summaries. In the callback, a null result brings up a load-failure alert, and any list
 * is bound to a RecyclerView through NewsAdapter. Tapping an item opens KontanNewsDetailsActivity
 * with that item's urlTitle as NEWS_ID. The destroyed flag set in onDestroy makes a late callback
 * return without touching the finished activity.
 */
package com.valrotia.android.stock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.connect.NewsLoader;
import com.valrotia.android.stock.connect.NewsLoader.NewsSummary;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.List;

public class KontanNewsActivity extends CustomWindow {
    /**
     * Query values for the single request onCreate makes: page 0, up to 50 items, empty category.
     * They are static, so every instance shares them.
     */
    private static int pageIndex = 0;
    private static int pageSize = 50;
    private static String category = "";
    private List<NewsSummary> newsItems;
    private ProgressDialog loadingDialog;
    /**
     * Set in onDestroy and checked by the load callback, which may arrive after the activity is
     * gone.
     */
    private boolean destroyed;
    private RecyclerView newsList;
    private NewsAdapter adapter;

    static {
        BrokerConfig.tradeOptions.isKontanNews();
        BrokerConfig.tradeOptions.isKontanNews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kontan_news);
        titleText.setText(getResources().getString(R.string.news_module_title));
        iconImage.setImageResource(R.drawable.menuicon_news);
        loadingDialog = new ProgressDialog(this);

        newsList = (RecyclerView) findViewById(R.id.lv_kontan_news);
        newsList.setLayoutManager(new LinearLayoutManager(this));
        newsList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        loadingDialog.setMessage("Loading news list...");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        NewsLoader.searchNews(category, pageIndex, pageSize, new NewsLoader.NewsListCallback() {
            @Override
            public void onNewsListLoaded(List<NewsSummary> newsSummaries) {
                if (destroyed) {
                    return;
                }
                // A null list means the load failed; an empty list is still bound and simply shows
                // no rows.
                if (newsSummaries == null) {
                    loadingDialog.dismiss();
                    new AlertDialog.Builder(KontanNewsActivity.this).setTitle("Load fail")
                            .setMessage("Server cannot be reached, please try again later.")
                            .setPositiveButton("OK", null).setCancelable(true).create().show();
                    return;
                }
                loadingDialog.dismiss();
                newsItems = newsSummaries;
                adapter = new NewsAdapter(KontanNewsActivity.this, newsSummaries);
                newsList.setAdapter(adapter);
            }
        });
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    private class NewsViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        public TextView titleView;
        public TextView dateView;
        /**
         * Set by onBindViewHolder each time the holder is bound, so a click opens the item
         * currently shown in it.
         */
        public String newsId;

        public NewsViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
            dateView = (TextView) itemView.findViewById(R.id.txtPostDate);
            newsId = null;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("NEWS_ID", newsId);
            intent.setClass(KontanNewsActivity.this, KontanNewsDetailsActivity.class);
            startActivity(intent);
        }
    }

    private class NewsAdapter extends RecyclerView.Adapter<NewsViewHolder> {

        private Context context;
        private LayoutInflater inflater;
        private List<NewsSummary> items;

        public NewsAdapter(Context context, List<NewsSummary> items) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(NewsViewHolder holder, int position) {
            NewsSummary item = items.get(position);
            holder.titleView.setText(item.title);

            holder.dateView.setText(item.postingDate);
            // urlTitle, not the displayed title, is the key passed on as NEWS_ID.
            holder.newsId = item.urlTitle;
        }

        @Override
        public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.news_kontan_item, parent, false);
            return new NewsViewHolder(view);
        }
    }
}
