/*
 * Drives the app's news screens end to end under Robolectric: one login, then four flows that each
 * start from the home activity and reach news through the menu or a stock page. The news helper
 * resets the driver's current screen to home and sets the two news-source flags on the shared
 * trade options before tapping the menu, so each flow must call it with its own pair. Expected
 * texts are built with daysAgo so that they match rows the news server dates relative to today.
 * lastStarted and search hold the waits needed before a started intent or a result screen can be
 * read.
 */
package com.valrotia.android.stock.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.app.AppDriver;
import com.valrotia.android.stock.connect.HttpHelper;
import com.valrotia.iTradeCIMB.stock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

/**
 * Exchange news by category, research reports and searchable news, the third
 * news source, the news page of the stock detail — each from the login through the menu,
 * against the stub servers (news from stubs/data/news.csv). The broker's news source is a config
 * flag (isElasticNews, isKontanNews), set as such a broker's configuration would.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

	/** From the home screen, the menu's News item of a broker whose news source is the one given by the flags. */
	private static void news(AppDriver app, Activity home, boolean elastic, boolean kontan) {
		// Current is reset first so the menu tap acts on home and not on whatever screen the
		// previous flow left in front; the flags are set before the tap because the screen that
		// opens depends on them.
		app.current = home;
		BrokerConfig.tradeOptions.setElasticNews(elastic);
		BrokerConfig.tradeOptions.setKontanNews(kontan);
		app.menu("News");
	}

	private static String lastStarted(AppDriver app, Activity screen) {
		// A one-element array lets the lambda store the intent it polled, since a captured local
		// must be effectively final; getNextStartedActivity consumes each intent, so the first
		// non-null one is kept.
		final Intent[] started = new Intent[1];
		app.waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
		// The Intent's toString is returned for callers to search for action, data and type; it is
		// "null" if the wait ended without a started activity.
		return String.valueOf(started[0]);
	}

	/**
	 * One login, then the three news sources through the menu and the stock's news page (one session:
	 * a second login in the same test JVM is not what these jobs are about).
	 */
	@Test
	public void newsSources() throws Exception {
		// All four flows share this driver and its session and run in this order; each flow sets
		// the current screen itself before it starts.
		AppDriver app = new AppDriver();
		Activity home = app.login("demo", "demo123");
		exchangeNewsByCategory(app, home);
		researchReportsAndSearch(app, home);
		thirdNewsSource(app, home);
		stockNewsPage(app, home);
	}

	/** Only categories with news are listed; Entitlement → its announcement → the article page. */
	private void exchangeNewsByCategory(AppDriver app, Activity home) throws Exception {
		news(app, home, false, false);
		// The list fills asynchronously, so the wait comes before the next check, which fixes the
		// exact category order and leaves out categories that have no news.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Entitlement")));
		assertTrue(app.describe(), app.describe().contains("All News | General Announcement/Listing Circular | Entitlement | Change in Director's Interest"));
		assertFalse(app.describe().contains("Member Circular"));
		app.tapText("Entitlement");
		app.follow();
		// The trailing date is daysAgo(3), the news row dated three days back, followed by its
		// time 12:30:00.
		assertTrue(app.describe(), app.describe().endsWith("Entitlement | Menu | Betapower Declares Interim Dividend | An interim dividend of 5 sen per share. | " + daysAgo(3) + " 12:30:00"));
		app.tapItem((ListView) app.view(R.id.newsItemList), 0);
		app.follow();
		// The WebView shadow only records the URL, so the test fetches it with HttpHelper to check
		// that the article body comes from the server.
		String url = shadowOf((WebView) app.view(R.id.newsWebView)).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:18088/ebcNews/index.jsp?&id=N1002EN", url);
		assertTrue(new HttpHelper().get(url).contains("An interim dividend of 5 sen per share."));
	}

	/** A research category → the report (storage refused: the message; allowed: the PDF to the viewer); a search by word and 7 days. */
	private void researchReportsAndSearch(AppDriver app, Activity home) throws Exception {
		news(app, home, true, false);
		// Kept so that search can go back to the categories screen after the results and detail
		// screens have opened.
		Activity categories = app.current;
		ListView research = (ListView) app.view(R.id.lv_research_reports_categories);
		// The adapter is set only once the categories arrive, so the wait keeps the test from
		// reading an empty list.
		assertTrue(app.describe(), app.waitFor(() -> research.getAdapter() != null));
		assertTrue(app.describe(), app.describe().contains("Research Reports | Company | News | Market"));
		app.tapItem(research, 0);
		// Kept so the same report can be tapped again after the permission is granted.
		Activity results = app.follow();
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Research: Company | EPSILONPLT outlook upgraded | 1005.KL | " + daysAgo(0) + " 08:30:00")));

		app.tapItem((ListView) app.view(R.id.lv_elastic_news), 0);
		Activity details = app.follow();
		// the system's permission prompt, where the user refuses
		assertTrue(lastStarted(app, details).contains("REQUEST_PERMISSIONS"));
		// Robolectric only records the prompt as a started intent, so the denial is delivered by
		// calling onRequestPermissionsResult directly.
		details.onRequestPermissionsResult(999, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		// The dialog text is compared by its part before the first " | ", which must be the denial
		// message.
		assertEquals(app.current.getString(R.string.request_perm_write_ex_denied), app.waitForDialog(app.current.getString(R.string.request_perm_write_ex_denied)).split(" \\| ")[0]);

		// Granting through the application shadow lets the next tap go straight to the download
		// instead of the prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.current = results;
		app.tapItem((ListView) app.view(R.id.lv_elastic_news), 0);
		String viewer = lastStarted(app, app.follow());
		// The viewer intent's text must show a VIEW action on a content URI of the app's provider
		// with the PDF MIME type.
		assertTrue(viewer, viewer.contains("act=android.intent.action.VIEW dat=content://com.valrotia.iTradeCIMB.stock.provider/") && viewer.contains("typ=application/pdf"));
		File report = new File(Environment.getExternalStorageDirectory(), "ResearchReports/N1005.pdf");
		// ISO-8859-1 maps each byte to one char, so the binary file decodes without loss and its
		// header can be compared as text.
		assertTrue(new String(Files.readAllBytes(report.toPath()), "ISO-8859-1").startsWith("%PDF"));

		// With the 7-day window the row dated three days back is found; search returns the result
		// screen's description.
		assertTrue(search(app, categories, "dividend", R.id.rd_duration_7days).endsWith("Search Results | BETAPOWER declares interim dividend | 1002.KL | " + daysAgo(3) + " 12:30:00"));
		// the dialog's default window is today only: the same word finds nothing
		String none = search(app, categories, "dividend", R.id.rd_duration_1day);
		assertTrue(none, none.endsWith("Search Results | No results found."));
	}

	/** The date the news stand-in gives a news.csv row of "today-n". */
	private static String daysAgo(int n) {
		// LocalDate.toString gives the ISO yyyy-MM-dd form, e.g. n = 3 gives the date three days
		// before today; callers append the time.
		return LocalDate.now().minusDays(n).toString();
	}

	/** The search dialog of the news screen: word, time window, Search; what the result screen then shows. */
	private static String search(AppDriver app, Activity categories, String word, int window) {
		// The search button is on the categories screen, so current is reset even when a results
		// screen is in front.
		app.current = categories;
		app.tap(R.id.btn_popup_search);
		// The latest dialog is the popup this tap opened; its views are looked up on the dialog
		// itself.
		Dialog search = ShadowDialog.getLatestDialog();
		// the Source list names the news server's categories
		Spinner sources = (Spinner) search.findViewById(R.id.spn_search_news_source);
		java.util.List<String> names = new java.util.ArrayList<>();
		for (int i = 0; i < sources.getCount(); i++)
			names.addAll(AppDriver.texts(sources.getAdapter().getDropDownView(i, null, sources)));
		assertEquals("[All, Exchange, Research Reports, News]", names.toString());
		((EditText) search.findViewById(R.id.et_search_keyword)).setText(word);
		// window is the id of one of the dialog's time-window buttons.
		app.tap(search.findViewById(window));
		app.tap(search.findViewById(R.id.btn_search));
		app.follow();
		// Either the list is hidden, the no-results case, or its adapter is set; the next wait
		// lets the description grow past the bare title before it is returned.
		app.waitFor(() -> app.view(R.id.lv_elastic_news).getVisibility() != View.VISIBLE || ((ListView) app.view(R.id.lv_elastic_news)).getAdapter() != null);
		app.waitFor(() -> !app.describe().endsWith("Search Results"));
		return app.describe();
	}

	/** The news list of the third source → the article, loaded as HTML. */
	private void thirdNewsSource(AppDriver app, Activity home) throws Exception {
		news(app, home, false, true);
		// This source uses a RecyclerView, so readiness is judged by laid-out children rather than
		// by an adapter.
		RecyclerView list = (RecyclerView) app.view(R.id.lv_kontan_news);
		assertTrue(app.describe(), app.waitFor(() -> list.getChildCount() > 0));
		assertTrue(app.describe(), app.describe().contains("News | Menu | EPSILONPLT outlook upgraded | " + daysAgo(0) + " 08:30:00"));
		// rows one under another, not one a screen
		assertTrue(app.describe(), list.getChildCount() > 1);
		app.tap(list.getChildAt(0));
		app.follow();
		TextView title = (TextView) app.view(R.id.txtTitle);
		// The title is filled only after the article loads, hence the wait before comparing it.
		assertTrue(app.describe(), app.waitFor(() -> title.getText().length() > 0));
		assertEquals("EPSILONPLT outlook upgraded", title.getText().toString());
		// The article is passed to loadDataWithBaseURL as HTML, which the shadow records, so its
		// data string is searched for the body.
		assertTrue(shadowOf((WebView) app.view(R.id.txtContent)).getLastLoadDataWithBaseURL().data.contains("Research house raises target price."));
	}

	/** The stock's page 6 lists its research (this broker: announcements from the news search); the news tab has none → the no-news text. */
	private void stockNewsPage(AppDriver app, Activity home) throws Exception {
		app.current = home;
		app.openStock("epsilon");
		// Total Bid appears once the stock's quote has loaded; the pager is switched only after
		// that.
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Total Bid")));
		((ViewPager) app.view(R.id.mypager)).setCurrentItem(6, false);
		ListView page = (ListView) app.view(R.id.lv_elastic_news);
		// Exactly one row is expected: the stock's single research item.
		assertTrue(app.describe(), app.waitFor(() -> page.getAdapter() != null && page.getAdapter().getCount() == 1));
		// getView with a null convertView builds the row afresh so its texts can be read in order.
		assertEquals("[EPSILONPLT outlook upgraded, 1005.KL, " + daysAgo(0) + " 08:30:00]", AppDriver.texts(page.getAdapter().getView(0, null, page)).toString());
		// The stock screen is kept so that its news tab can be tapped after the row tap has opened
		// the detail.
		Activity stock = app.current;
		app.tapItem(page, 0);
		// The opened screen's intent carries the news id as the NEWS_ID extra.
		assertEquals("N1005", app.follow().getIntent().getStringExtra("NEWS_ID"));

		app.current = stock;
		app.tap(R.id.tv_news_tab);
		TextView none = (TextView) app.view(R.id.noResultsFoundView);
		// The text is compared with the string resource, so the check holds in any language of the
		// resources.
		assertTrue(app.describe(), app.waitFor(() -> none.getVisibility() == View.VISIBLE && none.getText().toString().equals(stock.getString(R.string.stock_no_news))));
	}
}
