/*
 * Every screen extends this window: onCreate installs a title-bar frame, and setContentView puts
 * the screen's own layout inside it. The menu is rebuilt from BrokerConfig.tradeOptions each time
 * it opens and maps items to screen classes by index. One static IdleTimeoutThread serves the
 * whole session. Its timeout pauses it and shows a dialog on the screen last resumed. That dialog,
 * the session-expired dialog, the session-timeout dialog and lost-session errors all end in
 * logout. Logout stops the timer and workers, clears the application and BrokerConfig, and
 * restarts login in a cleared task; LogoutTask tells the trading server first.
 */
package com.valrotia.android.stock.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.IdleTimeoutThread;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;
import com.valrotia.android.stock.StockApplication;
import com.valrotia.android.stock.activity.AccountStatementActivity;
import com.valrotia.android.stock.activity.BookMarkActivity;
import com.valrotia.android.stock.activity.CgsCimbBondsActivity;
import com.valrotia.android.stock.activity.CgsCimbEWealthActivity;
import com.valrotia.android.stock.activity.ClientBalanceReportActivity;
import com.valrotia.android.stock.activity.DashboardActivity;
import com.valrotia.android.stock.activity.DtiActivity;
import com.valrotia.android.stock.activity.ElasticNewsActivity;
import com.valrotia.android.stock.activity.ExchangeActivity;
import com.valrotia.android.stock.activity.ExchangeRateActivity;
import com.valrotia.android.stock.activity.IBillionaireActivity;
import com.valrotia.android.stock.activity.IndicesActivity;
import com.valrotia.android.stock.activity.KontanNewsActivity;
import com.valrotia.android.stock.activity.LoginActivity;
import com.valrotia.android.stock.activity.MarginAlertActivity;
import com.valrotia.android.stock.activity.MarketSummaryActivity;
import com.valrotia.android.stock.activity.NewsCategoryActivity;
import com.valrotia.android.stock.activity.OrderBookActivity;
import com.valrotia.android.stock.activity.PortfolioActivity;
import com.valrotia.android.stock.activity.PortfolioDisclaimerActivity;
import com.valrotia.android.stock.activity.QuoteActivity;
import com.valrotia.android.stock.activity.SearchActivity;
import com.valrotia.android.stock.activity.SettingsActivity;
import com.valrotia.android.stock.activity.StockAlertDisclaimerActivity;
import com.valrotia.android.stock.activity.StockNoteListActivity;
import com.valrotia.android.stock.activity.WatchlistActivity;
import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.LocaleManager;
import com.valrotia.iTradeCIMB.stock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the app's screens: the title bar (icon, title, menu button, submit button) around the
 * screen's layout, the slide-in menu of the other screens, and the idle timer shared by all screens
 * with its idle-timeout, session-timeout and session-expired dialogs, which end in a logout.
 */
public class CustomWindow extends FragmentActivity implements IdleTimeoutThread.TimeoutListener, CustomMenuPopup.OnMenuItemSelectedListener {
	/** The screen last resumed; the idle dialog is shown on it. */
	public static CustomWindow appContext;
	/** One idle timer for the whole session, started by the home screen after login. */
	public static IdleTimeoutThread idleTimer;
	/**
	 * True while the idle dialog is up, shared by all screens. The menu and Back handlers skip
	 * resetting the timer while it is set, and a timeout that arrives then logs out.
	 */
	public static boolean idleDialogShowing;

	public TextView titleText;
	public ImageView iconImage;
	public View menuButton;
	public Button submitButton;
	/**
	 * The APP_DATA store, opened in onCreate. Logout reads ATP_USER_PARAM from it and writes
	 * IsAppExit to it.
	 */
	public SharedPreferences prefs;
	public LocaleManager localeManager = LocaleManager.getInstance();
	/**
	 * Created in onCreate with this window as its item listener; its items are rebuilt each time
	 * it opens.
	 */
	public CustomMenuPopup menuManager;
	public boolean fromLogin;

