/*
 * Feeds literal server replies to the static parsers of StockResponseParser and MessageParser and
 * checks what they pull out. Two reply shapes are used: CRLF-separated key lines of the form
 * [Key]=value, and tables whose header line starts with "(=" and whose rows start with ")=", with
 * each field closed by '|'.
 */
package com.valrotia.android.stock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrotia.android.stock.model.Holding;
import com.valrotia.android.stock.model.LookupEntry;
import com.valrotia.android.stock.model.MarketSettings;
import com.valrotia.android.stock.model.NoticeInfo;
import com.valrotia.android.stock.model.QuoteSnapshot;
import com.valrotia.android.stock.model.StockInfo;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The trading server's replies as the replacement server sends them (notes/8.md), read by the
 * parsers the screens call.
 */
public class StockResponseParserTest
{
	/** Key-line replies: the login reply and the public key reply. */
	@Test
	public void readsKeyLineReplies() throws Exception
	{
		String login = "[UserParam]=abc\r\n[SenderCode]=S1\r\n[ChangePassword]=N\r\n[ChangePIN]=Y\r\n"
				+ "[TCPlusChangeHint]=N\r\n[PasswordExpired]=Y\r\n[EContractAccepted]=N\r\n[TNCInfoRequired]=Y\r\n"
				+ "[MapPaymentCode]=CASH,CUT\r\n[UserInfo]=Y,MY,SG\r\n[ClientLimitOption]=A,5\r\n"
				+ "[CurrencyRate]=0,USD,MYR,0,4.10,4.30,1;0,SGD,MYR,0,3.05,3.15,1\r\n"
				+ "[PaymentCfg_Payment]=\r\nMY|B=CASH,Cash\r\nMY|Def=CUT\r\n";

		// The expected flags follow, in order, the N, Y, N, Y values of ChangePassword, ChangePIN,
		// TCPlusChangeHint and PasswordExpired.
		assertArrayEquals(new boolean[] {false, true, false, true}, StockResponseParser.parseLoginStatus(login));
		assertFalse(StockResponseParser.parseEContractAccepted(login));
		assertTrue(StockResponseParser.parseTncInfoRequired(login));
		assertEquals(Arrays.asList("CASH", "CUT"), StockResponseParser.parsePaymentCodes(login));
		assertEquals(Integer.valueOf(5), StockResponseParser.parseClientLimitOptions(login).get("A"));

		NoticeInfo userInfo = StockResponseParser.parseUserInfo(login);
		assertTrue(userInfo.isEnabled());
		assertEquals(Arrays.asList("MY", "SG"), userInfo.getLines());

		// Entries split on ';' and fields on ','. In 0,USD,MYR,0,4.10,4.30,1 the host is the
		// second field, the token the third and the max price the sixth, 4.30.
		List<MarketSettings> rates = StockResponseParser.parseQuoteEntries("[CurrencyRate]=0,USD,MYR,0,4.10,4.30,1;0,SGD,MYR,0,3.05,3.15,1");
		assertEquals(2, rates.size());
		assertEquals("USD", rates.get(0).getHost());
		assertEquals("MYR", rates.get(0).getToken());
		assertEquals(4.30, rates.get(0).getMaxPrice(), 1e-9);

		// The reply is cut at the payment key so that only its config lines reach the parser. Each
		// line is keyed by its text before '=', and its first comma field becomes the entry's key.
		Map<String, LookupEntry> payments = StockResponseParser.parsePaymentConfig(login.substring(login.indexOf("[PaymentCfg_Payment]")));
		assertEquals("CASH", payments.get("MY|B").getKey());
		assertEquals("CUT", payments.get("MY|Def").getKey());

		// Values come back as they were sent. The caller decodes public_ip itself through
		// ByteCodec, which gives 127.0.0.1.
		Map<String, String> pk = StockResponseParser.parseIpServerInfo("[public_key]=QUJD\r\n[public_ip]=MTI3LjAuMC4x\r\n[private_ip]=MTI3LjAuMC4x\r\n");
		assertEquals("127.0.0.1", new String(ByteCodec.decode(pk.get("public_ip")), "ISO-8859-1"));
		assertEquals("QUJD", pk.get("public_key"));
	}

	/** Table replies: portfolio, client limit, margin alert, OAuth token, E2EE challenge, single logon. */
	@Test
	public void readsTableReplies()
	{
		// The thousands comma in 2,000 is dropped so it reads as 2000, and the second row's empty
		// quantity reads as 0.
		List<Holding> holdings = StockResponseParser.parsePositionList(
				"(=+|,|-|/|1|2|A|\r\n)=1155.KL|MAYBANK|2,000|8.50|100|MYR|9.00|\r\n)=5347.KL|TENAGA||0|100|MYR||\r\n");
		assertEquals(2, holdings.size());
		assertEquals("1155.KL", holdings.get(0).getCode());
		assertEquals("MAYBANK", holdings.get(0).getName());
		assertEquals(2000, holdings.get(0).getQuantityOnHand());
		assertEquals(8.50f, holdings.get(0).getAvgBuyPrice(), 1e-6);
		assertEquals(9.00f, holdings.get(0).getReferencePrice(), 1e-6);
		assertEquals(0, holdings.get(1).getQuantityOnHand());

		// Each header name pairs with the row value in the same place, so Cash gives 12000.50.
		String limits = "(=Trading Limit|Cash|Buy Limit|Sell Limit|\r\n)=50000.00|12000.50|50000.00|0|\r\n";
		assertEquals("12000.50", StockResponseParser.parseTradingLimits(limits).get("Cash"));
		assertEquals("50000.00", StockResponseParser.parseFieldAtIndex(limits));

		// Fields map by place: the code is first, the count second and the price fourth (120), so
		// the third field, 150.5, is not the price.
		QuoteSnapshot margin = StockResponseParser.parseResponseObject("(=+|,|-|.|\r\n)=ALICE|3|150.5|120|\r\n");
		assertEquals("ALICE", margin.getCode());
		assertEquals(3, margin.getCount());
		assertEquals(120.0, margin.getPrice(), 1e-9);

		// The keys are names the parser sets: the first field goes under STATUS_CODE and the third
		// under AccessToken.
		Map<String, String> token = StockResponseParser.parseAccessTokenResponse("(=-|.|/|\r\n)=0|OK|tok123|\r\n");
		assertEquals("0", token.get("STATUS_CODE"));
		assertEquals("tok123", token.get("AccessToken"));

		StockInfo e2ee = StockResponseParser.parseE2eeInfo("(=+|,|-|.|/|0|\r\n)=AQAB01|AQAB|UlNB|987654|enc|01|\r\n");
		assertEquals("AQAB01", e2ee.getPublicKeyModulus());
		assertEquals("UlNB", e2ee.getPublicKeyFormat());
		assertEquals("987654", e2ee.getRandomNumber());

		assertEquals(Arrays.asList("alice", "Logged in elsewhere", "1"),
				MessageParser.parseMessageList("(=+|,|-|\r\n)=alice|Logged in elsewhere|1|\r\n"));
	}
}
