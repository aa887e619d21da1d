/*
 * Runs the quote screens from login against the stub servers: the home quote list, search, the
 * stock pager with its depth, chart, time & sales and business-done pages, watchlists, and the
 * exchange, sector and market filters. Most checks poll the text dump of the current screen,
 * because the quote server sends new prices on every poll. Page changes and list paging are driven
 * through the ViewPager directly or by synthetic drags from the pull helpers. saveName fills the
 * name dialog that the watchlist menu opens.
 */
package com.valrotia.android.stock.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrotia.android.stock.activity.QuoteActivity;
import com.valrotia.android.stock.activity.SearchActivity;
import com.valrotia.android.stock.activity.StockActivity;
import com.valrotia.android.stock.activity.TradeActivity;
import com.valrotia.android.stock.app.AppDriver;
import com.valrotia.iTradeCIMB.stock.R;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quote jobs (quote list, search, stock detail pager), run from the app's start against the stubs. */
@RunWith(RobolectricTestRunner.class)
public class QuoteJobsTest {

	/**
	 * Finds the view under root and reads it as a TextView; it fails if the id is missing or the
	 * view is not a TextView.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The home quote list shows the exchange's stocks with the server's prices, refreshes them, expands a row and opens the stock. */
	@Test
	public void quoteListHome() throws Exception {
		// Each test builds its own driver and logs in.
		AppDriver app = new AppDriver();
		Activity home = app.login("demo", "demo123");
		assertTrue(app.describe(), home instanceof QuoteActivity);
		TableLayout table = (TableLayout) app.view(R.id.symbolTable);
		// The table is empty until the first quotes arrive.
		assertTrue(app.describe(), app.waitFor(() -> table.getChildCount() > 0));
		// The row view with the labels is the first child of the table's first TableRow.
		View row = ((TableRow) table.getChildAt(0)).getChildAt(0);
		assertEquals("FKLI-F1 BHD", text(row, R.id.nameLabel));
		// Only one stock is listed on the home exchange.
		assertTrue(app.describe(), app.describe().contains("Total:1"));
		// Captured so the next check can wait for the polled price to move.
		String price = text(row, R.id.priceLabel);
		// the quote server moves the price on every poll: the row follows it
		assertTrue(app.describe(), app.waitFor(() -> !price.equals(text(row, R.id.priceLabel))));
		// The gainers tab leaves a single row.
		app.tap(R.id.gainerLayout);
		assertTrue(app.waitFor(() -> table.getChildCount() == 1));
		View gainer = ((TableRow) table.getChildAt(0)).getChildAt(0);
		// Kept so each tap can check that the price stays visible while the row expands and
		// collapses.
		TextView gainerPrice = (TextView) gainer.findViewById(R.id.priceLabel);
		// a finger on the row's name expands it, again collapses it, a third time expands it again; the price stays
		for (int taps = 1; taps <= 3; taps++) {
			app.tap(gainer.findViewById(R.id.nameLabel));
			// Taps 1 and 3 leave the row expanded, with its Open field, and tap 2 collapses it.
			assertEquals(app.describe(), taps % 2 == 1, app.describe().contains("Open"));
			assertTrue(app.describe(), gainerPrice.isShown());
		}
		// Tapping the price, not the name, opens the stock.
		app.tap(gainerPrice);
		Activity stock = app.follow();
		assertTrue(stock instanceof StockActivity);
		// The stock screen receives the symbol code as an intent extra.
		assertEquals("FKLI1.MY", stock.getIntent().getStringExtra("SYMBOL_CODE"));
	}

