package com.valrotia.android.stock.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.GlobalParams;
import com.valrotia.android.stock.ResponseException;
import com.valrotia.android.stock.StockResponseParser;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.Holding;
import com.valrotia.android.stock.model.StockDetail;

import stubs.StubServers;

/**
 * The app's own AtpConnectUtil against the replacement trading server (stubs.atp): key exchange,
 * login, account load, order tickets, order status and portfolio, read back through the app's parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class AtpTradingServerTest {

	@Test
	public void handshakeLoginOrdersStatusAndPortfolio() throws Exception {
		StubServers.startAll();
		com.valrotia.android.stock.model.BrokerConfig config = new com.valrotia.android.stock.model.BrokerConfig();
		config.setAtpServer("127.0.0.1");
		config.setAtpPort(18081);
		config.setAesEncryption(true);
		config.setPinFeaturesEnabled(true);
		BrokerConfig.tradeOptions = config;
		BrokerConfig.isNewsEnabled = false;

		// key exchange: the client itself checks the server's double SHA-256 digest
		PublicKey publicKey = AtpConnectUtil.fetchPublicKey();
		assertNotNull(publicKey);
		String[] sessionKey = AtpConnectUtil.requestTradeKey(publicKey);
		assertNotNull(sessionKey);
		byte[] preLogin = AtpConnectUtil.getTradeSession2(sessionKey);
		assertNotNull(preLogin);
		BrokerConfig.setBrokerCode(sessionKey[0]);

		try {
			AtpConnectUtil.tradeLogin(loginParams("demo", "wrong-password", preLogin), new StringBuffer(), new StringBuffer());
			fail("a wrong password must be refused");
		} catch (ResponseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("1109"));
		}
		StringBuffer loginReply = new StringBuffer();
		String userParam = AtpConnectUtil.tradeLogin(loginParams("demo", "demo123", preLogin), loginReply, new StringBuffer());
		assertNotNull(userParam);
		Properties props = new Properties();
		props.load(new ByteArrayInputStream(loginReply.toString().getBytes("ISO-8859-1")));
		String senderCode = props.getProperty("[SenderCode]");
		assertEquals("DEMO01", senderCode);

		// account load
		Map<String, Object> session = new HashMap<String, Object>();
		session.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
		session.put("USERPARAM", userParam);
		session.put("SENDER_CODE", senderCode);
		List<CompanyProfile> accounts = StockResponseParser.parseNamedEntries(AtpConnectUtil.fetchTradeClient(session));
		CompanyProfile account = null;
		for (CompanyProfile a : accounts)
			if ("A1001".equals(a.getIndustry()))
				account = a;
		assertNotNull(account);
		session.put("ACCOUNT_NO", account.getIndustry());
		session.put("BRANCH_CODE", account.getPhone());
		session.put("BROKER_CODE", account.getWebsite());

		// (the server lives as long as the test JVM, so compare with the holding before the orders)
		session.put(GlobalParams.portfolioTypeTag, 1);
		long heldBefore = held(AtpConnectUtil.tradePortfolio(session));

		// a marketable buy fills at the quote; a limit far below it stays queued and is cancelled
		String filled = AtpConnectUtil.tradeTicket(ticket(session, account, "BUY", "1000", "20.00", null));
		assertTrue(filled, StockResponseParser.extractMessageValue(filled).contains("filled"));
		String filledOrderNo = filled.substring(filled.indexOf("+=") + 2, filled.indexOf("|M="));
		String queued = AtpConnectUtil.tradeTicket(ticket(session, account, "BUY", "500", "1.00", null));
		String queuedOrderNo = queued.substring(queued.indexOf("+=") + 2, queued.indexOf("|M="));
		AtpConnectUtil.tradeTicket(ticket(session, account, "CANCEL", "500", "1.00", queuedOrderNo));

		session.put("TIME_STAMP", "");
		int seen = checkOrders(AtpConnectUtil.fetchTradeStatus(session), filledOrderNo, queuedOrderNo);
		assertEquals(2, seen);

		// the filled buy shows in the portfolio
		assertEquals(heldBefore + 1000L, held(AtpConnectUtil.tradePortfolio(session)));

		// with PullCompress the order book comes back as a zlib segment and reads the same
		BrokerConfig.isNewsEnabled = true;
		try {
			AtpConnectUtil.tradeLogin(loginParams("demo", "demo123", preLogin), new StringBuffer(), new StringBuffer());
			session.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
			assertEquals(2, checkOrders(AtpConnectUtil.fetchTradeStatus(session), filledOrderNo, queuedOrderNo));
		} finally {
			BrokerConfig.isNewsEnabled = false;
		}
	}

	/** Checks the two orders in a TradeStatus reply; returns how many of them it holds. */
	private static int checkOrders(String reply, String filledOrderNo, String cancelledOrderNo) {
		int seen = 0;
		for (StockDetail order : StockResponseParser.parseTradeList(reply)) {
			if (order.getOrderNo().equals(cancelledOrderNo)) {
				assertEquals("4", order.getStatusCode());
				assertEquals(0L, order.getMatchedQuantity());
				seen++;
			} else if (order.getOrderNo().equals(filledOrderNo)) {
				assertEquals("2", order.getStatusCode());
				assertEquals(1000L, order.getMatchedQuantity());
				seen++;
			}
		}
		return seen;
	}

	/** Units of 1001.KL in a TradePortfolio reply. */
	private static long held(String reply) {
		List<Holding> holdings = StockResponseParser.parsePositionList(reply);
		for (Holding h : holdings)
			if (h.getSymbolCode().startsWith("1001"))
				return h.getQuantityOnHand();
		return 0;
	}

	private static Map<String, Object> loginParams(String user, String password, byte[] preLogin) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("USERNAME", user);
		p.put("PASSWORD", password);
		p.put("USERPARAM_KEY", preLogin);
		p.put("PARAM_STR_DEVICE_OS_TYPE", "Android");
		p.put("PARAM_STR_DEVICE_OS_VERSION", "15");
		p.put("PARAM_STR_DEVICE_MODEL", "Robolectric");
		p.put("PARAM_STR_DEVICE_CONNECTIVITY", "WIFI");
		p.put("PARAM_STR_SIM_OPERATOR_NAME", "none");
		p.put("PARAM_STR_EXTRA_INFO", "");
		p.put("PARAM_STR_SCREEN_SIZE", "1080x1920");
		return p;
	}

	private static Map<String, Object> ticket(Map<String, Object> session, CompanyProfile account, String action, String quantity,
			String price, String orderNo) {
		Map<String, Object> p = new HashMap<String, Object>(session);
		p.put("TICKET_NO", java.util.UUID.randomUUID().toString());
		p.put("CLIENT_CODE", account.getCompanyName());
		p.put("EXCHANGE_CODE", account.getAddress());
		p.put("ACTION_CODE", action);
		p.put("SYMBOL_CODE", "1001.KL");
		p.put("ORDER_TIMESTAMP", StockFormatter.formatDateWithPattern(new java.util.Date(), "yyyyMMddhhmmss.S"));
		p.put("ORDER_QUANTITY", quantity);
		p.put("ORDER_PRICE", price);
		p.put("ORDER_TYPE", "Limit");
		p.put("ORDER_STOPLIMIT", "");
		p.put("ORDER_VALIDITY", "Day");
		p.put("PAYMENT_TYPE", "Cash");
		p.put("CURRENCY", "MYR");
		p.put("ORDER_SOURCE", "W");
		p.put("TRADING_PIN", "123456");
		p.put("SHORT_SELL_IS_PROCEED", false);
		p.put("EXCEED_5_BID_IS_PROCEED", false);
		p.put("SHORT_SELL_IS_AWARE", false);
		p.put("MINIMUM_QUANTITY", "");
		p.put("DISCLOSED_QUANTITY", "");
		p.put("ORDER_NO", orderNo);
		p.put("ORDER_FIXED_NO", orderNo);
		p.put("ORDER_MATCHED_QTY", 0L);
		return p;
	}
}
