/*
 * Exercises market and tool screens after a demo login, reaching each one through the menu as a
 * user would. Before each test the LocaleManager singleton is cleared by reflection and a new
 * AppDriver logs in. The helpers cover resuming an earlier screen (back), reading all visible
 * texts (screen), catching started intents without launching them (started), following encrypted
 * deep links (openLink), and opening a stock's page (stockPage). Many checks poll with waitFor,
 * because prices, charts and lists arrive from the stub servers asynchronously.
 */
package com.valrotia.android.stock.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valrotia.android.stock.activity.DtiTermsActivity;
import com.valrotia.android.stock.activity.QuoteActivity;
import com.valrotia.android.stock.activity.SplashScreenActivity;
import com.valrotia.android.stock.activity.TradeActivity;
import com.valrotia.android.stock.app.AppDriver;
import com.valrotia.iTradeCIMB.stock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.test.platform.app.InstrumentationRegistry;

/**
 * The market and tools jobs, each from the app's start and login, through the menu and the
 * screens as a user does, against the stub servers.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketAndToolsJobsTest {
	private AppDriver app;

	@Before
	public void login() throws Exception {
		// Each test starts as a new process: the screens of the previous test no longer listen for a locale change.
		java.lang.reflect.Field localeManager = com.valrotia.android.stock.connect.LocaleManager.class.getDeclaredField("instance");
		localeManager.setAccessible(true);
		localeManager.set(null, null);
		app = new AppDriver();
		app.login("demo", "demo123");
	}

	/**
	 * Looks up the caption from its resource id and opens that menu item from the current screen.
	 */
	private Activity menu(int caption) {
		return app.menu(app.current.getString(caption));
	}

	/** Back to an earlier screen (the one on top finished or was left): Android resumes it. */
	private void back(Activity to) {
		// Pausing the current screen and resuming the target copies what Android does on return;
		// back(app.current) pauses and resumes the same screen, as if the user left and came back.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.current);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(to);
		app.current = to;
		app.idle();
	}

	private String screen() {
		// Joins every text in the window's view tree with " | ", giving one string for contains
		// and matches checks.
		return String.join(" | ", AppDriver.texts(app.current.getWindow().getDecorView()));
	}

	/** The next screen the activity starts (its intent, not launched), waiting for it; others it starts before are passed over. */
	private Intent started(Activity from, Class<?> type) {
		// A one-element array, because the lambda can only write into an effectively final local.
		Intent[] next = new Intent[1];
		app.waitFor(() -> {
			// Each poll drains all pending started intents and keeps the last one of the wanted
			// class; the others are discarded.
			for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
				if (i.getComponent().getClassName().equals(type.getName())) {
					next[0] = i;
				}
			}
			return next[0] != null;
		});
		return next[0];
	}

	@Test
	public void indices() {
		menu(R.string.menu_indices);
		assertTrue(app.waitFor(() -> screen().contains("COMPOSITE")));
		// The first row of the index table, whose views are reused below to check the expanded
		// details.
		ViewGroup row = (ViewGroup) ((ViewGroup) app.view(R.id.symbolTable)).getChildAt(0);
		TextView change = (TextView) row.findViewById(R.id.changeButton);
		// The change button starts as a signed number and switches to a percentage when tapped.
		assertTrue(change.getText().toString().matches("[+-]?[0-9.,]+"));
		app.tap(change);
		assertTrue(change.getText().toString(), change.getText().toString().endsWith("%"));
		// Tapping the name expands the row to show open, close, high and low.
		app.tap(row.findViewById(R.id.nameLabel));
		// the expanded row: open, close (the previous close of stubs/data), high, low of the index as the quote server sent them
		assertEquals("1,600.25", ((TextView) row.findViewById(R.id.closeLabel)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.highLabel)).getText().toString().matches("1,[0-9]{3}\\.[0-9]+"));
		assertTrue(((TextView) row.findViewById(R.id.lowLabel)).getText().toString().matches("1,[0-9]{3}\\.[0-9]+"));
		// after the next streamed price the button shows the change as a percent of the previous close
		TextView price = (TextView) row.findViewById(R.id.priceLabel);
		String before = price.getText().toString();
		// Waits until the streamed price differs from the price shown before.
		assertTrue(app.waitFor(() -> !price.getText().toString().equals(before)));
		float last = Float.parseFloat(price.getText().toString().replace(",", ""));
		assertTrue(change.getText().toString(), change.getText().toString().endsWith("%"));
		// The percent is (last − 1600.25) / 1600.25 × 100, that is (last − 1600.25) / 16.0025; for
		// example, a last price of 1616.25 gives 16 / 16.0025 ≈ 1.00, and the tolerance of 0.006
		// allows for rounding to two decimals.
		assertEquals((last - 1600.25f) / 16.0025f, Float.parseFloat(change.getText().toString().replace("%", "")), 0.006f);
		// the user leaves the app and comes back: the table is built again, streamed prices reach it and its change button still answers
		back(app.current);
		ViewGroup table = (ViewGroup) app.view(R.id.symbolTable);
		// A new first child that differs from the old row shows the table was rebuilt rather than
		// reused.
		assertTrue(app.waitFor(() -> table.getChildCount() > 0 && table.getChildAt(0) != row));
		TextView rebuiltPrice = (TextView) table.getChildAt(0).findViewById(R.id.priceLabel);
		String was = rebuiltPrice.getText().toString();
		assertTrue(app.waitFor(() -> !rebuiltPrice.getText().toString().equals(was)));
		// The tap itself is the check: it must run against the rebuilt row without throwing.
		app.tap(table.getChildAt(0).findViewById(R.id.changeButton));
	}

	@Test
	public void marketSummary() {
		menu(R.string.menu_mkt_summary);
		assertTrue(app.waitFor(() -> ((TextView) app.view(R.id.lastDoneLabel)).getText().toString().matches("1,[0-9]{3}\\.[0-9]+")));
		assertEquals("COMPOSITE", ((TextView) app.view(R.id.stockNameLabel)).getText().toString());
		// the line chart image from the chart server
		assertTrue(app.waitFor(() -> ((android.widget.ImageView) app.view(R.id.chartImageView)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
		androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) app.view(R.id.mypager);
		// Page 2 of the pager holds the up, down, unchanged and untraded counts.
		pager.setCurrentItem(2);
		app.idle();
		// the pie: up, down, unchanged and untraded counts cover the 22 stocks of the exchange
		int stocks = 0;
		for (int id : new int[] { R.id.upLabel, R.id.downLabel, R.id.unchangedLabel, R.id.untradedLabel }) {
			stocks += Integer.parseInt(((TextView) app.view(id)).getText().toString());
		}
		assertEquals(22, stocks);
		pager.setCurrentItem(3);
		app.idle();
		// Page 3 must show the total-value field.
		assertTrue(app.view(R.id.tv_total_val).isShown());
	}

	@Test
	public void dashboard() {
		menu(R.string.menu_dashboard);
		// the watchlist tile: each stock's name, price and change
		assertTrue(screen(), app.waitFor(() -> screen().contains("COMPOSITE") && screen().matches("(?s).*ALPHABANK BHD  \\d+\\.\\d{3}  [-+]?0\\.\\d{3}.*")));
		// The indices tile toggles its frame: the first tap hides it, the second shows it again.
		app.tap(R.id.rlIndices);
		assertEquals(View.GONE, app.view(R.id.frame_layout2).getVisibility());
		app.tap(R.id.rlIndices);
		assertEquals(View.VISIBLE, app.view(R.id.frame_layout2).getVisibility());
	}

	@Test
	public void tradeIdeas() {
		menu(R.string.dti_module_title);
		ListView list = (ListView) app.view(R.id.lv_dti);
		assertTrue(app.waitFor(() -> list.getCount() > 0));
		assertTrue(screen().contains("ALPHABANK BHD | MALAYSIA | Double Bottom | Bullish Event | 5% move possible"));
		app.tap(list.getChildAt(0).findViewById(R.id.layout_left));
		// The details screen is followed first, and the terms open on top of it.
		Activity details = app.follow();
		// terms first, then the idea's page and its trade button
		assertTrue(app.follow() instanceof DtiTermsActivity);
		app.tap(R.id.btn_agree_dti_terms);
		// After agreeing, the details screen is resumed so its trade button can be tapped.
		back(details);
		app.tap(R.id.btn_trade_now);
		// The order-pad intent is caught rather than launched, so its extras can be read directly.
		Intent order = started(details, TradeActivity.class);
		assertEquals("1001.KL", order.getStringExtra("SYMBOL_CODE"));
		assertEquals("DTI", order.getStringExtra("EXTERNAL_ORDER_SOURCE"));
	}

	@Test
	public void deepLinkOrder() throws Exception {
		// the home quote list has loaded (its load handles any pending link, then forgets it)
		assertTrue(app.waitFor(() -> app.describe().contains("Total:")));
		// the quote screen it opens handles the link: the order pad for the linked stock, marked as an order from the other app
		openLink("iBillionaire/buy:1003:KL", TradeActivity.class);
		Intent order = app.current.getIntent();
		assertTrue(app.describe(), app.describe().contains("GAMMATEL BHD"));
		assertEquals("1003.KL", order.getStringExtra("SYMBOL_CODE"));
		assertEquals("IB", order.getStringExtra("EXTERNAL_ORDER_SOURCE"));
		// a verification link: OK on "Verified" opens the other app's link, under its scheme
		openLink("iBillionaire/verify/V123", QuoteActivity.class);
		String verified = app.current.getString(R.string.verified_msg_ibillionaire);
		// Waits until the verified dialog is shown and no dialog with "…" is left showing.
		assertTrue(app.describe(), app.waitFor(() -> AppDriver.shownDialog(verified, 0) != null && AppDriver.shownDialog("…", 0) == null));
		// the other dialogs of the session (push notifications) show beside it: OK of the one that says so
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d.isShowing() && AppDriver.texts(d.getWindow().getDecorView()).contains(verified))
				app.tap(((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		app.idle();
		assertEquals("com.valrotia.ibillionaire", shadowOf(app.current).getNextStartedActivity().getData().getScheme());
	}

	/** Opens the link another app sends (its text encrypted with the session's link key); follows the screens it opens to one of that type. */
	private void openLink(String text, Class<?> until) throws Exception {
		byte[] cipher = com.valrotia.android.stock.CryptoUtils.encryptAes(text.getBytes("UTF-8"),
				com.valrotia.android.stock.CryptoUtils.sha256(com.valrotia.android.stock.BrokerConfig.getBrokerCode()));
		String link = "itrade://" + java.net.URLEncoder.encode(android.util.Base64.encodeToString(cipher, android.util.Base64.NO_WRAP), "ISO-8859-1");
		// The link is delivered to the splash screen as an ACTION_VIEW intent, as another app
		// would send it.
		app.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)));
		// Follows at most three screens, stopping early once the current screen is of the wanted
		// type or nothing more was started.
		for (int screens = 0; screens < 3 && !until.isInstance(app.current) && app.follow() != null; screens++) {
		}
		assertTrue(app.describe(), until.isInstance(app.current));
	}

	@Test
	public void bookmarks() {
		menu(R.string.bookmark_module_title);
		app.tap(R.id.btnSearch);
		// Submitting with an empty field shows a toast and opens no page.
		assertEquals("Please input your url website", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		Activity list = app.current;
		for (String page : new String[] { "http://127.0.0.1:18088/page/research", "127.0.0.1:18088/page/calendar" }) {
			app.current = list;
			app.type(R.id.edtBookMark, page);
			app.tap(R.id.btnSearch);
			app.follow();
			android.webkit.WebView web = (android.webkit.WebView) app.view(R.id.wvBookMark);
			assertEquals(page.startsWith("http") ? page : "https://" + page, shadowOf(web).getLastLoadedUrl());
			// The finished-page callback is invoked by hand on the shadow WebView before Add
			// Bookmark is tapped.
			shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl()); // the page has loaded
			app.tap(R.id.btnAddBookMark);
			assertTrue(app.describe().contains("Add Bookmark"));
		}
		back(list);
		// The list shows the most recently added bookmark first.
		assertEquals("127.0.0.1:18088/page/calendar | http://127.0.0.1:18088/page/research", links());
		// both rows on screen; swipe the first away: a tap on the row left opens its link
		androidx.recyclerview.widget.RecyclerView rows = (androidx.recyclerview.widget.RecyclerView) app.view(R.id.rcvBookMark);
		assertTrue(app.waitFor(() -> rows.getChildCount() == 2));
		// Swiping the first row deletes it, and back(list) resumes the list so it reloads.
		app.swipe(rows.getChildAt(0));
		back(list);
		assertEquals("http://127.0.0.1:18088/page/research", links());
		assertTrue(app.waitFor(() -> rows.getChildCount() == 1));
		app.tap(rows.getChildAt(0));
		// A tap on the remaining row starts the details screen with that row's link as
		// BOOKMARK_LINK_DETAILS.
		assertEquals("http://127.0.0.1:18088/page/research", started(list, com.valrotia.android.stock.activity.BookMarkDetailsActivity.class).getStringExtra("BOOKMARK_LINK_DETAILS"));
	}

	/** Searches the stock by name, opens it and swipes its screen to that page. */
	private Activity stockPage(String name, int page) {
		app.menu("Search");
		app.type(R.id.searchField, name);
		app.tap(R.id.searchButton);
		ViewGroup results = (ViewGroup) app.view(R.id.searchTable);
		// Waits for exactly one result, so the tap below opens the searched stock.
		assertTrue(app.waitFor(() -> results.getChildCount() == 1));
		app.tap(results.getChildAt(0).findViewById(R.id.nameLabel));
		Activity stock = app.follow();
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Total Bid")));
		((androidx.viewpager.widget.ViewPager) app.view(R.id.mypager)).setCurrentItem(page, false);
		app.idle();
		return stock;
	}

	@Test
	public void fundamentals() {
		// Page 7 is the fundamentals page with the key-person button.
		Activity stock = stockPage("alpha", 7);
		app.tap(R.id.btnKeyPerson);
		Intent page = started(stock, com.valrotia.android.stock.activity.FundamentalCapitalIQActivity.class);
		// The started intent carries package id "1", and launching it checks the URL the page then
		// loads.
		assertEquals("1", page.getStringExtra("PACKAGE_ID"));
		app.launch(com.valrotia.android.stock.activity.FundamentalCapitalIQActivity.class, page);
		String url = shadowOf((android.webkit.WebView) app.view(R.id.wvFundamentalCapitalIQ)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://127.0.0.1:18088/fundamental2?StkCode=1001") && url.contains("&PackageID=1&"));
	}

	@Test
	public void stockNotes() {
		// Page 8 is the stock-note page.
		stockPage("alpha", 8);
		// A note of only spaces is refused with the empty-note toast.
		app.type(R.id.edtStockNote, "  ");
		app.tap(R.id.btnSaveStockNote);
		assertEquals(app.current.getString(R.string.alert_stocknote_empty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		app.type(R.id.edtStockNote, "Buy below 9.50");
		app.tap(R.id.btnSaveStockNote);
		assertEquals(app.current.getString(R.string.alert_stocknote_added), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		Activity notes = menu(R.string.StockNoteTitle);
		androidx.recyclerview.widget.RecyclerView rows = (androidx.recyclerview.widget.RecyclerView) app.view(R.id.rcvStockNote);
		assertTrue(app.waitFor(() -> rows.getAdapter().getItemCount() == 1));
		// The note row shows the stock code, then the note text, then further texts.
		assertTrue(rowTexts(rows), rowTexts(rows).startsWith("1001 Buy below 9.50 "));
		// a tap opens the stock; a swipe deletes the note
		app.tap(rows.findViewHolderForAdapterPosition(0).itemView);
		assertEquals("1001.KL", started(notes, com.valrotia.android.stock.activity.StockActivity.class).getStringExtra("SYMBOL_CODE"));
		// Swiping deletes the only note, after which the list shows its empty-state view.
		app.swipe(rows.findViewHolderForAdapterPosition(0).itemView);
		assertTrue(app.waitFor(() -> app.view(R.id.txtNoData).getVisibility() == View.VISIBLE));
	}

	/** A list's rows as its adapter shows them (the texts of each row's front layer, rows joined by " | "). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static String rowTexts(androidx.recyclerview.widget.RecyclerView rows) {
		// Creates and binds a fresh view holder for every item instead of reading on-screen
		// children, so rows that are not laid out are included too.
		androidx.recyclerview.widget.RecyclerView.Adapter adapter = rows.getAdapter();
		java.util.List<String> shown = new java.util.ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			androidx.recyclerview.widget.RecyclerView.ViewHolder row = adapter.createViewHolder(rows, adapter.getItemViewType(i));
			adapter.bindViewHolder(row, i);
			shown.add(String.join(" ", AppDriver.texts(row.itemView.findViewById(R.id.view_foreground))));
		}
		return String.join(" | ", shown);
	}

	/** The bookmark list's rows, laid out as on a screen. */
	private String links() {
		// Reads the bookmark list the same way, from its adapter rather than from its on-screen
		// children.
		return rowTexts((androidx.recyclerview.widget.RecyclerView) app.view(R.id.rcvBookMark));
	}
}