	/** Search a stock by name, open the hit; the header, detail page (each figure under its label) and market depth show the server's quote. */
	@Test
	public void searchOpensStockDetailWithDepth() throws Exception {
		AppDriver app = new AppDriver();
		app.login("demo", "demo123");
		Activity search = app.menu("Search");
		assertTrue(search instanceof SearchActivity);
		app.type(R.id.searchField, "beta");
		app.tap(R.id.searchButton);
		TableLayout results = (TableLayout) app.view(R.id.searchTable);
		// "beta" gives exactly one hit.
		assertTrue(app.describe(), app.waitFor(() -> results.getChildCount() == 1));
		assertEquals("1002.KL", text(results.getChildAt(0), R.id.codeLabel));
		app.tap(results.getChildAt(0).findViewById(R.id.nameLabel));
		Activity stock = app.follow();
		assertTrue(stock instanceof StockActivity);
		// The Total Bid text appears once the market depth has loaded.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Total Bid")));
		String screen = app.describe();
		assertTrue(screen, screen.contains("BETAPOWER BHD"));
		assertTrue(screen, screen.contains("1002.KL"));
		// previous close of the stub's instrument (4.52) under Prev and LACP; depth levels one price step apart
		assertTrue(screen, screen.contains("Prev | 4.520"));
		assertTrue(screen, screen.contains("LACP | 4.520"));
		// detail page: BETAPOWER's figures in stubs/data/instruments.csv; ceiling and floor 30% off the previous close
		assertTrue(screen, screen.contains("Sector | 2010 |") && screen.contains("Lot Size | 100 | Par Value | 0.500 | Ceiling | 5.876 | Floor | 3.164 |"));
		assertTrue(screen, screen.contains("Shares Issued | 2.70B | EPS | 0.491 | P/E Ratio | 9.21 | NTA | 5.160 |"));
		// a depth price opens the order pad at that price
		((ViewPager) app.view(R.id.mypager)).setCurrentItem(2, false); // the depth page
		// Page 2 is the depth page; setCurrentItem without smooth scrolling builds it at once.
		TextView bid = (TextView) app.view(R.id.bidPriceLabel);
		String price = bid.getText().toString();
		assertTrue(bid.getCurrentTextColor() != android.graphics.Color.WHITE); // readable on the white page
		app.tap(bid);
		Activity pad = app.follow();
		assertTrue(app.describe(), pad instanceof TradeActivity);
		// The order pad receives the tapped price text unchanged.
		assertEquals(price, pad.getIntent().getStringExtra("BID_ASK_PRICE"));
	}

