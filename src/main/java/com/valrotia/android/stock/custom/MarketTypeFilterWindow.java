/*
 * Shows a bottom popup that lists market types by localized name, lets the user move a highlight
 * among them, and reports the highlighted type only when Done is pressed. show inflates a fresh
 * content view each time, and populateMarketTypes builds one row per type. A posted
 * scrollToSelectedMarketType then scrolls to and highlights the type passed to show. The row click
 * handlers, the scroll method and the Done handler all share selectedMarketType and
 * selectedMarketIndex.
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

import com.valrotia.android.stock.model.LotType;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.List;
import java.util.Locale;

public class MarketTypeFilterWindow {

	public interface MarketTypeSelectionListener {
		
		public void onMarketTypeSelected(LotType marketType);
	}
	
	private Context context;
	private LayoutInflater inflater;
	private MarketTypeSelectionListener listener;
	private List<LotType> marketTypes;
	/**
	 * Set by show and cleared by dismiss; isShowing returns it.
	 */
	private boolean showing;
	private PopupWindow popupWindow;
	private View contentView;
	private LotType selectedMarketType;
	private int selectedMarketIndex;
	private Locale locale;

	public MarketTypeFilterWindow(Context context, MarketTypeSelectionListener listener, LayoutInflater inflater, List<LotType> marketTypes, Locale locale) {
		this.listener = listener;
		this.context = context;
		this.inflater = inflater;
		this.marketTypes = marketTypes;
		this.locale = locale;
	}
	
	/**
	 * Falls back to the first type when none was preselected; because show checks the size first,
	 * the list is never empty here.
	 */
	private void populateMarketTypes() {

		TextView marketTypeFilterLabel;

		
		if (selectedMarketType == null) {
			this.selectedMarketType = marketTypes.get(0);
		}
		
		final TableLayout table = (TableLayout)contentView.findViewById(R.id.marketTypeFilterTable); 
		
		int i = 0;
		for (int index = 0; index < marketTypes.size(); index++) {
			
			final TableRow row = new TableRow(context);
			// The row id equals the list position, which the click handler uses to index
			// marketTypes and the table children.
			row.setId(i);
			row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			row.setWeightSum(1);
			marketTypeFilterLabel = (TextView)inflater.inflate(R.layout.market_type_list_item, null);
			marketTypeFilterLabel.setText(marketTypes.get(index).getLocalizedName(locale));
			row.addView(marketTypeFilterLabel);
			
			final TextView label = marketTypeFilterLabel;			
			
			row.setOnClickListener(new OnClickListener() {
				
				// A click only moves the highlight and the stored selection; nothing is reported
				// until Done.
				public void onClick(View v) {
					
					TableRow old_row = (TableRow)table.getChildAt(selectedMarketIndex);
					TextView oldLabel = (TextView)old_row.findViewById(R.id.marketTypeFilterLabel);
					

					oldLabel.setBackgroundDrawable(null);
					old_row.setBackgroundDrawable(null);
					oldLabel.setTextColor(Color.BLACK);
					
					
					selectedMarketIndex = row.getId();
					selectedMarketType = marketTypes.get(selectedMarketIndex);
					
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
			// The popup is nulled only after a successful dismiss, because show refuses to open
			// while a popup object exists.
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
	 * Finds selectedMarketType by code with a 1-based index and scrolls by index times 35 minus
	 * 80: index 3 gives 25, while indexes 1 and 2 give negative offsets and leave the scroll
	 * unchanged.
	 */
	public void scrollToSelectedMarketType() {
		ScrollView scrollView = (ScrollView)contentView.findViewById(R.id.marketTypeFilterScroll);
		
		String marketTypeCode = selectedMarketType.getCode();
		
		int index = 1;
		for (int i = 0; i < marketTypes.size(); i++) {
			LotType marketType = marketTypes.get(i);
			String code = marketType.getCode();
			
			if (code.equals(marketTypeCode)) {
				break;
			}
			index++;
		}
			
		int scrollPositionY = (index * 35) - 80;
		
		if (scrollPositionY > 0) scrollView.scrollTo(0, scrollPositionY);
		
		TableLayout table = (TableLayout)contentView.findViewById(R.id.marketTypeFilterTable);
		
		TableRow row = (TableRow)table.getChildAt(index - 1);
		
		TextView marketTypeLabel = (TextView)row.getChildAt(0);
		marketTypeLabel.setBackgroundColor(Color.DKGRAY);
		row.setBackgroundColor(Color.DKGRAY);
		marketTypeLabel.setTextColor(Color.WHITE);
		
		selectedMarketIndex = index - 1;
	}
	
	public synchronized void show(View parent, LotType selectedMarketType) {

		this.selectedMarketType = selectedMarketType;
		// The flag is set before the empty-list and existing-popup checks, so it is true even when
		// nothing is shown.
		showing = true;
		
		if (marketTypes.size() < 1) {
			return;
		}
		
		if (popupWindow != null) {
			return;
		}
		
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		int width = display.getWidth();
		int height = display.getHeight();
		
		// A new view is inflated on every show, so the table never holds rows from an earlier
		// opening.
		contentView = inflater.inflate(R.layout.market_type_filter_window, null);
		populateMarketTypes();
		
		Button doneButton = (Button)contentView.findViewById(R.id.marketTypeFilterDoneButton);
		doneButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				// idleTimer Reset.
				if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing) CustomWindow.idleTimer.resetTimeout();

				// Dismissal happens before the listener is told, so the popup is already closed
				// when the caller reacts.
				dismiss();
				listener.onMarketTypeSelected(MarketTypeFilterWindow.this.selectedMarketType);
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
				
				scrollToSelectedMarketType();
			}
		});
	}
}
