package com.valrotia.android.stock.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.valrotia.android.stock.activity.OrderBookActivity;
import com.valrotia.android.stock.activity.OrderDetailActivity;
import com.valrotia.android.stock.activity.StockActivity;
import com.valrotia.android.stock.activity.TradeActivity;
import com.valrotia.android.stock.app.AppDriver;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs J34–J37 from the app's start: log in, search a stock and open it, its Trade button opens
 * the order pad; orders go to the trading stub, which queues a buy below its quote; the order book
 * (menu) shows the orders the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

	private final AppDriver app;

	public OrderJobsTest() throws Exception {
		app = new AppDriver();
	}

	/**
	 * One session (the screens' polling threads outlive a test, so the jobs share one login):
	 * J34 checks (empty price, zero quantity refused); J34 buy 200 ALPHABANK at 5.00 → confirmation →
	 * the server queues it (below its quote) → the order book lists it (J36: a tap expands the row); J35 its detail → Cancel →
	 * confirm → the server cancels it; J37 history: a search without a from date is refused,
	 * today..today lists the order.
	 */
	@Test
	public void placeCancelAndHistory() {
		Activity pad = openOrderPad();
		app.type(R.id.priceField, "");
		app.type(R.id.quantityField, "100");
		app.tap(R.id.buyButton);
		assertTrue(app.dialog(), app.dialog().contains("Please enter a valid price."));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		app.type(R.id.priceField, "9.50");
		app.type(R.id.quantityField, "0");
		app.tap(R.id.buyButton);
		assertTrue(app.dialog(), app.dialog().contains("Please enter a valid quantity."));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

		String placed = placeOrder(pad, "5.00", "200", R.id.buyButton);
		assertTrue(placed, placed.contains("queued: BUY 200 1001.KL @ 5.00"));
		String orderNo = placed.replaceAll("^Order (\\d+).*", "$1");
		openOrderBook();
		Activity book = app.current;
		assertTrue(app.describe(), app.waitFor(() -> !AppDriver.findByText(root(), "5.000").isEmpty()));
		assertTrue(app.describe(), AppDriver.texts(root()).contains("200"));

		// J36: tapping the row expands it with the order's details
		View row = rowView("5.000", R.id.priceLabel);
		while (!(row instanceof android.widget.TableRow)) {
			row = (View) row.getParent();
		}
		int shownTexts = AppDriver.texts(root()).size();
		row.performClick();
		app.idle();
		assertTrue(app.describe(), AppDriver.texts(root()).size() > shownTexts);
		rowView("5.000", R.id.priceLabel).performClick();
		assertTrue(app.describe(), app.follow() instanceof OrderDetailActivity);
		app.waitFor(() -> app.view(R.id.submitButton) != null && app.view(R.id.submitButton).getVisibility() == View.VISIBLE);
		app.tap(R.id.submitButton);
		Activity revise = app.follow();
		assertTrue(app.describe(), revise instanceof TradeActivity);
		app.waitFor(() -> AppDriver.texts(root()).contains("Trading Limit:") && shownDialog("…", 0) == null);
		String cancelled = placeOrder(revise, "5.00", "200", R.id.sellButton);
		assertEquals("Order " + orderNo + " cancelled | OK", cancelled);
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

		app.current = book;
		app.tap(R.id.imgBtnOrderHistory);
		app.follow();
		app.tap(R.id.btnSearch);
		assertTrue(app.dialog(), app.dialog().contains("Please choose a from date."));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		java.util.Calendar today = java.util.Calendar.getInstance();
		for (int field : new int[] { R.id.fromDate, R.id.toDate }) {
			app.tap(field);
			android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
			picker.updateDate(today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DATE));
			app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		}
		app.tap(R.id.btnSearch);
		app.returnTo(book);
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Order history from:")
				&& !AppDriver.findByText(root(), "5.000").isEmpty()));
	}

	/** Logs in, searches ALPHABANK, opens the hit and taps its Trade button. */
	private Activity openOrderPad() {
		app.login("demo", "demo123");
		app.menu("Search");
		app.type(R.id.searchField, "alpha");
		app.tap(R.id.searchButton);
		android.view.ViewGroup results = (android.view.ViewGroup) app.view(R.id.searchTable);
		assertTrue(app.describe(), app.waitFor(() -> results.getChildCount() == 1));
		results.getChildAt(0).performClick();
		assertTrue(app.follow() instanceof StockActivity);
		app.waitFor(() -> app.view(R.id.tradeButton).getVisibility() == View.VISIBLE);
		app.tap(R.id.tradeButton);
		Activity pad = app.follow();
		assertTrue(app.describe(), pad instanceof TradeActivity);
		// the order pad fills in after its quote and the account's trading limit have loaded
		app.waitFor(() -> AppDriver.texts(root()).contains("Trading Limit:") && shownDialog("…", 0) == null);
		return pad;
	}

	/** Enters price and quantity, taps the side, confirms and returns the text of the server's answer dialog. */
	private String placeOrder(Activity pad, String price, String quantity, int side) {
		app.type(R.id.priceField, price);
		app.type(R.id.quantityField, quantity);
		app.tap(side);
		assertTrue(app.describe(), app.follow() instanceof OrderDetailActivity);
		List<String> confirm = AppDriver.texts(root());
		assertTrue(confirm.toString(), confirm.contains("A1001") && confirm.contains(quantity) && confirm.contains("1 MYR : 1.000 MYR"));
		int shown = ShadowDialog.getShownDialogs().size();
		app.tap(R.id.submitButton);
		app.returnTo(pad);
		assertTrue(app.waitFor(() -> shownDialog("Order ", shown) != null));
		String text = shownDialog("Order ", shown);
		return text;
	}

	private void openOrderBook() {
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.menu("Order Book") instanceof OrderBookActivity);
	}

	private View root() {
		return app.current.getWindow().getDecorView();
	}

	/** The view of that id in the row showing the text. */
	private View rowView(String text, int id) {
		View v = AppDriver.findByText(root(), text).get(0);
		while (v.findViewById(id) == null) {
			v = (View) v.getParent();
		}
		return v.findViewById(id);
	}

	/** The texts of the showing dialog whose texts contain the given text among those shown since the first `from` (progress dialogs may be shown later). */
	private static String shownDialog(String text, int from) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (Dialog d : dialogs.subList(Math.min(from, dialogs.size()), dialogs.size())) {
			String texts = String.join(" | ", AppDriver.texts(d.getWindow().getDecorView()));
			if (d.isShowing() && texts.contains(text)) {
				return texts;
			}
		}
		return null;
	}
}
