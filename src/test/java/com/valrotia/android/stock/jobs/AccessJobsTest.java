package com.valrotia.android.stock.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.activity.LoginActivity;
import com.valrotia.android.stock.activity.QuoteActivity;
import com.valrotia.android.stock.activity.SelectBrokerHouseActivity;
import com.valrotia.android.stock.app.AppDriver;
import com.valrotia.iTradeCIMB.stock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Issue 15: J1 start and configuration, J2 broker choice, J3 login, J11 language, J12 login-page
 * extras, J52 logout and session end — each run from the app's start against the stub servers.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessJobsTest {
	private static final String APP = "com.valrotia.iTradeCIMB.stock";

	private static File storedPlist(String id) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "plist/config_" + id + ".plist");
	}

	/** J1: the app-level plist comes from the config server (version 2, two brokers) and the broker list opens. */
	@Test
	public void j01StartFetchesConfigAndOpensBrokerList() throws Exception {
		AppDriver app = new AppDriver();
		app.launchApp();
		assertTrue(app.follow() instanceof SelectBrokerHouseActivity);
		assertTrue(new String(Files.readAllBytes(storedPlist(APP).toPath()), "UTF-8").contains("<key>BrokerList</key>"));
		assertTrue(app.describe(), app.describe().contains("Demo Securities | Second Capital"));
	}

	/** J1: a stored plist whose MinVersion is above the app's version (server: not modified) → the update dialog. */
	@Test
	public void j01OutdatedAppShowsUpdateDialog() throws Exception {
		AppDriver app = new AppDriver();
		File stored = storedPlist(APP);
		stored.getParentFile().mkdirs();
		Files.write(stored.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
				+ "<key>Version</key><string>2</string><key>MinVersion</key><string>9.0.0</string></dict></plist>").getBytes("UTF-8"));
		RuntimeEnvironment.getApplication().getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).edit().putString(APP, "2").commit();
		app.launchApp();
		String dialog = app.waitForDialog(app.current.getString(R.string.splash_version_outdate_msg));
		assertTrue(dialog, dialog.contains(app.current.getString(R.string.splash_version_outdate_msg)));
	}

	/** J1: config server unreachable → the bundled plist (one broker) → straight to login. */
	@Test
	public void j01ServerDownUsesBundledPlist() throws Exception {
		AppDriver app = new AppDriver();
		String url = BrokerConfig.settingServerUrl;
		BrokerConfig.settingServerUrl = "http://127.0.0.1:9/plist/";
		try {
			app.launchApp();
			assertTrue(app.describe(), app.follow() instanceof LoginActivity);
		} finally {
			BrokerConfig.settingServerUrl = url;
		}
	}

	/** J1/J2: no network and no stored or bundled plist of the chosen broker → ERROR_1044. */
	@Test
	public void j01NoPlistShowsError1044() throws Exception {
		AppDriver app = new AppDriver();
		app.launchApp();
		app.follow();
		ConnectivityManager cm = (ConnectivityManager) app.current.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		app.tapText("Second Capital");
		String dialog = app.waitForDialog("ERROR_1044");
		assertTrue(dialog, dialog.contains("ERROR_1044-Failed to get configuration file"));
	}

	/** J2: the search field filters the broker list; a tap fetches that broker's plist and its login works. */
	@Test
	public void j02ChooseBrokerAndLogIn() throws Exception {
		AppDriver app = new AppDriver();
		app.launchApp();
		app.follow();
		app.type(R.id.txtSearchKeyword, "capital");
		app.idle();
		assertTrue(app.describe(), app.describe().contains("Second Capital") && !app.describe().contains("Demo Securities"));
		app.tapText("Second Capital");
		assertTrue(app.describe(), app.follow() instanceof LoginActivity);
		assertTrue(storedPlist("com.valrotia.broker.second").exists());
		Activity home = app.submitLogin("demo", "demo123");
		assertTrue(app.describe(), home instanceof QuoteActivity);
		assertTrue(app.describe(), app.describe().contains("Second Capital Trader"));
	}

	/** J3: demo/demo123 → handshake, login, exchanges, accounts, quote session → the home screen with the stub's quotes. */
	@Test
	public void j03LogIn() throws Exception {
		AppDriver app = new AppDriver();
		Activity home = app.login("demo", "demo123");
		assertTrue(app.describe(), home instanceof QuoteActivity);
		assertEquals("demo", RuntimeEnvironment.getApplication().getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).getString("USER_NAME", null));
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("ALPHABANK")));
	}

	/** J3 checks: blank user ID, blank password, wrong password, unknown user, locked user. */
	@Test
	public void j03LoginErrors() throws Exception {
		AppDriver app = new AppDriver();
		app.start();
		String[][] cases = {
				{ "", "x", "Username must not be blank." },
				{ "trader2", "", "Password must not be blank." },
				{ "trader2", "wrong1", "1109" },
				{ "nosuchuser", "x", "1101" },
				{ "lockeduser", "x", "1102" } };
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
}
