/*
 * Checks order-pad refusals that depend on a second user and a broker configuration, each test
 * logging in fresh through its own AppDriver. The driver's broker field is set before login, so
 * that broker's settings for the short-sell box, the trading PIN and the screener apply to the
 * session. An order goes from the pad to OrderDetailActivity, whose submit sends it, and then back
 * to the pad, where the server's answer appears as a dialog; placeWithPin wraps this round trip
 * with the PIN dialog in between. Each test ends by stopping the session.
 */
package com.valrotia.android.stock.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.valrotia.android.stock.activity.OrderBookActivity;
import com.valrotia.android.stock.activity.OrderDetailActivity;
import com.valrotia.android.stock.activity.TradeActivity;
import com.valrotia.android.stock.app.AppDriver;
import com.valrotia.iTradeCIMB.stock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Checks of the order pad that need another user than demo: sgtrader (trading stub) has an SGD
 * account on Bursa and may short-sell intraday (IDSS) on the sell side only; the broker "Second
 * Capital" (config stub) shows the short-sell box on KL and asks the trading PIN; it also turns the screener on.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderChecksJobsTest {

	/**
	 * JUnit 4 builds a new instance for each test method, so each test gets its own driver.
	 */
	private final AppDriver app;

	public OrderChecksJobsTest() throws Exception {
		app = new AppDriver();
	}

	/**
	 * One login (broker Second Capital, sgtrader): buying with payment CUT settled in SGD above the trading limit is
	 * refused (dialog 25); buying with the short-sell box ticked is refused (27: IDSS allows the sell side only); a CUT
	 * order in SGD within the limit is refused with a wrong trading PIN and queued with the user's, and revising it to a price and quantity whose increase exceeds the
	 * limit is refused (24).
	 */
	@Test
	public void cashLimitAndShortSellRefused() {
		// Set before login so that the session starts with this broker's configuration.
		app.broker = "Second Capital";
		app.login("sgtrader", "sgd123");
		app.openOrderPad("alpha");
		app.select(R.id.spinnerPayment, "CUT");
		app.select(R.id.spinnerCurrency, "SGD");
		app.type(R.id.priceField, "9.50");
		// 100000 × 9.50 = 950,000, above the user's limit, so the buy is refused with the
		// insufficient-limit dialog.
		app.type(R.id.quantityField, "100000");
		app.tap(R.id.buyButton);
		assertTrue(app.describe(), app.waitForDialog("Insufficient Limit").contains("Please deposit cash"));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

		app.select(R.id.spinnerPayment, "Cash");
		app.type(R.id.quantityField, "100");
		assertTrue(app.describe(), app.view(R.id.shortSellCheckBox).getVisibility() == View.VISIBLE);
		// Ticked for this check only; it is unticked again after the dialog so that the following
		// orders are not short-sells.
		app.tap(R.id.shortSellCheckBox);
		app.tap(R.id.buyButton);
		assertTrue(app.describe(), app.waitForDialog("not allowed").contains("Buy Action not allowed for IDSS."));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		app.tap(R.id.shortSellCheckBox);

		// a CUT order within the limit is queued; a revision whose added value (new price - old price) x quantity exceeds the limit is refused
		app.select(R.id.spinnerPayment, "CUT");
		app.select(R.id.spinnerCurrency, "SGD");
		// Kept because each submit from the detail screen must return to the pad to read the
		// answer.
		Activity pad = app.current;
		app.type(R.id.priceField, "5.00");
		app.type(R.id.quantityField, "100");
		// the broker asks the trading PIN: the server refuses the order with a wrong PIN and queues it with the user's
		assertTrue(app.describe(), placeWithPin(pad, "111111", "Invalid trading PIN"));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.describe(), placeWithPin(pad, "246810", "queued: BUY 100 1001.KL @ 5.00"));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.menu("Order Book") instanceof OrderBookActivity);
		// The book fills asynchronously; 5.000 is the queued order's price as the book shows it,
		// with three decimals.
		assertTrue(app.describe(), app.waitFor(() -> !AppDriver.findByText(root(), "5.000").isEmpty()));
		View price = AppDriver.findByText(root(), "5.000").get(0);
		// Climbs from the price text to the nearest ancestor holding the row's price label, the
		// view whose tap opens the order detail.
		while (price.findViewById(R.id.priceLabel) == null) {
			price = (View) price.getParent();
		}
		app.tap(price.findViewById(R.id.priceLabel));
		assertTrue(app.describe(), app.follow() instanceof OrderDetailActivity);
		// The submit button shows once the detail has loaded; tapping it here opens the pad in
		// revise mode.
		app.waitFor(() -> app.view(R.id.submitButton) != null && app.view(R.id.submitButton).getVisibility() == View.VISIBLE);
		app.tap(R.id.submitButton);
		assertTrue(app.describe(), app.follow() instanceof TradeActivity);
		// Waits for the pad's investment power and for any progress dialog, whose text has an
		// ellipsis, to close before typing.
		app.waitFor(() -> app.describe().contains("Investment Power:") && (app.dialog() == null || !app.dialog().contains("…")));
		app.type(R.id.priceField, "9.50");
		app.type(R.id.quantityField, "100000");
		// The revision adds (9.50 - 5.00) × 100000 = 450,000 over the queued order, which exceeds
		// the limit.
		app.tap(R.id.buyButton);
		assertTrue(app.describe(), app.waitForDialog("Insufficient Limit").contains("Your trading limit is insufficient for this order."));
		app.stopSession();
	}

	/** Screener: with broker Second Capital the stock screen's risk rating opens the screener page for the stock and its board lot. */
	@Test
	public void screener() {
		app.broker = "Second Capital";
		app.login("sgtrader", "sgd123");
		app.openStock("lambda");
		// The risk-rating image is shown only after the stock has loaded, and no progress dialog
		// may be open before the tap.
		assertTrue(app.describe(), app.waitFor(() -> app.view(R.id.imgScreenerRiskRating).isShown() && AppDriver.shownDialog("…", 0) == null));
		app.tap(R.id.imgScreenerRiskRating);
		assertTrue(app.follow() instanceof com.valrotia.android.stock.activity.TheScreenerActivity);
		String page = org.robolectric.Shadows.shadowOf((android.webkit.WebView) app.view(R.id.wv_screener)).getLastLoadedUrl();
		// The screener URL carries the stock's code and its board lot as query parameters.
		assertTrue(page, page.startsWith("http://127.0.0.1:18088/page/screener?") && page.contains("SYMBOL_CODE=1010.KL") && page.contains("LOT_SIZE=100"));
		app.stopSession();
	}

	/** Taps Buy, types the PIN in the PIN dialog that opens, confirms the order; true when the server's answer shows the text. */
	private boolean placeWithPin(Activity pad, String pin, String answer) {
		app.tap(R.id.buyButton);
		// The PIN field is looked up on the latest dialog, since other dialogs may be showing too.
		assertTrue(app.describe(), app.waitFor(() -> app.dialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tradePinField) != null));
		Dialog pinDialog = ShadowDialog.getLatestDialog();
		((EditText) pinDialog.findViewById(R.id.tradePinField)).setText(pin);
		app.tap(pinDialog.findViewById(R.id.okButton));
		assertTrue(app.describe(), app.follow() instanceof OrderDetailActivity);
		// Counting shown dialogs first lets shownDialog look only at dialogs opened after this
		// index, so an earlier answer with the same text is not matched.
		int shown = ShadowDialog.getShownDialogs().size();
		app.tap(R.id.submitButton);
		// returnTo makes the pad current again, where the server's answer is shown.
		app.returnTo(pad);
		// Returns false instead of failing, so the caller's assertion reports the screen's
		// description.
		return app.waitFor(() -> AppDriver.shownDialog(answer, shown) != null);
	}

	private View root() {
		return app.current.getWindow().getDecorView();
	}
}
