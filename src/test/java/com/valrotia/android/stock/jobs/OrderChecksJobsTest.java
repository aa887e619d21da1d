package com.valrotia.android.stock.jobs;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import com.valrotia.android.stock.activity.LoginActivity;
import com.valrotia.android.stock.app.AppDriver;
import com.valrotia.iTradeCIMB.stock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J34 checks of the order pad that need another user than demo: sgtrader (trading stub) has an SGD
 * account on Bursa and may short-sell intraday (IDSS) on the sell side only; the broker "Second
 * Capital" (config stub) shows the short-sell box on KL.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderChecksJobsTest {

	private final AppDriver app;

	public OrderChecksJobsTest() throws Exception {
		app = new AppDriver();
	}

	/**
	 * One login: buying with payment CUT settled in SGD above the trading limit is refused
	 * (insufficient limit); buying with the short-sell box ticked is refused (IDSS allows the sell side only).
	 */
	@Test
	public void cashLimitAndShortSellRefused() {
		app.launchApp();
		app.follow();
		app.tapText("Second Capital");
		assertTrue(app.describe(), app.follow() instanceof LoginActivity);
		app.submitLogin("sgtrader", "sgd123");
		app.openOrderPad("alpha");
		select(R.id.spinnerPayment, "CUT");
		select(R.id.spinnerCurrency, "SGD");
		app.type(R.id.priceField, "9.50");
		app.type(R.id.quantityField, "100000");
		app.tap(R.id.buyButton);
		assertTrue(app.describe(), app.waitForDialog("Insufficient Limit").contains("Your trading limit is insufficient"));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

		select(R.id.spinnerPayment, "Cash");
		app.type(R.id.quantityField, "100");
		assertTrue(app.describe(), app.view(R.id.shortSellCheckBox).getVisibility() == View.VISIBLE);
		app.tap(R.id.shortSellCheckBox);
		app.tap(R.id.buyButton);
		assertTrue(app.describe(), app.waitForDialog("not allowed").contains("Buy Action not allowed for IDSS."));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		app.stopSession();
	}

	/** Picks the item of the spinner (as a tap on it in its list does) and waits for the progress dialog it starts to close. */
	private void select(int spinner, String item) {
		Spinner list = (Spinner) app.view(spinner);
		for (int i = 0; i < list.getCount(); i++) {
			if (item.equals(list.getItemAtPosition(i))) {
				list.setSelection(i);
			}
		}
		assertTrue(item + ": " + app.describe(), app.waitFor(() -> item.equals(list.getSelectedItem())
				&& (app.dialog() == null || !app.dialog().contains("…"))));
	}
}
