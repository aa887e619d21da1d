/*
 * Binds a list of announcements to list rows, one row per entry, reusing recycled row views
 * through a holder kept in each view's tag so the labels are not looked up again.
 */
package com.valrotia.android.stock.custom;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrotia.android.stock.model.Announcement;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;

public class NewsUpdateAdapter extends ArrayAdapter<Announcement> {
	private Activity activity;
	private ArrayList<Announcement> news;

	public NewsUpdateAdapter(Activity activity, ArrayList<Announcement> data) {
        super(activity, R.layout.news_update_row);
        
        this.activity = activity;
        this.news = data;
    }

	@Override
	public int getCount() {
		// The count comes from the list passed to the constructor, not from the base adapter's own
		// storage, which the constructor leaves empty.
		return news.size();
	}
	
	@Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
                                          
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.news_update_row, null, true);
            holder = new ViewHolder();

            holder.titleLabel = (TextView) view.findViewById(R.id.newsTitleLabel);
            holder.symbolLabel = (TextView) view.findViewById(R.id.newsSymbolLabel);
            holder.dateLabel = (TextView) view.findViewById(R.id.newsDateLabel);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        // The local name hides the field. The title column shows getSource with HTML markup
        // reduced to plain text, the symbol column shows getId and the date column shows
        // getAuthor.
        Announcement news = this.news.get(position);
        String title = news.getSource();
        holder.titleLabel.setText(Html.fromHtml(title).toString());
        holder.symbolLabel.setText(news.getId());
        holder.dateLabel.setText(news.getAuthor());

        return view;
    }
	
    public class ViewHolder {
        TextView titleLabel;
        TextView symbolLabel;
        TextView dateLabel;
    }
}
