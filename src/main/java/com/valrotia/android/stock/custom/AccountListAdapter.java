/*
 * Backs a filterable list of company profiles, each row showing phone with industry, and the
 * region below. The adapter keeps two lists: allItems is a private copy filled once at
 * construction, and visibleItems is the list the caller passed in, which the list view reads. The
 * Filter reads allItems on a worker thread and matches a case-insensitive prefix against region or
 * industry, depending on filterMode. On publish it refills visibleItems in place and shows or
 * hides the empty view. A shared lock guards the reads and the refill.
 */
package com.valrotia.android.stock.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.List;

public class AccountListAdapter extends BaseAdapter implements Filterable {
	
	private List<CompanyProfile> allItems;
	/**
	 * Holds the very list passed to the constructor, so publishing a filter result clears and
	 * refills the caller's list too.
	 */
	private List<CompanyProfile> visibleItems;
	private TextView emptyView;
	/**
	 * 0 filters on region and 1 on industry; with any other value a non-empty prefix matches no
	 * item.
	 */
	private int    filterMode;

	private Filter filter;

	private class ViewHolder {
		TextView accountNoLabel;
		TextView clientNameLabel;
	}

	/**
	 * Reused for every row; getView reassigns it from the row's tag before use, so it carries no
	 * state between calls.
	 */
	private ViewHolder holder = null;

	private LayoutInflater inflater;
	private final Object lock = new Object();
	private Context context;
	
	public AccountListAdapter(Context context, List<CompanyProfile> items, TextView emptyView, int filterMode) {
		allItems = new ArrayList<CompanyProfile>();
		
		this.context = context;			
		this.visibleItems = items;
		// Copies the references into allItems so filtering always starts from the full set, even
		// after visibleItems has been cut down.
		addItems(items);
		this.emptyView = emptyView;
		this.filterMode = filterMode;
	}

	protected void addItems(List<CompanyProfile> items) {		
		for(CompanyProfile companyProfile : items) {
			allItems.add(companyProfile);
		}
	}

	public void setFilterMode(int filterMode) {
		this.filterMode = filterMode;
	}

	public int getCount() {
		int count = 0;

		synchronized(lock) {
			count = (visibleItems != null) ? 
					visibleItems.size(): 0;
		}

		return count;
	}

	public Filter getFilter() {
		if(filter == null)
			filter = new AccountFilter();
		return filter;
	}

	public Object getItem(int position) {
		CompanyProfile companyProfile = null;

		synchronized(lock) {
			companyProfile = (visibleItems != null) ? 
					visibleItems.get(position):
						null;
		}

		return companyProfile;
	}

	public long getItemId(int position) {
		// Every row reports id 0, so the adapter gives no stable ids.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] bg = {R.drawable.selector_table_row, R.drawable.selector_table_row};		
		CompanyProfile companyProfile;
		
		if (convertView == null) {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.trade_account_row, null);

			holder = new ViewHolder();
			holder.accountNoLabel = (TextView) convertView.findViewById(R.id.accountNoLabel);
			holder.clientNameLabel = (TextView) convertView.findViewById(R.id.clientNameLabel);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Even positions pick bg[0] and odd ones pick bg[1]; position 5 gives 1. Both entries name
		// the same drawable, so every row gets the same background.
		int rowType = position % 2;
		
		synchronized(lock) {
			companyProfile = this.visibleItems.get(position);
		}
		
		holder.accountNoLabel.setText(companyProfile.getPhone() + " - " + companyProfile.getIndustry());
		holder.clientNameLabel.setText(companyProfile.getRegion());
		convertView.setBackgroundResource(bg[rowType]);
		
		return convertView;
	}
	private class AccountFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults filterResults = new FilterResults();

			// A null or empty prefix returns allItems itself, which restores the full list on
			// publish.
			if(prefix == null || prefix.length() == 0) {
				synchronized(lock) {
					filterResults.values = allItems;
					filterResults.count = allItems.size();
				}
			} else {
				synchronized(lock) {
					// Lowercasing both sides makes the match case-insensitive: prefix "No" becomes
					// "no" and matches region "North".
					String prefixValue = prefix.toString().toLowerCase();

					List<CompanyProfile> values = new ArrayList<CompanyProfile>();
					List<CompanyProfile> valueList = new ArrayList<CompanyProfile>();
					valueList.addAll(allItems);
					int count = valueList.size();

					for(int i=0; i < count; i++) {
						CompanyProfile value = valueList.get(i);
						if(filterMode == 0 && value.getRegion().toString().toLowerCase().startsWith(prefixValue))
							values.add(value);
						else if (filterMode == 1 && value.getIndustry().toString().toLowerCase().startsWith(prefixValue))
							values.add(value);
					}

					filterResults.values = values;
					filterResults.count = values.size();
				}
			}

			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence prefix, FilterResults filterResults) {
			synchronized(lock) {
				List<CompanyProfile> values = (List<CompanyProfile>) filterResults.values;

				// Shows the empty view when nothing matched and hides it otherwise.
				if(values.size() == 0)
					emptyView.setVisibility(View.VISIBLE);
				else
					emptyView.setVisibility(View.GONE);

				AccountListAdapter.this.notifyDataSetChanged();
				// Refills the list in place rather than swapping references, so the list object
				// the adapter reads stays the same.
				visibleItems.clear();
				for(CompanyProfile value : values)
					visibleItems.add(value);
			}
		}
	}
}