	/** The chart page and the landscape chart show the chart server's images, time & sales the trades (pulled up, the newer ones), business done the trades by price (buy + sell = total). */
	@Test
	public void chartTimeSalesBusinessDone() throws Exception {
		AppDriver app = new AppDriver();
		app.login("demo", "demo123");
		app.openStock("alpha");
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Total Bid")));
		ViewPager pager = (ViewPager) app.view(R.id.mypager);
		// Page 3 holds the chart.
		pager.setCurrentItem(3, false);
		ImageView chart = (ImageView) app.view(R.id.chartImageView);
		// Polls until the chart image is set.
		assertTrue(app.waitFor(() -> chart.getDrawable() != null));
		// landscape: the rotate icon opens the wide chart; 1M loads the month chart; the portrait button returns
		Activity stock = app.current;
		// The stock screen was saved above so the test can come back to it after the chart screen
		// finishes.
		app.tap(R.id.imgOrientation);
		assertTrue(app.follow() instanceof com.valrotia.android.stock.activity.ChartActivity);
		ImageView wide = (ImageView) app.view(R.id.chartImageWinView);
		assertTrue(app.waitFor(() -> wide.getDrawable() != null));
		app.tap(R.id.oneMonthWinLabel); // shows the loading animation until the month chart's image arrives
		// Waits for a BitmapDrawable specifically, because the loading animation is also a
		// drawable.
		assertTrue(app.waitFor(() -> wide.getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
		app.tap(R.id.imgOrientationPotrait);
		// The portrait button finishes the wide chart; current is reset by hand below.
		assertTrue(app.current.isFinishing());
		app.current = stock;
		// Page 4 is time & sales.
		pager.setCurrentItem(4, false);
		// the trades the quote server made up to the last one the quote names (the first at 09:00:30)
		assertTrue(app.describe(), app.waitFor(() -> app.view(R.id.salesTable) != null && ((TableLayout) app.view(R.id.salesTable)).getChildCount() > 0));
		assertTrue(app.describe(), app.describe().contains("09:00:30"));
		// pulled up at their end, once a quote names a later trade: the newer trades on top, newest first, each with its side (b/s)
		TableLayout sales = (TableLayout) app.view(R.id.salesTable);
		// A change in the screen text shows that a later quote arrived before the pull.
		String header = app.describe();
		assertTrue(app.waitFor(() -> !header.equals(app.describe())));
		// An upward drag of 400 pixels on the sales table asks for the newer trades.
		pull(app, sales, -400);
		// After the Seller header, any later rows on whole ten-second times come first, then the
		// 09:01:00 trade with its b or s side, then the 09:00:30 one.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().matches("(?s).*Seller \\| (09:0\\d:\\d0 \\|[^:]+\\| )*09:01:00 \\| [bs] \\|[^:]+\\| 09:00:30 \\|.*")));
		// Page 5 is business done.
		pager.setCurrentItem(5, false);
		assertTrue(app.describe(), app.waitFor(() -> app.view(R.id.doneTable) != null && ((TableLayout) app.view(R.id.doneTable)).getChildCount() > 0));
		View row = ((TableLayout) app.view(R.id.doneTable)).getChildAt(0);
		long buy = Long.parseLong(text(row, R.id.bVolLabel).replace(",", ""));
		long sell = Long.parseLong(text(row, R.id.sVolLabel).replace(",", ""));
		// Grouping commas are removed before parsing.
		assertEquals(buy + sell, Long.parseLong(text(row, R.id.totalVolumeLabel).replace(",", "")));
	}

	/** Add a stock to a watchlist the trading server keeps; adding it again is refused as already there. */
	@Test
	public void addStockToWatchlist() throws Exception {
		AppDriver app = new AppDriver();
		app.login("demo", "demo123");
		app.openStock("epsilon");
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Total Bid")));
		// a stub server that outlived an earlier run may already hold the stock: the second answer must say so
		for (String expected : new String[] { "Added|already in the watchlist", "already in the watchlist" }) {
			// The first pass accepts either "Added" or "already in the watchlist"; the second pass
			// accepts only the latter.
			app.tap(R.id.watchButton);
			// The watchlist picker is a list dialog that includes a Tech list.
			assertTrue(app.waitFor(() -> app.dialog() != null && app.dialog().contains("Tech")));
			// Picks item 1 from the list of the topmost dialog.
			app.tapItem(((android.app.AlertDialog) AppDriver.topDialog()).getListView(), 1);
			// Both the latest toast and any dialog are searched, because the answer can come in
			// either.
			assertTrue(app.describe() + " " + ShadowToast.getTextOfLatestToast(), app.waitFor(() -> java.util.regex.Pattern.compile(expected)
					.matcher(ShadowToast.getTextOfLatestToast() + " " + app.dialog()).find()));
			// Any answer dialog is closed so the next tap reaches the stock screen.
			if (app.dialog() != null) {
				app.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
			}
		}
	}

	/** The watchlist screen shows each stock's name, price and change; in its menu create a watchlist (a bad name is refused first) and rename it; made the default in the settings, the next login opens it; Delete removes it. */
	@Test
	public void createRenameDefaultWatchlist() throws Exception {
		AppDriver app = new AppDriver();
		app.login("demo", "demo123");
		app.menu("Watchlist");
		// Each row reads name, two spaces, a three-decimal price, two spaces, and the change.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().matches("(?s).*My Watchlist \\| ALPHABANK BHD  \\d+\\.\\d{3}  [-+]?0\\.\\d{3} \\| BETAPOWER BHD  4\\.\\d{3}  [-+]?0\\.\\d{3}.*")));
		app.tap(R.id.watchlistName);
		// New opens the name dialog.
		app.tap(AppDriver.popup().findViewById(R.id.newButton));
		saveName(app, "Growth!");
		// The exclamation mark is refused with a message.
		assertTrue(app.describe(), app.dialog().contains("characters that are not allowed"));
		app.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		saveName(app, "Growth");
		// The header shows the name of the active watchlist.
		assertTrue(app.describe(), app.waitFor(() -> text(app.current.getWindow().getDecorView(), R.id.watchlistName).equals("Growth")));
		app.tap(R.id.watchlistName);
		View menu = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Long-pressing the Growth entry in the pop-up opens its actions.
		app.longPress(AppDriver.findByText(menu, "Growth").get(0));
		app.tapDialogItem("Rename");
		saveName(app, "Income");
		assertTrue(app.describe(), app.waitFor(() -> text(app.current.getWindow().getDecorView(), R.id.watchlistName).equals("Income")));
		// the default watchlist is chosen in the view preferences; the server kept the renamed one for the next login
		Activity settings = app.menu("Settings");
		// The view preferences screen chooses the default watchlist.
		app.tapText("View Preferences");
		app.follow();
		app.tap(R.id.rbChooseMenuWatchlist);
		app.follow();
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Income")));
		app.tapText("Income");
		// Drains the shadow's record of earlier starts, so what follow takes next comes from the
		// logout.
		while (org.robolectric.Shadows.shadowOf(app.current).getNextStartedActivity() != null) {
		}
		((com.valrotia.android.stock.custom.CustomWindow) settings).logout(settings);
		// Logout opens the login screen.
		app.follow();
		assertTrue(app.describe(), app.submitLogin("demo", "demo123") instanceof com.valrotia.android.stock.activity.WatchlistActivity);
		// The header shows the renamed list as the one opened at login.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Watchlist | Menu | Income")));
		app.tap(R.id.watchlistName);
		menu = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// This long-press goes to the label's parent row rather than the label.
		app.longPress((View) AppDriver.findByText(menu, "Income").get(0).getParent());
		app.tapDialogItem("Delete");
		// Deleting the active list falls back to My Watchlist.
		assertTrue(app.describe(), app.waitFor(() -> text(app.current.getWindow().getDecorView(), R.id.watchlistName).equals("My Watchlist")));
		app.stopSession();
	}

	/** Exchange selection and filters: the menu's exchange list switches the home quote list from the derivatives exchange (MY) to the equities one (KL); the sector pop-up narrows it, the market-type filter widens it again; the list pages 20 stocks at a time. */
	@Test
	public void exchangeSelectionSectorAndMarketFilters() throws Exception {
		AppDriver app = new AppDriver();
		app.login("demo", "demo123");
		// The home list starts on the derivatives exchange.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("FKLI-F1 BHD")));
		app.menu("Exchanges");
		app.tapText("M'sia Equities (KL)");
		Activity quotes = app.follow();
		assertTrue(app.describe(), quotes instanceof QuoteActivity);
		// The KL equities list has 22 stocks, with no futures among them.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Total:22 | ")));
		assertTrue(app.describe(), !app.describe().contains("FKLI-F1"));
		// the sector pop-up narrows the list to one sector of the market
		app.tap(R.id.sectorButton);
		// The sector pop-up; Done applies the sector ticked in it.
		View sectors = AppDriver.popup();
		app.tap(AppDriver.findByText(sectors, "FINANCE").get(0));
		app.tap(sectors.findViewById(R.id.doneButton));
		// FINANCE holds only ALPHABANK.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Total:1 | ALPHABANK BHD")));
		// the market-type filter (the exchange's market codes below 1000) puts back the whole market
		app.tap(R.id.marketButton);
		// The market-type pop-up, with its own Done button.
		View markets = AppDriver.popup();
		app.tap(AppDriver.findByText(markets, "Normal Board Lot").get(0));
		app.tap(markets.findViewById(R.id.marketTypeFilterDoneButton));
		// Normal Board Lot brings all 22 back.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("MAIN MARKET") && app.describe().contains("Total:22 | ")));
		// paging, 20 a page: the list pulled up at its end shows the server's second page; pulled down at the top, the first again
		TableLayout table = (TableLayout) app.view(R.id.symbolTable);
		// The first page shows rows 1 to 20.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Showing:[1-20]Total:22 | ") && table.getChildCount() == 20));
		// An upward drag at the end loads the second page.
		pull(app, -400);
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Showing:[21-22]Total:22 | ") && table.getChildCount() == 2));
		pull(app, -400); // the last page: no page after it
		// Checked without polling: pull has already idled, and the page must not change.
		assertTrue(app.describe(), app.describe().contains("Showing:[21-22]Total:22 | ") && table.getChildCount() == 2);
		// A downward drag at the top goes back to the first page.
		pull(app, 400);
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Showing:[1-20]Total:22 | ") && table.getChildCount() == 20));
		app.stopSession();
	}

	/** A finger dragged dy pixels on the quote list (up at the list's end: the next page; down at the top: the previous one). */
	private static void pull(AppDriver app, int dy) {
		// 100000 overshoots the content, so the scroll stops at the bottom; an upward drag
		// therefore starts at the end of the list and a downward one at the top.
		android.widget.ScrollView scroll = (android.widget.ScrollView) app.view(R.id.trymySv);
		scroll.scrollTo(0, dy < 0 ? 100000 : 0);
		pull(app, scroll, dy);
	}

	/** A finger dragged dy pixels from the middle of the view, through its window. */
	private static void pull(AppDriver app, View on, int dy) {
		// The view's visible bounds on screen, used to place the finger at its centre.
		android.graphics.Rect at = new android.graphics.Rect();
		on.getGlobalVisibleRect(at);
		// Down at the centre, a move of half dy, a move of full dy, then up there: with dy −400
		// from centre y 800 the y values are 800, 600, 400 and 400.
		for (int[] e : new int[][] { { android.view.MotionEvent.ACTION_DOWN, 0 }, { android.view.MotionEvent.ACTION_MOVE, dy / 2 },
				{ android.view.MotionEvent.ACTION_MOVE, dy }, { android.view.MotionEvent.ACTION_UP, dy } }) {
			// Dispatched from the root view so the hierarchy routes the touch as it would a real
			// one; down time, event time and meta state are all 0.
			on.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, e[0], at.centerX(), at.centerY() + e[1], 0));
		}
		// Runs the work the drag posted, such as a page load.
		app.idle();
	}

	/** Types the name into the watchlist name dialog on top and taps OK. */
	private static void saveName(AppDriver app, String name) {
		// The newest dialog is assumed to be the name dialog.
		android.view.ViewGroup content = (android.view.ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// A stack-based walk of the whole dialog sets the name on every EditText found, not only
		// the first.
		java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(java.util.List.of(content));
		while (!views.isEmpty()) {
			View v = views.pop();
			if (v instanceof android.widget.EditText) {
				((android.widget.EditText) v).setText(name);
			} else if (v instanceof android.view.ViewGroup) {
				// Children are pushed onto the stack, so they are visited in reverse order; every
				// view is still reached.
				for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
					views.push(((android.view.ViewGroup) v).getChildAt(i));
				}
			}
		}
		// OK submits the name.
		app.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
	}
}
