/*
 * Shows the stocks of one watchlist and keeps the watchlist set in step with the server through a
 * single background task. onViewCreated starts the task with no watchlist, so it fetches the list,
 * picks one, then fetches its stock codes and a quote per stock; showStocks then rebuilds the
 * rows. Each menu callback starts the same task. A picked watchlist only loads its stocks, while a
 * save or delete passes a second item so the server is changed first and everything reloads. The
 * task writes watchlistItems, selectedWatchlist, stockCodes and quotes on its background thread,
 * and showStocks and chooseWatchlist read them on the main thread.
 */
package com.valrotia.android.stock.indices;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockFeedParser;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.activity.StockActivity;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.android.stock.custom.WatchlistMenu;
import com.valrotia.android.stock.model.RankedItem;
import com.valrotia.android.stock.model.StockQuote;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's watchlists: the stocks of the default watchlist (WATCHLIST_FAV_ID, else the first)
 * with their name, last price and change, the watchlist name opening the watchlist menu (switch to
 * another one, rename it, create a new one, delete one), a stock opening its stock screen.
 */
public class WatchlistFragment extends androidx.fragment.app.Fragment implements WatchlistMenu.WatchlistMenuListener {
	private TextView nameLabel;
	private LinearLayout stockList;
	private List<RankedItem> watchlistItems = new ArrayList<RankedItem>();
	private RankedItem selectedWatchlist;
	/**
	 * The part of each code after its last dot is used as the market when formatting prices.
	 */
	private String[] stockCodes = new String[0];
	/**
	 * Codes with no entry here are shown as the bare code.
	 */
	private Map<String, StockQuote> quotes = new HashMap<String, StockQuote>();
	private WatchlistMenu watchlistMenu;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.watchlist_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		nameLabel = (TextView) view.findViewById(R.id.watchlistName);
		stockList = (LinearLayout) view.findViewById(R.id.watchlistStocks);
		watchlistMenu = new WatchlistMenu(getActivity(), this, getLayoutInflater());
		watchlistMenu.setDismissOnSelect(true);
		nameLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseWatchlist();
			}
		});
		// The cast makes varargs build a one-element array holding null, so chosen[0] is null, the
		// signal to fetch the list; an uncast null would pass no array at all.
		new WatchlistLoadTask().execute((RankedItem) null);
	}

	private void chooseWatchlist() {
		// A tap counts as activity for the idle timeout, except while the idle dialog is up.
		if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing)
			CustomWindow.idleTimer.resetTimeout();
		// A second tap on the name closes the open menu instead of reopening it.
		if (watchlistMenu.isShowing()) {
			watchlistMenu.dismiss();
			return;
		}
		try {
			// A failure here is only logged, and the menu still opens.
			watchlistMenu.setItems(watchlistItems);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no watchlists the menu opens to create one, as the stock screen's watch button does.
		if (watchlistItems.isEmpty())
			watchlistMenu.showNewDialog("0", true);
		else
			watchlistMenu.show(nameLabel, selectedWatchlist);
	}

	@Override
	public void onItemSelected(RankedItem item) {
		// The picked watchlist becomes chosen[0], so the task skips the list fetch and loads only
		// its stocks.
		new WatchlistLoadTask().execute(item);
	}

	@Override
	public void onEditCancelled(EditText nameInput) {
	}

	/** A name typed for a new watchlist (id "0") or a renamed one: saved on the server, then the lists reload showing it. */
	@Override
	public void onNameSaved(String name, String id, boolean newFlag) {
		watchlistMenu.dismiss();
		RankedItem saved = new RankedItem();
		saved.setRank(id);
		saved.setLabel(name);
		// chosen[0] is null and chosen[1] carries a label, so the task saves the name first, then
		// refetches the list and selects the entry with this name.
		new WatchlistLoadTask().execute(null, saved);
	}

	/** A watchlist deleted on the server; the lists reload showing the default one. */
	@Override
	public void onDeleteRequested(String id) {
		RankedItem deleted = new RankedItem();
		deleted.setRank(id);
		// An item without a label is how the task tells a delete from a save; afterwards the
		// favourite or first watchlist is shown.
		new WatchlistLoadTask().execute(null, deleted);
	}

	@Override
	public void onAddRequested() {
	}

	/**
	 * Rows are rebuilt from scratch on each load, in the order of stockCodes.
	 */
	private void showStocks() {
		nameLabel.setText(selectedWatchlist != null ? selectedWatchlist.getLabel() : getString(R.string.no_watchlist_found));
		stockList.removeAllViews();
		for (final String symbolCode : stockCodes) {
			TextView row = new TextView(getActivity());
			StockQuote quote = quotes.get(symbolCode);
			// A code ending in ".X" gives market "X"; with no dot, lastIndexOf returns -1 and the
			// whole code becomes the market.
			String market = symbolCode.substring(symbolCode.lastIndexOf(".") + 1);
			row.setText(quote == null ? symbolCode : quote.getName() + "  " + StockFormatter.formatPriceByMarket(quote.getPrice(), "-", market)
					+ "  " + StockFormatter.formatSignedPriceByMarket(quote.getChange(), market));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CustomWindow.idleTimer != null && !CustomWindow.idleDialogShowing)
						CustomWindow.idleTimer.resetTimeout();
					Intent intent = new Intent();
					intent.putExtra("SYMBOL_CODE", symbolCode);
					intent.putExtra("RESTART_ACTIVITY", true);
					intent.setClass(getActivity(), StockActivity.class);
					startActivity(intent);
				}
			});
			stockList.addView(row);
		}
	}

	/**
	 * Loads the watchlists when none is given (then picks the default one), and the stocks of the
	 * chosen watchlist.
	 */
	private class WatchlistLoadTask extends AsyncTask<RankedItem, Void, Exception> {
		/**
		 * Filled on the main thread in onPreExecute and shared by every server call of one run;
		 * FAVORATE_ID is overwritten as the task moves from the edited watchlist to the shown one.
		 */
		private Map<String, Object> params = new HashMap<String, Object>();

		@Override
		protected void onPreExecute() {
			SharedPreferences prefs = getActivity().getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
			// The request carries either the encryption key under USERPARAMINBYTE or the stored
			// ATP_USER_PARAM, as the broker's trade options choose.
			if (BrokerConfig.tradeOptions.isAesEncryption())
				params.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
			else
				params.put("USERPARAM", prefs.getString("ATP_USER_PARAM", null));
			params.put("SENDER_CODE", prefs.getString("SENDER_CODE", null));
			params.put("FAVORITE_DEFAULT", prefs.getString("WATCHLIST_FAV_ID", ""));
		}

		@Override
		protected Exception doInBackground(RankedItem... chosen) {
			try {
				// Taken out of params before any call, so the default id is used only for
				// selection and is never sent.
				String defaultId = (String) params.remove("FAVORITE_DEFAULT");
				// A second item without a label means delete; one with a label means save under
				// its rank.
				if (chosen.length > 1 && chosen[1].getLabel() == null) {
					params.put("FAVORATE_ID", chosen[1].getRank());
					if (!AtpConnectUtil.deleteFavoriteStock(params))
						throw new Exception("Fail To Delete Selected Watchlist.\nPlease try again.\nThanks.");
				} else if (chosen.length > 1) {
					params.put("FAVORATE_ID", chosen[1].getRank());
					params.put("FAVORATE_NAME", chosen[1].getLabel());
					boolean updated = AtpConnectUtil.updateFavListName(params);
					// Up to 1 + maxRetries calls; with maxRetries 2 that is three attempts before
					// the error. Delete is tried only once.
					for (int i = 0; i < BrokerConfig.maxRetries && !updated; i++)
						updated = AtpConnectUtil.updateFavListName(params);
					if (!updated)
						throw new Exception("ERROR_1019-Fail To Update Selected Watchlist.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
				}
				if (chosen[0] == null) {
					String response = AtpConnectUtil.getFavListInfo(params);
					for (int i = 0; i < BrokerConfig.maxRetries && response == null; i++)
						response = AtpConnectUtil.getFavListInfo(params);
					if (response == null)
						throw new Exception("ERROR_1022-Fail To Retrieve Watchlist.\nPlease try again.\nIf problem persist, kindly relogin. If further assistance needed, may contact our support.\nThanks.");
					watchlistItems = StockResponseParser.parseRecordList(response);
					// The first entry is the fallback, the stored favourite overrides it, and in
					// the next loop a just-saved name overrides both, because later matches win.
					selectedWatchlist = watchlistItems.isEmpty() ? null : watchlistItems.get(0);
					for (RankedItem item : watchlistItems) {
						if (item.getRank() != null && item.getRank().equals(defaultId))
							selectedWatchlist = item;
					}
					for (RankedItem item : watchlistItems) {
						// Matched by name because a new watchlist is saved under id "0", which
						// need not be its rank in the refetched list.
						if (chosen.length > 1 && item.getLabel().equals(chosen[1].getLabel()))
							selectedWatchlist = item;
					}
				} else {
					selectedWatchlist = chosen[0];
				}
				// Cleared first so that a failed code fetch shows an empty list, not the previous
				// watchlist's stocks.
				stockCodes = new String[0];
				if (selectedWatchlist != null) {
					params.put("FAVORATE_ID", selectedWatchlist.getRank());
					String response = AtpConnectUtil.getFavListStockCode(params);
					for (int i = 0; i < BrokerConfig.maxRetries && response == null; i++)
						response = AtpConnectUtil.getFavListStockCode(params);
					// A code fetch that still fails after the retries is not an error; the
					// watchlist just shows no stocks.
					if (response != null)
						stockCodes = StockResponseParser.parseSymbolCodes(response);
				}
				// each stock's name, last price and change: its single quote, as the order pad asks it
				quotes.clear();
				for (String code : stockCodes) {
					// One request per stock, in order, on this background thread; a quote with no
					// name is dropped, so its row shows the bare code.
					StockQuote quote = StockFeedParser.parseSingleQuote(QcHttpConnectUtil.getImageQuote(new String[] { code }, 3));
					if (quote != null && quote.getName() != null)
						quotes.put(code, quote);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Returned rather than thrown so that onPostExecute, on the main thread, can show
				// it.
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception error) {
			// The fragment may have lost its activity while the task ran; then nothing is shown.
			if (getActivity() == null || getActivity().isFinishing())
				return;
			// A ServiceException is handled as an expired session by the hosting activity, which
			// the cast requires to be a CustomWindow.
			if (error instanceof ServiceException) {
				((CustomWindow) getActivity()).showSessionTimeoutDialog();
			} else if (error != null) {
				// Any other error shows the message built in doInBackground.
				new AlertDialog.Builder(getActivity()).setMessage(error.getMessage()).setPositiveButton(getString(R.string.dialog_button_ok), null).show();
			} else {
				showStocks();
			}
		}
	}
}
