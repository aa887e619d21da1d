/*
 * Plays the user of the app under Robolectric. Every lookup and tap goes through the activity held
 * in current, which launch, follow, returnTo and resumed replace; each launched controller is kept
 * so that a screen recreated later can be found again. Touches are real MotionEvents sent through
 * the target's root view. Before each one, sight waits for the view, scrolls it in and checks that
 * no dialog covers it, so a covered or hidden view fails with describe() in the message. Waiting
 * means idling the paused main looper, moving its clock and sleeping so that background threads
 * can finish.
 */
package com.valrotia.android.stock.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.activity.LoginActivity;
import com.valrotia.android.stock.activity.SelectBrokerHouseActivity;
import com.valrotia.android.stock.activity.SplashScreenActivity;
import com.valrotia.android.stock.custom.CustomWindow;
import com.valrotia.iTradeCIMB.stock.R;

import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/**
 * Drives the app as Android would under Robolectric: starts the stub servers, launches an
 * activity from an Intent, runs its background tasks and main looper until a condition holds,
 * follows the screens it starts, and reads, types into and taps its views.
 */
public class AppDriver {
	/**
	 * The screen that every lookup, tap and describe() works on. Launch, returnTo and resumed set
	 * it, and follow sets it through launch.
	 */
	public Activity current;
	/** The broker start() picks on the broker list. */
	public String broker = "Demo Securities";

	/** The controller of each screen launched, which holds the screen's new instance once it recreates itself. */
	private final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

	/**
	 * The stub servers start before any screen, so the network calls made at launch find them.
	 */
	public AppDriver() throws Exception {
		StubServers.startAll();
	}