	// Screens the menu items start, indexed by PageInfo.getPageIndex().
	private ArrayList<Class<?>> menuTargets = new ArrayList<Class<?>>();
	/**
	 * Main-thread handler for the delayed logout runnables, kept so removeCallbacks can cancel
	 * them.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private AlertDialog idleDialog;
	private AlertDialog expiredDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("APP_DATA", MODE_PRIVATE);
		menuManager = new CustomMenuPopup(this, this, getLayoutInflater(), true);
		menuManager.setCloseOnClick(true);

		// The title bar is there from the start: some screens set its title and icon before
		// their own layout.
		super.setContentView(R.layout.custom_window);
		// These views belong to custom_window and survive later setContentView calls, which only
		// swap the child inside windowContent.
		titleText = (TextView) findViewById(R.id.windowTitleText);
		iconImage = (ImageView) findViewById(R.id.windowTitleIcon);
		submitButton = (Button) findViewById(R.id.windowSubmitButton);
		menuButton = findViewById(R.id.windowMenuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});
	}

	/**
	 * Puts the screen's layout under the title bar.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Must run after super.onCreate, which installs custom_window; before that, windowContent
		// cannot be found. Each call removes the previous layout, so only the latest one shows.
		ViewGroup content = (ViewGroup) findViewById(R.id.windowContent);
		content.removeAllViews();
		getLayoutInflater().inflate(layoutResID, content, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume, so the idle dialog always goes to the screen in front.
		appContext = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The popup belongs to this window, so it is not left open over the next screen.
		if (menuManager.isShowing())
			menuManager.dismiss();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The open menu was laid out for the old configuration, so it is closed before
		// onLayoutReady runs.
		if (menuManager.isShowing())
			menuManager.dismiss();
		onLayoutReady();
	}

	/**
	 * Called once the window has its new layout (after a configuration change); screens dismiss
	 * their own popups here.
	 */
	protected void onLayoutReady() {
	}

	/**
	 * Applies the language stored under LANGUAGE_CODE ("ch"/"zh" simplified Chinese, "en" English)
	 * to the resources. Only a locale other than LocaleManager.getLocale() (a language just chosen)
	 * is stored and told to the locale listeners, which recreate their screens: each screen calls
	 * this in its onCreate, after adding itself as a listener.
	 */
	public void loadLanguage() {
		// With no stored code the app-wide default is used. A code other than ch, zh or en leaves
		// the locale untouched.
		String code = prefs.getString("LANGUAGE_CODE", BrokerConfig.languageSetting);
		Locale locale = null;
		if (code.equalsIgnoreCase("ch") || code.equalsIgnoreCase("zh"))
			locale = Locale.SIMPLIFIED_CHINESE;
		else if (code.equalsIgnoreCase("en"))
			locale = Locale.ENGLISH;
		// If the stored "zh" matches the manager's current simplified Chinese locale, the
		// resources are only reloaded, without the locale change that recreates screens.
		if (locale != null && !locale.equals(localeManager.getLocale()))
			localeManager.setLanguage(getBaseContext().getResources(), locale, false);
		else if (locale != null)
			localeManager.reloadLanguage(getBaseContext().getResources(), locale, false);
	}

	/**
	 * The name of an exchange as the login's exchange list registered it, else the code itself.
	 */
	public String getExchangeDisplayName(String exchangeCode) {
		String name = ReferenceData.getAliases().get(exchangeCode);
		return name != null ? name : exchangeCode;
	}

	/**
	 * Opens the menu of screens, or closes it when it is open.
	 */
	public void toggleMenu() {
		if (menuManager.isShowing()) {
			menuManager.dismiss();
			return;
		}
		try {
			// If building the items throws, the previous items stay and the menu still opens.
			menuManager.setItems(buildMenuItems());
		} catch (Exception e) {
			e.printStackTrace();
		}
		menuManager.show(getWindow().getDecorView());
	}

