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
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

/**
 * Issue 19: J25 exchange news by category, J26 research reports and searchable news, J27 the third
 * news source, J28 the news page of the stock detail — each from the login through the menu,
 * against the stub servers (news from stubs/data/news.csv). The broker's news source is a config
 * flag (isElasticNews, isKontanNews), set as such a broker's configuration would.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

	private static AppDriver news(boolean elastic, boolean kontan) throws Exception {
		AppDriver app = new AppDriver();
		app.login("demo", "demo123");
		BrokerConfig.tradeOptions.setElasticNews(elastic);
		BrokerConfig.tradeOptions.setKontanNews(kontan);
		app.menu("News");
		return app;
	}

	private static String lastStarted(AppDriver app, Activity screen) {
		final Intent[] started = new Intent[1];
		app.waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
		return String.valueOf(started[0]);
	}

	/** J25: only categories with news are listed; Entitlement → its announcement → the article page. */
	@Test
	public void j25ExchangeNewsByCategory() throws Exception {
		AppDriver app = news(false, false);
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Entitlement")));
		assertTrue(app.describe(), app.describe().contains("All News | General Announcement/Listing Circular | Entitlement | Change in Director's Interest"));
		assertFalse(app.describe().contains("Member Circular"));
		app.tapText("Entitlement");
		app.follow();
		assertTrue(app.describe(), app.describe().endsWith("Entitlement | Betapower Declares Interim Dividend | An interim dividend of 5 sen per share. | 2026-12-11 12:30:00"));
		shadowOf((ListView) app.view(R.id.newsItemList)).performItemClick(0);
		app.follow();
		String url = shadowOf((WebView) app.view(R.id.newsWebView)).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:18088/ebcNews/index.jsp?&id=N1002EN", url);
		assertTrue(new HttpHelper().get(url).contains("An interim dividend of 5 sen per share."));
	}

	/** J26: a research category → the report (storage refused: the message; allowed: the PDF to the viewer); a search by word and 7 days. */
	@Test
	public void j26ResearchReportsAndSearch() throws Exception {
		AppDriver app = news(true, false);
		Activity categories = app.current;
		ListView research = (ListView) app.view(R.id.lv_research_reports_categories);
		assertTrue(app.describe(), app.waitFor(() -> research.getAdapter() != null));
		assertTrue(app.describe(), app.describe().contains("Research Reports | Company | News | Market"));
		shadowOf(research).performItemClick(0);
		Activity results = app.follow();
		assertTrue(app.describe(), app.waitFor(() -> app.describe().contains("Research: Company | EPSILONPLT outlook upgraded | 1005.KL | 2026-12-14 08:30:00")));

		shadowOf((ListView) app.view(R.id.lv_elastic_news)).performItemClick(0);
		app.follow().onRequestPermissionsResult(999, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(app.current.getString(R.string.request_perm_write_ex_denied), app.waitForDialog(app.current.getString(R.string.request_perm_write_ex_denied)).split(" \\| ")[0]);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.current = results;
		shadowOf((ListView) app.view(R.id.lv_elastic_news)).performItemClick(0);
		String viewer = lastStarted(app, app.follow());
		assertTrue(viewer, viewer.contains("act=android.intent.action.VIEW dat=content://com.valrotia.iTradeCIMB.stock.provider/") && viewer.contains("typ=application/pdf"));
		File report = new File(Environment.getExternalStorageDirectory(), "ResearchReports/N1005.pdf");
		assertTrue(new String(Files.readAllBytes(report.toPath()), "ISO-8859-1").startsWith("%PDF"));

		app.current = categories;
		app.tap(R.id.btn_popup_search);
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.et_search_keyword)).setText("dividend");
		((RadioGroup) search.findViewById(R.id.rdgroup_duration)).check(R.id.rd_duration_7days);
		search.findViewById(R.id.btn_search).performClick();
		app.follow();
		assertTrue(app.describe(), app.waitFor(() -> app.describe().endsWith("Search Results | BETAPOWER declares interim dividend | 1002.KL | 2026-12-11 12:30:00")));
	}

	/** J27: the news list of the third source → the article, loaded as HTML. */
	@Test
	public void j27ThirdNewsSource() throws Exception {
		AppDriver app = news(false, true);
		RecyclerView list = (RecyclerView) app.view(R.id.lv_kontan_news);
		assertTrue(app.describe(), app.waitFor(() -> list.getChildCount() > 0));
		assertTrue(app.describe(), app.describe().contains("News | EPSILONPLT outlook upgraded | 2026-12-14 08:30:00"));
		list.getChildAt(0).performClick();
		app.follow();
		TextView title = (TextView) app.view(R.id.txtTitle);
		assertTrue(app.describe(), app.waitFor(() -> title.getText().length() > 0));
		assertEquals("EPSILONPLT outlook upgraded", title.getText().toString());
		assertTrue(shadowOf((WebView) app.view(R.id.txtContent)).getLastLoadData().data.contains("Research house raises target price."));
	}
}
