package com.valrotia.android.stock.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.valrotia.android.stock.AppPreferences;
import com.valrotia.android.stock.PollingThread;
import com.valrotia.android.stock.ConnectivityReceiver;
import com.valrotia.android.stock.PortfolioThread;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.Announcement;
import com.valrotia.android.stock.model.StockDetail2;
import com.valrotia.android.stock.model.StockDetail3;
import com.valrotia.iTradeCIMB.stock.R;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockActivity extends CustomWindow implements View.OnTouchListener, PortfolioThread.PortfolioListener, PollingThread.OnResultListener, WatchlistMenu.WatchlistMenuListener, LocaleManager.LocaleListener {
    private String stockCode;
    private ImageView pagerDot4;
    private TextView bidLabel;
    private StockDetail3 stock;
    private StockDetail2 stockDetail;
    private ImageView chartImage;
    private ProgressBar progressBar;
    public static int chartDuration = 0; //0=1 day; 1=1 month; 2=3 months; 3=6 months; 4=12 months; 5=2 years
    private int chartDuration2 = 0;//0=1 day; 1=more than 1 day
    private ChartTask chartTask;
    private List<Announcement> newsItems;
    private TextView noNewsLabel;
    private ScrollView newsScrollView;
    private ImageView refreshImage;

    /**
     * Fills the news table with one tappable row per announcement; does nothing when no layout is
     * given.
     */
    private void showNews(View mainLayout) {
    	if(mainLayout == null) {
    		return;
    	}
        // A null or empty list only shows the no-news label and leaves any rows already in the
        // table untouched.
        if (newsItems != null && newsItems.size() > 0) {
        	noNewsLabel.setVisibility(View.GONE);
            newsScrollView = (ScrollView) mainLayout.findViewById(R.id.newsScrollView);
            newsScrollView.setOnTouchListener(this);
            
            TableLayout newsTable = (TableLayout) mainLayout.findViewById(R.id.newsTable);
            // Old rows are cleared first so repeated calls replace the list instead of appending
            // to it.
            newsTable.removeAllViews();
            int row = 0;
            
            // Both branches build identical rows except that this one lets the title wrap onto
            // several lines and end with an ellipsis; the default-style branch keeps the layout's
            // own title settings.
            if(!AppPreferences.settings.useDefaultNewsTitleStyle()) {
	            for (final Announcement newsItem : newsItems)  {
	                TableRow tr = new TableRow(this);
	                tr.setId(row);
	                tr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	                tr.setWeightSum(1);
	                
	                View updateLayout = getLayoutInflater().inflate(R.layout.news_update_row, null);

	                TextView titlelabel = (TextView) updateLayout.findViewById(R.id.newsTitleLabel);
	                titlelabel.setSingleLine(false);
	                titlelabel.setEllipsize(TextUtils.TruncateAt.END);
	                String source = newsItem.getSource();
	                // Tags are stripped only when a closing origin tag is present in either of the
	                // two casings checked; other sources are shown exactly as received. A null
	                // source throws here.
	                if(source.contains("</origin>") || source.contains("</Origin>")) {
	                	// Removes every angle-bracketed tag, so "<origin>Wire</origin>" is shown
	                	// as "Wire".
	                	source = source.replaceAll("<[^>]*>", "");
	                }
	                titlelabel.setText(source);
	                
	                ((TextView) updateLayout.findViewById(R.id.newsSymbolLabel)).setText(newsItem.getSummary() == null ? newsItem.getId() : newsItem.getSummary());

	                TextView newsDate = (TextView) updateLayout.findViewById(R.id.newsDateLabel);
	                // A null date leaves the label with whatever text the inflated layout gives
	                // it.
	                if(newsItem.getDate() != null) {
	                	newsDate.setText(StockFormatter.formatDateWithPattern(newsItem.getDate(), "yyyy-MM-dd HH:mm:ss"));
	                }
	                
	                tr.addView(updateLayout);
	                
	                tr.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							// A tap counts as user activity and restarts the idle countdown,
							// except while the idle dialog is already on screen.
							if (idleTimer != null && !idleDialogShowing) {
				    			idleTimer.reset();
				            }
							// Connectivity handling is switched off before leaving for the news
							// screen.
							ConnectivityReceiver.enabled = false;
							Intent intent = new Intent();
							// The extra is named NEWS_ID but carries the item's URL, which is what
							// the news screen receives.
							intent.putExtra("NEWS_ID", newsItem.getUrl());
							intent.setClass(StockActivity.this, NewsActivity.class);
							startActivity(intent);
						}
					});
	                
	                LinearLayout newsUpdateLayout = (LinearLayout) updateLayout.findViewById(R.id.newsUpdateLayout);
	                // Row is incremented before the parity test, so the first row is tested as 1,
	                // the second as 2, and so on; both outcomes use the same drawable, so every
	                // row looks alike.
	                newsUpdateLayout.setBackgroundResource(++row % 2 == 0 ? R.drawable.selector_table_row : R.drawable.selector_table_row);
	                
	                newsTable.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	            }
            } else {
            	for (final Announcement newsItem : newsItems)  {
	                TableRow tr = new TableRow(this);
	                tr.setId(row);
	                tr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	                tr.setWeightSum(1);
	                
	                View updateLayout = getLayoutInflater().inflate(R.layout.news_update_row, null);

	                TextView titlelabel = (TextView) updateLayout.findViewById(R.id.newsTitleLabel);
	                String source = newsItem.getSource();
	                if(source.contains("</origin>") || source.contains("</Origin>")) {
	                	source = source.replaceAll("<[^>]*>", "");
	                }
	                titlelabel.setText(source);
	                
	                ((TextView) updateLayout.findViewById(R.id.newsSymbolLabel)).setText(newsItem.getSummary() == null ? newsItem.getId() : newsItem.getSummary());

	                TextView newsDate = (TextView) updateLayout.findViewById(R.id.newsDateLabel);
	                if(newsItem.getDate() != null) {
	                	newsDate.setText(StockFormatter.formatDateWithPattern(newsItem.getDate(), "yyyy-MM-dd HH:mm:ss"));
	                }
	                
	                tr.addView(updateLayout);
	                
	                tr.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							if (idleTimer != null && !idleDialogShowing) {
				    			idleTimer.reset();
				            }
							ConnectivityReceiver.enabled = false;
							Intent intent = new Intent();
							intent.putExtra("NEWS_ID", newsItem.getUrl());
							intent.setClass(StockActivity.this, NewsActivity.class);
							startActivity(intent);
						}
					});
	                
	                LinearLayout newsUpdateLayout = (LinearLayout) updateLayout.findViewById(R.id.newsUpdateLayout);
	                newsUpdateLayout.setBackgroundResource(++row % 2 == 0 ? R.drawable.selector_table_row : R.drawable.selector_table_row);
	                
	                newsTable.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	            }
            }
        } else {
        	noNewsLabel.setVisibility(View.VISIBLE);
        }
    }
		
	/**
	 * Highlights the period label matching the shared chartDuration and wires each label to reload
	 * the chart for its period.
	 */
	private void setupPeriodButtons(final View active) {
		if(active == null) {
			return;
		}
		LinearLayout periodButtonGroup = (LinearLayout) active.findViewById(R.id.linearLayout2);
		final TextView oneDayLabel = (TextView) active.findViewById(R.id.oneDayLabel);
		final TextView oneMonthLabel = (TextView) active.findViewById(R.id.oneMonthLabel);
		final TextView threeMonthLabel = (TextView) active.findViewById(R.id.threeMonthLabel);
		final TextView sixMonthLabel = (TextView) active.findViewById(R.id.sixMonthLabel);
		final TextView oneYearLabel = (TextView) active.findViewById(R.id.oneYearLabel);
		final TextView twoYearLabel = (TextView) active.findViewById(R.id.twoYearLabel);
		
		// Every label is cleared first so only one highlight remains; a chartDuration outside 0 to
		// 5 leaves none highlighted.
		oneDayLabel.setBackgroundResource(0);								
		oneMonthLabel.setBackgroundResource(0);
		threeMonthLabel.setBackgroundResource(0);
		sixMonthLabel.setBackgroundResource(0);
		oneYearLabel.setBackgroundResource(0);
		twoYearLabel.setBackgroundResource(0);
		
		// chartDuration is static, so the highlighted period carries over to the next instance of
		// this screen.
		switch(chartDuration) {
		case 0:
			oneDayLabel.setBackgroundResource(R.drawable.rounded_edge);
			break;
		case 1:
			oneMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
			break;
		case 2:
			threeMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
			break;
		case 3:
			sixMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
			break;
		case 4:
			oneYearLabel.setBackgroundResource(R.drawable.rounded_edge);
			break;
		case 5:
			twoYearLabel.setBackgroundResource(R.drawable.rounded_edge);
			break;
		}
		
		oneDayLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (idleTimer != null && !idleDialogShowing) {
	    			idleTimer.reset();
	            }
				// The bid label is hidden whenever a new chart period is picked.
				if(bidLabel.isShown()) {
	    			bidLabel.setVisibility(View.GONE);
	    		}
				// The chart is hidden and the progress bar shown until the new chart arrives.
				chartImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				Map<String, Object> dataMap = new HashMap<String, Object>();
				// The one-day request sends no CHART_DURATION entry; the intraday case is told
				// apart by chartDuration2 being 0.
				dataMap.put("SYMBOL_CODE", stockCode);
				chartDuration2 = 0;
				chartDuration = 0;
				loadChart(dataMap, chartDuration2);
				
				oneDayLabel.setBackgroundResource(R.drawable.rounded_edge);								
				oneMonthLabel.setBackgroundResource(0);
				threeMonthLabel.setBackgroundResource(0);
				sixMonthLabel.setBackgroundResource(0);
				oneYearLabel.setBackgroundResource(0);
				twoYearLabel.setBackgroundResource(0);
			}
		});
		oneMonthLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (idleTimer != null && !idleDialogShowing) {
	    			idleTimer.reset();
	            }
				if(bidLabel.isShown()) {
	    			bidLabel.setVisibility(View.GONE);
	    		}
				chartImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				Map<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("SYMBOL_CODE", stockCode);
				// Periods are sent as day counts: 30, 90, 180, 360 and 720, so a year is 360 days
				// and two years 720, not calendar lengths.
				dataMap.put("CHART_DURATION", 30);
				// Every period longer than one day sets chartDuration2 to 1, while chartDuration
				// keeps the exact button index used for the highlight.
				chartDuration2 = 1;
				chartDuration = 1;
				// The load starts before the highlight changes, so the new label is marked even
				// while the chart is still loading.
				loadChart(dataMap, chartDuration2);
				
				oneDayLabel.setBackgroundResource(0);								
				oneMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
				threeMonthLabel.setBackgroundResource(0);
				sixMonthLabel.setBackgroundResource(0);
				oneYearLabel.setBackgroundResource(0);
				twoYearLabel.setBackgroundResource(0);
			}
		});
		threeMonthLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (idleTimer != null && !idleDialogShowing) {
	    			idleTimer.reset();
	            }
				if(bidLabel.isShown()) {
	    			bidLabel.setVisibility(View.GONE);
	    		}
				chartImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				Map<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("SYMBOL_CODE", stockCode);
				dataMap.put("CHART_DURATION", 90);
				chartDuration2 = 1;
				chartDuration = 2;
				loadChart(dataMap, chartDuration2);
				
				oneDayLabel.setBackgroundResource(0);								
				oneMonthLabel.setBackgroundResource(0);
				threeMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
				sixMonthLabel.setBackgroundResource(0);
				oneYearLabel.setBackgroundResource(0);
				twoYearLabel.setBackgroundResource(0);
			}
		});
		sixMonthLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (idleTimer != null && !idleDialogShowing) {
	    			idleTimer.reset();
	            }
				if(bidLabel.isShown()) {
	    			bidLabel.setVisibility(View.GONE);
	    		}
				chartImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				Map<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("SYMBOL_CODE", stockCode);
				dataMap.put("CHART_DURATION", 180);
				chartDuration2 = 1;
				chartDuration = 3;
				loadChart(dataMap, chartDuration2);
				
				oneDayLabel.setBackgroundResource(0);								
				oneMonthLabel.setBackgroundResource(0);
				threeMonthLabel.setBackgroundResource(0);
				sixMonthLabel.setBackgroundResource(R.drawable.rounded_edge);
				oneYearLabel.setBackgroundResource(0);
				twoYearLabel.setBackgroundResource(0);
			}
		});
		oneYearLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (idleTimer != null && !idleDialogShowing) {
	    			idleTimer.reset();
	            }
				if(bidLabel.isShown()) {
	    			bidLabel.setVisibility(View.GONE);
	    		}
				chartImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				Map<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("SYMBOL_CODE", stockCode);
				dataMap.put("CHART_DURATION", 360);
				chartDuration2 = 1;
				chartDuration = 4;
				loadChart(dataMap, chartDuration2);
				
				oneDayLabel.setBackgroundResource(0);								
				oneMonthLabel.setBackgroundResource(0);
				threeMonthLabel.setBackgroundResource(0);
				sixMonthLabel.setBackgroundResource(0);
				oneYearLabel.setBackgroundResource(R.drawable.rounded_edge);
				twoYearLabel.setBackgroundResource(0);
			}
		});	
		twoYearLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (idleTimer != null && !idleDialogShowing) {
	    			idleTimer.reset();
	            }
				if(bidLabel.isShown()) {
	    			bidLabel.setVisibility(View.GONE);
	    		}
				chartImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				Map<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("SYMBOL_CODE", stockCode);
				dataMap.put("CHART_DURATION", 720);
				chartDuration2 = 1;
				chartDuration = 5;
				loadChart(dataMap, chartDuration2);
				
				oneDayLabel.setBackgroundResource(0);								
				oneMonthLabel.setBackgroundResource(0);
				threeMonthLabel.setBackgroundResource(0);
				sixMonthLabel.setBackgroundResource(0);
				oneYearLabel.setBackgroundResource(0);
				twoYearLabel.setBackgroundResource(R.drawable.rounded_edge);
			}
		});		
	}
}
