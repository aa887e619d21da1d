/*
 * Drives the app through AppDriver from a cold start against local stub servers and checks the
 * access jobs: fetching the configuration, choosing a broker, logging in and its errors, switching
 * language, the login-page links, logging out and the three ways a session ends. Each test creates
 * its own driver in the shared field, and the @After hook stops that driver's session so the next
 * test starts logged out. Several tests query the trading stub directly through atp() to confirm
 * what the server recorded. They use the session handle the app saved under ATP_USER_PARAM in the
 * APP_DATA preferences.
 */
package com.valrotia.android.stock.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.activity.AnnouncementActivity;
import com.valrotia.android.stock.activity.ExchangeRateActivity;
import com.valrotia.android.stock.activity.LoginActivity;
import com.valrotia.android.stock.activity.QuoteActivity;
import com.valrotia.android.stock.activity.SelectBrokerHouseActivity;
import com.valrotia.android.stock.activity.SettingsActivity;
import com.valrotia.android.stock.app.AppDriver;
import com.valrotia.iTradeCIMB.stock.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Start and configuration, broker choice, login, language, login-page
 * extras, logout and session end — each run from the app's start against the stub servers.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessJobsTest {
	/**
	 * The package id also serves as the app-level configuration id: it names the cached plist file
	 * and the APP_DATA preference key that holds that plist's version.
	 */
	private static final String APP = "com.valrotia.iTradeCIMB.stock";

	private AppDriver app;

	/**
	 * Runs after every test, whether it passed or failed, so a logged-in session never carries
	 * over into the next test.
	 */
	@After
	public void stopSession() {
		if (app != null) {
			app.stopSession();
		}
	}

	/**
	 * The path under the app's files directory where the plist for an id is cached; for example,
	 * id "com.valrotia.broker.second" gives plist/config_com.valrotia.broker.second.plist.
	 */
	private static File storedPlist(String id) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "plist/config_" + id + ".plist");
	}

	/** The app-level plist comes from the config server (version 2, two brokers) and the broker list opens. */
	@Test
	public void startFetchesConfigAndOpensBrokerList() throws Exception {
		app = new AppDriver();
		app.launchApp();
		// The broker list is the screen the splash opens once the app-level plist has loaded;
		// follow() moves to it.
		assertTrue(app.follow() instanceof SelectBrokerHouseActivity);
		// The cached file must contain the BrokerList key, which shows that the server's plist was
		// written to disk and not only parsed.
		assertTrue(new String(Files.readAllBytes(storedPlist(APP).toPath()), "UTF-8").contains("<key>BrokerList</key>"));
		assertTrue(app.describe(), app.describe().contains("Demo Securities | Second Capital"));
	}

	/** A stored plist whose MinVersion (2.10.0) is above the app's version 2.2.0 (server: not modified) → the update dialog. */
	@Test
	public void outdatedAppShowsUpdateDialog() throws Exception {
		app = new AppDriver();
		// The cached file written here and the version "2" saved in preferences together make the
		// app treat its cache as current, so the cached MinVersion is the one that gets compared.
		File stored = storedPlist(APP);
		stored.getParentFile().mkdirs();
		Files.write(stored.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
				+ "<key>Version</key><string>2</string><key>MinVersion</key><string>2.10.0</string></dict></plist>").getBytes("UTF-8"));
		// commit() writes synchronously, so the version is on disk before launchApp reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).edit().putString(APP, "2").commit();
		app.launchApp();
		String dialog = app.waitForDialog(app.current.getString(R.string.splash_version_outdate_msg));
		assertTrue(dialog, dialog.contains(app.current.getString(R.string.splash_version_outdate_msg)));
	}

	/** Config server unreachable → the bundled plist (one broker) → straight to login. */
	@Test
	public void serverDownUsesBundledPlist() throws Exception {
		app = new AppDriver();
		// settingServerUrl is a static field shared by every test; the finally block restores it
		// so later tests still reach the config stub, even if the assertion fails.
		String url = BrokerConfig.settingServerUrl;
		// Nothing answers at this local address, so the fetch fails and the app falls back to the
		// plist bundled with it.
		BrokerConfig.settingServerUrl = "http://127.0.0.1:9/plist/";
		try {
			app.launchApp();
			assertTrue(app.describe(), app.follow() instanceof LoginActivity);
		} finally {
			BrokerConfig.settingServerUrl = url;
		}
	}

	/** No network and no stored or bundled plist of the chosen broker → ERROR_1044. */
	@Test
	public void noPlistShowsError1044() throws Exception {
		app = new AppDriver();
		app.launchApp();
		// The network is removed only after the broker list is showing, so the app-level plist
		// loads normally and only the chosen broker's fetch fails.
		app.follow();
		ConnectivityManager cm = (ConnectivityManager) app.current.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		app.tapText("Second Capital");
		String dialog = app.waitForDialog("ERROR_1044");
		assertTrue(dialog, dialog.contains("ERROR_1044-Failed to get configuration file"));
	}

	/** The search field filters the broker list; a tap fetches that broker's plist and its login works. */
	@Test
	public void chooseBrokerAndLogIn() throws Exception {
		app = new AppDriver();
		app.launchApp();
		app.follow();
		// The keyword must keep one broker and drop the other; idle() lets the filter run before
		// the screen text is read.
		app.type(R.id.txtSearchKeyword, "capital");
		app.idle();
		assertTrue(app.describe(), app.describe().contains("Second Capital") && !app.describe().contains("Demo Securities"));
		app.tapText("Second Capital");
		assertTrue(app.describe(), app.follow() instanceof LoginActivity);
		// The chosen broker's plist is cached under the broker's own id, separate from the
		// app-level one.
		assertTrue(storedPlist("com.valrotia.broker.second").exists());
		Activity home = app.submitLogin("demo", "demo123");
		assertTrue(app.describe(), home instanceof QuoteActivity);
		assertTrue(app.describe(), app.describe().contains("Second Capital Trader"));
	}

	/** demo/demo123 → handshake, login, exchanges, accounts, quote session → the home screen with the stub's quotes. */
	@Test
	public void logIn() throws Exception {
		app = new AppDriver();
		Activity home = app.login("demo", "demo123");
		assertTrue(app.describe(), home instanceof QuoteActivity);
		// The login saves the user ID under USER_NAME in APP_DATA, where it can be read back
		// without the screen.
		assertEquals("demo", RuntimeEnvironment.getApplication().getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).getString("USER_NAME", null));
		assertTrue(app.describe(), app.describe().contains("Demo Stock Trader"));
		// the trading accounts the ATP stub lists for demo, and the quote server's session
		assertTrue(((com.valrotia.android.stock.StockApplication) home.getApplication()).getStockList().size() > 0);
		// A session state with a code shows that the quote-server session, the last step of login,
		// was opened.
		assertTrue(BrokerConfig.sessionState != null && BrokerConfig.sessionState.getCode() != null);
	}

	/** Login checks: blank user ID, blank password, wrong password, unknown user, locked user. */
	@Test
	public void loginErrors() throws Exception {
		app = new AppDriver();
		app.start();
		// Each row holds a user ID, a password and a text the resulting dialog must contain,
		// either a blank-field message or an error code.
		String[][] cases = {
				{ "", "x", "Username must not be blank." },
				{ "trader2", "", "Password must not be blank." },
				{ "trader2", "wrong1", "1109" },
				{ "nosuchuser", "x", "1101" },
				{ "lockeduser", "x", "1102" } };
		// Every round dismisses its dialog with the positive button, so the next round types into
		// the login form and the screen stays on login throughout.
		for (String[] c : cases) {
			app.type(R.id.nameField, c[0]);
			app.type(R.id.passwordField, c[1]);
			app.tap(R.id.loginButton);
			String dialog = app.waitForDialog(c[2]);
			assertTrue(c[0] + ": " + dialog, dialog.contains(c[2]));
			app.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		}
		assertTrue(app.current instanceof LoginActivity);
	}

	/** Chinese chosen in Settings reaches its rows, the home screen behind, the menu, the exchange-rate page and, on the next start, the login page; English again there. */
	@Test
	public void changeLanguage() throws Exception {
		app = new AppDriver();
		Activity home = app.login("demo", "demo123");
		assertTrue(app.menu("Settings") instanceof SettingsActivity);
		app.tap(R.id.rl_row_languages);
		// Once the language is chosen, resumed() lets Settings redraw before its rows are read in
		// Chinese.
		app.tapDialogItem("简体中文");
		app.resumed();
		assertTrue(app.describe(), AppDriver.texts(app.current.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("设置", "更改密码", "更改您的登录密码", "刷新频率", "关于")));
		app.pressBack();
		// The home screen recreates itself when told of the change, so it must be returned to
		// before its texts are read.
		app.returnTo(home); // the home screen behind was told and recreated itself
		assertTrue(app.describe(), AppDriver.texts(app.current.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("活跃", "上涨", "价格仅供参考。")));
		assertTrue(app.menu("货币汇率") instanceof ExchangeRateActivity);
		// The exchange-rate URL carries lang=cn from the chosen language, along with color=w.
		assertEquals("http://127.0.0.1:18088/page/exchange-rate?lang=cn&color=w", shadowOf((WebView) app.view(R.id.wv_exchg_rate)).getLastLoadedUrl());
		// Reopening the app while the session is alive lands on the home screen rather than login,
		// so Back there asks to log out, in the chosen language.
		app.start(); // opened again, the app shows the session's home screen; Back there logs out
		app.pressBack();
		assertTrue(app.dialog(), app.dialog().contains("确定要退出登录吗？"));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.describe(), app.follow() instanceof LoginActivity);
		assertEquals("登录", ((TextView) app.view(R.id.loginButton)).getText().toString());
		assertEquals("忘记密码？", ((TextView) app.view(R.id.forgetPasswordLabel)).getText().toString());
		assertEquals("注册", ((TextView) app.view(R.id.registerLabel)).getText().toString());
		// The login page has its own language picker; switching back to English relabels the
		// button at once, without a restart.
		app.tap(R.id.tv_language);
		app.tapDialogItem("English");
		assertEquals("Login", ((TextView) app.view(R.id.loginButton)).getText().toString());
	}

	/** The login page's announcement page (AnnouncementURL), e-mail, call, open-account links and change log. */
	@Test
	public void announcementsAndLoginExtras() throws Exception {
		app = new AppDriver();
		LoginActivity login = app.start();
		app.tapText("E-mail us");
		// Each link starts an outside activity; getNextStartedActivity takes the started intents
		// in order, so each assertion reads the intent from the tap just before it, and the
		// targets come from the plist's tradeOptions.
		assertEquals("mailto:" + BrokerConfig.tradeOptions.getEmailContact(), shadowOf(login).getNextStartedActivity().getDataString());
		app.tapText("Call us");
		Intent call = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:" + BrokerConfig.tradeOptions.getPhoneContact(), call.getDataString());
		app.tapText("Open an Account");
		assertEquals(BrokerConfig.tradeOptions.getOpenAccountUrl(), shadowOf(login).getNextStartedActivity().getDataString());
		app.tap(R.id.btnVersion);
		assertTrue(app.dialog(), app.dialog() != null && app.dialog().contains(app.current.getString(R.string.login_change_log_title)));
		// Dismissing the change-log dialog brings the login page back to the front for the
		// Announcements tap.
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		app.tapText("Announcements");
		assertTrue(app.follow() instanceof AnnouncementActivity);
		assertEquals("http://127.0.0.1:18088/page/announcement", shadowOf((WebView) app.view(R.id.webview)).getLastLoadedUrl());
	}

	/**
	 * Logout (and remember-me): back on the home screen (reached through the menu's home item) asks, Yes
	 * logs out at the server and returns to login with the user ID kept; a new login asks about push
	 * notifications again and opens the order pad.
	 */
	@Test
	public void logOutOnBack() throws Exception {
		app = new AppDriver();
		app.start();
		// Remember-me is ticked before login, so the user ID is still filled in on the login
		// screen after logout.
		app.tap(R.id.cbRememberMe);
		app.submitLogin("demo", "demo123");
		app.answerPush();
		// The session handle is read before logout, because atp() needs it afterwards to ask the
		// server about that session.
		String handle = app.current.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).getString("ATP_USER_PARAM", null);
		// Moving to the watchlist and then back through the menu's home item checks that Back on a
		// home screen reached this way still asks to log out.
		app.menu(app.current.getString(R.string.menu_watchlist));
		assertTrue(app.describe(), app.menu(app.current.getString(R.string.app_name)) instanceof QuoteActivity);
		app.pressBack();
		assertTrue(app.dialog(), app.dialog().contains(app.current.getString(R.string.quote_logout_question)));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.describe(), app.follow() instanceof LoginActivity);
		assertEquals("demo", ((EditText) app.view(R.id.nameField)).getText().toString());
		// Querying the stub with the old handle shows that the server, not only the app, ended the
		// session.
		assertTrue(atp("/[" + handle + "]CheckSingleLogon?+=demo").contains("Session expired"));
		// The count of dialogs shown so far lets shownDialog look only at dialogs raised after the
		// second login.
		int shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
		app.submitLogin("demo", "demo123");
		// the new session asks again about push notifications
		assertTrue(app.describe(), AppDriver.shownDialog(app.current.getString(R.string.settings_push_noti_alert_msg), shown) != null);
		app.answerPush();
		// Opening the order pad after logging in again shows that the new session can reach
		// trading screens.
		Activity pad = app.openOrderPad("alpha");
		assertTrue(app.describe(), pad instanceof com.valrotia.android.stock.activity.TradeActivity && !pad.isFinishing());
	}

	/** The idle deadline (MaxIdleTime) passes → the idle dialog; Cancel logs out at the server and to the login screen. */
	@Test
	public void idleTimeout() throws Exception {
		app = new AppDriver();
		app.login("demo", "demo123");
		String handle = app.current.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).getString("ATP_USER_PARAM", null);
		// Advancing the main looper's clock past the deadline fires the idle timer without waiting
		// in real time; with a MaxIdleTime of 300000 ms, the clock moves 301000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BrokerConfig.tradeOptions.getMaxIdleTimeMs() + 1000));
		String dialog = app.waitForDialog(app.current.getString(R.string.session_idle_title));
		assertTrue(dialog, dialog.contains(app.current.getString(R.string.session_idle_title)));
		// The negative button is Cancel, which logs out instead of keeping the session.
		app.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(app.describe(), app.follow() instanceof LoginActivity);
		assertTrue(atp("/[" + handle + "]CheckSingleLogon?+=demo").contains("Session expired"));
	}

	/** The same user logs in on another device → this session is told (single log-on) and ends at the login screen. */
	@Test
	public void singleLogOn() throws Exception {
		app = new AppDriver();
		app.login("demo", "demo123");
		// Acts as a second client: it gets a fresh session key from the stub and logs in as demo
		// with it, so the app's own session is replaced at the server.
		String key = atp("/TradeGetSession").trim();
		// %7C is the URL-encoded "|" that separates the Username and Password parts of the
		// request.
		atp("/[" + key + "]TradeLogin?Username=demo%7CPassword=demo123");
		String dialog = app.waitForDialog("another device");
		assertTrue(dialog, dialog.contains("Your ID has been logged in from another device."));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.describe(), app.follow() instanceof LoginActivity);
	}

	/** The server ends the session (expired) → the session-expired dialog → login. */
	@Test
	public void sessionExpired() throws Exception {
		app = new AppDriver();
		app.login("demo", "demo123");
		// Logs the app's own handle out at the server from outside, so the app's next contact with
		// the server finds the session gone.
		atp("/[" + app.current.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).getString("ATP_USER_PARAM", null) + "]TradeLogout");
		String dialog = app.waitForDialog("Session expired");
		assertTrue(dialog, dialog.contains(app.current.getString(R.string.session_expired_title)));
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.describe(), app.follow() instanceof LoginActivity);
	}

	/** A plain request to the trading stub, as another client would send it. */
	private static String atp(String target) throws Exception {
		// The trading stub listens on port 18081; the request is a plain GET with no headers.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18081" + target).openConnection();
		try (InputStream in = c.getInputStream()) {
			// Decoding as ISO-8859-1 maps each byte to one character, so any body reads without a
			// decoding error.
			return new String(in.readAllBytes(), "ISO-8859-1");
		}
	}
}
