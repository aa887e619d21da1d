/*
 * Assembles request URLs for the fundamental-data server by joining query parameters from a
 * caller's map with values from BrokerConfig.tradeOptions. The two map-based builders pass the
 * result through java.net.URL to check its form and return null if that fails; the package builder
 * returns its string unchecked.
 */
package com.valrotia.android.stock.connect;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ReferenceData;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class FundamentalUrls {

	/**
	 * Reads keys PARAM_FC_SRC_CD, PARAM_FC_CATEGORY, EXCHANGE_CODE, SYMBOL_CODE and BROKER_CODE;
	 * values go in unencoded, and a missing key becomes the text "null" through string
	 * concatenation.
	 */
	public static String buildFundamentalInfoUrl(Map<String,String> sFuncParam) {
		try {		
			String sourceCode = sFuncParam.get("PARAM_FC_SRC_CD");
			String category = sFuncParam.get("PARAM_FC_CATEGORY");
			String theUrl = "stkCompInfom.jsp?" 
					+ "SourceCode="  + sourceCode
					+ "&ExchCode=" + sFuncParam.get("EXCHANGE_CODE")
					+ "&StkCode=" + sFuncParam.get("SYMBOL_CODE")
					+ "&Category="  + category
					+ "&Sponsor=" + BrokerConfig.tradeOptions.getLmsSponsor()
					+ "&BHCode=" + sFuncParam.get("BROKER_CODE");

			// The server prefix must carry a protocol such as http:, or the URL constructor throws
			// MalformedURLException and the method returns null.
			URL url = new URL(BrokerConfig.tradeOptions.getFundamentalNewsServer() + theUrl);
			ReferenceData.debugLog("[FundamentalCapitalConnectUtil][getFundamentalInfoUrl]" + "Url address: " + url.toString());
			return url.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String buildFinancialReportUrl(Map<String,String> sFuncParam) {
		try {		

			// Same pattern as the company-info URL, but adds the report type from
			// PARAM_FC_RPT_TYPE and the configured DataItemType.
			String theUrl = "stkFincInfom.jsp?" + "SourceCode=" + sFuncParam.get("PARAM_FC_SRC_CD")
					+ "&ExchCode=" + sFuncParam.get("EXCHANGE_CODE")
					+ "&StkCode=" + sFuncParam.get("SYMBOL_CODE")
					+ "&Report=" + sFuncParam.get("PARAM_FC_RPT_TYPE")
					+ "&DataItemType=" + BrokerConfig.tradeOptions.getDataItemType()
					+ "&Sponsor=" + BrokerConfig.tradeOptions.getLmsSponsor()
					+ "&BHCode=" + sFuncParam.get("BROKER_CODE");

			URL url = new URL(BrokerConfig.tradeOptions.getFundamentalNewsServer() + theUrl);
			ReferenceData.debugLog("[FundamentalCapitalConnectUtil][getFinancialReportUrl]" + "Url address: " + url.toString());
			return url.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String buildPackageUrl(String stockCode, String bhCode, String loginId, String pkgId) {
		// The key value comes from NewsFetcher.buildTimeToken() on each call; the caller's
		// arguments go in unencoded.
		String url1 = BrokerConfig.tradeOptions.getNewFundamentalNewsServer() + "?StkCode=" + stockCode +
				"&SourceCode=" + BrokerConfig.tradeOptions.getFundamentalSourceCode() +
				"&Sponsor=" + BrokerConfig.tradeOptions.getLmsSponsor() +
				"&bhCode=" + bhCode +
				"&loginID=" + loginId +
				"&prodId=TCMOBILE" +
				"&Type=5" +
				"&key=" + NewsFetcher.buildTimeToken() +
				"&PackageID=" + pkgId +
				"&Menu=N";

		return url1;
	}
}
