package com.valrotia.android.stock.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.model.Announcement;
import com.valrotia.android.stock.model.DtiResult;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServers;

/**
 * The app's news and trading-idea clients against the news stand-in (stubs.news): archive news
 * (NewsFetcher), the news API list and detail (NewsLoader), the trading-ideas list read as DtiTask
 * reads it (HttpHelper + N2nUtil.parseDtiResponse).
 */
@RunWith(RobolectricTestRunner.class)
public class NewsAndIdeasServerTest {

	@Before
	public void configure() throws Exception {
		StubServers.startAll();
		com.valrotia.android.stock.model.BrokerConfig config = new com.valrotia.android.stock.model.BrokerConfig();
		config.setArchiveNewsUrl("http://127.0.0.1:18086/archive?");
		config.setKontanNewsUrl("http://127.0.0.1:18086/news/list");
		config.setKontanNewsDetailsUrl("http://127.0.0.1:18086/news/detail");
		config.setDtiUrl("http://127.0.0.1:18086/dti?");
		BrokerConfig.tradeOptions = config;
	}

	@Test
	public void archiveNewsOfOneStockInADateRange() {
		ArrayList<Announcement> news = NewsFetcher.parseNewsItems(NewsFetcher.fetchArchiveNews("1002", "KL", LocalDate.now().minusDays(13).toString(), LocalDate.now().toString()));
		assertEquals(1, news.size());
		assertEquals("BETAPOWER declares interim dividend", news.get(0).getSource());
		assertEquals("N1002", news.get(0).getUrl());
		assertEquals("1002.KL", news.get(0).getId());

		news = NewsFetcher.parseNewsItems(NewsFetcher.fetchArchiveNews("", "KL", LocalDate.now().minusDays(2).toString(), LocalDate.now().minusDays(1).toString()));
		assertEquals(2, news.size());
		assertEquals("N1004", news.get(0).getUrl());
		assertEquals("N1003", news.get(1).getUrl());
	}

	@Test
	public void newsApiSearchThenDetail() {
		AtomicReference<List<NewsLoader.NewsSummary>> list = new AtomicReference<>();
		NewsLoader.searchNews("dividend", 0, 10, list::set);
		await(list);
		assertEquals(1, list.get().size());
		assertEquals("BETAPOWER declares interim dividend", list.get().get(0).title);

		AtomicReference<NewsLoader.NewsArticle> article = new AtomicReference<>();
		NewsLoader.fetchNewsDetail(list.get().get(0).urlTitle, article::set);
		await(article);
		assertEquals("BETAPOWER declares interim dividend", article.get().title);
		assertTrue(article.get().content, article.get().content.contains("5 sen per share"));
		assertEquals(LocalDate.now().minusDays(3) + " 12:30:00", article.get().postingDate);
	}

	@Test
	public void tradingIdeasListAsTheHomeScreenReadsIt() throws Exception {
		ArrayList<DtiResult> ideas = N2nUtil.parseDtiResponse(new HttpHelper().get(BrokerConfig.tradeOptions.getDtiUrl()));
		assertEquals(4, ideas.size());
		DtiResult first = ideas.get(0);
		assertEquals("E5001", first.getId());
		assertEquals("MYX", first.getSummary());
		assertEquals("ALPHABANK BHD", first.getSource());
		assertEquals("1001", first.getCategory());
		Integer.parseInt(first.getPeriod());
		assertTrue(Double.parseDouble(first.getTrend()) > 0);
	}

	private static void await(AtomicReference<?> result) {
		for (int i = 0; i < 200 && result.get() == null; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertNotNull("no answer from the news stand-in", result.get());
	}
}
