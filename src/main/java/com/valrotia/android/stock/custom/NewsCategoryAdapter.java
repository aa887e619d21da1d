/*
 * Adapts a list of StockCategory to rows that show each category's name in the given locale, and
 * uses the same row for both the closed and the dropdown view. Rows are recycled through a
 * ViewHolder cached in each view's tag.
 */
package com.valrotia.android.stock.custom;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrotia.android.stock.model.StockCategory;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.Locale;

public class NewsCategoryAdapter extends ArrayAdapter<StockCategory>{
	private Activity activity;   
	private ArrayList<StockCategory> categories;
	private Locale locale;

	public NewsCategoryAdapter(Activity activity, ArrayList<StockCategory> categories, Locale locale) {
		super(activity, R.layout.news_category_row, categories);
		this.activity = activity;
		this.categories = categories;
		this.locale=locale;
	}
	
	@Override
	public int getCount() {
		return categories.size();
	}
	
	@Override
	public View getDropDownView(int position, View convertView,ViewGroup parent) {
		return getView(position, convertView, parent);
	}
	
	/**
	 * Reuses convertView when one is given and reads the cached title view from its tag; otherwise
	 * it inflates a row and stores a ViewHolder so later reuse skips findViewById.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		ViewHolder holder;
		if(convertView==null){
			vi = activity.getLayoutInflater().inflate(R.layout.news_category_row, null, true);
			holder=new ViewHolder();
			holder.titleView = (TextView)vi.findViewById(R.id.tv_news_category_title);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder)vi.getTag();
		}

		holder.titleView.setText(categories.get(position).getLocalizedName(locale));

		return vi;
	}

	/**
	 * Item ids are plain positions, so an item's id changes if the list order changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		public TextView titleView;
	}
}
