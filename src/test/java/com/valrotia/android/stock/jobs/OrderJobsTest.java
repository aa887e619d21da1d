/*
 * Walks the order lifecycle in one session: refusals on the order pad, two queued buys, then the
 * order book's sorting and row expansion, revise and cancel through the detail screen, its
 * filters, the order history and an account switch. placeOrder is the shared round trip: fill
 * price and quantity, tap a side, check the detail screen's totals, submit, and read the server's
 * answer dialog back on the pad. Later steps depend on earlier ones: the revised order is
 * recognised by its new price 5.100 and the cancelled one by 1.200, and the filter and history
 * checks rely on both rows. backTo and returnTo make a screen current again once the screens above
 * it close.
 */
package com.valrotia.android.stock.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.valrotia.android.stock.activity.OrderBookActivity;
import com.valrotia.android.stock.activity.OrderDetailActivity;
import com.valrotia.android.stock.activity.TradeActivity;
import com.valrotia.android.stock.app.AppDriver;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The order jobs from the app's start: log in, search a stock and open it, its Trade button opens
 * the order pad; orders go to the trading stub, which queues a buy below its quote; the order book
 * (menu) shows the orders the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

	/**
	 * JUnit builds a fresh instance for each test method, so this driver and its session belong to
	 * this test alone.
	 */
	private final AppDriver app;

	public OrderJobsTest() throws Exception {
		app = new AppDriver();
	}

	/**
	 * One session (the screens' polling threads outlive a test, so the jobs share one login):
	 * checks (refused: empty price, zero quantity, selling with a buy-only payment type, minimum above the quantity,
	 * no trigger price); buy 200 ALPHABANK at 5.00, then 1500 at 1.20 (confirmed as MYR 1,800.00) → the server queues
	 * both (below its quote) → the order book lists them (newest first, a tap on the time header puts the oldest
	 * first, one on the name header sorts by name, a tap on a row expands it); the first's detail → Revise (unchanged: refused) 300 @ 5.10 → the book shows
	 * it; the second's detail → Cancel → confirm → the server cancels it; status, exchange and payment filters; order
	 * history: a search without a from date is refused, today..today lists both; switching the account shows the
	 * other account's (no) orders.
	 */
	@Test
	public void placeReviseCancelFiltersAndHistory() {
		Activity pad = openOrderPad();
		// An empty price with a valid quantity isolates the price check; each refusal's OK is
		// tapped before the next case.
		app.type(R.id.priceField, "");
		app.type(R.id.quantityField, "100");
		app.tap(R.id.buyButton);
		assertTrue(app.dialog(), app.dialog().contains("Please enter a valid price."));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		app.type(R.id.priceField, "9.50");
		// A zero quantity with a valid price isolates the quantity check.
		app.type(R.id.quantityField, "0");
		app.tap(R.id.buyButton);
		assertTrue(app.dialog(), app.dialog().contains("Please enter a valid quantity."));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		// the server allows payment CUT for buying only
		app.type(R.id.quantityField, "100");
		app.select(R.id.spinnerPayment, "CUT");
		app.tap(R.id.sellButton);
		assertTrue(app.describe(), app.waitForDialog("cannot be used to sell").contains("This payment type cannot be used to sell."));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		app.select(R.id.spinnerPayment, "Cash");
		// a stop-limit order: a minimum quantity above the quantity, then no trigger price, are refused
		app.select(R.id.spinnerOrdType, "StopLimit");
		app.type(R.id.priceField, "9.50");
		app.type(R.id.quantityField, "100");
		// A minimum of 200 above the quantity of 100 is refused first; the empty trigger price is
		// refused only after the minimum is corrected.
		app.type(R.id.minQtyEditText, "200");
		app.type(R.id.stoplimitField, "");
		app.tap(R.id.buyButton);
		assertTrue(app.describe(), app.dialog().contains("The minimum quantity is not valid."));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		app.type(R.id.minQtyEditText, "100");
		app.tap(R.id.buyButton);
		assertTrue(app.describe(), app.dialog().contains("Please enter a valid trigger price."));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Back to Limit so the later orders carry no trigger price or minimum quantity.
		app.select(R.id.spinnerOrdType, "Limit");

		// 1,000.00 is the value the detail must show: 200 × 5.00.
		String placed = placeOrder(pad, "5.00", "200", R.id.buyButton, "1,000.00");
		assertTrue(placed, placed.contains("queued: BUY 200 1001.KL @ 5.00"));
		// The answer starts with "Order " and the order number, which the regex keeps for checking
		// the revise answer.
		String orderNo = placed.replaceAll("^Order (\\d+).*", "$1");
		// The answer dialog is dismissed before the next pad is opened.
		closeAnswer();
		// 1500 × 1.20 = 1,800.00.
		String placed2 = placeOrder(app.openOrderPad("alpha"), "1.20", "1500", R.id.buyButton, "1,800.00");
		assertTrue(placed2, placed2.contains("queued: BUY 1500 1001.KL @ 1.20"));
		openOrderBook();
		Activity book = app.current;
		assertTrue(app.describe(), app.waitFor(() -> !AppDriver.findByText(root(), "5.000").isEmpty()));
		assertTrue(app.describe(), AppDriver.texts(root()).contains("200"));
		List<String> shown = AppDriver.texts(root());
		// Newest first: the 1.20 order, placed later, is listed above the 5.00 one.
		assertTrue(app.describe(), shown.indexOf("1.200") >= 0 && shown.indexOf("1.200") < shown.indexOf("5.000"));
		// Tapping the time header puts the oldest first, so 5.000 now comes before 1.200.
		app.tap(R.id.layoutLastUpdated);
		shown = AppDriver.texts(root());
		assertTrue(app.describe(), shown.indexOf("5.000") < shown.indexOf("1.200"));
		// the name header sorts by the stock's name (both ALPHABANK's: both rows stay), and the book keeps refreshing
		app.tap(R.id.layoutName);
		assertTrue(app.describe(), AppDriver.texts(root()).containsAll(List.of("5.000", "1.200")));

		// tapping the row expands it with the order's details
		View row = rowView("5.000", R.id.priceLabel);
		// Climbs to the TableRow holding the price; tapping its name label expands the row, seen
		// as more texts in the window.
		while (!(row instanceof android.widget.TableRow)) {
			row = (View) row.getParent();
		}
		int shownTexts = AppDriver.texts(root()).size();
		app.tap(row.findViewById(R.id.nameLabel));
		assertTrue(app.describe(), AppDriver.texts(root()).size() > shownTexts);
		// detail → Revise unchanged is refused; to 300 @ 5.10 → the book (back on screen) shows the new price and quantity
		Activity revisePad = openRevisePad("5.000");
		// Submitting the revise pad with its values untouched is refused.
		app.tap(R.id.buyButton);
		assertTrue(app.dialog(), app.dialog().contains("Nothing was changed in the order."));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Revised to 300 × 5.10 = 1,530.00; the exact answer includes the order number kept from
		// the first placement.
		String revised = placeOrder(revisePad, "5.10", "300", R.id.buyButton, "1,530.00");
		assertEquals("Order " + orderNo + " revised | OK", revised);
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The book lay under the pad and the detail; backTo pauses and resumes it so it refreshes.
		backTo(book);
		assertTrue(app.describe(), app.waitFor(() -> !AppDriver.findByText(root(), "5.100").isEmpty()));
		assertTrue(app.describe(), AppDriver.texts(root()).contains("300"));
		// On the revise pad of the 1.20 order the sell-side button is tapped and the detail still
		// shows 1500 × 1.20 = 1,800.00; the answer must name the second order's number as
		// cancelled.
		String cancelled = placeOrder(openRevisePad("1.200"), "1.20", "1500", R.id.sellButton, "1,800.00");
		assertEquals("Order " + placed2.replaceAll("^Order (\\d+).*", "$1") + " cancelled | OK", cancelled);
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

		// filters: each narrows the rows to the orders of that status, exchange and payment type
		backTo(book);
		// Open keeps only the revised 5.10 order, Inactive only the cancelled 1.20 one, and All
		// shows both.
		filter(R.id.orderButton, "Open", R.id.filterdoneButton, true, false);
		filter(R.id.orderButton, "Inactive", R.id.filterdoneButton, false, true);
		filter(R.id.orderButton, "All", R.id.filterdoneButton, true, true);
		// Malaysia matches neither order and Bursa Malaysia both; the exchange list has no Done
		// button, hence 0. CUT then matches none, as both were cash orders, and Cash both.
		filter(R.id.btnExchangeType, "Malaysia", 0, false, false);
		filter(R.id.btnExchangeType, "Bursa Malaysia", 0, true, true);
		filter(R.id.btnPaymentType, "CUT", R.id.payTypeFilterDoneButton, false, false);
		filter(R.id.btnPaymentType, "Cash", R.id.payTypeFilterDoneButton, true, true);

		app.tap(R.id.imgBtnOrderHistory);
		app.follow();
		app.tap(R.id.btnSearch);
		// Searching before a from date is chosen is refused.
		assertTrue(app.dialog(), app.dialog().contains("Please choose a from date."));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		java.util.Calendar today = java.util.Calendar.getInstance();
		for (int field : new int[] { R.id.fromDate, R.id.toDate }) {
			app.tap(field);
			android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
			// Both pickers are set to today; Calendar.MONTH is zero-based, as updateDate expects.
			picker.updateDate(today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DATE));
			app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		}
		app.tap(R.id.btnSearch);
		app.returnTo(book);
		// The history results are read on the book screen, which must show the history header and
		// both orders.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Order history from:")
				&& !AppDriver.findByText(root(), "5.100").isEmpty() && !AppDriver.findByText(root(), "1.200").isEmpty()));

		// account switch: the book shows the other account's orders (none)
		app.tap(R.id.detailViewImage);
		app.follow();
		ListView accounts = (ListView) app.view(R.id.accountList);
		// Waits for both accounts, then climbs from the account text to the list's direct child,
		// the row that takes the tap.
		app.waitFor(() -> accounts.getChildCount() == 2);
		View second = AppDriver.findByText(accounts, "001 - D2001").get(0);
		while (second.getParent() != accounts) {
			second = (View) second.getParent();
		}
		app.tap(second);
		app.returnTo(book);
		// After the switch the header names the other account and neither order's price appears.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("001 - D2001")
				&& AppDriver.findByText(root(), "5.100").isEmpty() && AppDriver.findByText(root(), "1.200").isEmpty()));
	}

	/** The screens above the book have closed: it is paused and resumed as Android does, and shown again. */
	private void backTo(Activity book) {
		android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		// Pause then resume are run through instrumentation, as when the screens above close, so
		// the book's resume handling runs.
		instrumentation.callActivityOnPause(book);
		instrumentation.callActivityOnResume(book);
		app.current = book;
		app.idle();
	}

	/** Taps the book's filter button, the item and Done (0: the list has none); then the open (revised) and the cancelled order's rows show or not. */
	private void filter(int button, String item, int done, boolean open, boolean cancelled) {
		app.tap(button);
		// The filter list is a popup window, taken from the application shadow's latest popup
		// rather than from an activity.
		View list = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		app.idle();
		List<View> found = AppDriver.findByText(list, item);
		assertTrue(item + " in " + AppDriver.texts(list), !found.isEmpty());
		app.tap(found.get(0));
		// done is 0 when the list has no Done button and the item tap alone applies the filter.
		if (done != 0) {
			app.tap(list.findViewById(done));
		}
		// isEmpty() != open holds exactly when the 5.100 row is shown as expected; the same rule
		// applies to the 1.200 row and cancelled.
		assertTrue(item + ": " + app.describe(), app.waitFor(() -> AppDriver.findByText(root(), "5.100").isEmpty() != open
				&& AppDriver.findByText(root(), "1.200").isEmpty() != cancelled));
	}

	/** Logs in, searches ALPHABANK, opens the hit and taps its Trade button. */
	private Activity openOrderPad() {
		app.login("demo", "demo123");
		Activity pad = app.openOrderPad("alpha");
		assertTrue(app.describe(), pad instanceof TradeActivity);
		return pad;
	}

	/** From the order book, opens the detail of the order at that price and taps its button: the order pad in revise mode. */
	private Activity openRevisePad(String price) {
		app.tap(rowView(price, R.id.priceLabel));
		assertTrue(app.describe(), app.follow() instanceof OrderDetailActivity);
		// Waits for the detail's button to show with no progress dialog open before tapping it.
		app.waitFor(() -> app.view(R.id.submitButton) != null && app.view(R.id.submitButton).getVisibility() == View.VISIBLE
				&& AppDriver.shownDialog("…", 0) == null);
		app.tap(R.id.submitButton);
		Activity pad = app.follow();
		assertTrue(app.describe(), pad instanceof TradeActivity);
		// The revise pad is ready once its trading limit line shows and the progress dialog has
		// closed.
		app.waitFor(() -> AppDriver.texts(root()).contains("Trading Limit:") && AppDriver.shownDialog("…", 0) == null);
		return pad;
	}

	/** Enters price and quantity, taps the side, confirms (the value shown: quantity × price) and returns the text of the server's answer dialog. */
	private String placeOrder(Activity pad, String price, String quantity, int side, String value) {
		app.type(R.id.priceField, price);
		app.type(R.id.quantityField, quantity);
		app.tap(side);
		assertTrue(app.describe(), app.follow() instanceof OrderDetailActivity);
		// The detail must list the account code, the quantity with thousands separators (1500
		// gives 1,500), the exchange rate and the order value.
		assertTrue(app.describe(), app.waitFor(() -> AppDriver.texts(root()).containsAll(List.of("A1001", String.format("%,d", Long.parseLong(quantity)),
				"1 MYR : 1.000 MYR", "MYR " + value))));
		// Dialogs shown before this submit are skipped by shownDialog, so an earlier answer is not
		// read again.
		int shown = ShadowDialog.getShownDialogs().size();
		app.tap(R.id.submitButton);
		app.returnTo(pad);
		assertTrue(app.waitFor(() -> AppDriver.shownDialog("Order ", shown) != null));
		String text = AppDriver.shownDialog("Order ", shown);
		return text;
	}

	private void openOrderBook() {
		closeAnswer();
		assertTrue(app.menu("Order Book") instanceof OrderBookActivity);
	}

	/** Taps OK on the server's answer (a progress dialog may have been shown after it); the order pad closes. */
	private void closeAnswer() {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			// Only showing dialogs whose first text starts with "Order " are answers; progress and
			// other dialogs are left alone.
			if (d.isShowing() && AppDriver.texts(d.getWindow().getDecorView()).get(0).startsWith("Order ")) {
				app.tap(((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE));
			}
		}
		app.idle();
	}

	private View root() {
		return app.current.getWindow().getDecorView();
	}

	/** The view of that id in the row showing the text. */
	private View rowView(String text, int id) {
		View v = AppDriver.findByText(root(), text).get(0);
		// Climbs from the first view showing the text until an ancestor contains the id, which is
		// the row.
		while (v.findViewById(id) == null) {
			v = (View) v.getParent();
		}
		return v.findViewById(id);
	}
}
