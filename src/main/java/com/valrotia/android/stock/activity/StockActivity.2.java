package com.valrotia.android.stock.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockDetail3;
import com.valrotia.android.stock.model.TradeStatistics;
import com.valrotia.iTradeCIMB.stock.R;
import java.util.ArrayList;
import java.util.List;

public class StockActivity extends CustomWindow implements View.OnTouchListener, PortfolioThread.PortfolioListener,
		PollingThread.OnResultListener, WatchlistMenu.WatchlistMenuListener, LocaleManager.LocaleListener {   
	
	private String stockCode;

	private View emptyView = null;
	
    private boolean autoRotate = false;
    
    private int screenWidth;
    private int screenHeight;
	
	private OrientationEventListener orientationListener;
	
	private ScrollView scrollView;
	
	private StockDetail3 stock;
	private StockDetail2 stockDetail;
	
	private LinearLayout contentLayout2;
	
	private RelativeLayout contentLayout;
	private ImageView refreshImage;
	
	private LinearLayout bidAskLayout;	
	
	// List of detail bid/ask table rows
	private List<TextView> countLabels;
	private List<TextView> bidSizeLabels;
	private List<TextView> bidPriceLabels;
	private List<TextView> askSizeLabels;
	private List<TextView> askPriceLabels;
	
	private TextView avgBidPriceLabel;
	private TextView highLabel;
	private TextView avgAskPriceLabel;
	private TextView totalAskSizeLabel;
	private TextView totalBidValueLabel;
	private TextView totalAskValueLabel;
	private ImageView bidTrendIconSmall;
	private ImageView askTrendIconSmall;
	private ImageView bidTrendIcon;
	
	private WebView webView;
	private int depthRowCount;
	
    private String chartUrl;

    private ViewLoadTask viewLoadTask;

	public enum FetchDirection {
		NEW, OLD
	}
	
	private boolean tradeEnabled = false;

	/**
	 * Update the bid ask table content
	 */
	private void updateBidAskTable(final View rowView, List<TradeStatistics> currentBids, final List<TradeStatistics> currentAsks) {
		TableLayout bidTable = null;
		TableLayout bidAskSummaryTable = null;
		try {
		
			if (rowView == null) return;
			
			TextView askTitle = (TextView) rowView.findViewById(R.id.tv_md_ask_title);
			TextView askQtyTitle = (TextView) rowView.findViewById(R.id.tv_md_askqty_title);
			
			String askNewTitle = BrokerConfig.tradeOptions.getAskTitle();
			String askqtyNewTitle = BrokerConfig.tradeOptions.getAskQuantityTitle();
			if(askNewTitle != null) {
				askTitle.setText(askNewTitle);
			}
			
			if(askqtyNewTitle != null) {
				askQtyTitle.setText(askqtyNewTitle);
			}

			String stockExchange = stock.getSymbol();
			// Exchange code is the text after the last dot of the symbol, e.g. "1155.KL" gives
			// "KL". With no dot, lastIndexOf is -1 and the whole symbol is used.
			int stockIndex = stock.getSymbol().lastIndexOf(".");
			String exchangeCode = stockExchange.substring(stockIndex + 1, stock.getSymbol().length());
			
			int unitDivisor = 1;
			// First pass only: both tables and all label lists are created here. A refresh relies
			// on the lists and the summary labels kept from that pass, and fails on a null or
			// out-of-range list if none has run.
			if (currentBids.size() == 0) {
				
				bidTable = (TableLayout) rowView.findViewById(R.id.bidAskTable);
				bidAskSummaryTable = (TableLayout) rowView.findViewById(R.id.bidAskSummaryTable);
				
				bidTable.removeAllViews();
				
				bidSizeLabels = new ArrayList<TextView>();
				bidPriceLabels = new ArrayList<TextView>();
				
				askPriceLabels = new ArrayList<TextView>();
				askSizeLabels = new ArrayList<TextView>();
				
				countLabels = new ArrayList<TextView>();
			}

			// In lot mode sizes are shown in lots: a size of 5000 with a divisor of 100 shows as
			// 50. Every division below checks for a zero divisor and shows 0 instead of throwing.
			if (BrokerConfig.tradeOptions.getLotDisplayMode() == 1) {

				unitDivisor = stock.getUnitDivisor();				
			}
			
			int i = 0;
			double totalBidValue = 0.0d;
			double totalAskValue = 0.0d;			
			long totalBidQty = 0;
			long totalAskQty = 0;
			
			for (final TradeStatistics quote : currentAsks) {
				
				// Holds the previous quote at the same depth level, or null when this row is new
				// and still has to be built.
				final TradeStatistics oldQuote = (currentBids.size() > i) ? currentBids.get(i) : null;
				
				// Set bid and ask info
				TableRow row = null;
				View trView = null;
				if (oldQuote == null) {
					row = new TableRow(this);
					row.setId(i);
					row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
						row.setWeightSum(1.0f);
						
					trView = getLayoutInflater().inflate(R.layout.bid_ask_row, null);
				}
				
				// A reused row takes its label from the cached list at index i, so the lists must
				// stay in row order. They do because each new label is appended exactly once per
				// row.
				TextView countLabel = (TextView) (oldQuote != null ? countLabels.get(i) : trView.findViewById(R.id.countLabel));
				

				countLabel.setText(String.valueOf(i + 1));
				if (oldQuote == null) {
					countLabels.add(countLabel);
				}
				
				
				final TextView bidSizeLabel = (TextView) (oldQuote != null ? bidSizeLabels.get(i) : trView.findViewById(R.id.bidSizeLabel));
				// This column shows the timestamp field as the bid size, and the same field is
				// summed as bid quantity below.
				bidSizeLabel.setText(StockFormatter.formatCompactAmount((unitDivisor == 0) ? 0 : quote.getTimestamp() / unitDivisor, "0"));
				if (oldQuote != null) {
					bidSizeLabel.setBackgroundColor(BrokerConfig.getChangeBgColor(this, oldQuote.getTimestamp(), quote.getTimestamp()));				
					bidSizeLabel.setTextColor(BrokerConfig.getChangeFgColor(this, oldQuote.getTimestamp(), quote.getTimestamp()));				
					
					// Restore the neutral colours once the change highlight has been shown
					bidSizeLabel.postDelayed(new Runnable() {                              
		                @Override
		                public void run() {
		                	bidSizeLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
	            			bidSizeLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
		                }
		            }, 1500);
				}else {
					bidSizeLabels.add(bidSizeLabel);
				}				    
				
				
				final TextView bidPriceLabel = (TextView) (oldQuote != null ? bidPriceLabels.get(i) : trView.findViewById(R.id.bidPriceLabel));	
				String bidPrice = BrokerConfig.formatPrice(quote.getRate(), exchangeCode);
				bidPriceLabel.setText(bidPrice);			
				
					
				if (oldQuote != null) {
					bidPriceLabel.setBackgroundColor(BrokerConfig.getUpDownBgColor(this, oldQuote.getRate(), quote.getRate()));
					bidPriceLabel.setTextColor(BrokerConfig.getUpDownFgColor(this, oldQuote.getRate(), quote.getRate(), bidPriceLabel.getCurrentTextColor()));
            		
					bidPriceLabel.postDelayed(new Runnable() {                              
						@Override
						public void run() {
							try {
								bidPriceLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
								// After the flash, price text goes back to the colour from the
								// reference-price comparison, not to the neutral foreground that
								// the size cells use.
								bidPriceLabel.setTextColor(BrokerConfig.getRangeBgColor(StockActivity.this, quote.getRate(), stock.getReferencePrice()));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}	
					}, 1500);		
										
				} else {	
	            	bidPriceLabel.setTextColor(BrokerConfig.getRangeBgColor(this, quote.getRate(), stock.getReferencePrice()));
				}
				
				bidPriceLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing) {
    						CustomWindow.idleTimer.reset();
						}
    					
						// Bid taps need trading allowed in the trade options, but ask taps below
						// skip that check. Both need non-demo mode and tradeEnabled.
						if (!BrokerConfig.isDemoMode) {
							if (BrokerConfig.tradeOptions.isTradingAllowed()) { 
								List<StockDetail3> portStocks = new ArrayList<StockDetail3>();
								portStocks.add(stock);	
	    							
								String selectedPrice = bidPriceLabel.getText().toString().trim();
								// The display strings "0.000", "0" and "-" stand for no price.
								// Tapping such a cell opens no order pad.
								if (!selectedPrice.equals("0.000") && !selectedPrice.equals("0")  && !selectedPrice.equals("-")) {

									if (tradeEnabled) {
										Intent intent = new Intent();
    			 					
										intent.putExtra("BID_ASK_PRICE", selectedPrice);
										// Ask and bid taps both pass currentAsks. The last
										// argument, 0 here and 1 for the ask side, tells
										// sumQuantities which side to add up at the tapped price.
										intent.putExtra("BID_ASK_QTY", sumQuantities(currentAsks, selectedPrice, 0));
										intent.putExtra("SYMBOL_CODE", stockCode);
										intent.putExtra("LOT_SIZE", Integer.toString(stock.getUnitDivisor()));
										intent.putExtra("INSTRUMENT", stock.getCategory());
										intent.putExtra("IS_PAYABLE_WITH_CPF", stock.isHalted());
										intent.putExtra("ORDER_PAD_TYPE", 0);
    						        	intent.putExtra("ORDER_DETAIL_TYPE", 1);
    						        	
    						        	intent.setClass(StockActivity.this, TradeActivity.class);
    						        	
    						        	startActivity(intent);
        						        	
									}
								}
							}
						}
					}
				});
				
				if (oldQuote == null) {
					bidPriceLabels.add(bidPriceLabel);	
				} 	
				
				
				
				final TextView askSizeLabel = (TextView) (oldQuote != null ? askSizeLabels.get(i) : trView.findViewById(R.id.askSizeLabel));
				askSizeLabel.setText(StockFormatter.formatCompactAmount((unitDivisor == 0) ? 0 : quote.getVolume() / unitDivisor, "0"));
				
				if (oldQuote != null) {
					askSizeLabel.setBackgroundColor(BrokerConfig.getChangeBgColor(this, oldQuote.getVolume(), quote.getVolume()));				
					askSizeLabel.setTextColor(BrokerConfig.getChangeFgColor(this, oldQuote.getVolume(), quote.getVolume()));
					
					askSizeLabel.postDelayed(new Runnable() {                              
		                @Override
		                public void run() {
		                	askSizeLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
	            			askSizeLabel.setTextColor(getResources().getColor(R.color.NoStatus_FgColor));
		                }
		            }, 1500);
				} else {
					askSizeLabels.add(askSizeLabel);
				}
				
				
				final TextView askPriceLabel = (TextView) (oldQuote != null ? askPriceLabels.get(i) : trView.findViewById(R.id.askPriceLabel));
				// The ask price comes from the average-price field and the ask size from the
				// volume field of the same quote.
				askPriceLabel.setText(BrokerConfig.formatPrice(quote.getAveragePrice(), exchangeCode));
				
				
				if (oldQuote != null) {
					askPriceLabel.setBackgroundColor(BrokerConfig.getUpDownBgColor(this, oldQuote.getAveragePrice(), quote.getAveragePrice()));
					askPriceLabel.setTextColor(BrokerConfig.getUpDownFgColor(this, oldQuote.getAveragePrice(), quote.getAveragePrice(), askPriceLabel.getCurrentTextColor()));
				
					askPriceLabel.postDelayed(new Runnable() {                              
						@Override
						public void run() {
							try {
								askPriceLabel.setBackgroundColor(getResources().getColor(R.color.NoStatus_BgColor));
								askPriceLabel.setTextColor(BrokerConfig.getRangeBgColor(StockActivity.this, quote.getAveragePrice(), stock.getReferencePrice()));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}	
					}, 1500);		
					
				} else {
					askPriceLabel.setTextColor(BrokerConfig.getRangeBgColor(this, quote.getAveragePrice(), stock.getReferencePrice()));
				}
				
				
				askPriceLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing) {
    						CustomWindow.idleTimer.reset();
						}
						
						if (!BrokerConfig.isDemoMode) { 
						
							List<StockDetail3> portStocks = new ArrayList<StockDetail3>();
							portStocks.add(stock);
								
							String selectedPrice = askPriceLabel.getText().toString().trim();
							if (!selectedPrice.equals("0.000") && !selectedPrice.equals("0")  && !selectedPrice.equals("-")) {
								
								if (tradeEnabled) {
									
									Intent intent = new Intent();
									
									intent.putExtra("BID_ASK_PRICE", selectedPrice);
									intent.putExtra("BID_ASK_QTY", sumQuantities(currentAsks, selectedPrice, 1));
									intent.putExtra("SYMBOL_CODE", stockCode);
									intent.putExtra("INSTRUMENT", stock.getCategory());
									intent.putExtra("LOT_SIZE", Integer.toString(stock.getUnitDivisor()));
									intent.putExtra("IS_PAYABLE_WITH_CPF", stock.isHalted());
									intent.putExtra("ORDER_PAD_TYPE", 0);
									intent.putExtra("ORDER_DETAIL_TYPE", 1);
									
									intent.setClass(StockActivity.this, TradeActivity.class);
									
									startActivity(intent);
									
								}
							}							
						}
					}
				});
				 
				if (oldQuote == null) {
					askPriceLabels.add(askPriceLabel);
				}
				
				
				if (oldQuote == null) {				
					row.addView(trView);			
					bidTable.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));       
				} 
				
				// Skip special price values when summing the totals
				if (!BrokerConfig.isSpecialValueHigh(quote.getRate())) {
					if (!BrokerConfig.isSpecialValueLow(quote.getRate())) {
						
	    			    totalBidQty = totalBidQty + quote.getTimestamp();
	    			    // Bid value is size times price added over the levels. For example, 100 at
	    			    // 1.20 plus 200 at 1.10 gives 340 over a quantity of 300.
	    			    totalBidValue = totalBidValue + (quote.getTimestamp() * quote.getRate());
						
					}
				} 
				
				if (!BrokerConfig.isSpecialValueHigh(quote.getAveragePrice())) {
					if (!BrokerConfig.isSpecialValueLow(quote.getAveragePrice())) {
					    totalAskQty = totalAskQty + quote.getVolume();
					    totalAskValue = totalAskValue + (quote.getAveragePrice() * quote.getVolume());
					}
				}

				
				i++;
			}
			
			TableRow row = null;
			View trView = null;
			// The summary row is built only on the first pass. On a refresh the cached highLabel
			// and the average and total labels are updated in place.
			if (currentBids.size() == 0) {
				row = new TableRow(this);
				row.setId(i);
				row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				row.setWeightSum(1.0f);
				
				// Load the layout from bid ask row
				trView = getLayoutInflater().inflate(R.layout.bid_ask_row, null);
				TextView countLabel = (TextView) trView.findViewById(R.id.countLabel);
				countLabel.setText("");				
			} 
			
			
			if (currentBids.size() == 0) {
				highLabel = (TextView) trView.findViewById(R.id.bidSizeLabel);
			} 
			
			// For sum column in bid, based on volume
			highLabel.setText(StockFormatter.formatCompactAmount((unitDivisor == 0) ? 0 : totalBidQty / unitDivisor, "0"));
			
			if (currentBids.size() == 0) {
				avgBidPriceLabel = (TextView) trView.findViewById(R.id.bidPriceLabel);
				avgBidPriceLabel.setTextColor(Color.BLACK);
			} 
			
			float avgBidPrice = 0.0F;
			
			if (totalBidValue != 0 && totalBidQty != 0) {
				// Volume-weighted average. Using the example above, 340 / 300 is about 1.133. When
				// either total is zero the price stays 0, and the formatter is given "-" as its
				// fallback text.
				avgBidPrice = (float) totalBidValue / totalBidQty;
			}

			avgBidPriceLabel.setText(StockFormatter.formatPriceByMarket(avgBidPrice, "-", exchangeCode));
							
			
			if (currentBids.size() == 0) {
				totalAskSizeLabel = (TextView) trView.findViewById(R.id.askSizeLabel);				
			} 
			
			// For sum column in ask, based on volume
			totalAskSizeLabel.setText(StockFormatter.formatCompactAmount((unitDivisor == 0) ? 0 : totalAskQty / unitDivisor, "0"));
			
		
			if (currentBids.size() == 0) {				
				avgAskPriceLabel = (TextView) trView.findViewById(R.id.askPriceLabel);		
				avgAskPriceLabel.setTextColor(Color.BLACK);
			} 
			
			float avgAskPrice = 0.0F;
			
			if (totalAskValue != 0 && totalAskQty != 0) {
				avgAskPrice = (float) totalAskValue / totalAskQty;
			}

			avgAskPriceLabel.setText(StockFormatter.formatPriceByMarket(avgAskPrice, "-", exchangeCode));
			
			
			if (currentBids.size() == 0) {				
				
				LinearLayout linearLayout = (LinearLayout) trView.findViewById(R.id.bidAskLayout);
				linearLayout.setBackgroundResource(R.drawable.selector_table_row);
				row.addView(trView);
				bidAskSummaryTable.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				
				row = new TableRow(this);
				// Row ids go on from the depth row count. The post-increment makes the sum row and
				// the filler row take the next ids in turn.
				row.setId(i++);
				row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				
					row.setWeightSum(1.0f);					
					
					trView = getLayoutInflater().inflate(R.layout.sum_depth_row, null);		
				
					totalBidValueLabel = (TextView) trView.findViewById(R.id.totalBidLabel);
					totalAskValueLabel = (TextView) trView.findViewById(R.id.totalAskLabel);

					TextView totalBid = (TextView) trView.findViewById(R.id.totalBid);
					TextView totalAsk = (TextView) trView.findViewById(R.id.totalAsk);
					// This looks up the same view as totalAsk, so the text set here and the
					// visibility set below act on one label.
					TextView totalAsk2 = (TextView) trView.findViewById(R.id.totalAsk);
					
					// A configured ask title switches the total label to the "offer" wording
					if (BrokerConfig.tradeOptions.getAskTitle() != null) {
						totalAsk2.setText("Total offer:");
					}
					
					// When the default exchange is in the sector codes, the value totals and their
					// captions are hidden. The totals are still computed and set below.
					if (BrokerConfig.getSectorCodes().contains(BrokerConfig.defaultExchange)) {
						
						totalBidValueLabel.setVisibility(View.GONE);
						totalAskValueLabel.setVisibility(View.GONE);
						totalBid.setVisibility(View.GONE);
						totalAsk.setVisibility(View.GONE);
	
					} else {
						
						totalBidValueLabel.setVisibility(View.VISIBLE);
						totalAskValueLabel.setVisibility(View.VISIBLE);
						totalBid.setVisibility(View.VISIBLE);
						totalAsk.setVisibility(View.VISIBLE);
					}
					((LinearLayout)trView.findViewById(R.id.sumDepthLayout)).setBackgroundResource(R.drawable.selector_table_row);
					row.addView(trView);			
					bidAskSummaryTable.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	 			
					// On large screens with fewer than 6 depth levels, a blank filler row is added
					// under the summary.
					if (screenWidth > 400 && screenHeight > 800 && currentAsks.size() < 6) {
						
						row = new TableRow(this);
						row.setId(i++);
						row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
							row.setWeightSum(1.0f);
							
							// Load the layout from bid ask row
							trView = getLayoutInflater().inflate(R.layout.bid_ask_row2, null);
							trView.setBackgroundColor(Color.WHITE);
							 
							TextView countLabel3 = (TextView) trView.findViewById(R.id.countLabel);
							countLabel3.setText("");
							TextView bidSizeLabel3 = (TextView) trView.findViewById(R.id.bidSizeLabel);
							bidSizeLabel3.setText("");
							TextView bidPriceLabel3 = (TextView) trView.findViewById(R.id.bidPriceLabel);
							bidPriceLabel3.setText("");
							TextView askSizeLabel3 = (TextView) trView.findViewById(R.id.askSizeLabel);
							askSizeLabel3.setText("");
							TextView askPriceLabel3 = (TextView) trView.findViewById(R.id.askPriceLabel);
							askPriceLabel3.setText("");
							row.addView(trView);			
							bidAskSummaryTable.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
									
					}
					
			}
			
			// Value totals are cut to long before formatting, so fractions are dropped. For
			// example, 340.9 shows as 340.
			totalBidValueLabel.setText(StockFormatter.formatVolumeByFlag((long)totalBidValue)); 
			totalAskValueLabel.setText(StockFormatter.formatVolumeByFlag((long)totalAskValue)); 
			
		} catch(Exception e) {
			
			e.printStackTrace();
			
		} finally {
			// The tables are set only on the first pass, so on a refresh this does nothing.
			if (bidTable != null) {
				bidTable.destroyDrawingCache();
			}
			
			if (bidAskSummaryTable != null) {
				bidAskSummaryTable.destroyDrawingCache();
			}
		}
		
	}	
	
}
