/*
 * Logs in as demo and opens the portfolio, client balance and margin alert screens from the menu,
 * then checks the figures they show against what the stub servers hold. Several tests go through
 * the shared account picker, which returns the picked account to the screen that opened it.
 * Assertions poll the screen through waitFor because the data arrives from servers after the
 * screen opens. Derived amounts, such as the derivative P/L and the realised gain, are recomputed
 * in the test from the figures shown and compared with the app's own text.
 */
package com.valrotia.android.stock.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.valrotia.android.stock.activity.ClientBalanceReportActivity;
import com.valrotia.android.stock.activity.DerivativeDetailActivity;
import com.valrotia.android.stock.activity.MarginAlertActivity;
import com.valrotia.android.stock.activity.PortfolioActivity;
import com.valrotia.android.stock.activity.PortfolioDisclaimerActivity;
import com.valrotia.android.stock.activity.SelectAccountActivity;
import com.valrotia.android.stock.app.AppDriver;
import com.valrotia.iTradeCIMB.stock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The portfolio and account jobs from the app's start: login as demo (accounts A1001 on KL, D2001 on MY), then the menu's
 * portfolio, client reports and margin alert screens, and the account picker they share.
 */
@RunWith(RobolectricTestRunner.class)
public class PortfolioAccountsJobsTest {

	/**
	 * Driver for the running test; set by login().
	 */
	private AppDriver app;

	private void login() throws Exception {
		app = new AppDriver();
		app.login("demo", "demo123");
	}

	/**
	 * Reads a TextView on the current screen by id; a view of another type fails the cast.
	 */
	private String text(int id) {
		return ((TextView) app.view(id)).getText().toString();
	}

	/**
	 * Polls until the view's text contains the part and returns whether that happened before
	 * waitFor gave up.
	 */
	private boolean shows(int id, String part) {
		return app.waitFor(() -> text(id).contains(part));
	}