	/**
	 * One item per screen the broker's configuration enables.
	 */
	private ArrayList<PageInfo> buildMenuItems() {
		com.valrotia.android.stock.model.BrokerConfig config = BrokerConfig.tradeOptions;
		Locale locale = localeManager.getLocale();
		ArrayList<PageInfo> items = new ArrayList<PageInfo>();
		// menuTargets is cleared with the item list so that each item's page index matches its
		// position again. The order of the calls below is the menu order.
		menuTargets.clear();
		addMenuItem(items, getString(R.string.menu_watchlist), config.getWatchlistIconBgImg(), R.drawable.menuicon_stockinfo, WatchlistActivity.class);
		addMenuItem(items, getString(R.string.menu_dashboard), config.getHomeIconBgImg(), R.drawable.menu_home, DashboardActivity.class);
		addMenuItem(items, getString(R.string.app_name), config.getStkInfoIconBgImg(), R.drawable.menuicon_stockinfo, QuoteActivity.class);
		addMenuItem(items, getString(R.string.menu_indices), config.getIndiciesIconBgImg(), R.drawable.menuicon_stockinfo, IndicesActivity.class);
		addMenuItem(items, getString(R.string.menu_mkt_summary), config.getMktSumIconBgImg(), R.drawable.menuicon_stockinfo, MarketSummaryActivity.class);
		addMenuItem(items, getString(R.string.search_module_title), config.getSearchIconBgImg(), R.drawable.menuicon_stockinfo, SearchActivity.class);
		if (config.isTradeEnabled()) {
			addMenuItem(items, getString(R.string.orderbook_module_title), config.getOrdBookIconBgImg(), R.drawable.menuicon_acc_stmt, OrderBookActivity.class);
			// When the configuration asks for it, the portfolio item opens the disclaimer screen
			// first.
			addMenuItem(items, getString(R.string.portfolio_module_title), config.getPortfolioIconBgImg(), R.drawable.menuicon_acc_stmt,
					config.isPfDisclaimerEnabled() ? PortfolioDisclaimerActivity.class : PortfolioActivity.class);
		}
		if (config.isMarginAlertEnabled())
			addMenuItem(items, getString(R.string.menu_client_alert), 0, R.drawable.menuicon_acc_stmt, MarginAlertActivity.class);
		if (config.hasJKReports())
			addMenuItem(items, getString(R.string.menu_jk_reports), 0, R.drawable.menuicon_acc_stmt, ClientBalanceReportActivity.class);
		if (config.isAccStatementMenuEnabled())
			addMenuItem(items, getString(R.string.acc_statement_module_title), 0, R.drawable.menuicon_acc_stmt, AccountStatementActivity.class);
		if (config.isBondsMenuEnabled())
			addMenuItem(items, getString(R.string.bonds_module_title), 0, R.drawable.menuicon_bonds, CgsCimbBondsActivity.class);
		if (config.isEWealthMenuEnabled())
			addMenuItem(items, getString(R.string.menu_ewealth), 0, R.drawable.menuicon_ewealth, CgsCimbEWealthActivity.class);
		if (config.isIBillionaireMenuEnabled())
			addMenuItem(items, getString(R.string.ib_module_title), 0, R.drawable.menuicon_ibillionaire, IBillionaireActivity.class);
		if (config.isDtiEnabled())
			addMenuItem(items, getString(R.string.dti_module_title), 0, R.drawable.menuicon_dti, DtiActivity.class);
		addMenuItem(items, getString(R.string.exchange_module_title), config.getExchgMenuIconBgImg(), R.drawable.menuicon_stockinfo, ExchangeActivity.class);
		addMenuItem(items, config.getCurrencyRateLabel(locale), 0, R.drawable.menuicon_curr_exchg, ExchangeRateActivity.class);
		// News opens the elastic screen if enabled, else the Kontan screen, else the category
		// list.
		addMenuItem(items, getString(R.string.news_module_title), config.getNewsIconBgImg(), R.drawable.menuicon_news,
				config.isElasticNews() ? ElasticNewsActivity.class : config.isKontanNews() ? KontanNewsActivity.class : NewsCategoryActivity.class);
		if (config.isStockAlertEnabled())
			addMenuItem(items, getString(R.string.stock_alert_module_title), 0, R.drawable.menuicon_stock_alert, StockAlertDisclaimerActivity.class);
		if (config.isEnableStockNote())
			addMenuItem(items, getString(R.string.StockNoteTitle), 0, R.drawable.menuicon_stocknote, StockNoteListActivity.class);
		addMenuItem(items, getString(R.string.bookmark_module_title), 0, R.drawable.menuicon_stockinfo, BookMarkActivity.class);
		addMenuItem(items, getString(R.string.settings_module_title), config.getAccSettingIconBgImg(), R.drawable.menuicon_acc_setting, SettingsActivity.class);
		return items;
	}

