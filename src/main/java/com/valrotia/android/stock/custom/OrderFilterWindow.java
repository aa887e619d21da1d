/*
 * Shows a bottom popup of string filters, lets the user move a highlight among them, and reports
 * the chosen filter's index only when Done is pressed. show inflates a fresh view and
 * populateFilters builds one row per entry. A posted scrollToSelectedFilter highlights the row
 * whose text equals selectedFilter. Two indexes are tracked: selectedIndex is the highlighted
 * table row, and selectedFilterIndex is the value reported, which show sets and row clicks
 * overwrite.
 */
package com.valrotia.android.stock.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.List;

public class OrderFilterWindow {

	public interface OrderFilterSelectionListener {

		void onOrderFilterSelected(int selectedFilterIndex);
		
	}

	private boolean showing;
	private Context context;
	/**
	 * The table position of the highlighted row, used by clicks to find the row to unhighlight.
	 */
	private int selectedIndex;
	/**
	 * The index handed to the listener on Done.
	 */
	private int selectedFilterIndex;
	private LayoutInflater inflater;
	/**
	 * An untyped list whose entries are cast to String when rows are built and matched.
	 */
	private List filters;
	private PopupWindow popupWindow;
	private View contentView;
	private String selectedFilter;
	private OrderFilterSelectionListener listener;
	
	public OrderFilterWindow(Context context, OrderFilterSelectionListener listener, LayoutInflater inflater) {
		this.listener = listener;
		filters = new ArrayList();
		this.context = context;
		this.inflater = inflater;
	}
	
	private void populateFilters() {
		final TableLayout table = (TableLayout)contentView.findViewById(R.id.orderfilterTable); 
		
		int i = 0;
		for (int index = 0; index < filters.size(); index++) {
			// Only when no filter has been chosen yet, the first entry becomes the selected
			// filter.
			if (selectedFilter == null && index == 0) {
				selectedFilter = (String)filters.get(0);
				selectedFilterIndex = 0;
			}
			
			String filter = (String)filters.get(index);
			
			final TableRow row = new TableRow(context);
			// The row id equals the list position, which the click handler uses to index filters
			// and the table children.
			row.setId(i);
			row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			row.setWeightSum(1);
			TextView filterLabel = (TextView)inflater.inflate(R.layout.ordefilter_list_item, null);
			filterLabel.setText(filter);
			row.addView(filterLabel);
			
			final TextView label = filterLabel;			
			
			row.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					
					// Clears the old row's background drawables before the clicked row is
					// highlighted.
					TableRow old_row = (TableRow)table.getChildAt(selectedIndex);
					TextView old_label = (TextView)old_row.findViewById(R.id.orderFilterLabel);
					
					old_label.setBackgroundDrawable(null);
					old_row.setBackgroundDrawable(null);
					old_label.setTextColor(Color.BLACK);
					
					selectedIndex = row.getId();
					selectedFilter=(String)filters.get(selectedIndex);
					// Keeps the reported index in step with the clicked row.
					selectedFilterIndex = selectedIndex;
					
					label.setBackgroundColor(Color.DKGRAY);
					row.setBackgroundColor(Color.DKGRAY);
					label.setTextColor(Color.WHITE);
					
				}
			});
			
			table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			i++;
		}
	}

	public synchronized void dismiss() {
		try {
			showing = false;
			if ((popupWindow != null) && popupWindow.isShowing()) {
				popupWindow.dismiss();
				popupWindow = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isShowing() {
		return showing;
	}
	
	/**
	 * Highlights the row whose text equals selectedFilter rather than the index passed to show,
	 * scrolling by a 1-based index times 35 minus 80; index 4 gives 60, and indexes 1 and 2 leave
	 * the scroll unchanged.
	 */
	public void scrollToSelectedFilter() {
		ScrollView scrollView = (ScrollView)contentView.findViewById(R.id.orderfilterScroll);
		
		String selectedfilter = selectedFilter;
		
		int index = 1;
		for (int i = 0; i < filters.size(); i++) {
			String myFilter = (String)filters.get(i);
			
			if (myFilter.equals(selectedfilter)) {
				break;
			}
			index++;
		}
			
		int scrollPositionY = (index * 35) - 80;
		
		if (scrollPositionY > 0) scrollView.scrollTo(0, scrollPositionY);
		
		TableLayout table = (TableLayout)contentView.findViewById(R.id.orderfilterTable);
		
		TableRow row = (TableRow)table.getChildAt(index - 1);
		
		TextView filterLabel = (TextView)row.getChildAt(0);
		filterLabel.setBackgroundColor(Color.DKGRAY);
		row.setBackgroundColor(Color.DKGRAY);
		filterLabel.setTextColor(Color.WHITE);
		
		selectedIndex = index - 1;
	}

	/**
	 * Throws while the popup is marked showing, so the displayed rows keep matching the list.
	 */
	public synchronized void setFilters(List filters) throws Exception {
		if (showing) {
			throw new Exception("Menu list may not be modified while menu is displayed.");
		}
		
		this.filters = filters;
	}
	
	public synchronized void show(View parent, int selectFilterIndex) {
		this.selectedFilterIndex=selectFilterIndex;
		// The flag is set before the empty-list and existing-popup checks, so it is true even when
		// nothing is shown.
		showing = true;
		
		if (filters.size() < 1) {
			return;
		}
		
		if (popupWindow != null) {
			return;
		}

		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		int width = display.getWidth();
		int height = display.getHeight();
		
		// A new view is inflated on every show, so the table holds only the current filters.
		contentView = inflater.inflate(R.layout.orderfilter_table_window, null);
		populateFilters();
		
		Button nextButton = (Button)contentView.findViewById(R.id.filterdoneButton);
		nextButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				// idleTimer Reset.
				if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing) CustomWindow.idleTimer.resetTimeout();

				dismiss();
				// Reports the index passed to show unless a row was clicked since then.
				listener.onOrderFilterSelected(selectedFilterIndex);
			}
		});
		
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.setWidth(display.getWidth());
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		// Deferred through post so the scroll and highlight run after the rows are in the shown
		// window.
		contentView.post(new Runnable() {
			public void run() {
				
				scrollToSelectedFilter();
			}
		});
	}
}
