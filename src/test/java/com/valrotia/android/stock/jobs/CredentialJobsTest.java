/*
 * Runs the sign-in and credential jobs through AppDriver from the app's start against the stub
 * servers, with a fresh driver and a cleared alert-dialog record before each test. dialogMessage()
 * and clickDialog() both act on the latest AlertDialog, so changeTo() and logOut() reset that
 * record first, which keeps an old dialog from satisfying a wait. Server-side effects are checked
 * by acting on them: logging in again, changing a credential back, or reading the stub mailbox for
 * a mailed password or PIN. Menu navigation goes through openMenu(), which searches the popup's
 * views for a caption.
 */
package com.valrotia.android.stock.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrotia.android.stock.activity.ActivateTouchIDActivity;
import com.valrotia.android.stock.activity.ChangePasswordActivity;
import com.valrotia.android.stock.activity.DMAActivity;
import com.valrotia.android.stock.activity.EContractTermsActivity;
import com.valrotia.android.stock.activity.ForgetPasswordActivity;
import com.valrotia.android.stock.activity.ForgetPinActivity;
import com.valrotia.android.stock.activity.LoginActivity;
import com.valrotia.android.stock.activity.OrderDetailActivity;
import com.valrotia.android.stock.activity.QuoteActivity;
import com.valrotia.android.stock.activity.RegisterActivity;
import com.valrotia.android.stock.activity.RiskDisclosureStatementActivity;
import com.valrotia.android.stock.activity.SettingsActivity;
import com.valrotia.android.stock.activity.ShowDisclaimerActivity;
import com.valrotia.android.stock.activity.TermsActivity;
import com.valrotia.android.stock.activity.TncInfoActivity;
import com.valrotia.android.stock.activity.TradeActivity;
import com.valrotia.android.stock.app.AppDriver;
import com.valrotia.iTradeCIMB.stock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The sign-in and credential jobs run from the app's start against the stub servers: fingerprint login,
 * password and PIN changes, forgotten password and PIN, registration, the agreements that gate
 * the session and the information pages. Each job has its own user in stubs/data/atp-users.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialJobsTest {
	private AppDriver app;
	/**
	 * The application context, used for string resources and shared preferences no matter which
	 * screen is current.
	 */
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		app = new AppDriver();
		// Clears the dialogs recorded by earlier tests, so getLatestAlertDialog sees only this
		// test's dialogs.
		ShadowAlertDialog.reset();
	}

	@Test
	public void fingerprintLoginActivateLogInDeactivate() throws Exception {
		// Installs the keystore provider from the stubs package, so the fingerprint flow can
		// create its key under Robolectric.
		stubs.keystore.AndroidKeyStoreProvider.install();
		// The hardware is present and the keyguard secure, but no fingerprint is enrolled yet, so
		// the first activation tap must stop at the enrolment message.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		LoginActivity login = app.start();
		app.tap(R.id.txtTouchIDPagerTitle); // the fingerprint tab
		app.tap(R.id.btnActivateTouchID);
		assertEquals("Register at least one fingerprint in Settings", dialogMessage());
		// With one enrolled fingerprint, the same tap goes on to the terms.
		sensor.setDefaultFingerprints(1);
		app.tap(R.id.btnActivateTouchID);
		assertTrue(app.follow() instanceof TermsActivity);
		app.tap(R.id.btnAgreeTerms);
		assertTrue(app.follow() instanceof ActivateTouchIDActivity);
		app.tap(R.id.btnActivateTouchID);
		assertEquals("User ID must not be blank", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		app.type(R.id.nameField, "demo");
		app.type(R.id.passwordField, "demo123");
		app.tap(R.id.btnActivateTouchID);
		// The fingerprint prompt is found by the fragment tag "myFragment"; waiting for it ensures
		// the user ID and password were accepted before the sensor reports success.
		assertTrue("no fingerprint prompt: " + app.describe(), app.waitFor(() -> app.current.getFragmentManager().findFragmentByTag("myFragment") != null));
		sensor.authenticationSucceeds();
		assertTrue(app.describe(), app.waitFor(() -> app.view(R.id.layout_success).getVisibility() == View.VISIBLE));

		// Relaunches login with its original intent, like a fresh start, now that fingerprint
		// login is active.
		app.current = app.launch(LoginActivity.class, login.getIntent());
		app.tap(R.id.btn_fingerprint);
		assertTrue(app.waitFor(() -> app.current.getFragmentManager().findFragmentByTag("myFragment") != null));
		sensor.authenticationSucceeds();
		assertTrue(app.describe(), app.follow() instanceof QuoteActivity);

		openMenu(R.string.settings_module_title);
		app.tap(R.id.ll_row_touchid);
		// Confirming on the Touch ID row deactivates fingerprint login; reading with a "" default
		// lets the check pass whether the stored password was emptied or removed.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", context.getSharedPreferences("APP_DATA", Context.MODE_PRIVATE).getString("EncryptedPassword", ""));
	}

	@Test
	public void changePinFromSettingsAndItsChecks() throws Exception {
		// The broker field selects which broker the driver picks from the list before logging in.
		app.broker = "Second Capital";	// its configuration turns the PIN features on: Settings offers Change PIN
		app.login("changer", "change1");
		openMenu(R.string.settings_module_title);
		assertTrue(app.describe(), app.describe().contains(context.getString(R.string.settings_change_pin_title)));
		// For this broker, row 1 of the password list is Change PIN.
		settingsRow(R.id.passwordList, 1);
		assertTrue(app.follow() instanceof ChangePasswordActivity);
		// The new PIN and its confirmation differ by one digit, so the screen refuses before
		// contacting the server.
		changeTo("444444", "654987", "654988");
		assertEquals(context.getString(R.string.confirm_pin_errormsg), dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// A matching new pair with a wrong old PIN reaches the server, whose reply is awaited
		// because it arrives asynchronously.
		changeTo("111111", "654987", "654987");
		assertTrue(app.waitFor(() -> dialogMessage().contains("PIN")));
		assertTrue(dialogMessage(), dialogMessage().contains("Invalid old PIN"));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The correct old PIN succeeds with a message containing 1803, and OK closes the screen.
		changeTo("444444", "654987", "654987");
		assertTrue(app.waitFor(() -> dialogMessage().contains("1803")));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.current.isFinishing());
		// the server now holds the new PIN: changing it back succeeds
		app.launch(ChangePasswordActivity.class, new Intent().putExtra("PASSWORD_TYPE", 1));
		changeTo("654987", "444444", "444444");
		assertTrue(app.waitFor(() -> dialogMessage().contains("1803")));
	}

	@Test
	public void forgotPasswordThenTheNewPasswordLogsInAndMustBeChanged() throws Exception {
		app.start();
		// The user ID is typed on the login form before the link is tapped, so the forgot-password
		// screen has a user to look up.
		app.type(R.id.nameField, "forgetful");
		app.tap(R.id.forgetPasswordLabel);
		assertTrue(app.follow() instanceof ForgetPasswordActivity);
		app.tap(R.id.retrieveButton);
		assertTrue(app.waitFor(() -> app.view(R.id.hintField).getVisibility() == View.VISIBLE));
		assertEquals("What is the name of your first school?", ((TextView) app.view(R.id.hintLabel)).getText().toString());
		app.type(R.id.hintField, "kindergarten");
		app.tap(R.id.submitButton);
		assertTrue(app.waitFor(() -> dialogMessage().equals("The answer does not match our records.")));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		app.type(R.id.hintField, "sekolah");
		app.tap(R.id.submitButton);
		assertTrue(app.waitFor(() -> dialogMessage().equals(context.getString(R.string.password_reset_success_msg))));
		// The mailbox holds "Your new password is X"; removing the prefix leaves X.
		String password = mailbox("forgetful@example.com").replace("Your new password is ", "");

		app.start();
		// Logging in with the mailed password leads to the change-password screen instead of home.
		assertTrue(app.describe(), app.submitLogin("forgetful", password) instanceof ChangePasswordActivity);
		changeTo(password, "forget1", "forget1");
		assertTrue(app.waitFor(() -> dialogMessage().contains("1710")));
	}

	@Test
	public void forgotPinThenTheNewPinIsAskedToBeChanged() throws Exception {
		app.broker = "Second Capital";	// its configuration turns the PIN features on: Settings offers Forgot PIN
		app.login("pinless", "pinless1");
		openMenu(R.string.settings_module_title);
		assertTrue(app.describe(), app.describe().contains(context.getString(R.string.settings_forgot_pin_title)));
		// For this broker, row 2 of the password list is Forgot PIN.
		settingsRow(R.id.passwordList, 2);
		assertTrue(app.follow() instanceof ForgetPinActivity);
		// The hint question arrives from the server, so the test waits for it before submitting.
		assertTrue(app.waitFor(() -> ((TextView) app.view(R.id.hintLabel)).getText().toString().startsWith("Where did you")));
		// An empty answer is refused on the device with keyin_hint_answer.
		app.tap(R.id.submitButton);
		assertEquals(context.getString(R.string.keyin_hint_answer), dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// a wrong answer is refused and nothing is mailed
		app.type(R.id.hintField, "penang");
		app.tap(R.id.submitButton);
		assertTrue(app.waitFor(() -> dialogMessage().contains("The answer does not match our records.")));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// mailbox() trims the body, so an empty inbox reads as "".
		assertEquals("", mailbox("pinless@example.com"));
		app.type(R.id.hintField, "langkawi");
		app.tap(R.id.submitButton);
		assertTrue(app.waitFor(() -> dialogMessage().equals(context.getString(R.string.pin_reset_success_msg))));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// After OK the reset screen finishes and Settings is current again.
		assertTrue(app.follow() instanceof SettingsActivity);
		// the PIN the server mailed is the user's PIN now: it changes back to the old one
		String pin = mailbox("pinless@example.com").replace("Your new trading PIN is ", "");
		settingsRow(R.id.passwordList, 1);
		assertTrue(app.follow() instanceof ChangePasswordActivity);
		changeTo(pin, "555555", "555555");
		assertTrue(app.waitFor(() -> dialogMessage().contains("1803")));
	}

	@Test
	public void registerFromTheLoginScreen() throws Exception {
		app.start();
		app.tap(R.id.registerLabel);
		assertTrue(app.follow() instanceof RegisterActivity);
		// Time-based suffixes give a login ID and NRIC unlikely to have been registered by earlier
		// runs against the same stub; the modulo keeps each suffix to at most 8 digits.
		String loginId = "new" + (System.currentTimeMillis() % 100000000L);
		app.type(R.id.nameTxt, "Ali Bin Abu");
		app.type(R.id.NRICTxt, "9001" + (System.nanoTime() % 100000000L));
		app.type(R.id.mobileTxt, "0111234567");
		app.type(R.id.emailTxt, loginId + "@example.com");
		app.type(R.id.usernameTxt, loginId);
		app.type(R.id.passwordTxt, "abc123");
		// The confirmation differs from the password, so the first submit sets a field error on
		// confirmpasswordTxt.
		app.type(R.id.confirmpasswordTxt, "abc124");
		app.select(R.id.HintQuestSpin, context.getString(R.string.regis_passwd_hint_fav_car));
		app.type(R.id.hintAnswerTxt, "saga");
		app.tap(R.id.windowSubmitButton);
		assertEquals(context.getString(R.string.regis_err_passwd_not_matched), ((EditText) app.view(R.id.confirmpasswordTxt)).getError().toString());
		app.type(R.id.confirmpasswordTxt, "abc123");
		app.tap(R.id.windowSubmitButton);
		assertTrue(app.follow() instanceof LoginActivity);
		// The success toast is read after the move to login, because the registration screen shows
		// it as it returns.
		assertEquals(context.getString(R.string.regis_success), ShadowToast.getTextOfLatestToast());
		// the login screen it opens works
		assertTrue(app.describe(), app.submitLogin("demo", "demo123") instanceof QuoteActivity);
	}

	@Test
	public void agreementsGateTheSessionOnce() throws Exception {
		// This user has not accepted the e-contract, so the login stops at its terms instead of
		// home.
		Activity next = app.login("newcomer", "new123");
		assertTrue(app.describe(), next instanceof EContractTermsActivity);
		app.tap(R.id.btnAcceptTnC);
		assertTrue(app.describe(), app.follow() instanceof QuoteActivity);
		// the server recorded the e-contract: the next login asks for the T&C info notice only
		assertTrue(app.describe(), logOutAndLogIn("newcomer", "new123") instanceof TncInfoActivity);
		// After the T&C notice is agreed once, the third login goes straight to the home screen.
		app.tap(R.id.btn_agree_tnc);
		assertTrue(app.describe(), app.follow() instanceof QuoteActivity);
		assertTrue(logOutAndLogIn("newcomer", "new123") instanceof QuoteActivity);
	}

	@Test
	public void dmaAgreementGatesTheSessionOnce() throws Exception {
		// the broker Second Capital asks for the DMA agreement (its plist as shipped)
		app.stopSession();
		app.launchApp();
		app.follow();
		app.tapText("Second Capital");
		assertTrue(app.describe(), app.follow() instanceof LoginActivity);
		// For this broker a user without a DMA agreement is sent to the DMA screen after login.
		assertTrue(app.describe(), app.submitLogin("dmanew", "dma123") instanceof DMAActivity);
		app.tap(R.id.btnRegister);
		assertTrue(app.describe(), app.follow() instanceof QuoteActivity);
		// The second login after accepting lands on home, so the agreement was recorded at the
		// server.
		logOut();
		assertTrue(app.describe(), app.submitLogin("dmanew", "dma123") instanceof QuoteActivity);
	}

	@Test
	public void riskDisclosureGatesTheFirstOrderOnce() throws Exception {
		Activity home = app.login("trader2", "trade456");
		Activity pad = openOrderPadAndBuy();
		assertTrue(app.describe(), app.follow() instanceof RiskDisclosureStatementActivity);
		// Disagree returns to the order pad without starting any screen, so no order goes further.
		app.tap(R.id.btnDisagreeRDS);
		app.returnTo(pad);
		assertEquals(null, shadowOf(pad).getNextStartedActivity());
		app.tap(R.id.buyButton);
		assertTrue(app.describe(), app.follow() instanceof RiskDisclosureStatementActivity);
		// Agree finishes the disclosure screen, and the order pad then continues to the order
		// details.
		app.tap(R.id.btnAgreeRDS);
		assertTrue(app.describe(), app.waitFor(() -> app.current.isFinishing()));
		app.returnTo(pad);
		assertTrue(app.describe(), app.follow() instanceof OrderDetailActivity);
		// the server recorded the consent: after the next login the order goes straight to its confirmation
		app.current = home;
		logOutAndLogIn("trader2", "trade456");
		openOrderPadAndBuy();
		assertTrue(app.describe(), app.follow() instanceof OrderDetailActivity);
	}

	@Test
	public void informationPages() throws Exception {
		LoginActivity login = app.start();
		// The terms screen opened from the login form finishes on agree, so login is made current
		// again by hand.
		app.tap(R.id.secondary_term_link); // this broker shows the terms link under the login form
		assertTrue(app.follow() instanceof TermsActivity);
		assertTrue(app.describe(), app.describe().contains("Trading in securities carries risk."));
		app.tap(R.id.btnAgreeTerms);
		assertTrue(app.current.isFinishing());
		app.current = login;
		app.submitLogin("demo", "demo123");
		// the quote screen's exchange disclaimer, from the plist; agree returns to the quotes
		app.tap(R.id.tvDisclaimer);
		assertTrue(app.follow() instanceof ShowDisclaimerActivity);
		// The disclaimer is loaded into the WebView as data rather than from a URL, so
		// getLastLoadData holds its HTML.
		assertTrue(shadowOf((WebView) app.view(R.id.wv_disclaimer)).getLastLoadData().data.contains("Prices from the exchange are delayed"));
		app.tap(R.id.btn_agree_disclaimer);
		assertTrue(app.follow() instanceof QuoteActivity);
		// FROM_EXCHANGE marks that the quote screen was reopened from the disclaimer.
		assertTrue(app.current.getIntent().getBooleanExtra("FROM_EXCHANGE", false));
		openMenu(R.string.settings_module_title);
		// About, terms of service, privacy and disclaimer open the configured page in the browser
		settingsRow(R.id.infoList, 2);
		Intent browser = shadowOf(app.current).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:18088/page/privacy-policy", browser.getDataString());
		// The page stub also answers at that URL, which confirms the configured link is live.
		try (InputStream in = new URL(browser.getDataString()).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("privacy-policy"));
		}
	}

	// ---------------------------------------------------------------- helpers

	/** From the home screen: searches ALPHABANK, opens its order pad (Trade) and taps Buy for 100 at 5.00; returns the order pad. */
	private Activity openOrderPadAndBuy() {
		// Searches "alpha", and the matching stock's order pad must open.
		assertTrue(app.describe(), app.openOrderPad("alpha") instanceof TradeActivity);
		app.type(R.id.priceField, "5.00");
		app.type(R.id.quantityField, "100");
		app.tap(R.id.buyButton);
		return app.current;
	}

	/** Back on the home screen asks to log out; yes returns to the login screen, where the user logs in again. */
	private Activity logOutAndLogIn(String user, String password) {
		// The re-login is followed by the push-notification question, which is answered so the
		// returned screen is usable.
		logOut();
		Activity home = app.submitLogin(user, password);
		app.answerPush();
		return home;
	}

	private void logOut() {
		// Resetting first makes the logout question the latest dialog, so the positive tap reaches
		// it.
		ShadowAlertDialog.reset();
		app.pressBack();
		app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.describe(), app.follow() instanceof LoginActivity);
	}

	/**
	 * Resetting before submit keeps dialogMessage() from returning a dialog raised before this
	 * change.
	 */
	private void changeTo(String current, String changed, String confirm) {
		ShadowAlertDialog.reset();
		app.type(R.id.currentPwdField, current);
		app.type(R.id.newPwdField, changed);
		app.type(R.id.confirmPwdField, confirm);
		app.tap(R.id.submitButton);
	}

	/** Opens the screen the menu item of that title names, from the current screen's menu. */
	private void openMenu(int title) {
		// The menu is a popup window rather than part of the activity, so its views come from the
		// latest popup's content view.
		app.tap(R.id.windowMenuButton);
		View menu = ((ShadowApplication) Shadow.extract(RuntimeEnvironment.getApplication())).getLatestPopupWindow().getContentView();
		String caption = context.getString(title);
		// The tap goes to the item's icon, found inside the item whose caption matched.
		app.tap(ViewGroupWalker.find(menu, caption).findViewById(R.id.menuItemIcon));
		assertNotNull(app.follow());
	}

	private void settingsRow(int list, int position) {
		ListView rows = (ListView) app.view(list);
		// tapItem acts on the given adapter position, whether or not the row's view is laid out.
		app.tapItem(rows, position);
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns "" when there is no dialog or it has no message, so the waitFor lambdas can call
		// contains or equals without a NullPointerException.
		return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
	}

	private void clickDialog(int which) {
		// Acts on the latest AlertDialog; a test must have shown one, or getButton is called on
		// null.
		app.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(which));
	}

	/** The user's inbox at the trading server's stand-in (a new password or PIN it "sent"). */
	private static String mailbox(String address) throws Exception {
		// Asks the trading stub for the mail sent to that address; the trim makes an empty inbox
		// "".
		try (InputStream in = new URL("http://127.0.0.1:18081/mailbox?to=" + address).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	/** Finds the menu item (custom_menu_item) whose caption has the text. */
	private static final class ViewGroupWalker {
		/**
		 * A depth-first search that returns the parent of the first caption view whose text equals
		 * the caption, or null if none does; contentEquals compares the CharSequence without
		 * converting it.
		 */
		static View find(View v, String caption) {
			if (v instanceof TextView && v.getId() == R.id.menuItemCaption && caption.contentEquals(((TextView) v).getText()))
				return (View) v.getParent();
			if (v instanceof android.view.ViewGroup) {
				android.view.ViewGroup g = (android.view.ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) {
					View found = find(g.getChildAt(i), caption);
					if (found != null)
						return found;
				}
			}
			return null;
		}
	}
}