	/**
	 * The menu's Portfolio opens the disclaimer; Agree opens the account's portfolio with its trading
	 * limit and the holdings of the trading server (1001.KL, 1003.KL), each with its market value at the quote
	 * server's price and its unrealised gain/loss %; a tapped holding expands, and its market value opens the
	 * portfolio detail of that stock.
	 */
	@Test
	public void portfolioAfterDisclaimer() throws Exception {
		login();
		assertTrue(app.menu("Portfolio") instanceof PortfolioDisclaimerActivity);
		app.tap(R.id.btnAgreeDisclaimer);
		assertTrue(app.follow() instanceof PortfolioActivity);
		// The account label gives code and account on one line, with the trading limit on the
		// next.
		assertTrue(app.describe(), shows(R.id.accountNoLabel, "001 - A1001\n(Limit: MYR "));
		// Each holding must be followed by a market value with two decimals and a signed
		// percentage, with 1001.KL listed before 1003.KL.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().matches(
				"(?s).*\\| 1001\\.KL \\| [0-9,]+\\.[0-9]{2} \\| [+-][0-9.]+% \\| 1003\\.KL \\| [0-9,]+\\.[0-9]{2} \\| [+-][0-9.]+% \\|.*")));

		// tap the holding: its row expands; tap its market value: the order-style detail opens
		android.view.View name = AppDriver.findByText(app.current.getWindow().getDecorView(), "1001.KL").get(0);
		// Walks up the parents from the symbol label to its TableRow, so later lookups stay inside
		// that holding's row.
		android.view.View row = name;
		while (!(row instanceof android.widget.TableRow))
			row = (android.view.View) row.getParent();
		app.tap(name);
		// Expanding the row adds its Quantity field.
		assertTrue(AppDriver.texts(row).toString(), AppDriver.texts(row).contains("Quantity"));
		// The market value is the row's priceLabel.
		app.tap(row.findViewById(R.id.priceLabel));
		assertTrue(app.follow() instanceof com.valrotia.android.stock.activity.OrderDetailActivity);
		assertTrue(app.describe(), app.describe().contains("| ALPHABANK |"));
	}

	/**
	 * The portfolio's account picker switches to D2001 (MY, the LMS's derivatives exchange): the derivative
	 * pages show the position FKLI1.MY (2 contracts bought at 1,575) at the quote server's last price; the
	 * expanded row shows the unrealised P/L the app computes ((last - 1,575) x 2 x 50), and the net position
	 * opens the position detail with that P/L on the overnight row; the picker then switches back to A1001.
	 */
	@Test
	public void derivativePositionDetail() throws Exception {
		login();
		app.menu("Portfolio");
		app.tap(R.id.btnAgreeDisclaimer);
		Activity portfolio = app.follow();
		app.tap(R.id.detailViewImage);
		assertTrue(app.follow() instanceof SelectAccountActivity);
		// Four rows: two exchange headers, each followed by its account.
		assertTrue(app.waitFor(() -> rows().size() == 4));
		// Item positions count only accounts: 1 is D2001, as the client balance test also shows.
		app.tapItem((ListView) app.view(R.id.accountList), 1);
		// Makes the portfolio current again once the picker closes.
		app.returnTo(portfolio);
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("| FKLI1.MY | 2 |")));
		app.tap(R.id.rightLayout);
		// Tapping the symbol expands the position's row.
		app.tap(app.view(R.id.labelSymbol));
		// Commas are removed before parsing, because the price is shown with grouping.
		double last = Double.parseDouble(text(R.id.buttonLastDone).replace(",", ""));
		// Worked example: a last price of 1,580 gives (1,580 − 1,575) × 2 × 50 = 500, shown as
		// "500.00"; a last of 1,570 gives "-500.00".
		String pl = String.format("%,.2f", (last - 1575) * 2 * 50);
		assertEquals(app.describe(), pl, text(R.id.valueUnrealisedPL));

		app.tap(R.id.labelNettPosition);
		assertTrue(app.follow() instanceof DerivativeDetailActivity);
		// The overnight row shows price, contracts and P/L, followed by the Total row with the
		// same P/L.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("| 1,575.00 | 2 | " + pl + " | Total | 2 | 0 | " + pl)));

		// back on the portfolio, the picker switches to A1001 again: the equity pages return
		app.pressBack();
		// pressBack closes the detail screen, and returnTo makes the portfolio current for the
		// next tap.
		app.returnTo(portfolio);
		app.tap(R.id.detailViewImage);
		app.follow();
		assertTrue(app.waitFor(() -> rows().size() == 4));
		app.tapItem((ListView) app.view(R.id.accountList), 0);
		app.returnTo(portfolio);
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("| 1001.KL |")));
		// Ends the session this test opened.
		app.stopSession();
	}

	/**
	 * Sort and filter: the Gain/Loss header orders the holdings by the G/L the app computed (1003.KL bought
	 * at 12.80 is far below its quote, 1001.KL above): ascending, then descending on the second tap; the
	 * exchange filter MY (derivatives) hides the KL holdings, KL shows them again.
	 */
	@Test
	public void sortByGainLossAndFilter() throws Exception {
		login();
		app.menu("Portfolio");
		app.tap(R.id.btnAgreeDisclaimer);
		app.follow();
		// By default 1001.KL comes first.
		assertTrue(app.describe(), app.waitFor(() -> before("1001.KL", "1003.KL")));
		app.tap(R.id.portfolioGLLayout);
		// The first tap sorts ascending, which puts 1003.KL, the lower gain/loss, first.
		assertTrue(app.describe(), app.waitFor(() -> before("1003.KL", "1001.KL")));
		app.tap(R.id.portfolioGLLayout);
		// The second tap reverses the order.
		assertTrue(app.describe(), app.waitFor(() -> before("1001.KL", "1003.KL")));
		pickExchange("Malaysia");
		// The MY filter names the derivatives exchange and leaves no KL holding on screen.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("M'sia Derivatives (MY)") && !app.describe().contains("1001.KL")));
		pickExchange("Bursa Malaysia");
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("M'sia Equities (KL)") && before("1001.KL", "1003.KL")));
		app.stopSession();
	}

	/**
	 * Opens the exchange pop-up and taps the first view whose text matches the name; get(0) fails
	 * if there is none.
	 */
	private void pickExchange(String name) {
		app.tap(R.id.btnExchangeType);
		android.view.View row = AppDriver.findByText(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView(), name).get(0);
		app.tap(row);
	}

	/**
	 * Realised: a sell of 500 ALPHABANK at 5.00 on the order pad fills at the quote; the portfolio's realised
	 * tab lists 1001.KL with the realised P/L the server computed against the average cost 9.10 (the sale's
	 * proceeds, the rise of the net cash from 20,000, less 500 x 9.10) and its fraction of the proceeds.
	 */
	@Test
	public void realisedAfterSell() throws Exception {
		login();
		// "alpha" opens the order pad for 1001.KL, the stock the fill message names.
		Activity pad = app.openOrderPad("alpha");
		app.type(R.id.priceField, "5.00");
		app.type(R.id.quantityField, "500");
		app.tap(R.id.sellButton);
		// The sell opens a confirmation screen, whose submit button sends the order.
		app.follow();
		app.tap(R.id.submitButton);
		// The fill dialog shows on the order pad, so current is moved back to it.
		app.returnTo(pad);
		// Polls every shown dialog until one is visible and contains the fill text.
		assertTrue(app.waitFor(() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
				&& AppDriver.texts(d.getWindow().getDecorView()).toString().contains("filled: SELL 500 1001.KL"))));
		// Taps OK on the fill dialog so it does not cover the menu.
		app.tap(((android.app.AlertDialog) AppDriver.asked("filled: SELL 500 1001.KL", 0)).getButton(android.content.DialogInterface.BUTTON_POSITIVE));

		app.menu("Portfolio");
		app.tap(R.id.btnAgreeDisclaimer);
		app.follow();
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("1003.KL")));
		app.tap(R.id.rightLayout);
		// Group 1 captures the net cash shown; group 2 captures the 1001.KL realised row's P/L and
		// percentage.
		java.util.regex.Pattern realised = java.util.regex.Pattern.compile("(?s).*Net Cash: MYR ([0-9,.]+)\\).*Gain/Loss \\| Gain/Loss % \\| 1001\\.KL \\| ([0-9,.]+ \\| [+-][0-9.]+%).*");
		assertTrue(app.describe(), app.waitFor(() -> realised.matcher(app.describe()).matches()));
		java.util.regex.Matcher shown = realised.matcher(app.describe());
		// matches() must run before group() on this new matcher; the matcher used inside waitFor
		// is a separate one.
		shown.matches();
		// Worked example: a net cash of 25,000.00 gives proceeds of 5,000 and a P/L of 5,000 −
		// 4,550 = 450.
		double proceeds = Double.parseDouble(shown.group(1).replace(",", "")) - 20000, pl = proceeds - 500 * 9.10;
		// Continuing the example, the expected text is "450.00 | +9.00%", since 100 × 450 / 5,000
		// = 9; the plus sign is literal, so this expects a gain.
		assertEquals(String.format("%,.2f | +%.2f%%", pl, 100 * pl / proceeds), shown.group(2));
		app.stopSession();
	}

	/**
	 * Compares first occurrences in the screen text; true only when both appear and the first
	 * comes earlier.
	 */
	private boolean before(String first, String second) {
		String shown = app.describe();
		return shown.contains(second) && shown.indexOf(first) >= 0 && shown.indexOf(first) < shown.indexOf(second);
	}

	/**
	 * Client balance of the current account; the picker lists both accounts, filters by name
	 * (the exchange), shows all again, and the picked account carries back to the report.
	 */
	@Test
	public void clientBalanceAndAccountChoice() throws Exception {
		login();
		Activity reports = app.menu("Client Reports");
		assertTrue(reports instanceof ClientBalanceReportActivity);
		assertTrue(app.describe(), shows(R.id.accountNoLabel, "001 - A1001"));
		// Digits and commas only, with no decimal part.
		assertTrue(app.describe(), app.waitFor(() -> text(R.id.tv_net_balance).matches("[0-9,]+")));
		assertTrue(app.describe(), text(R.id.tv_remaining_limit).matches("[0-9,]+"));

		app.tap(R.id.btn_account_selection);
		assertTrue(app.follow() instanceof SelectAccountActivity);
		// rows() includes the exchange headers, in list order.
		assertTrue(app.describe(), app.waitFor(() -> rows().toString().equals("[KL, 001 - A1001, MY, 001 - D2001]")));
		// Typing into the search field narrows the list by name.
		app.type(R.id.searchField, "MY");
		assertTrue(rows().toString(), app.waitFor(() -> rows().toString().equals("[MY, 001 - D2001]")));
		app.tap(R.id.showAllButton);
		assertTrue(rows().toString(), app.waitFor(() -> rows().size() == 4));
		// Position 1 picks D2001, which is then checked on the report.
		app.tapItem((ListView) app.view(R.id.accountList), 1);
		app.returnTo(reports);
		assertTrue(app.describe(), shows(R.id.accountNoLabel, "001 - D2001"));
	}

	/** The margin alert shows the dealer and ratios the server computed. */
	@Test
	public void marginAlert() throws Exception {
		login();
		assertTrue(app.menu("Margin Alert") instanceof MarginAlertActivity);
		// The salesperson label is polled, because it is filled from the server.
		assertTrue(app.describe(), shows(R.id.tv_sales_person_id, "Dealer"));
		assertTrue(app.describe(), text(R.id.tv_margin_ratio).matches("[0-9.]+"));
	}

	/**
	 * Texts of every view in the account list, headers included.
	 */
	private java.util.List<String> rows() {
		return AppDriver.texts(app.view(R.id.accountList));
	}
}