	/**
	 * The icon comes from the configuration when it names one, else the screen's own icon; the same
	 * image serves as the normal and the pressed state.
	 */
	private void addMenuItem(ArrayList<PageInfo> items, String name, int configIcon, int defaultIcon, Class<?> target) {
		int icon = configIcon != 0 ? configIcon : defaultIcon;
		PageInfo item = new PageInfo();
		item.setName(name);
		item.setStartIndex(icon);
		item.setEndIndex(icon);
		// The page index is the item's slot in menuTargets: the first item (the watchlist) gets 0
		// and the dashboard gets 1. onMenuItemSelected uses this index to find the screen.
		item.setPageIndex(menuTargets.size());
		menuTargets.add(target);
		items.add(item);
	}

	@Override
	public void onMenuItemSelected(PageInfo item) {
		// A menu choice counts as user activity, except while the idle dialog is deciding the
		// session.
		if (idleTimer != null && !idleDialogShowing)
			idleTimer.resetTimeout();
		Class<?> target = menuTargets.get(item.getPageIndex());
		// Choosing the screen already shown does nothing, so no duplicate is stacked.
		if (target == getClass())
			return;
		Intent intent = new Intent();
		intent.setClass(this, target);
		// Marks the quote screen as opened from the menu rather than from the exchange screen.
		if (target == QuoteActivity.class)
			intent.putExtra("FROM_EXCHANGE", false);
		startActivity(intent);
	}

	/**
	 * Starts the session's idle timer with this screen as its listener.
	 */
	public void startIdleTimer() {
		// Each call creates and starts a new thread and makes it the session timer. The listener
		// is set before start so that the first timeout has somewhere to go.
		idleTimer = new IdleTimeoutThread();
		idleTimer.setListener(this);
		idleTimer.start();
		((StockApplication) getApplication()).setCallback(idleTimer);
		// Starts the first countdown.
		idleTimer.resetTimeout();
	}

