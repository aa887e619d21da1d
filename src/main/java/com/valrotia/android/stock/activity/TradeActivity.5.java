package com.valrotia.android.stock.activity;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.valrotia.android.stock.BackgroundTaskThread;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.EventEditText;
import com.valrotia.android.stock.model.OptionItem;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.android.stock.model.TradeStatistics;
import com.valrotia.iTradeCIMB.stock.R;
import java.util.ArrayList;
import java.util.List;

public class TradeActivity extends CustomWindow implements PortfolioThread.PortfolioListener,
		EventEditText.ImeBackListener, BackgroundTaskThread.OnResultListener, LocaleManager.LocaleListener {

	private List<TradeStatistics> quotes;
	private StockQuote stockQuote = null;

	private RelativeLayout buyRow;
	private RelativeLayout changeSection;
	private RelativeLayout validityRow;

	private TextView buyPriceLabel;
	private ImageView arrowImage;
	private TextView changeLabel;
	private TextView changePercentLabel;

	private TextView totalBidSizeLabel;
	private TextView feeLabel;
	private TextView netLabel;
	private TextView taxLabel;

	private PortfolioThread portfolioThread;

	private Spinner bidSpinner;
	private Spinner askSpinner;
	private LinearLayout bidSpinnerSection;
	private LinearLayout askSpinnerSection;

	private StockDetail2 accountData;

	// Bid
	private String initialType;
	private List<String> bidOptions;

	// Ask
	private String initialSubtype;
	private List<String> askOptions;

	private boolean isPriceLocked = false;
	private String retailCode = null;
	private String errorCode = null;
	private String lastPriceText = null;

	private String marketCode = null;
	private long lotSize = 1;
	private String accountKey = null;
	private List<TextView> countLabels = new ArrayList<TextView>();
	private List<TextView> bidPriceLabels = new ArrayList<TextView>();
	private List<TextView> bidLabels = new ArrayList<TextView>();
	private List<TextView> detailLabels = new ArrayList<TextView>();
	private List<TextView> askSizeLabels = new ArrayList<TextView>();

	// With no previous quotes the table is rebuilt; otherwise the cached labels are updated
	// and flash briefly to show what changed.
	private void refreshBidAskTable(List<TradeStatistics> prevQuotes, List<TradeStatistics> curQuotes) {
		TableLayout bidaskTable = null;
		try {
			String mCode = accountKey;
			// An empty prevQuotes means first fill: the table is cleared and all label caches
			// reset, so every row below is inflated anew. A non-empty prevQuotes must have been
			// the list that built the current caches, since labels are fetched by position.
			if (prevQuotes.size() == 0) {
				bidaskTable = (TableLayout) findViewById(R.id.bidAskTable1);
				bidaskTable.removeAllViews();

				bidLabels = new ArrayList<TextView>();
				bidPriceLabels = new ArrayList<TextView>();
				detailLabels = new ArrayList<TextView>();
				askSizeLabels = new ArrayList<TextView>();
				countLabels = new ArrayList<TextView>();
			}
			int counter = 0;
			long lot = lotSize;
			long totalBidLots = 0;
			long totalAskLots = 0;
			double totalBidValue = 0;
			double totalAskValue = 0;
			TableRow bidAskRow = null;
			View bidAskRowView = null;
			for (TradeStatistics curQuote : curQuotes) {
				TradeStatistics prevQuote = null;
				// Rows past the end of prevQuotes get no previous quote and are inflated and
				// appended, so a longer current list grows the table. A shorter one leaves the
				// extra old rows showing their last values.
				if(prevQuotes.size() > counter)
					prevQuote = prevQuotes.get(counter);
				if(prevQuote == null) {
					bidAskRow = new TableRow(this);
					bidAskRow.setId(counter);
					bidAskRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					bidAskRow.setWeightSum(1);
					LayoutInflater inflater = getLayoutInflater();
					int bidLayout = com.valrotia.iTradeCIMB.stock.R.layout.bid_ask_row;
					bidAskRowView = inflater.inflate(bidLayout, null);
					LinearLayout bidAskLayout = (LinearLayout) bidAskRowView.findViewById(R.id.bidAskLayout);
				}

				TextView countLabel = null;
				if (prevQuote != null) {
					countLabel = countLabels.get(counter);
					countLabel.setText(String.valueOf(counter + 1));
				}
				else {
					countLabel = (TextView) bidAskRowView.findViewById(R.id.countLabel);
					countLabel.setText(String.valueOf(counter + 1));
					countLabels.add(countLabel);
				}

				final TextView bidSizeLabel;
				if(prevQuote != null)
					bidSizeLabel = bidLabels.get(counter);
				else
					bidSizeLabel = (TextView) bidAskRowView.findViewById(R.id.bidSizeLabel);
				long volumeLot;
				// Sizes are shown in lots; a lot size of zero shows zero instead of dividing by
				// zero. With lotSize 100, a size of 2500 shows as 25.
				if (lot == 0)
					volumeLot = 0;
				else
					volumeLot = curQuote.getTimestamp() / lot;
				bidSizeLabel.setText(StockFormatter.formatVolumeByFlag(volumeLot));
				if(prevQuote != null) {
					// Changed cells are tinted by how the value moved, then reset to the neutral
					// colours after 1.5 seconds.
					bidSizeLabel.setBackgroundColor(BrokerConfig.getChangeBgColor(this, prevQuote.getTimestamp(), curQuote.getTimestamp()));
					bidSizeLabel.setTextColor(BrokerConfig.getChangeFgColor(this, prevQuote.getTimestamp(), curQuote.getTimestamp()));
					bidSizeLabel.postDelayed(new Runnable() {
						public void run() {
							bidSizeLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
							bidSizeLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
						}
					}, 1500);
				}
				else
					bidLabels.add(bidSizeLabel);

				final TextView bidPriceLabel;
				if(prevQuote != null)
					bidPriceLabel = bidPriceLabels.get(counter);
				else
					bidPriceLabel = (TextView) bidAskRowView.findViewById(R.id.bidPriceLabel);

				bidPriceLabel.setText(BrokerConfig.formatPrice(curQuote.getRate(), mCode));
				if (prevQuote != null) {
					bidPriceLabel.setBackgroundColor(BrokerConfig.getUpDownBgColor(this, prevQuote.getRate(), curQuote.getRate()));
					bidPriceLabel.setTextColor(BrokerConfig.getUpDownFgColor(this, prevQuote.getRate(), curQuote.getRate(), bidPriceLabel.getCurrentTextColor()));
					bidPriceLabel.postDelayed(new Runnable() {
						public void run() {
							try {
								bidPriceLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
								bidPriceLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}, 1500);
				}
				else {
					// A new price cell starts in the neutral text colour, because the up/down
					// colour on later updates is derived from the current text colour.
					bidPriceLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
				}
				if (prevQuote == null)
					bidPriceLabels.add(bidPriceLabel);

				final TextView askSizeLabel;
				if(prevQuote != null)
					askSizeLabel = askSizeLabels.get(counter);
				else
					askSizeLabel = (TextView) bidAskRowView.findViewById(R.id.askSizeLabel);
				long volumeLot2;
				if (lot == 0)
					volumeLot2 = 0;
				else
					volumeLot2 = curQuote.getVolume() / lot;
				askSizeLabel.setText(StockFormatter.formatVolumeByFlag(volumeLot2));
				if(prevQuote != null) {
					askSizeLabel.setBackgroundColor(BrokerConfig.getChangeBgColor(this, prevQuote.getVolume(), curQuote.getVolume()));
					askSizeLabel.setTextColor(BrokerConfig.getChangeFgColor(this, prevQuote.getVolume(), curQuote.getVolume()));
					askSizeLabel.postDelayed(new Runnable() {
						public void run() {
							askSizeLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
							askSizeLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
						}
					}, 1500);
				}
				else {
					askSizeLabels.add(askSizeLabel);
				}

				final TextView askPriceLabel;
				if(prevQuote != null)
					askPriceLabel = detailLabels.get(counter);
				else
					askPriceLabel = (TextView) bidAskRowView.findViewById(R.id.askPriceLabel);

				askPriceLabel.setText(BrokerConfig.formatPrice(curQuote.getAskPrice(), mCode));
				if (prevQuote != null) {
					askPriceLabel.setBackgroundColor(BrokerConfig.getUpDownBgColor(this, prevQuote.getAskPrice(), curQuote.getAskPrice()));
					askPriceLabel.setTextColor(BrokerConfig.getUpDownFgColor(this, prevQuote.getAskPrice(), curQuote.getAskPrice(), askPriceLabel.getCurrentTextColor()));
					askPriceLabel.postDelayed(new Runnable() {
						public void run() {
							try {
								askPriceLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
								askPriceLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}, 1500);
				}
				else {
					askPriceLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
				}
				if (prevQuote == null)
					detailLabels.add(askPriceLabel);

				// The row is attached only after all four labels are cached, keeping the five
				// lists index-aligned with the table rows.
				if(prevQuote == null) {
					bidAskRow.addView(bidAskRowView);
					bidaskTable.addView(bidAskRow, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				}

				// Prices for which isSpecialValueHigh or isSpecialValueLow holds are left out of
				// both the size total and the value total, so they never skew the average.
				if (BrokerConfig.isSpecialValueHigh(curQuote.getRate())) {}
				else if (BrokerConfig.isSpecialValueLow(curQuote.getRate())) {}
				else {
					totalBidLots += curQuote.getTimestamp();
					// Values are size times price; the totals row later divides by total size for
					// a size-weighted average price. Sizes 100 at 1.00 and 300 at 1.20 give 460 /
					// 400 = 1.15.
					totalBidValue += (curQuote.getTimestamp() * curQuote.getRate());
				}
				if (BrokerConfig.isSpecialValueHigh(curQuote.getAskPrice())) {}
				else if (BrokerConfig.isSpecialValueLow(curQuote.getAskPrice())) {}
				else {
					totalAskLots += curQuote.getVolume();
					totalAskValue += (curQuote.getAskPrice() * curQuote.getVolume());
				}

				counter++;
			}

			// Totals row: its labels are created on the first fill only
			if (prevQuotes.size() == 0) {
				bidAskRow = new TableRow(this);
				bidAskRow.setId(counter);
				bidAskRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				bidAskRow.setWeightSum(1);
				LayoutInflater inflater = getLayoutInflater();
				int bidLayout = com.valrotia.iTradeCIMB.stock.R.layout.bid_ask_row;
				bidAskRowView = inflater.inflate(bidLayout, null);
				((TextView) bidAskRowView.findViewById(R.id.countLabel)).setText("");
			}
			// These total labels are fields, so the first fill must run before any update, or they
			// are still null and the exception is swallowed below.
			if (prevQuotes.size() == 0)
				totalBidSizeLabel = (TextView) bidAskRowView.findViewById(R.id.bidSizeLabel);
			TextView bidSizeLabel = totalBidSizeLabel;
			long totalBidLot;
			if (lot == 0)
				totalBidLot = 0;
			else
				totalBidLot = totalBidLots / lot;
			bidSizeLabel.setText(StockFormatter.formatVolumeByFlag(totalBidLot));

			if (prevQuotes.size() == 0)
				feeLabel = (TextView) bidAskRowView.findViewById(R.id.bidPriceLabel);
			TextView bidPriceLabel = feeLabel;
			if (prevQuotes.size() == 0)
				bidPriceLabel.setTextColor(Color.BLACK);
			// Zero value or zero size shows 0 rather than dividing by zero.
			bidPriceLabel.setText(StockFormatter.formatFloat((totalBidValue == 0 || totalBidLots == 0) ? 0 : (float) totalBidValue / totalBidLots));

			if (prevQuotes.size() == 0)
				netLabel = (TextView) bidAskRowView.findViewById(R.id.askSizeLabel);
			TextView askSizeLabel = netLabel;
			long totalAskLot;
			if (lot == 0)
				totalAskLot = 0;
			else
				totalAskLot = totalAskLots / lot;
			askSizeLabel.setText(StockFormatter.formatVolumeByFlag(totalAskLot));

			if (prevQuotes.size() == 0)
				taxLabel = (TextView) bidAskRowView.findViewById(R.id.askPriceLabel);
			TextView askPriceLabel = taxLabel;
			if (prevQuotes.size() == 0)
				askPriceLabel.setTextColor(Color.BLACK);
			askPriceLabel.setText(StockFormatter.formatFloat((totalAskValue == 0 || totalAskLots == 0) ? 0 : (float) totalAskValue / totalAskLots));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// Runs even on failure so the table's drawing cache is discarded after every rebuild
			// or update.
			if (bidaskTable != null)
				bidaskTable.destroyDrawingCache();
		}
	}

	/**
	 * Each section is shown if at least one option entry sets its flag, and hidden if none does,
	 * including when the entry list is empty.
	 */
	private void updateSectionVisibility() {
		int buyRowVisibility = View.GONE;
		int changeSectionVisibility = View.GONE;
		int validityRowVisibility = View.GONE;
		int bidSpinnerSectionVisibility = View.GONE;
		int askSpinnerSectionVisibility = View.GONE;

		List<OptionItem> options = accountData.getEntries();

		for (OptionItem option : options) {
			if (option.isChecked()) {
				buyRowVisibility = View.VISIBLE;
			}

			if (option.isVisible()) {
				changeSectionVisibility = View.VISIBLE;
			}

			if (option.isEnabled()) {
				validityRowVisibility = View.VISIBLE;
			}

			if (option.isPinned()) {
				bidSpinnerSectionVisibility = View.VISIBLE;
			}

			if (option.isLocked()) {
				askSpinnerSectionVisibility = View.VISIBLE;
			}
		}

		// Spinners are set up only when options exist, before visibility is applied, so the
		// visibility computed here wins over what setup set.
		if (this.bidOptions.size() > 0)
			setupBidSpinner();
		if (this.askOptions.size() > 0)
			setupAskSpinner();

		this.buyRow.setVisibility(buyRowVisibility);
		this.changeSection.setVisibility(changeSectionVisibility);
		this.validityRow.setVisibility(validityRowVisibility);
		this.bidSpinnerSection.setVisibility(bidSpinnerSectionVisibility);
		this.askSpinnerSection.setVisibility(askSpinnerSectionVisibility);
	}	

	/**
	 * Fills the ask spinner and keeps initialSubtype in step with the user's choice.
	 */
	private void setupAskSpinner() {
		// Setup ask options
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.askOptions.toArray(new String[this.askOptions.size()]));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.askSpinner.setAdapter(adapter);
		this.askSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				TradeActivity.this.initialSubtype = TradeActivity.this.askSpinner.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// This visibility is overwritten by updateSectionVisibility when called from there.
		this.askSpinnerSection.setVisibility(View.VISIBLE);
		this.askSpinner.setEnabled(true);
	}
	
	/**
	 * Fills the bid spinner and keeps initialType in step with the user's choice.
	 */
	private void setupBidSpinner() {
		// Setup bid options
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.bidOptions.toArray(new String[this.bidOptions.size()]));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.bidSpinner.setAdapter(adapter);
		this.bidSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				TradeActivity.this.initialType = TradeActivity.this.bidSpinner.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		this.bidSpinner.setEnabled(true);
	}

	/**
	 * Only the first quote in the list is used; an empty list throws and is caught below.
	 */
	private void onQuoteReceived(List<StockQuote> sqList) {
		try {
			StockQuote sq = sqList.get(0);
			applyQuote(sq);

			// applyQuote runs before these checks, so it sees a null or unrelated quote too. The
			// flash logic needs both the new and the held quote.
			if (sq == null || stockQuote == null)
				return;

			if (!sq.getSymbol().equals(stockQuote.getSymbol()))
				return;
			// Labels change only when price or timestamp moved. The reload task runs whenever
			// isSameQuote holds, even if nothing changed.
			if (sq.isSameQuote(stockQuote)) {
				if (sq.getPrice() != stockQuote.getPrice() || sq.getTimestamp() != stockQuote.getTimestamp()) {
					// Direction of the move, taken before the held price is overwritten.
					float pos = sq.getPrice() - this.stockQuote.getPrice();

					stockQuote.setPrice(sq.getPrice());

					buyPriceLabel.setText(StockFormatter.formatPriceByMarket(stockQuote.getPrice(), "-", marketCode));
					changeLabel.setText(StockFormatter.formatSignedPriceByMarket(stockQuote.getChange(), marketCode));
					changePercentLabel.setText(StockFormatter.formatSignedPercent(stockQuote.getChangeRate()));

					if(pos > 0) {
						buyPriceLabel.setBackgroundColor(getResources().getColor(com.valrotia.iTradeCIMB.stock.R.color.UpStatus_BgColor));
						buyPriceLabel.setTextColor(getResources().getColor(com.valrotia.iTradeCIMB.stock.R.color.UpStatus_FgColor));
					}
					else if(pos < 0) {
						buyPriceLabel.setBackgroundColor(getResources().getColor(com.valrotia.iTradeCIMB.stock.R.color.DownStatus_BgColor));
						buyPriceLabel.setTextColor(getResources().getColor(com.valrotia.iTradeCIMB.stock.R.color.DownStatus_FgColor));
					}
					else if (pos == 0 && sq.getVolume() != stockQuote.getVolume()) {
						buyPriceLabel.setBackgroundColor(getResources().getColor(com.valrotia.iTradeCIMB.stock.R.color.DiffTtlStatus_BgColor));
						buyPriceLabel.setTextColor(getResources().getColor(com.valrotia.iTradeCIMB.stock.R.color.DiffTtlStatus_FgColor));
					}
					// After 1.5 seconds the label goes transparent and the price, change and
					// percent texts take the colour of the overall change sign.
					buyPriceLabel.postDelayed(new Runnable() {
						public void run() {
							buyPriceLabel.setBackgroundColor(android.graphics.Color.TRANSPARENT);
							
							int color = getResources().getColor(com.valrotia.iTradeCIMB.stock.R.color.NoStatus_FgColor);
							if (stockQuote.getChange() > 0)
								color = getResources().getColor(com.valrotia.iTradeCIMB.stock.R.color.UpStatus_BgColor);
							else if (stockQuote.getChange() < 0)
								color = getResources().getColor(com.valrotia.iTradeCIMB.stock.R.color.DownStatus_BgColor);
							
							buyPriceLabel.setTextColor(color);
						    changeLabel.setTextColor(color);
						    changePercentLabel.setTextColor(color);
						}
					}, 1500);

					// The arrow follows the overall change sign, not the direction of the latest
					// tick.
					if (stockQuote.getChange() > 0)
						arrowImage.setImageResource(R.drawable.arrow_up);
					else if (stockQuote.getChange() < 0)
						arrowImage.setImageResource(R.drawable.arrow_down);
					else
						arrowImage.setImageDrawable(null);
				}

				new QuoteLoadTask().execute();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
