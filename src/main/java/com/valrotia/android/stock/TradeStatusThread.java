/*
 * Polls the trade status for an account on a timer and passes the parsed list to a
 * TradeStatusListener. Each cycle waits while paused and sleeps for the interval. It then builds a
 * request map from the newest timestamp in ReferenceData.records, the user parameter or encryption
 * key, the sender code and the account, and calls AtpConnectUtil.fetchTradeStatus. The reply is
 * parsed with StockResponseParser.parseTradeList. On a ServiceException it creates a new session
 * and takes the user parameter from it.
 */
package com.valrotia.android.stock;

import com.valrotia.android.stock.connect.AtpConnectUtil;
import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.connect.StockFormatter;
import com.valrotia.android.stock.model.CompanyProfile;
import com.valrotia.android.stock.model.StockDetail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TradeStatusThread extends Thread
{
	private boolean paused = false;
	private TradeStatusListener listener;
	private int interval;
	private String userParam;
	private CompanyProfile account;
	private String senderCode;
	/**
	 * Overwritten on every successful cycle with the newest parsed list.
	 */
	private List<StockDetail> tradeStatuses;
	private Thread worker;
	private volatile boolean stopped;
	
	public interface TradeStatusListener
	{
		void onTradeStatus(List<StockDetail> tradeStatus);
	}
    
	public TradeStatusThread(String userParam, int interval, CompanyProfile account, String senderCode)
	{
		this.userParam = userParam;
		this.interval = interval;
		stopped = false;
		this.account = account;
		this.senderCode = senderCode;
	}
	
	public boolean isPaused()
	{
		return paused;
	}

	public void pause()
	{
		synchronized (this)
		{
			paused = true;
		}
	}

	public void resumeRequest()
	{
		ReferenceData.debugLog("TradeStatusThread, resumeRequest");
		synchronized (this)
		{
			paused = false;
			this.notify();
		}
	}
	
	public void setListener(TradeStatusListener listener)
	{
		this.listener = listener;
	}
	
	public void setAccount(CompanyProfile account)
	{
		this.account = account;
	}
	
	/**
	 * The notify wakes a paused loop so it can see stopped and break; the interrupt ends a sleep
	 * that is under way.
	 */
	public void requestStop()
	{
		ReferenceData.debugLog("TradeStatusThread, stopRequest()");
		stopped = true;
		synchronized (this)
		{
			this.notify();
		}
		if (worker != null)
		{
			worker.interrupt();
		}
	}
	
	@Override
	public void run()
	{
		while (!stopped)
		{
			ReferenceData.debugLog("TradeStatusThread: run()");
			synchronized (this)
			{
				while (paused && !stopped)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
					}
				}
			}
			if (stopped)
			{
				break;
			}
			
			try
			{
				Map<String, Object> map;
				String data;
				worker = currentThread();
				
				// A positive interval sleeps that many seconds. Zero sleeps 5 s and skips the
				// request. A negative value sleeps 5 s and then requests.
				if (interval > 0)
				{
		    		sleep(interval * 1000);
		    	}
	    		else if (interval == 0)
	    		{
	    			sleep(5000);
	    			continue;
	    		}
				else
				{
					sleep(5000);
				}

				
				//Get the latest timestamp from ReferenceData
				String latestTimeStampStr = null;
				// With no records, maxVal stays 0 and "0" is passed to the formatter.
				long maxVal = 0 ;
				map = new HashMap<String, Object>();
				for(StockDetail sd: ReferenceData.records)
				{
					String timestamp = sd.getLastUpdated();
					String[] temp = timestamp.split("\\.");
					// Joins the parts before and after the first dot into one number. For example,
					// "12345.678" gives 12345678. A value with no dot, or a null value, throws
					// here; the general handler below prints it and the cycle ends without a
					// request.
					long currentLong = Long.parseLong(temp[0]+temp[1]);
					if (currentLong > maxVal)
					{
						maxVal = currentLong;
					}
				}
				latestTimeStampStr = Long.toString(maxVal);
				if (latestTimeStampStr != null)
				{
					map.put("TIME_STAMP", StockFormatter.formatFractionalTimestamp(latestTimeStampStr));
				}
				// Sends either the encryption key under USERPARAMINBYTE or the plain userParam,
				// never both.
				if(BrokerConfig.tradeOptions.isAesEncryption())
				{
					map.put("USERPARAMINBYTE", BrokerConfig.encryptionKey);
				}
				else
				{
					map.put("USERPARAM", userParam);
				}
				map.put("SENDER_CODE", senderCode);
				// Without an account, both fields are sent as empty strings.
				if (account !=null)
				{
					map.put("ACCOUNT_NO", account.getIndustry());
					map.put("BRANCH_CODE", account.getPhone());
				}
				else
				{
					map.put("ACCOUNT_NO", "");
					map.put("BRANCH_CODE", "");
				}
				
				data = AtpConnectUtil.fetchTradeStatus(map);
				tradeStatuses = StockResponseParser.parseTradeList(data);
				
				if (listener != null)
				{
					listener.onTradeStatus(tradeStatuses);
				}
			}
			catch (InterruptedException e)
			{
				// Expected if we were stopped while sleeping.
				e.printStackTrace();
			}
			catch (ServiceException e)
			{
				e.printStackTrace();
				
				try
				{
					BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
					// Taking the code from the new session means the next request's USERPARAM uses
					// it.
					userParam = BrokerConfig.sessionState.getCode();
				}
				catch (Exception error)
				{
					error.printStackTrace();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
