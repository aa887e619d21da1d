/*
 * Shows a bottom popup that lists exchanges, plus a second column of sectors for exchanges whose
 * code is in the sector-exchange list; the sectors come from the matching StockDetail2. show
 * builds the exchange table from exchangeMaps. A posted call to scrollToSelectedExchange then
 * highlights the preselected entry, scrolls to it and, for a sector exchange, narrows the exchange
 * column and fills the sectors through loadSectors. Row clicks move the highlight, update
 * selectedExchange or selectedSector and report both to the listener, closing the popup when
 * dismissOnSelect is set. setExchangeMaps must be called while the list is not showing, and
 * setExchanges supplies the source that loadSectors and scrollToSelectedSector search.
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.model.CategoryNode;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExchangeListWindow {

	/**
	 * Receives each committed choice; sector is null when the chosen exchange has no sector
	 * column.
	 */
	public interface ExchangeSelectionListener {

		void onSelectionChanged(Map<String, Object> exchange, CategoryNode sector);
		
	}

	/**
	 * When true, a committed exchange or sector click also closes the popup.
	 */
	private boolean dismissOnSelect;
	/**
	 * Set by show and cleared by dismiss; setExchangeMaps refuses changes while it is true.
	 */
	private boolean exchangeListShowing;
	private boolean hasSectorExchanges;
	private Context context;
	private CategoryNode selectedSector;
	private LayoutInflater inflater;
	private List<CategoryNode> sectors;
	private List<StockDetail2> exchanges;
	private List<String> sectorExchangeCodes;
	private PopupWindow popupWindow;
	private View contentView;
	private List<Map<String, Object>> exchangeMaps;
	private Map<String, Object> selectedExchange;
	private ExchangeSelectionListener listener;
	/**
	 * These values are read once from the inflated layout, so the exchange column can switch
	 * between full width and a weighted share without losing the XML height and vertical margins.
	 */
	private final int listHeight;
	private final int topMargin;
	private final int bottomMargin;
	private final float weight;
	/**
	 * Child positions of the highlighted rows in the exchange and sector tables; the click
	 * handlers use them to find the row to unhighlight.
	 */
	private int selectedExchangeIndex, selectedSectorIndex;
	
	public ExchangeListWindow(Context context, ExchangeSelectionListener listener, LayoutInflater inflater, List<String> sectorExchangeCodes) {
		this.listener = listener;
		exchangeMaps = new ArrayList<Map<String, Object>>();
		this.context = context;
		this.inflater = inflater;
		this.sectorExchangeCodes = sectorExchangeCodes;
		// Sector handling is enabled only for a non-null, non-empty code list.
		hasSectorExchanges=sectorExchangeCodes!=null && !sectorExchangeCodes.isEmpty();
		exchanges = new ArrayList<StockDetail2>();
		// The content view is inflated once and reused by every show, so each table is cleared
		// before it is rebuilt.
		contentView = inflater.inflate(R.layout.exchange_list_table_window, null);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ((ScrollView)contentView.findViewById(R.id.exchangeListScroll)).getLayoutParams();
		listHeight = layoutParams.height;
		topMargin = layoutParams.topMargin;
		bottomMargin = layoutParams.bottomMargin;
		weight = layoutParams.weight;
	}
	
	/**
	 * Fills the sector table with the items of the exchange whose stock name equals exchangeCode;
	 * if several match, the last one wins because the loop never breaks. If exchanges or the found
	 * sectors are null or empty, the previous sector table is left as it was.
	 */
	private void loadSectors(String exchangeCode) {
		
		if (exchanges == null || exchanges != null && exchanges.isEmpty()) return;
		
		sectors = null;
		for (StockDetail2 exchange:exchanges) {
			if (exchange.getStockName() != null && exchange.getStockName().equals(exchangeCode)) {
				sectors = exchange.getItems();
			}
		}
		if (sectors == null || sectors != null && sectors.isEmpty()) return;
		
		final TableLayout table = (TableLayout)contentView.findViewById(R.id.exchangeSectorListTable); 
		table.removeAllViews();
		// Highlight tracking restarts at the first row whenever the table is rebuilt.
		selectedSectorIndex = 0;
		TextView exchangeLabel;
		int i = 0;
		for (final CategoryNode sector:sectors) {
			final TableRow row = new TableRow(context);
			// The row id equals the list position, which the click handler uses to index both
			// sectors and the table children.
			row.setId(i);
			row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			row.setWeightSum(1);
			
			exchangeLabel = (TextView)inflater.inflate(R.layout.sector_list_item, null);
			exchangeLabel.setText(sector.getName());
			row.addView(exchangeLabel);
			
			final TextView label = exchangeLabel;			
			
			row.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					
					// Restores the previously highlighted row to the plain background before this
					// row is highlighted.
					TableRow old_row = (TableRow)table.getChildAt(selectedSectorIndex);
					TextView oldLabel = (TextView)old_row.getChildAt(0);
					
					old_row.setBackgroundResource(R.color.PopWindowBackColor);
					oldLabel.setBackgroundResource(R.color.PopWindowBackColor);
					oldLabel.setTextColor(Color.BLACK);
					
					selectedSector = sectors.get(row.getId());
					selectedSectorIndex = row.getId();
					
					label.setBackgroundColor(Color.DKGRAY);
					row.setBackgroundColor(Color.DKGRAY);
					label.setTextColor(Color.WHITE);
					// A sector click reports the current exchange together with the chosen sector.
					listener.onSelectionChanged(selectedExchange, selectedSector);
					if (dismissOnSelect) dismiss();
				}
			});
			
			table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			i++;
		}

		// Re-highlights selectedSector if it is still set; an exchange click clears it, so in that
		// case the list just returns to the top.
		scrollToSelectedSector();

	}

	/**
	 * Rebuilds the exchange table from exchangeMaps and resets the exchange column to full width
	 * with side margins of 10 and 5, keeping the stored height and vertical margins.
	 */
	private void populateExchangeTable() {

		final ScrollView scroll = ((ScrollView)contentView.findViewById(R.id.exchangeListScroll)); 
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, listHeight);
		layoutParams.setMargins(10, topMargin, 5, bottomMargin);
		scroll.setLayoutParams(layoutParams);
		
		final TableLayout table = (TableLayout)contentView.findViewById(R.id.exchangeListTable); 
		table.removeAllViews();
		LinearLayout item;
		TextView exchangeLabel;
		int i = 0;
		
		for (Map<String, Object> map:exchangeMaps) {
			final TableRow row = new TableRow(context);
			row.setId(i);
			row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			row.setWeightSum(1);
			item = (LinearLayout)inflater.inflate(R.layout.exchange_list_item, null);
			exchangeLabel = (TextView)item.findViewById(R.id.tv_exchangeLabel);
			// Map values pass through String.valueOf, so a missing code becomes the text "null"
			// before the label lookup.
			exchangeLabel.setText(getExchangeLabel(String.valueOf(map.get("PARAM_STR_TRD_EXCHG_CODE"))));
			row.addView(item);

			final LinearLayout item2 = item;	
			final TextView label = exchangeLabel;			
			
			row.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					
					
					TableRow old_row = (TableRow)table.getChildAt(selectedExchangeIndex);
					LinearLayout oldItem = (LinearLayout)old_row.getChildAt(0);
					TextView oldLabel = (TextView)old_row.findViewById(R.id.tv_exchangeLabel);
					
					oldItem.setBackgroundResource(R.color.PopWindowBackColor);
					old_row.setBackgroundResource(R.color.PopWindowBackColor);
					oldLabel.setTextColor(Color.BLACK);
					
					selectedExchange=exchangeMaps.get(row.getId());
					selectedExchangeIndex = row.getId();
					// A newly chosen exchange starts with no sector chosen.
					selectedSector=null;
					
					item2.setBackgroundColor(Color.DKGRAY);
					row.setBackgroundColor(Color.DKGRAY);
					label.setTextColor(Color.WHITE);
					
					if (hasSectorExchanges) {
						String exchangeCode = String.valueOf(selectedExchange.get("PARAM_STR_TRD_EXCHG_CODE"));
						LinearLayout.LayoutParams layoutParams;
						// A sector exchange shrinks the exchange column to its weighted share and
						// fills the sector table; the listener is not called here, so the choice
						// is reported only once a sector is clicked.
						if(sectorExchangeCodes.contains(exchangeCode)) {
							layoutParams = new LinearLayout.LayoutParams(0, listHeight, weight);
							layoutParams.setMargins(5, topMargin, 3, bottomMargin);
							loadSectors(exchangeCode);
						} else {
							// Any other exchange takes the full width and is reported at once with
							// a null sector.
							layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, listHeight);
							layoutParams.setMargins(5, topMargin, 5, bottomMargin);
							listener.onSelectionChanged(selectedExchange, null);
							if (dismissOnSelect) dismiss();
						}
						scroll.setLayoutParams(layoutParams);
					} else {
						listener.onSelectionChanged(selectedExchange, null);
						if (dismissOnSelect) dismiss();
					}
				}
			});
			
			table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			i++;
		}
	}
	
	/**
	 * "All", in any letter case, maps to the shared label. Other codes look up a string resource
	 * named exchange_ plus the code; getIdentifier returns 0 when none exists, and then the
	 * ReferenceData alias map is used, which may give null for an unknown code.
	 */
	private String getExchangeLabel(String exchangeCode) {
		if (exchangeCode.equalsIgnoreCase("All")) {
			return context.getResources().getString(R.string.all_exchange_type_label);
		}
		
		Map<String, String> aliases = ReferenceData.getAliases();
		
		int id = context.getResources().getIdentifier("exchange_" + exchangeCode, "string", context.getPackageName());
		
		if (id == 0) {
			return aliases.get(exchangeCode);
		}
		else {
			return context.getResources().getString(id);
		}		
	}
	
	/**
	 * Scrolls the sector list to selectedSector and highlights its row, using a 1-based index. The
	 * offset is index times 70 past index 7, or index times 35 otherwise, minus 80: index 3 gives
	 * 25, index 8 gives 480, and index 2 gives -10, which leaves the scroll position unchanged.
	 */
	public void scrollToSelectedSector() {

		ScrollView scrollView = (ScrollView)contentView.findViewById(R.id.exchangeSectorListScroll);
		
		if (selectedSector == null) {
			scrollView.scrollTo(0, 0);
		}
		else {
			String selectedSectorCode = selectedSector.getCode();
			// Needs selectedExchange to be set, since its code picks which exchange's sectors are
			// searched.
			String selectedExchangeCode = (String)selectedExchange.get("PARAM_STR_TRD_EXCHG_CODE");
			
			for (StockDetail2 exchange:exchanges) {
				if (exchange.getStockName().equals(selectedExchangeCode)) {
					
					List<CategoryNode> sectors = exchange.getItems();
					Iterator<CategoryNode> sectorIterator = sectors.iterator();
					int index = 1;
					while (sectorIterator.hasNext()) {
						CategoryNode sector = (CategoryNode)sectorIterator.next();
						String sectorCode = sector.getCode();
						
						if (sectorCode.equals(selectedSectorCode)) {
							break;
						}
						index++;
					}
					int scrollPositionY;
					
					if (index > 7) {
						scrollPositionY = index * 70;
					}
					else {
						scrollPositionY = index * 35;
					}
					
					scrollPositionY = scrollPositionY - 80;
					
					if (scrollPositionY > 0) scrollView.scrollTo(0, scrollPositionY);
					
					TableLayout table = (TableLayout)contentView.findViewById(R.id.exchangeSectorListTable);
					
					TableRow row = (TableRow)table.getChildAt(index - 1);
						
					row.setBackgroundColor(Color.DKGRAY);
					
					TextView exchangeLabel = (TextView)row.getChildAt(0);
					exchangeLabel.setBackgroundColor(Color.DKGRAY);
					exchangeLabel.setTextColor(Color.WHITE);
					selectedSectorIndex = index - 1;
				}
			}
		}
	}

	public void setDismissOnSelect(boolean dismissOnSelect) {
		this.dismissOnSelect = dismissOnSelect;
	}
	
	/**
	 * Sets the list that loadSectors and scrollToSelectedSector search by exchange stock name.
	 */
	public synchronized void setExchanges(List<StockDetail2> exchanges) {
		this.exchanges = exchanges;
	}

	/**
	 * Throws while the popup is marked showing, so the rows built by show stay in step with
	 * exchangeMaps.
	 */
	public synchronized void setExchangeMaps(List<Map<String, Object>> exchangeMaps) throws Exception {
		if (exchangeListShowing) {
			throw new Exception("Exchange List may not be updated while list is displayed.");
		}
		
		this.exchangeMaps = exchangeMaps;
	}
	
	/**
	 * Records the preselected exchange and marks the list showing before the early returns, so
	 * isShowing reports true even when the list is empty or a popup already exists.
	 */
	public synchronized void show(View parent, Map<String, Object> menuItem) {
		this.selectedExchange = menuItem;
		exchangeListShowing = true;
		if (exchangeMaps.size() < 1) {
			return;
		}
		
		// A popup object that dismiss has not cleared blocks a second popup.
		if (popupWindow != null) {
			return;
		}
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		populateExchangeTable();
		
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		// The width is set to the display width after construction, and the popup is anchored to
		// the bottom of the parent's window.
		popupWindow.setWidth(display.getWidth());
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		// Posting defers the scroll and highlight to a later pass of the UI thread's message
		// queue, after the tables have been handed to the shown popup.
		contentView.post(new Runnable() {
			public void run() {
				
				scrollToSelectedExchange();
			}
		});		
	}
	
	public List<Map<String, Object>> getExchangeMaps() {
		return exchangeMaps;
	}

	public synchronized void dismiss() {
		try {
			// The flag is cleared first, so it resets even if dismissing throws.
			exchangeListShowing = false;
			if ((popupWindow != null) && popupWindow.isShowing()) {
				popupWindow.dismiss();
				// Nulling the popup lets the next show build a fresh one.
				popupWindow = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isShowing() {
		return exchangeListShowing;
	}
	
	/**
	 * Finds the 1-based position of selectedExchange's code in exchangeMaps, scrolls by index
	 * times 35 minus 80 (index 4 gives 60), highlights that row and records its position. If no
	 * code matches, the index ends one past the last entry.
	 */
	public void scrollToSelectedExchange() {
		ScrollView scrollView = (ScrollView)contentView.findViewById(R.id.exchangeListScroll);
		
		String exchangeCode = (String)selectedExchange.get("PARAM_STR_TRD_EXCHG_CODE");
		
		Iterator<Map<String, Object>> exchangeListIterator = exchangeMaps.iterator();
		int index = 1;
		while (exchangeListIterator.hasNext()) {
			Map<String, Object> map = (Map<String, Object>)exchangeListIterator.next();
			String code = String.valueOf(map.get("PARAM_STR_TRD_EXCHG_CODE"));
			
			if (code.equals(exchangeCode)) {
				break;
			}
			index++;
		}
			
		int scrollPositionY = (index * 35) - 80;
		
		if (scrollPositionY > 0) scrollView.scrollTo(0, scrollPositionY);
		
		TableLayout table = (TableLayout)contentView.findViewById(R.id.exchangeListTable);
		
		TableRow row = (TableRow)table.getChildAt(index - 1);
		
		row.setBackgroundColor(Color.DKGRAY);
		

		LinearLayout item = (LinearLayout)row.getChildAt(0);			
		item.setBackgroundColor(Color.DKGRAY);

		TextView exchangeLabel = (TextView)item.findViewById(R.id.tv_exchangeLabel);
		exchangeLabel.setTextColor(Color.WHITE);
		
		selectedExchangeIndex = index - 1;
		
		// Switches the column width the same way a click does but does not notify the listener, so
		// opening on a sector exchange shows its sectors without reporting a selection.
		if (hasSectorExchanges) {
			LinearLayout.LayoutParams layoutParams;
			if(sectorExchangeCodes.contains(exchangeCode)) {
				layoutParams = new LinearLayout.LayoutParams(0, listHeight, weight);
				layoutParams.setMargins(5, topMargin, 3, bottomMargin);
				loadSectors(exchangeCode);
			} else {
				layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, listHeight);
				layoutParams.setMargins(5, topMargin, 5, bottomMargin);
			}
			
			scrollView.setLayoutParams(layoutParams);
		}
	}
}
