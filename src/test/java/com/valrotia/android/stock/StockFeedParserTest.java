package com.valrotia.android.stock;

import static org.junit.Assert.assertEquals;

import com.valrotia.android.stock.model.StockQuote;

import org.junit.Test;

import java.util.List;

/** The quote server's records, read by the parser the quote list calls. */
public class StockFeedParserTest
{
	/** A record with a blank volume is kept, with its turnover and the fields after it. */
	@Test
	public void keepsQuoteRecordWithBlankVolume()
	{
		List<StockQuote> quotes = StockFeedParser.parseQuoteRecords(
				"1001.KL,1001,ACME,1.00,0.98,0,1.10,0.90,1.05,,2500.5,0,KL,7\r\n");
		assertEquals(1, quotes.size());
		assertEquals("1001.KL", quotes.get(0).getSymbol());
		assertEquals(0, quotes.get(0).getVolume());
		assertEquals(2500.5, quotes.get(0).getTurnover(), 0);
		assertEquals(7, quotes.get(0).getSequence());
	}
}
