package com.valrotia.android.stock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.iTradeCIMB.stock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/**
 * The registration screen against the registration stand-in (stubs.register): a new user is
 * accepted and sent to the login screen; the same login ID again is refused with the server's reason.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StockApplication.class)
public class RegisterActivityTest {

	@Test
	public void registersANewUserThenRefusesTheSameLoginId() throws Exception {
		StubServers.startAll();
		BrokerConfig.tradeOptions = new com.valrotia.android.stock.model.BrokerConfig();
		BrokerConfig.tradeOptions.setRegistrationUrl("http://127.0.0.1:18087/gc/acctReg.jsp?");
		String loginId = "u" + (System.currentTimeMillis() % 100000000L);

		RegisterActivity screen = fillIn(loginId, loginId + "@example.com");
		screen.submitButton.performClick();
		Intent next = null;
		for (int i = 0; i < 200 && next == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			next = shadowOf(screen).getNextStartedActivity();
		}
		assertNotNull("registration did not go back to the login screen", next);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(screen.getString(R.string.regis_success), ShadowToast.getTextOfLatestToast());

		screen = fillIn(loginId, "other" + loginId + "@example.com");
		screen.submitButton.performClick();
		AlertDialog dialog = null;
		// the "Processing request…" progress dialog is an AlertDialog too: wait for the answer's
		for (int i = 0; i < 200 && (dialog == null || dialog instanceof android.app.ProgressDialog); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertNotNull("no answer shown", dialog);
		assertEquals("The login ID " + loginId + " is already registered.", shadowOf(dialog).getMessage().toString());
	}

	private static RegisterActivity fillIn(String loginId, String email) {
		ShadowAlertDialog.reset();
		RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.nameTxt)).setText("Ali Bin Abu");
		((EditText) screen.findViewById(R.id.NRICTxt)).setText("9001" + (System.nanoTime() % 100000000L));
		((EditText) screen.findViewById(R.id.mobileTxt)).setText("0111234567");
		((EditText) screen.findViewById(R.id.emailTxt)).setText(email);
		((EditText) screen.findViewById(R.id.usernameTxt)).setText(loginId);
		((EditText) screen.findViewById(R.id.passwordTxt)).setText("abc123");
		((EditText) screen.findViewById(R.id.confirmpasswordTxt)).setText("abc123");
		((Spinner) screen.findViewById(R.id.HintQuestSpin)).setSelection(3);
		ShadowLooper.idleMainLooper();
		((EditText) screen.findViewById(R.id.hintAnswerTxt)).setText("saga");
		return screen;
	}
}