	/**
	 * Called on the timer's thread when the idle deadline passes: the timer is paused at once
	 * (it would call again until reset) and the dialog goes to the screen in front.
	 */
	@Override
	public void onTimeout(boolean idleTimeout) {
		if (idleTimer != null)
			idleTimer.pause();
		// Falls back to this window when no screen has been resumed yet.
		final CustomWindow window = appContext != null ? appContext : this;
		// This callback runs on the timer's thread, so the dialog is built on the UI thread.
		window.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				window.showIdleDialog();
			}
		});
	}

	/**
	 * Asks whether to stay logged in; no answer within 30 seconds, Cancel, or a second timeout while
	 * it shows logs out.
	 */
	private void showIdleDialog() {
		try {
			// A second timeout while the dialog is up counts as no answer. The pending 30-second
			// logout is cancelled and the logout runs now, so it happens only once.
			if (idleDialogShowing) {
				handler.removeCallbacks(idleTimeoutRunnable);
				new LogoutTask().execute();
				return;
			}
			// Logs out 30 seconds after the dialog appears unless a button removes this callback
			// first.
			handler.postDelayed(idleTimeoutRunnable, 30 * 1000);
			Time now = new Time();
			now.setToNow();
			// The message ends with the time the dialog was built, formatted with %H:%M:%S, for
			// example 14:05:09.
			idleDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.session_idle_title))
					.setMessage(getResources().getString(R.string.session_idle_msg) + " " + now.format("%H:%M:%S"))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							idleDialogShowing = false;
							handler.removeCallbacks(idleTimeoutRunnable);
							// OK resumes the paused timer. This path calls unpause(true), while
							// resuming screens call unpause(false).
							if (idleTimer != null)
								idleTimer.unpause(true);
						}
					}).setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							idleDialogShowing = false;
							handler.removeCallbacks(idleTimeoutRunnable);
							new LogoutTask().execute();
						}
					}).create();
			// Not cancellable, so Back cannot close the dialog without a choice.
			idleDialog.setCancelable(false);
			if (!isFinishing())
				idleDialog.show();
			// Set even when the window is finishing and the dialog was not shown.
			idleDialogShowing = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Runnable idleTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// The dialog is dismissed first so that it does not outlive the logout.
			if (idleDialog != null && idleDialog.isShowing())
				idleDialog.dismiss();
			new LogoutTask().execute();
		}
	};

	/**
	 * The server ended the session (message from the server); OK, or 5 seconds, logs out.
	 */
	public void showSessionExpiredDialog(String message) {
		try {
			// OK removes this timer, so the logout runs only once whichever comes first.
			handler.postDelayed(sessionExpiredRunnable, 5000);
			expiredDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.session_expired_title)).setMessage(message)
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							handler.removeCallbacks(sessionExpiredRunnable);
							logout(CustomWindow.this);
						}
					}).create();
			expiredDialog.setCancelable(false);
			if (!isFinishing())
				expiredDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Runnable sessionExpiredRunnable = new Runnable() {
		@Override
		public void run() {
			if (expiredDialog != null && expiredDialog.isShowing())
				expiredDialog.dismiss();
			logout(CustomWindow.this);
		}
	};

	/**
	 * A request found the session lost; OK logs out.
	 */
	public void showSessionTimeoutDialog() {
		try {
			// Unlike the other two dialogs this one has no timer; it waits for OK.
			AlertDialog timeoutDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.session_timeout_title))
					.setMessage(getResources().getString(R.string.session_timeout_msg))
					.setPositiveButton(getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							logout(CustomWindow.this);
						}
					}).create();
			timeoutDialog.setCancelable(false);
			if (!isFinishing())
				timeoutDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets an error dialog's message and OK button; when the error means the session was lost, OK
	 * logs out.
	 */
	public void prepareErrorDialog(AlertDialog dialog, String message, final boolean sessionLost) {
		dialog.setMessage(message);
		// sessionLost is fixed when the dialog is prepared; preparing the same dialog again
		// replaces both the message and the button.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (sessionLost)
					logout(CustomWindow.this);
			}
		});
	}

	/**
	 * Ends the session at the trading server, then logs out here (the Back-key and idle log-outs).
	 */
	public class LogoutTask extends AsyncTask<Void, Void, String> {
		protected String doInBackground(Void[] params) {
			// The lock flag is cleared before the logout request; logout follows even if the
			// request fails.
			BrokerConfig.isLocked = false;

			// USERPARAM comes from APP_DATA; when none is stored, the request carries a null
			// value.
			String userParam = prefs.getString("ATP_USER_PARAM", null);
			Map<String, String> queryParams = new HashMap<String, String>();

			queryParams.put("USERPARAM", userParam);

			try {
				AtpConnectUtil.tradeLogout(queryParams);
			} catch (ServiceException se) {
				se.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(String status) {
			// Runs on the UI thread after the request, so logout can start activities and finish
			// this one.
			logout(CustomWindow.this);
		}
	}

	/**
	 * Ends the session here: stops the workers and the idle timer, clears what the application
	 * holds for the session, and returns to the login screen with every other screen closed.
	 */
	public void logout(Context context) {
		// Set first so that screens stop starting refresh work while the session is torn down.
		BrokerConfig.loggingOut = true;
		ReferenceData.shutdownWorkers();
		if (idleTimer != null)
			idleTimer.requestStop();
		// Nulled so that the next screen needing a timer starts a fresh one.
		idleTimer = null;
		idleDialogShowing = false;
		// Pending idle and expiry runnables are removed; otherwise they would fire a second logout
		// later.
		handler.removeCallbacks(idleTimeoutRunnable);
		handler.removeCallbacks(sessionExpiredRunnable);

		StockApplication app = (StockApplication) getApplication();
		// Every session value the application holds is dropped before returning to login.
		app.setObserver(null);
		app.setSession(null);
		app.setRefreshThread(null);
		app.setSettings(null);
		app.setAppConfig(null);
		app.setTickerList(null);
		app.setBookmarkList(null);
		app.setTradeList(null);
		app.setLoggedIn(false);
		app.setReady(false);
		app.setCurrentStock(null);
		app.setCurrentAccount(null);
		app.setToken(null);
		app.setStockList(null);
		app.setUserName(null);

		SharedPreferences.Editor editor = prefs.edit();
		// commit() stores IsAppExit before the login screen starts.
		editor.putBoolean("IsAppExit", true);
		editor.commit();

		// Clears BrokerConfig's login values; its configuration and appKey stay.
		BrokerConfig.reset();

		Intent intent = new Intent();
		intent.putExtra("REVERT_LOGIN", true);
		intent.setClass(context, LoginActivity.class);
		// NEW_TASK with CLEAR_TASK closes every other screen of the app, so Back from login cannot
		// reach a logged-in screen; NEW_TASK also lets a non-activity context start it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
		// finish() applies to this window, whichever context started the intent.
		finish();
	}
}