	/** Creates, starts and resumes the activity the intent names, as the system does. */
	public <T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume. The controller is kept so
		// that returnTo can reach the instance a recreation leaves, and the screen is read from it
		// again after idle.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		current = controller.get();
		controllers.put(current, controller);
		idle();
		return controller.get();
	}

	/** Runs posted main-looper work (AsyncTask results among it). */
	public void idle() {
		// Robolectric's paused looper runs only the tasks due at its current clock; delayed posts
		// wait for idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background threads work, running the main looper, until the condition holds (10 s at most). */
	public boolean waitFor(BooleanSupplier condition) {
		// The deadline is wall time because background threads run in real time. Each pass moves
		// the looper clock by 100 ms, so delayed posts fire, and sleeps 50 ms for the threads. The
		// condition is checked once more after the deadline.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait at once and reports false without the final check.
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	/** Waits for the current screen to start another and opens it; null when none is started. */
	public Activity follow() {
		// A one-slot array lets the lambda keep the intent it read, since Robolectric removes each
		// started intent from its queue as it hands it out.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(current).getNextStartedActivity()) != null);
		if (next[0] == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
			return launch(type, next[0]);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public View view(int id) {
		return current.findViewById(id);
	}

	/** Taps the screen's menu button, then the icon of the menu item of that caption; returns the screen it opens. */
	public Activity menu(String caption) {
		// The current screen must be a CustomWindow, since its menuButton is tapped directly.
		tap(((com.valrotia.android.stock.custom.CustomWindow) current).menuButton);
		View items = popup();
		// Only the first text view with the caption is used: its icon is tapped and the loop
		// returns at once.
		for (View caption2 : findByText(items, caption)) {
			// The icon sits beside the caption under the same parent, and the tap goes to the icon
			// rather than to the caption.
			tap(((View) caption2.getParent()).findViewById(com.valrotia.iTradeCIMB.stock.R.id.menuItemIcon));
			return follow();
		}
		throw new IllegalStateException("no menu item " + caption + " in " + texts(items));
	}

	/** The content of the pop-up window shown last (menus, filters, pickers). */
	public static View popup() {
		// Robolectric records pop-ups on the application, so the latest one is found whichever
		// screen opened it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/**
	 * Taps the view as a finger does: scrolled into sight, a touch (down, up) is sent through its
	 * window (the screen's, a dialog's or a pop-up's) at the centre of its shown part, so whichever
	 * view lies on top there takes it.
	 */
	public void tap(View v) {
		// A hold of 0 sends the up right after the down, with no looper time between them.
		touch(v, 0);
	}

	/** Holds a finger on the view (as tap) until a long press is taken. */
	public void longPress(View v) {
		// Holding past the long-press timeout, with 100 ms to spare, lets the view's long-press
		// callback run on the looper before the up.
		touch(v, ViewConfiguration.getLongPressTimeout() + 100);
	}

	private void touch(View v, long hold) {
		Rect shown = sight(v);
		View window = v.getRootView();
		long down = SystemClock.uptimeMillis();
		// Some view must take the down; otherwise the tap would do nothing, so it fails with what
		// the screen shows.
		if (!window.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, shown))) {
			throw new IllegalStateException("nothing takes a touch at " + shown.centerX() + "," + shown.centerY() + " (" + v + ") on " + describe());
		}
		// Moving the looper clock by the hold is what lets posted long-press checks come due.
		shadowOf(Looper.getMainLooper()).idleFor(hold, TimeUnit.MILLISECONDS);
		// The up keeps the down time of its gesture, so the two events form one touch.
		window.dispatchTouchEvent(event(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, shown));
		// a list takes the tap once its row has shown pressed
		shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getPressedStateDuration() + 10, TimeUnit.MILLISECONDS);
	}

	/**
	 * Swipes the view to the left as a finger does: down near its right edge, moves across its shown
	 * part to near its left edge, up, all through its window; then lets the row slide away.
	 */
	public void swipe(View v) {
		Rect shown = sight(v);
		View window = v.getRootView();
		// The finger starts in the right fifth of the shown part, and each of the 8 moves shifts
		// it left by a tenth of the width. For a width of 500, the centre goes from 450 to 50.
		Rect at = new Rect(shown.right - shown.width() / 5, shown.top, shown.right, shown.bottom);
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, at));
		for (int i = 0; i < 8; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			at.offset(-shown.width() / 10, 0);
			window.dispatchTouchEvent(event(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, at));
		}
		window.dispatchTouchEvent(event(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at));
		// A second of looper time lets the row's slide finish.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	/** Waits for the view to show, scrolls it into sight and lets what slides under the finger settle; its shown part. */
	private Rect sight(View v) {
		waitFor(v::isShown); // as a user waits for what they look for to show
		frame();
		// immediate is true, so scroll containers jump to show the view instead of animating.
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		// and for a page or list sliding under the finger to settle (a second at most): frames
		// are drawn, as the screen does, so scrolls move on
		View window = v.getRootView();
		// Drawing needs a bitmap of at least 1 by 1, so a root not yet laid out still gets one.
		Canvas screen = new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888));
		int[] at = new int[2], was = new int[] { -1, -1 };
		// was starts at -1,-1 so the loop runs at least once. It stops once the view's place in
		// its window is the same on two passes, or after 50 frames.
		for (int i = 0; i < 50 && (at[0] != was[0] || at[1] != was[1]); i++) {
			was = at.clone();
			frame();
			window.draw(screen);
			v.getLocationInWindow(at);
		}
		// a dialog over the view's window takes the finger: a user waits for it to go
		waitFor(() -> over(v) == null);
		// If the view is still covered after the wait, the touch would land on the dialog, so it
		// fails with the dialog's texts.
		if (over(v) != null) {
			throw new IllegalStateException("under a dialog (" + String.join(" | ", texts(over(v).getWindow().getDecorView())) + "): " + v + " on " + describe());
		}
		Rect shown = new Rect();
		// getGlobalVisibleRect returns false when no part of the view falls inside its window, as
		// for a view scrolled out of sight.
		if (!v.isShown() || !v.getGlobalVisibleRect(shown)) {
			throw new IllegalStateException((v.isShown() ? "outside its window: " : "hidden: ") + v + " at " + at[0] + "," + at[1] + " in " + v.getRootView() + " on " + describe());
		}
		return shown;
	}

	/** The dialog of the view's screen shown over the view's window, if any. */
	private static Dialog over(View v) {
		// The view's root tells which window it sits in: the screen's decor view or a dialog's.
		View root = v.getRootView();
		Activity owner = activityOf(v.getContext());
		// A view on the screen itself lies under every dialog of that screen, so the search starts
		// already above it.
		boolean above = owner != null && root == owner.getWindow().getDecorView();
		// Dialogs are walked in the order they were shown, and once the view's own root is passed,
		// any later showing dialog of the same screen is on top. For dialogs A then B of one
		// screen: a view in A gives B, and a view in B gives null.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.getWindow().getDecorView() == root) {
				above = true;
			} else if (above && d.isShowing() && activityOf(d.getContext()) == owner) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Dialogs and themed views hold wrappers around their activity, so base contexts are followed
	 * until an Activity or a non-wrapper is reached; null when no activity is found.
	 */
	private static Activity activityOf(android.content.Context context) {
		while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper) {
			context = ((android.content.ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}

	/** Runs posted work and lets a frame pass, so what was just shown is laid out. */
	private void frame() {
		idle();
		// Twenty milliseconds of looper time let pending layout and frame callbacks run.
		shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
	}

	private static MotionEvent event(long down, long time, int action, Rect at) {
		// The event lands at the rectangle's exact centre, and its source is the touchscreen, so
		// views handle it as a finger touch.
		MotionEvent e = MotionEvent.obtain(down, time, action, at.exactCenterX(), at.exactCenterY(), 0);
		e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		return e;
	}

	/** Taps the row of the list at that position (scrolled to it first, as a finger does). */
	public void tapItem(AbsListView list, int position) {
		frame();
		// Only visible rows have children, indexed from the first visible position. A null child
		// means the row is off screen, so setSelection brings it in and a frame lays it out.
		if (list.getChildAt(position - list.getFirstVisiblePosition()) == null) {
			list.setSelection(position);
			frame();
		}
		tap(list.getChildAt(position - list.getFirstVisiblePosition()));
	}

	/** The text views showing exactly that text under the root. */
	public static List<View> findByText(View root, String text) {
		List<View> found = new ArrayList<>();
		// Text is trimmed before an exact, case-sensitive match, and hidden views are searched as
		// well, unlike in findText.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
			found.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(findByText(((ViewGroup) root).getChildAt(i), text));
			}
		}
		return found;
	}

	/**
	 * The current screen has finished: hands its result to the screen that started it for a result
	 * (paused meanwhile, as Android does), resumes that one and makes it current again.
	 */
	public Activity returnTo(Activity caller) {
		if (controllers.containsKey(caller)) {
			caller = controllers.get(caller).get(); // recreated meanwhile (a language change): its new instance
		}
		org.robolectric.shadows.ShadowActivity finished = shadowOf(current);
		android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		// Pause, result, resume is the order Android uses, so onActivityResult runs before the
		// caller's onResume.
		instrumentation.callActivityOnPause(caller);
		// Robolectric matches the finished screen's intent to the startActivityForResult call that
		// started it, which supplies the request code.
		shadowOf(caller).receiveResult(current.getIntent(), finished.getResultCode(), finished.getResultIntent());
		instrumentation.callActivityOnResume(caller);
		current = caller;
		idle();
		return caller;
	}

	public void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	public void tap(int id) {
		tap(view(id));
	}

	/** The texts of the visible text views of the screen, in layout order. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		// An invisible or gone view hides its whole subtree, so its children are skipped too.
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// Blank texts are left out, and the rest are trimmed.
			if (t != null && t.toString().trim().length() > 0) {
				texts.add(t.toString().trim());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), texts);
			}
		}
	}

	/** What the current screen shows, and the dialog on top of it if any. */
	public String describe() {
		// The result has the form "== LoginActivity: a | b", with a second line for a showing
		// dialog.
		StringBuilder sb = new StringBuilder("== " + current.getClass().getSimpleName() + ": ");
		sb.append(String.join(" | ", texts(current.getWindow().getDecorView())));
		// Only the dialog shown last is read, so an earlier one still open under it is not listed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("\n   dialog: ").append(String.join(" | ", texts(dialog.getWindow().getDecorView())));
		}
		return sb.toString();
	}

	/** Starts the app from the manifest's launcher intent: the splash screen, which fetches the configuration. */
	public SplashScreenActivity launchApp() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return launch(SplashScreenActivity.class, launcher);
	}

	/**
	 * Starts the app and follows it to the login screen; on the broker list (multi-broker
	 * configuration) it picks the broker named in {@link #broker}. Null when no login screen opens. The
	 * session threads an earlier test left running are stopped first.
	 */
	public LoginActivity start() {
		// Threads and the locale manager left by an earlier test are cleared before the splash
		// screen starts.
		stopSession();
		launchApp();
		// follow returns null when no screen starts within its wait, which ends the loop. On the
		// broker list, tapping the broker is what starts the next screen.
		while (!(current instanceof LoginActivity) && follow() != null) {
			if (current instanceof SelectBrokerHouseActivity) {
				tapText(broker);
			}
		}
		return current instanceof LoginActivity ? (LoginActivity) current : null;
	}

	/** Taps the shown view with this text (the touch goes to the view on top there, such as the row holding it). */
	public void tapText(String text) {
		View v = findText(current.getWindow().getDecorView(), text);
		if (v == null) {
			throw new IllegalStateException("no \"" + text + "\" on " + describe());
		}
		tap(v);
	}

	/**
	 * Searches depth first and returns the first visible text view whose trimmed text matches;
	 * hidden subtrees are skipped.
	 */
	private static View findText(View v, String text) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findText(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Types the user ID and password on the login screen and taps Login; returns the screen it opens (null: none). */
	public Activity submitLogin(String user, String password) {
		type(R.id.nameField, user);
		type(R.id.passwordField, password);
		tap(R.id.loginButton);
		return follow();
	}

	/**
	 * Starts the app, logs in with the user ID and password as a user does and returns the screen
	 * the app opens after the login (the home screen chosen in the preferences).
	 */
	public Activity login(String user, String password) {
		if (start() == null) {
			throw new IllegalStateException("no login screen: " + describe());
		}
		Activity home = submitLogin(user, password);
		if (home == null) {
			throw new IllegalStateException("login failed: " + describe());
		}
		// The push question shows over the home screen after the login, so it is answered before
		// the home screen is returned.
		answerPush();
		return home;
	}

	/** A new session asks about push notifications over the home screen: the user answers Cancel. */
	public void answerPush() {
		// A start index of 0 searches every dialog shown in this test; the result is null when
		// none with that message is showing.
		Dialog ask = asked(current.getString(R.string.settings_push_noti_alert_msg), 0);
		if (ask != null) {
			// The negative button is the Cancel answer.
			tap(((AlertDialog) ask).getButton(AlertDialog.BUTTON_NEGATIVE));
		}
	}

	/** From the current screen's menu: Search, the word, its only hit; returns the stock screen the hit opens. */
	public Activity openStock(String word) {
		menu("Search");
		type(R.id.searchField, word);
		tap(R.id.searchButton);
		ViewGroup results = (ViewGroup) view(R.id.searchTable);
		// The hits arrive in the background, and exactly one row is required, so no hits or
		// several fail with what the screen shows.
		if (!waitFor(() -> results.getChildCount() == 1)) {
			throw new AssertionError("no single hit for " + word + ": " + describe());
		}
		tap(results.getChildAt(0).findViewById(R.id.nameLabel)); // the hit's name
		return follow();
	}

	/** openStock, then its Trade button; returns the order pad once its quote and trading limit have loaded. */
	public Activity openOrderPad(String word) {
		openStock(word);
		// the Trade button shows at once; a user waits for the stock's details to load (the progress dialog covers the button)
		waitFor(() -> view(R.id.tradeButton).getVisibility() == View.VISIBLE && shownDialog("…", 0) == null);
		tap(R.id.tradeButton);
		Activity pad = follow();
		// The pad counts as loaded once its texts show "Trading Limit:" and no progress dialog is
		// on top.
		waitFor(() -> describe().contains("Trading Limit:") && (dialog() == null || !dialog().contains("…")));
		return pad;
	}

	/** Taps the spinner, then the item in the list it opens, and waits for the progress dialog it starts to close. */
	public void select(int spinner, String item) {
		android.widget.Spinner list = (android.widget.Spinner) view(spinner);
		// a refresh of the screen that moves the spinner closes its list: the user opens it again
		for (int tries = 0; tries < 3 && (tries == 0 || !item.equals(list.getSelectedItem())); tries++) {
			tap(list);
			// the list opens in a drop-down pop-up, or in a dialog
			android.widget.PopupWindow dropDown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			// A drop-down spinner shows its items in a pop-up and a dialog-mode spinner in an
			// alert dialog's list; with neither showing, no item is tapped on this pass.
			ListView items = dropDown != null && dropDown.isShowing() ? listIn(dropDown.getContentView())
					: topDialog() instanceof AlertDialog ? ((AlertDialog) topDialog()).getListView() : null;
			for (int i = 0; items != null && i < list.getCount(); i++) {
				// Items are matched on their String.valueOf text, by their position in the
				// spinner's adapter, which the open list shares.
				if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
					try {
						tapItem(items, i);
					} catch (IllegalStateException closed) {
						// the list closed before the finger reached the item
					}
					break;
				}
			}
		}
		// A selection that triggers a reload shows a progress dialog, so the wait also needs that
		// dialog to close.
		if (!waitFor(() -> item.equals(list.getSelectedItem()) && shownDialog("…", 0) == null)) {
			throw new AssertionError(item + ": " + describe());
		}
	}

	private static ListView listIn(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = listIn(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts of the showing dialog whose texts contain the text, among those shown since the first `from` (progress dialogs shown later hide it from getLatestDialog). */
	public static String shownDialog(String text, int from) {
		Dialog d = asked(text, from);
		return d == null ? null : String.join(" | ", texts(d.getWindow().getDecorView()));
	}

	/** The showing dialog whose texts contain the text, among those shown since the first `from`; null when none. */
	public static Dialog asked(String text, int from) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// from is an index into all dialogs shown in this test, so passing the count taken before
		// an action finds only the dialogs shown after it. A from beyond the list gives an empty
		// search.
		for (Dialog d : dialogs.subList(Math.min(from, dialogs.size()), dialogs.size())) {
			if (d.isShowing() && String.join(" | ", texts(d.getWindow().getDecorView())).contains(text)) {
				return d;
			}
		}
		return null;
	}

	/** The dialog shown last of those still showing (the one a finger reaches), or the last shown. */
	public static Dialog topDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Searches newest first, so the last shown of the dialogs still showing is returned.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		// With none showing, this returns the latest dialog, which may be closed or null.
		return ShadowDialog.getLatestDialog();
	}

	/** The texts of the dialog on top of the screen, or null when none is showing. */
	public String dialog() {
		// Only the dialog shown last counts; if it has closed, null is returned even when an
		// earlier dialog still shows.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		return String.join(" | ", texts(dialog.getWindow().getDecorView()));
	}

	/** Waits until a dialog containing the text shows; returns the dialog's texts (or what shows, on failure). */
	public String waitForDialog(String text) {
		// dialog() is called again on each read, so the returned text is what shows after the
		// wait; on a timeout the whole screen is described instead.
		waitFor(() -> dialog() != null && dialog().contains(text));
		return dialog() != null ? dialog() : describe();
	}

	/** Taps a button of the alert dialog on top (DialogInterface.BUTTON_POSITIVE, _NEGATIVE, _NEUTRAL). */
	public void tapDialogButton(int which) {
		// as a user waits for a progress dialog shown over it to go
		waitFor(() -> topDialog() instanceof AlertDialog && ((AlertDialog) topDialog()).getButton(which) != null
				&& ((AlertDialog) topDialog()).getButton(which).isShown());
		// If the wait ends without the button showing, the cast or tap here throws, and the
		// failure reaches the test.
		tap(((AlertDialog) topDialog()).getButton(which));
	}

	/** Presses the device's back key on the current screen. */
	public void pressBack() {
		// Both halves of the key press go to the activity, and idle then runs the work it posts.
		current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Taps the list item with this text in the alert dialog on top (e.g. a single-choice list). */
	public void tapDialogItem(String text) {
		ListView list = ((AlertDialog) topDialog()).getListView();
		// Items are compared by their String.valueOf text as the adapter holds them.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				tapItem(list, i);
				return;
			}
		}
		throw new IllegalStateException("no item \"" + text + "\" in " + dialog());
	}

	/** Makes the screen last resumed the current one (after a screen recreated itself). */
	public Activity resumed() {
		// CustomWindow.appContext replaces current only when it is set; otherwise current stays as
		// it was.
		if (CustomWindow.appContext != null) {
			current = CustomWindow.appContext;
		}
		idle();
		return current;
	}

	/**
	 * Stops the session's background threads (call after each test, so none runs into the next) and
	 * starts a fresh locale manager, so the screens of an earlier test (never destroyed, still its
	 * locale listeners) are not recreated when this test's screens set the language.
	 */
	public void stopSession() {
		// The workers ReferenceData started are shut down so that none posts into the next test.
		ReferenceData.shutdownWorkers();
		// Clearing the idle timer keeps an earlier session's timer out of this one.
		CustomWindow.idleTimer = null;
		try {
			// The static field is reached by name, so if it is renamed this throws
			// IllegalStateException instead of leaving the old manager in place.
			java.lang.reflect.Field instance = com.valrotia.android.stock.connect.LocaleManager.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
