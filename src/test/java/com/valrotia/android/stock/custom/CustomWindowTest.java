package com.valrotia.android.stock.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.activity.AccountStatementActivity;
import com.valrotia.android.stock.activity.LoginActivity;
import com.valrotia.iTradeCIMB.stock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = StockApplication.class)
public class CustomWindowTest {
	private CustomWindow window;

	@Before
	public void openScreen() {
		BrokerConfig.tradeOptions = new com.valrotia.android.stock.model.BrokerConfig();
		BrokerConfig.tradeOptions.setAccStatementMenuEnabled(true);
		window = Robolectric.buildActivity(CustomWindow.class).setup().get();
	}

	@Test
	public void menuButtonOpensTheMenuAndAnItemStartsItsScreen() {
		window.menuButton.performClick();
		assertTrue(window.menuManager.isShowing());

		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View item = findMenuItem(popup.getContentView(), window.getString(R.string.acc_statement_module_title));
		assertNotNull("menu item built from isAccStatementMenuEnabled", item);
		item.findViewById(R.id.menuItemIcon).performClick();

		Intent started = shadowOf(window).getNextStartedActivity();
		assertEquals(AccountStatementActivity.class.getName(), started.getComponent().getClassName());
		assertFalse(window.menuManager.isShowing());
	}

	@Test
	public void sessionExpiredDialogLogsOut() {
		window.showSessionExpiredDialog("Session ended by the server");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertLoggedOut();
	}

	@Test
	public void idleTimeoutDialogCancelLogsOut() {
		window.startIdleTimer();
		window.onTimeout(false);
		ShadowLooper.idleMainLooper();
		assertTrue(CustomWindow.idleDialogShowing);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertLoggedOut();
	}

	private void assertLoggedOut() {
		Intent started = shadowOf(window).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(window.isFinishing());
		assertNull(CustomWindow.idleTimer);
		assertFalse(CustomWindow.idleDialogShowing);
		assertTrue(window.prefs.getBoolean("IsAppExit", false));
	}

	private View findMenuItem(View menuView, String caption) {
		ViewGroup items = (ViewGroup) menuView.findViewById(R.id.customMenuLayout_horizontal);
		for (int i = 0; i < items.getChildCount(); i++) {
			TextView label = (TextView) items.getChildAt(i).findViewById(R.id.menuItemCaption);
			if (caption.equals(label.getText().toString()))
				return items.getChildAt(i);
		}
		return null;
	}
}
