/*
 * Lets the user pick one payment type from a list of strings shown as a scrolling table in a
 * bottom PopupWindow. show records the type to preselect, builds the table and a Done button, then
 * posts scrollToSelected so the scroll and highlight happen after the popup is on screen. Tapping
 * a row moves the dark highlight from the row at selectedIndex to the tapped row. Done resets the
 * shared idle timer when no idle dialog is showing, dismisses the menu and passes the selected
 * type to the listener. setItems is refused while the menu is showing.
 */
package com.valrotia.android.stock.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.List;

public class PaymentTypeFilterMenu {
	public interface OnPaymentTypeSelectedListener {
		public void onPaymentTypeSelected(String p);
	}
	
	private OnPaymentTypeSelectedListener listener;
	private List items;
	
	private boolean showing;
	private String selectedType;
	/**
	 * Row ids equal list positions, so this value serves both as a table child index and as an
	 * index into items.
	 */
	private int selectedIndex;
	
	private PopupWindow popupWindow;	
	private View filterView;
	private Context context;
	private LayoutInflater inflater;
	
	public PaymentTypeFilterMenu(Context context, OnPaymentTypeSelectedListener listener,
			LayoutInflater inflater) {
		this.listener = listener;
		items = new ArrayList();
		this.context = context;
		this.inflater = inflater;
	}
	
	private void populateTable() {
		TableLayout table = (TableLayout) filterView.findViewById(R.id.payTypeFilterTable);
		int rowId = 0;
		
		for(int i = 0; i < items.size(); i++) {
			// When show was given no type, the first entry becomes the selection.
			if(selectedType == null && i == 0) selectedType = (String)items.get(0);
                                         
			final String filterItem = (String)items.get(i);
			final TableRow row = new TableRow(context);
			// Ids run from 0 in list order, which lets the click handler map a row back to its
			// item.
			row.setId(rowId);
			row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			row.setWeightSum(1);
			
			final TextView label = (TextView)inflater.inflate(R.layout.payment_type_list_item, null);
			label.setText(filterItem);

			row.addView(label);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the highlight on the previously selected row before marking this one.
					TableRow oldRow = (TableRow)table.getChildAt(selectedIndex);
					TextView oldLabel = (TextView)oldRow.findViewById(R.id.payTypeFilterLabel);

					oldLabel.setBackgroundDrawable(null);
					oldRow.setBackgroundDrawable(null);
					
					oldLabel.setTextColor(Color.BLACK);
					
					selectedIndex = row.getId();
					selectedType = (String)items.get(selectedIndex);
					label.setBackgroundColor(Color.DKGRAY);
					row.setBackgroundColor(Color.DKGRAY);
					label.setTextColor(Color.WHITE);
				}
			});
			table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			rowId++;
		}	
	}
	
	public synchronized void dismiss() {
		try{
			this.showing = false;
			if(popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();

				popupWindow = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public boolean isShowing() {
		return showing;
	}

	public void scrollToSelected() {
		ScrollView scrollView = (ScrollView) filterView.findViewById(R.id.payTypeFilterScroll);
		int offset = 1;
		String toFind = this.selectedType;
		// offset ends as the 1-based position of the selected type, e.g. 3 for the third item;
		// when the type is not in the list it ends at items.size() + 1.
		for(int i = 0; i < this.items.size() && !((String)items.get(i)).equals(toFind); i++)
			offset++;

		// Scroll the selected row into view
		int scrollY = offset * 35;
		// Rows are treated as 35 pixels high and the target is kept 80 pixels below the top: the
		// third item gives 3*35-80=25, while the first two give negative values and leave the
		// scroll at the top.
		scrollY -= 80;
		
		if(scrollY > 0)
			scrollView.scrollTo(0, scrollY);
		
		TableLayout table = (TableLayout) filterView.findViewById(R.id.payTypeFilterTable);
		int selectedOffset = offset;
		// Converts the 1-based offset back to a table child index, highlights that row and syncs
		// selectedIndex with it so the next tap clears the right row.
		TableRow oldRow = (TableRow)table.getChildAt(selectedOffset - 1);
		TextView oldLabel = (TextView)oldRow.getChildAt(0);
		oldLabel.setBackgroundColor(Color.DKGRAY);
		oldRow.setBackgroundColor(Color.DKGRAY);
		oldLabel.setTextColor(Color.WHITE);
		selectedIndex = selectedOffset - 1;
	}
	
	public synchronized void setItems(List items) throws Exception {
		if(showing)
			throw new Exception("Menu list may not be modified while menu is displayed.");
		this.items = items;
	}
	
	public synchronized void show(View anchor, String sectorCode) {
		// Stored before the early returns, so a second call while a window is open changes the
		// selection without rebuilding the table.
		this.selectedType = sectorCode;
		this.showing = true;
		if (items.size() < 1)
			return;
		if (popupWindow != null) {
			return;
		}
		
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int menuHeight = display.getHeight();
		int menuWidth = display.getWidth();
		
		filterView = inflater.inflate(R.layout.payment_type_filter_table_window, null);
		populateTable();

		Button doneButton = (Button) filterView.findViewById(R.id.payTypeFilterDoneButton);
		
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A Done tap counts as user activity for the idle timer shared through
				// CustomWindow.
				if(CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing)
					CustomWindow.idleTimer.resetTimeout();
				dismiss();
				// dismiss runs before the callback, so the listener already sees the menu as not
				// showing.
				listener.onPaymentTypeSelected(PaymentTypeFilterMenu.this.selectedType);
			}
		});
		popupWindow = new PopupWindow(filterView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.setWidth(menuWidth);
		popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		
		// Posted to the view's queue so it runs after show returns, once the popup has been
		// attached.
		filterView.post(new Runnable() {
			@Override
			public void run() {
				scrollToSelected();
			}
		});
	}
}
