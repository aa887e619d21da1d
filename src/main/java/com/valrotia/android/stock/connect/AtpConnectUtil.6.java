package com.valrotia.android.stock.connect;

import com.valrotia.android.stock.BrokerConfig;
import com.valrotia.android.stock.ByteCodec;
import com.valrotia.android.stock.CryptoUtils;
import com.valrotia.android.stock.ErrorResponseChecker;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.android.stock.ServiceException;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

// Builds the trade ticket request from the order fields, encrypts it when the account sends its
// user parameter as bytes, sends it and checks the reply.
public class AtpConnectUtil {

	public static String tradeTicket(Map<String, Object> tradeData) throws Exception {
		String retVal = null;
		
		String shortSellFlag = Character.toString(StockFormatter.toChar(0x88));

		byte[] userParamByte = null;
		String userParamStr = null;
		if(BrokerConfig.tradeOptions.usesByteUserParam())
			userParamByte = (byte[]) tradeData.get("USERPARAMINBYTE");
		else
			userParamStr = (String) tradeData.get("USERPARAM");

		String ticketNo = (String) tradeData.get("TICKET_NO");
		String senderCode = (String) tradeData.get("SENDER_CODE");
		String brokerCode = (String) tradeData.get("BROKER_CODE");
		String clientCode = (String) tradeData.get("CLIENT_CODE");
		String accountNo = (String) tradeData.get("ACCOUNT_NO");
		String actionCode = (String) tradeData.get("ACTION_CODE");
		String symbolCode = (String) tradeData.get("SYMBOL_CODE");
		String orderTimeStamp = (String) tradeData.get("ORDER_TIMESTAMP");
		String orderQuantity = (String) tradeData.get("ORDER_QUANTITY");
		String orderSource = (String) tradeData.get("ORDER_SOURCE");
		String branchCode = (String) tradeData.get("BRANCH_CODE");
		String exchangeCode = (String) tradeData.get("EXCHANGE_CODE");
		
		String tradePin = null;
		if(BrokerConfig.lastUser.equals(""))
			tradePin = (String) tradeData.get("TRADING_PIN");
		else
			tradePin = "123456";
		
		if(tradePin == null && !BrokerConfig.tradeOptions.hasTradingPin())
			tradePin = "123456";
		
		String userCode = BrokerConfig.lastUser; 
		String passCode = BrokerConfig.lastPassword;

		String orderPrice = (String) tradeData.get("ORDER_PRICE");
		String orderType = (String) tradeData.get("ORDER_TYPE");
		String orderValidity = (String) tradeData.get("ORDER_VALIDITY");
		String paymentType = (String) tradeData.get("PAYMENT_TYPE");
		paymentType = (paymentType == null) ? "" : paymentType;
		String currencyCode = (String) tradeData.get("CURRENCY");
		String orderStopLimit = (String) tradeData.get("ORDER_STOPLIMIT");

		boolean isShortSellProceed = (Boolean) tradeData.get("SHORT_SELL_IS_PROCEED");
		boolean isExceed5BidProceed = (Boolean) tradeData.get("EXCEED_5_BID_IS_PROCEED");

		String minimumQuantity = (String) tradeData.get("MINIMUM_QUANTITY");
		String disclosedQuantity = (String) tradeData.get("DISCLOSED_QUANTITY");
		
		boolean isShortSellAware = (Boolean) tradeData.get("SHORT_SELL_IS_AWARE");
		String triggerPriceCode = (String) tradeData.get("TRIGGER_PRICE_TYPE");
		String triggerPriceDir = (String) tradeData.get("TRIGGER_PRICE_DIRECTION");
		boolean isPrivateOrder = tradeData.containsKey("IS_PRIVATE_ORDER")? (Boolean) tradeData.get("IS_PRIVATE_ORDER") : false;
		String externalOrderSource = tradeData.containsKey("EXTERNAL_ORDER_SOURCE")? ((String) tradeData.get("EXTERNAL_ORDER_SOURCE")).trim() : null;
		
		try {
			ticketNo = ticketNo.trim();
			senderCode = senderCode.trim();
			brokerCode = brokerCode.trim();
			clientCode = clientCode.trim();
			accountNo = accountNo.trim();
			actionCode = actionCode.trim();
			symbolCode = symbolCode.trim();
			orderTimeStamp = orderTimeStamp.trim();
			orderQuantity = orderQuantity.trim();
			orderSource = orderSource.trim();
			branchCode = branchCode.trim();
			exchangeCode = exchangeCode.trim();
			tradePin = tradePin.trim();
			orderPrice = orderPrice.trim();
			orderType = orderType.trim();
			orderValidity = orderValidity.trim();
			paymentType = paymentType.trim();
			currencyCode = currencyCode.trim();
			orderStopLimit = orderStopLimit.trim();
			minimumQuantity = minimumQuantity.trim();
			disclosedQuantity = disclosedQuantity.trim();
		}
		catch(Exception e) {
			throw new Exception("ERROR_9984-Invalid ATP Request Data.\nPlease try again.\nThanks.");
		}
		
		try {
			if(!BrokerConfig.tradeOptions.usesByteUserParam()) {
				String tradePinEn = N2nUtil.scrambleAndEncode(tradePin);
				N2nUtil.scrambleAndEncode(passCode);
				
				String p = null;
				
				if(!actionCode.toUpperCase().equals("REVISE") && !actionCode.toUpperCase().equals("CANCEL")) {
					p = "/[" + userParamStr + "]TradeTicket?" + "*={" + ticketNo + "}|" + "2=" + senderCode + "|" + "3=" + brokerCode + "|" +
							"/=" + clientCode + "|" + ".=" + accountNo + "|" + "5=" + symbolCode + "|" + "7=" + orderTimeStamp + "|" +
							";=" + orderQuantity + "|" + Character.toString(StockFormatter.toChar(0x9f)) + "=" + orderStopLimit + "|" + "8=" + orderSource + "|" + "M=" + branchCode + "|" + "F=" + paymentType +
							"|" + "P=" + exchangeCode + "|" + "R=" + tradePinEn + "|" + "<=" + orderPrice + "|" + "6=" +
							orderType + "|" + "9=" + orderValidity + "|" + "4=" + actionCode + "|" + "B=" + currencyCode + "|" + shortSellFlag + "=MA";

					String expiryDate = (String) tradeData.get("ORDER_EXPIRY_DATE");
					if(expiryDate != null) {
						p = p + "|" + ":=" + expiryDate;
					}
					
					if(triggerPriceCode != null)
						p = p + "|" + Character.toString(StockFormatter.toChar(0x9a)) + "=" + triggerPriceCode;
					if(triggerPriceDir != null)
						p = p + "|" + Character.toString(StockFormatter.toChar(0x9b)) + "=" + triggerPriceDir;
					if(isPrivateOrder)
						p = p + "|" + Character.toString(StockFormatter.toChar(0xa8)) + "=" + "1";
					
					if(isShortSellAware) {
						if(!BrokerConfig.isFirstRun) {
							if(actionCode.toUpperCase().equals("SELL"))
								p = p + "|" + Character.toString(StockFormatter.toChar(0x81)) + "=" + "262144";
						}
						else {			
							if(actionCode.toUpperCase().equals("BUY") && BrokerConfig.isUpdateNeeded)
								p = p + "|" + Character.toString(StockFormatter.toChar(0x81)) + "=" + "262144"; // 0x0004 0000
							else if(actionCode.toUpperCase().equals("SELL") && BrokerConfig.isTourShown)
								p = p + "|" + Character.toString(StockFormatter.toChar(0x81)) + "=" + "262144";
						}
					}
					
					if(externalOrderSource != null && externalOrderSource.length() > 0)
						p = p + "|" + Character.toString(StockFormatter.toChar(0xC1)) + "=" + externalOrderSource;
				}
				else {
					String orderNo = (String) tradeData.get("ORDER_NO");
					String fixOrderNo = (String) tradeData.get("ORDER_FIXED_NO");
					long orderMatchQty = (Long) tradeData.get("ORDER_MATCHED_QTY");
					if(actionCode.toUpperCase().equals("CANCEL")) {
						p = "/[" + userParamStr + "]TradeTicket?" + "*={" + ticketNo + "}|" + "+=" + orderNo + "|" + ",=" + fixOrderNo + "|" + "2=" + senderCode + "|" + "3=" + brokerCode + "|" +
								"/=" + clientCode + "|" + ".=" + accountNo + "|" + "5=" + symbolCode + "|" + "7=" + orderTimeStamp + "|" +
								";=" + orderQuantity + "|" + "8=" + orderSource + "|" + "M=" + branchCode +
								"|" + "P=" + exchangeCode + "|" + "R=" + tradePinEn + "|" + "<=" + orderPrice + "|" + "6=" +
								orderType + "|" + "9=" + orderValidity + "|" + "4=" + actionCode + "|" + shortSellFlag + "=MA";
					}
					else if(actionCode.toUpperCase().equals("REVISE")) {
						p = "/[" + userParamStr + "]TradeTicket?" + "*={" + ticketNo + "}|" + "+=" + orderNo + "|" + ",=" + fixOrderNo + "|" + "2=" + senderCode + "|" + "3=" + brokerCode + "|" +
								"/=" + clientCode + "|" + ".=" + accountNo + "|" + "5=" + symbolCode + "|" + "7=" + orderTimeStamp + "|" +
								Character.toString(StockFormatter.toChar(0x9f)) + "=" + orderStopLimit + "|" + ";=" + orderQuantity + "|" +
								"E=" + String.valueOf(orderMatchQty) + "|" + "8=" + orderSource + "|" + "M=" + branchCode + 
								"|" + "P=" + exchangeCode + "|" + "R=" + tradePinEn + "|" + "<=" + orderPrice + "|" + "6=" +
								orderType + "|" + "9=" + orderValidity + "|" + "4=" + actionCode + "|" + shortSellFlag + "=MA";

						String expiryDate = (String) tradeData.get("ORDER_EXPIRY_DATE");
						if(expiryDate != null) {
							p = p + "|" + ":=" + expiryDate;
						}
						if(triggerPriceCode != null)
							p = p + "|" + Character.toString(StockFormatter.toChar(0x9a)) + "=" + triggerPriceCode;
						if(triggerPriceDir != null)
							p = p + "|" + Character.toString(StockFormatter.toChar(0x9b)) + "=" + triggerPriceDir;
					}
					
				}
				
				if(!minimumQuantity.equals("") || !disclosedQuantity.equals(""))
					p = p + "|" + "@=" + minimumQuantity + "|" + "A=" + disclosedQuantity;

				if(isShortSellProceed || isExceed5BidProceed)
					p = p + "|" + "L=" + "1";
					
				if(!userCode.equals(""))
					p = p + "|" + Character.toString(StockFormatter.toChar(0x8c)) + "=" + passCode + "|" + Character.toString(StockFormatter.toChar(0x8e)) + "=" + userCode;
				
				URL queryUrl = new URL(getProtocol(), BrokerConfig.tradeOptions.getHost(), BrokerConfig.tradeOptions.getPort(), p);
				ReferenceData.debugLog("[AtpConnectUtil][tradeTicket]Url address: " + queryUrl.getProtocol() + "://" + queryUrl.getAuthority());
				
				byte[] siteResponseByte = readUrlData(queryUrl);
				retVal = new String(siteResponseByte, "ISO-8859-1");

				if(retVal.toUpperCase().contains("ERROR 502") || retVal.toUpperCase().contains("ERROR 509"))
					retVal = retVal.split("\r\n")[0];

				if (ErrorResponseChecker.isError401Atp(retVal) || ErrorResponseChecker.isError500Atp1116(retVal)) {
					throw new ServiceException(retVal);
				}
				
				ReferenceData.debugLog("[AtpConnectUtil][tradeTicket]Server response: " + retVal);
			} else {
				String brokerName = BrokerConfig.getBrokerCode();
				String stxChar = Character.toString((char) (int) 0x02);
				String etxChar = Character.toString((char) (int) 0x03);
				
				String tradePinEn = mixNibbles(tradePin);
				N2nUtil.scrambleAndEncode(passCode);
				
				String p = null;
				
				if(!actionCode.toUpperCase().equals("REVISE") && !actionCode.toUpperCase().equals("CANCEL")) {
					p = "*={" + ticketNo + "}|" + "2=" + senderCode + "|" + "3=" + brokerCode + "|" +
							"/=" + clientCode + "|" + ".=" + accountNo + "|" + "5=" + symbolCode + "|" + "7=" + orderTimeStamp + "|" +
							";=" + orderQuantity + "|" + Character.toString(StockFormatter.toChar(0x9f)) + "=" + orderStopLimit + "|" + "8=" + orderSource + "|" + "M=" + branchCode + "|" + "F=" + paymentType +
							"|" + "P=" + exchangeCode + "|" + "R=" + tradePinEn + "|" + "<=" + orderPrice + "|" + "6=" +
							orderType + "|" + "9=" + orderValidity + "|" + "4=" + actionCode + "|" + "B=" + currencyCode + "|" + shortSellFlag + "=MA";
					
					String expiryDate = (String) tradeData.get("ORDER_EXPIRY_DATE");
					if(expiryDate != null) {
						p = p + "|" + ":=" + expiryDate;
					}
					if(triggerPriceCode != null)
						p = p + "|" + Character.toString(StockFormatter.toChar(0x9a)) + "=" + triggerPriceCode;
					if(triggerPriceDir != null)
						p = p + "|" + Character.toString(StockFormatter.toChar(0x9b)) + "=" + triggerPriceDir;
					if(isPrivateOrder)
						p = p + "|" + Character.toString(StockFormatter.toChar(0xa8)) + "=" + "1";
					if(externalOrderSource != null && externalOrderSource.length() > 0)
						p = p + "|" + Character.toString(StockFormatter.toChar(0xC1)) + "=" + externalOrderSource;
					if(isShortSellAware) {
						if(!BrokerConfig.isFirstRun) {
							if(actionCode.toUpperCase().equals("SELL"))
								p = p + "|" + Character.toString(StockFormatter.toChar(0x81)) + "=" + "262144";
						}
						else {			
							if(actionCode.toUpperCase().equals("BUY") && BrokerConfig.isUpdateNeeded)
								p = p + "|" + Character.toString(StockFormatter.toChar(0x81)) + "=" + "262144";
							else if(actionCode.toUpperCase().equals("SELL") && BrokerConfig.isTourShown)
								p = p + "|" + Character.toString(StockFormatter.toChar(0x81)) + "=" + "262144"; // 0x0004 0000
						}
					}
				}
				else {
					String orderNo = (String) tradeData.get("ORDER_NO");
					String fixOrderNo = (String) tradeData.get("ORDER_FIXED_NO");
					long orderMatchQty = (Long) tradeData.get("ORDER_MATCHED_QTY");
					if(actionCode.toUpperCase().equals("CANCEL")) {
						p = "*={" + ticketNo + "}|" + "+=" + orderNo + "|" + ",=" + fixOrderNo + "|" + "2=" + senderCode + "|" + "3=" + brokerCode + "|" +
								"/=" + clientCode + "|" + ".=" + accountNo + "|" + "5=" + symbolCode + "|" + "7=" + orderTimeStamp + "|" +
								";=" + orderQuantity + "|" + "8=" + orderSource + "|" + "M=" + branchCode +
								"|" + "P=" + exchangeCode + "|" + "R=" + tradePinEn + "|" + "<=" + orderPrice + "|" + "6=" +
								orderType + "|" + "9=" + orderValidity + "|" + "4=" + actionCode + "|" + shortSellFlag + "=MA";
					}
					else if(actionCode.toUpperCase().equals("REVISE")) {
						p = "*={" + ticketNo + "}|" + "+=" + orderNo + "|" + ",=" + fixOrderNo + "|" + "2=" + senderCode + "|" + "3=" + brokerCode + "|" +
								"/=" + clientCode + "|" + ".=" + accountNo + "|" + "5=" + symbolCode + "|" + "7=" + orderTimeStamp + "|" +
								Character.toString(StockFormatter.toChar(0x9f)) + "=" + orderStopLimit + "|" + ";=" + orderQuantity + "|" +
								"E=" + String.valueOf(orderMatchQty) + "|" + "8=" + orderSource + "|" + "M=" + branchCode + 
								"|" + "P=" + exchangeCode + "|" + "R=" + tradePinEn + "|" + "<=" + orderPrice + "|" + "6=" +
								orderType + "|" + "9=" + orderValidity + "|" + "4=" + actionCode + "|" + shortSellFlag + "=MA";

						String expiryDate = (String) tradeData.get("ORDER_EXPIRY_DATE");
						if(expiryDate != null) {
							p = p + "|" + ":=" + expiryDate;
						}
						if(triggerPriceCode != null)
							p = p + "|" + Character.toString(StockFormatter.toChar(0x9a)) + "=" + triggerPriceCode;
						if(triggerPriceDir != null)
							p = p + "|" + Character.toString(StockFormatter.toChar(0x9b)) + "=" + triggerPriceDir;
					}
					
				}
				
				if(!minimumQuantity.equals("") || !disclosedQuantity.equals(""))
					p = p + "|" + "@=" + minimumQuantity + "|" + "A=" + disclosedQuantity;
				
				if(!userCode.equals(""))
					p = p + "|" + Character.toString((char) (int) 0x8e) + "=" + userCode + "|" + Character.toString((char) (int) 0x8c) + "=" + passCode;
				
				if(isShortSellProceed || isExceed5BidProceed)
					p = p + "|" + "L=" + "1";
				
				ReferenceData.debugLog("[AtpConnectUtil][tradeTicket]Have Encryption - InputParam length: " + p.length());
				
				
				byte[] symKey = CryptoUtils.sha256(brokerName);
				byte[] encryptedStr;			
				encryptedStr = CryptoUtils.encryptAes(p.trim().getBytes("ISO-8859-1"), symKey);
			
				String encryptedStrEn = ByteCodec.encodeToString(encryptedStr);
				
				String userParamByteEnB64 = ByteCodec.encodeToString(userParamByte);
				
				String bothPrm = "10|" + stxChar + userParamByteEnB64 + "|" + encryptedStrEn + etxChar + "E";
				String bothPrmEn = URLEncoder.encode(bothPrm, "ISO-8859-1");
				
				p = "/[0]TradeTicket?" + bothPrmEn;
	
				URL queryUrl = new URL(getProtocol(), BrokerConfig.tradeOptions.getHost(), BrokerConfig.tradeOptions.getPort(), p);
				ReferenceData.debugLog("[AtpConnectUtil][tradeTicket]Url address: " + queryUrl.toString());
				
				byte[] siteResponseByte = readUrlData(queryUrl);
				retVal = new String(siteResponseByte, "ISO-8859-1");
				
				ReferenceData.debugLog("[AtpConnectUtil][tradeTicket] Server response: " + retVal);
				
				// The encrypted reply is framed as "10|" STX <payload> ETX "E"
				String headerReply = "10|" + stxChar;
				String footerReply = etxChar + "E";

				int startIndex = -1;
				int endIndex = -1;
				String str = null;
				byte[] dataInByte = null;
				
				try {
					startIndex = retVal.indexOf(headerReply);
					startIndex += headerReply.length();
					endIndex = retVal.indexOf(footerReply);
				}
				catch(Exception e) {e.printStackTrace();}
						
				if(startIndex != -1 && endIndex != -1) {
					str = retVal.substring(startIndex, endIndex);
					try {
						dataInByte = ByteCodec.decodeBytes(str.getBytes("ISO-8859-1"));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
					byte[] encryptedInByte = CryptoUtils.decryptAes(dataInByte, symKey);
					
					String decryptedString = new String(encryptedInByte, "ISO-8859-1");
					if(retVal.indexOf(headerReply) > 0) {
						retVal = retVal.substring(0, retVal.indexOf(headerReply));
						retVal = retVal + decryptedString;
					}
					else
						retVal = decryptedString;
				}
				
				if(retVal.toUpperCase().contains("ERROR 502") || retVal.toUpperCase().contains("ERROR 509")) {
					retVal = retVal.split("\r\n")[0];
					ReferenceData.debugLog("[AtpConnectUtil][tradeTicket] decryptedString : " + retVal);
				}
				
				ReferenceData.debugLog("[AtpConnectUtil][tradeTicket] Server decrypted response: " + retVal);
				
				if (ErrorResponseChecker.isError401Atp(retVal) || ErrorResponseChecker.isError500Atp1116(retVal)) {
					throw new ServiceException(retVal);
				}
				
				return retVal;
			}
		} catch (EOFException e) {
			e.printStackTrace();
			return null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new MalformedURLException("ERROR_9996-Invalid URL Request.");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch(NullPointerException e) {
			e.printStackTrace();
			return null;
		} catch(Exception e) {
			e.printStackTrace();
			if(ErrorResponseChecker.isAtpOrQcError(e.getMessage())) throw e;
			else throw new Exception("ERROR_9999.\nPlease try again.\nIf problem persist, may contact our support for further assistance.\nThanks.");
		}
		return retVal;
	}

}
