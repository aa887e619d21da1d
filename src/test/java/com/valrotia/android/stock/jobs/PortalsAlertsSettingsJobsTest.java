/*
 * Drives the app end to end under Robolectric: each test logs in through an AppDriver, reaches a
 * screen from the menu or the settings list, and checks what that screen loads or saves. Portal
 * tests wait for the screen's WebView to record a loaded URL, check its query string and
 * signature, and fetch the page from the local stub servers. Settings tests tap rows found by
 * their text and pause finished screens so they persist their choices. They then read
 * SharedPreferences or reopen the screen to check those choices. The driver's current activity is
 * state that every helper reads, so tests reset it to the settings screen before tapping its rows
 * again.
 */
package com.valrotia.android.stock.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.activity.AccountStatementActivity;
import com.valrotia.android.stock.activity.CgsCimbBondsActivity;
import com.valrotia.android.stock.activity.CgsCimbEWealthActivity;
import com.valrotia.android.stock.activity.ExchangeRateActivity;
import com.valrotia.android.stock.activity.ShowInfoActivity;
import com.valrotia.android.stock.activity.SplashScreenActivity;
import com.valrotia.android.stock.activity.StockAlertActivity;
import com.valrotia.android.stock.activity.TradePreferenceActivity;
import com.valrotia.android.stock.activity.ViewPreferenceActivity;
import com.valrotia.android.stock.activity.WatchlistActivity;
import com.valrotia.android.stock.activity.WidgetDialogActivity;
import com.valrotia.android.stock.app.AppDriver;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Web portals, exchange rates, stock alerts, push notifications, settings and
 * preferences, each from the app's start through its menu and screens, against the stub servers.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalsAlertsSettingsJobsTest {
	/**
	 * Null until login creates it, which is why the teardown checks it before stopping the
	 * session.
	 */
	private AppDriver app;

	/**
	 * Runs after each test, including a failed one, so a logged-in session does not carry into the
	 * next test.
	 */
	@After
	public void stopSession() {
		if (app != null) {
			app.stopSession();
		}
	}

	/**
	 * Builds a fresh driver for every login and returns the screen the app shows once the demo
	 * credentials are accepted.
	 */
	private Activity login() throws Exception {
		app = new AppDriver();
		return app.login("demo", "demo123");
	}

	/** Waits for the screen's web view to load a page; returns its URL. */
	private String loadedUrl(int webViewId) {
		WebView web = (WebView) app.view(webViewId);
		// Polls until the shadow records a URL. The assert repeats the check so that a timeout
		// fails with the driver's description of the screen rather than with a null further on.
		app.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertNotNull("no page loaded: " + app.describe(), shadowOf(web).getLastLoadedUrl());
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Fetches the page as the web view would show it. */
	private static String fetch(String url) throws Exception {
		// The stream is closed by try-with-resources, and the whole body is read before being
		// decoded as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String md5(String s) throws Exception {
		// Signum 1 makes BigInteger treat the digest as positive, and %032x pads to 32 hex digits.
		// For example, a digest starting with byte 0x0a prints as "0a…" rather than losing the
		// leading zero.
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, d));
	}

	/** The current screen has finished: Android pauses it (the screens save their settings then). */
	private void pauseFinished() {
		// The screen must already be finishing. onPause is then called by hand so the screen's
		// save step runs before the test reads preferences or reopens it, and idle runs any work
		// that step posted.
		assertTrue(app.current.isFinishing());
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.current);
		app.idle();
	}

	/** Leaves the trade preferences by Back and opens them again from the settings list. */
	private void reopenTradePreferences(Activity settings) {
		// Back finishes the preferences screen and the pause makes it save. current is reset
		// because the driver still points at the finished screen, and follow moves to the newly
		// started one.
		app.pressBack();
		pauseFinished();
		app.current = settings;
		tapRow("Trade Preferences");
		app.follow();
	}

	/** Taps the list row showing this text (settings lists). */
	private void tapRow(String text) {
		// Searches the whole window from the decor view, so rows inside nested layouts or lists
		// are found.
		View v = find(app.current.getWindow().getDecorView(), text);
		assertNotNull("no row \"" + text + "\" on " + app.describe(), v);
		app.tap(v);
	}

	/**
	 * Depth-first over children in index order, returning the first TextView whose trimmed text
	 * equals the target exactly. For example, " Refresh Rate " matches "Refresh Rate" but "Refresh
	 * Rates" does not; null means no match anywhere.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Checks a signed portal URL: token from the trading server, md5(token + timestamp + salt). */
	private void assertSignedPortal(String url, String base, String salt) throws Exception {
		Uri uri = Uri.parse(url);
		// Requiring base followed directly by "?code=" means the token must be the first query
		// parameter.
		assertTrue(url, url.startsWith(base + "?code="));
		String token = uri.getQueryParameter("code");
		assertTrue(url, token != null && token.length() > 0);
		// The hash input is token, then timestamp, then salt, in that order: token "abc" with
		// timestamp "100" hashes "abc100" followed by the salt. The fetch then checks that the
		// stub page echoes the same token back.
		assertEquals(md5(token + uri.getQueryParameter("timestamp") + salt), uri.getQueryParameter("signature"));
		assertTrue(fetch(url).contains(token));
	}

	@Test
	public void accountStatementPageOpensWithTheServersToken() throws Exception {
		login();
		// menu returns the activity it opened, so the type check proves which screen the menu item
		// leads to.
		assertTrue(app.menu("Account Statement") instanceof AccountStatementActivity);
		assertSignedPortal(loadedUrl(R.id.wv_acc_mgmt), "http://127.0.0.1:18088/page/account-statement", "SIGNATURE_SECRET");
	}

	@Test
	public void bondsAndWealthPortalsOpen() throws Exception {
		login();
		assertTrue(app.menu("Bonds") instanceof CgsCimbBondsActivity);
		assertSignedPortal(loadedUrl(R.id.wv_bonds), "http://127.0.0.1:18088/page/bonds", "SIGNATURE_SALT_PLACEHOLDER");
		// Unlike the signed portals, this page is expected at an exact URL with no token.
		assertTrue(app.menu("eWealth") instanceof CgsCimbEWealthActivity);
		String url = loadedUrl(R.id.wv_ewealth);
		assertEquals("http://127.0.0.1:18088/page/ewealth", url);
		assertTrue(fetch(url).contains("ewealth"));
	}

	@Test
	public void exchangeRatesPageOpensInTheUsersLanguage() throws Exception {
		login();
		// The menu label comes from the broker options' English text, so the test follows whatever
		// label the configuration supplies.
		String label = BrokerConfig.tradeOptions.getCurrencyRateLabel(java.util.Locale.ENGLISH);
		assertTrue(app.menu(label) instanceof ExchangeRateActivity);
		String url = loadedUrl(R.id.wv_exchg_rate);
		// The exact match pins both the language and colour parameters the screen appends.
		assertEquals("http://127.0.0.1:18088/page/exchange-rate?lang=en&color=w", url);
		assertTrue(fetch(url).contains("color"));
	}

	@Test
	public void stockAlertPageOpensWithTheAccountToken() throws Exception {
		login();
		app.menu("Stock Alert");
		// The disclaimer screen comes first; only agreeing starts the alert screen.
		assertTrue(app.describe(), app.describe().contains(BrokerConfig.tradeOptions.getStkAlertDisclaimer()));
		app.tap(R.id.btnAgreeStkAlertDisclaimer);
		assertTrue(app.follow() instanceof StockAlertActivity);
		String url = loadedUrl(R.id.web_views);
		// The jwt value varies per session, so only the fixed prefix and suffix are compared.
		assertTrue(url, url.startsWith("http://127.0.0.1:18084/alert?jwt=") && url.endsWith("&bh=DEMO&appId=MA"));
		// the push server opens the token and shows the account it names
		assertTrue(fetch(url).contains("DEMO01"));
	}

	@Test
	public void pushNotificationsEnableDisableAndPushedMessage() throws Exception {
		// the code registers for push only in a single-broker app: the bundled plist, no config server
		String configUrl = BrokerConfig.settingServerUrl;
		// Restored in finally so later tests see the original URL even if login throws.
		BrokerConfig.settingServerUrl = "http://127.0.0.1:9/plist/";
		try {
			login();
		} finally {
			BrokerConfig.settingServerUrl = configUrl;
		}
		app.menu("Settings");
		// The push row starts a separate screen, which follow moves the driver onto.
		app.tap(R.id.ll_row_push_notification);
		app.follow();
		android.widget.ToggleButton toggle = (android.widget.ToggleButton) app.view(R.id.toggle_notification);
		// Cancel puts the toggle back without asking again or registering
		app.tap(R.id.toggle_notification);
		// The first tap asks for confirmation, and the negative button declines it.
		app.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(!toggle.isChecked() && app.dialog() == null);
		app.tap(R.id.toggle_notification);
		assertTrue(app.dialog(), app.dialog().contains(app.current.getString(R.string.settings_push_noti_alert_msg)));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		// waitForDialog lets the registration reply arrive before the message is checked; success
		// is recorded in the GCM_INFO preferences.
		assertTrue(app.waitForDialog("Stock alerts enabled."), app.dialog().contains("Stock alerts enabled."));
		assertTrue(app.current.getSharedPreferences("GCM_INFO", Context.MODE_PRIVATE).getBoolean("HAS_DEVICE_REGISTERED", false));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		// the user leaves the app and comes back: the toggle stays on, and no dialog asks to disable
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.current);
		// A pause and resume pair simulates leaving and returning; the toggle must keep its state
		// without raising the disable prompt.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.current);
		assertTrue(app.describe(), app.waitFor(() -> toggle.isChecked() && app.dialog() == null));

		app.tap(R.id.toggle_notification);
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.waitForDialog("Stock alerts deactivated."), app.dialog().contains("Stock alerts deactivated."));
		assertTrue(!app.current.getSharedPreferences("GCM_INFO", Context.MODE_PRIVATE).getBoolean("HAS_DEVICE_REGISTERED", false));

		// a pushed message shows in the dialog screen; "Open App" reopens the app at its start
		app.launch(WidgetDialogActivity.class, new Intent(RuntimeEnvironment.getApplication(), WidgetDialogActivity.class)
				.putExtra("title", "Order 1001.KL").putExtra("message", "was rejected"));
		// The title and message extras are shown joined by a space.
		assertTrue(app.dialog(), app.dialog().contains("Order 1001.KL was rejected"));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Tapping the positive button starts the splash screen, which the shadow reports as the
		// next started activity.
		assertEquals(SplashScreenActivity.class.getName(), shadowOf(app.current).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsHubOpensItsScreensAndKeepsTheRefreshRate() throws Exception {
		login();
		Activity settings = app.menu("Settings");
		tapRow("Refresh Rate");
		// Choosing "30 seconds" stores 30 under REFRESH_RATE; the 5 is only the read default if
		// nothing was saved.
		app.tapDialogItem("30 seconds");
		assertEquals(30, settings.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).getInt("REFRESH_RATE", 5));
		tapRow("Refresh Rate");
		// Reopening the dialog shows position 2 checked, so "30 seconds" is the third choice and
		// the saved value maps back to it.
		assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
		ShadowDialog.getLatestDialog().dismiss();
		tapRow("Trade Preferences");
		assertTrue(app.follow() instanceof TradePreferenceActivity);
		// Each follow moves current onto the child screen, so it is pointed back at the settings
		// list before the next row tap.
		app.current = settings;
		tapRow("View Preferences");
		assertTrue(app.follow() instanceof ViewPreferenceActivity);
		app.current = settings;
		tapRow("Subscription Status");
		assertTrue(app.follow() instanceof ShowInfoActivity);
	}

	@Test
	public void tradePreferencesAreKept() throws Exception {
		login();
		Activity settings = app.menu("Settings");
		tapRow("Trade Preferences");
		app.follow();
		app.tap(R.id.rbCustomTradeQty);
		app.type(R.id.etCustomTradeQty, "500");
		app.tap(R.id.tbAutoFillTradePrice);
		reopenTradePreferences(settings);
		// The typed quantity, the custom-quantity radio and the auto-fill switch must all survive
		// leaving and reopening the screen.
		assertEquals("500", ((TextView) app.view(R.id.etCustomTradeQty)).getText().toString());
		assertTrue(((android.widget.RadioButton) app.view(R.id.rbCustomTradeQty)).isChecked());
		assertTrue(app.describe(), app.describe().contains("Auto-fill price off"));

		// a quantity longer than an int takes its first 9 digits; a cleared quantity keeps the last one,
		// and the price choice made with it is saved
		app.type(R.id.etCustomTradeQty, "12345678901");
		// "12345678901" has 11 digits and exceeds the int maximum 2147483647. Clearing the field
		// afterwards keeps the last stored value, "123456789", rather than saving an empty one.
		app.type(R.id.etCustomTradeQty, "");
		app.tap(R.id.tbAutoFillTradePrice);
		reopenTradePreferences(settings);
		assertEquals("123456789", ((TextView) app.view(R.id.etCustomTradeQty)).getText().toString());
		assertTrue(app.describe(), app.describe().contains("Auto-fill price on"));
	}

	@Test
	public void viewPreferencesQuantityUnitMenuAndHomeScreen() throws Exception {
		login();
		Activity settings = app.menu("Settings");
		tapRow("View Preferences");
		app.follow();
		app.tap(R.id.rbViewQtyInLot);
		assertTrue(app.describe(), app.describe().contains("Show quantities in lots"));
		app.tap(R.id.rbViewMenuInVertical);
		// Choosing the vertical menu finishes the screen itself, so the test pauses it and follows
		// the restarted copy.
		pauseFinished();
		assertTrue(app.follow() instanceof ViewPreferenceActivity); // the screen restarts with the vertical menu
		assertTrue(app.describe(), app.describe().contains(app.current.getString(R.string.view_menu_in_vertical)));
		app.tap(R.id.rbChooseMenuWatchlist);
		app.follow();
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("My Watchlist")));
		app.tapText("My Watchlist");
		// Picking the watchlist as the home screen saves its id, here "1", under WATCHLIST_FAV_ID.
		assertEquals("1", settings.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).getString("WATCHLIST_FAV_ID", ""));
		// a stock's depth quantities and the order pad's quantity now count lots of its board lot (100)
		app.current = settings;
		app.openStock("alpha");
		// The pattern checks a depth row shown in lots alongside a lot size of 100. It waits until
		// the trade button is visible as well, since the stock screen fills in asynchronously.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().matches("(?s).*\\| 1 \\| 15 \\| [0-9.]+ \\| [0-9.]+ \\| 16 \\|.*Lot Size \\| 100 \\|.*")
				&& app.view(R.id.tradeButton).getVisibility() == View.VISIBLE));
		app.tap(R.id.tradeButton);
		app.follow();
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("(x100)")));

		// log out and in again: the home screen is the watchlist and quantities are in lots
		while (shadowOf(app.current).getNextStartedActivity() != null) {
		}
		((CustomWindow) settings).logout(settings);
		// Logging out starts the login screen, which follow picks up before the login form is
		// submitted again.
		app.follow();
		assertTrue(app.describe(), app.submitLogin("demo", "demo123") instanceof WatchlistActivity);
		// The quantity-unit choice made earlier is still the value 1 after logging in again.
		assertEquals(1, BrokerConfig.tradeOptions.getDefaultViewQtyUnit());
	}

	@Test
	public void subscriptionServicesAndStatusPagesOpen() throws Exception {
		login();
		app.menu("Settings");
		tapRow("Subscription Services");
		assertTrue(app.follow() instanceof ShowInfoActivity);
		String url = loadedUrl(R.id.webSubscriptionService);
		// The username travels as identifier; the sponsor value is not fixed, so only the prefix
		// is compared.
		assertTrue(url, url.startsWith("http://127.0.0.1:18083/subscription/services?identifier=demo&sponsor="));
		assertTrue(fetch(url).contains("/subscription/services"));
	}
}
