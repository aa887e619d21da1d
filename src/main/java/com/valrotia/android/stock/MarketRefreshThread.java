/*
 * Polls market details for one symbol code on a timer and hands them to a MarketListener. Each
 * cycle waits while paused, sleeps for the interval, requests the market image through
 * QcHttpConnectUtil.getImageMarket, parses it with StockFeedParser.parseOrderSummary and delivers
 * the resulting AlertSetting. On a ServiceException it creates a new session in
 * BrokerConfig.sessionState and carries on polling.
 */
package com.valrotia.android.stock;

import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.model.AlertSetting;

import java.util.HashMap;
import java.util.Map;

public class MarketRefreshThread extends Thread
{
	private boolean paused = false;
	private MarketListener listener;
	private int interval;
	private volatile boolean stopped;
	private Thread worker;
	private String symbolCode;
	
    public interface MarketListener
    {
        void onMarketData(AlertSetting market);
    }
    
	public MarketRefreshThread(String symbolCode, int interval)
	{
		this.symbolCode = symbolCode;
		this.interval = interval;
		stopped = false;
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
		synchronized (this)
		{
			paused = false;
			this.notify();
		}
	}

	public void setListener(MarketListener listener)
	{
		this.listener = listener;
	}
	
	public void setSymbolCode(String symbolCode)
	{
		this.symbolCode = symbolCode;
	}
	
	/**
	 * The notify under the lock wakes a paused run loop, which then breaks out, and the interrupt
	 * cuts short a sleep that is under way.
	 */
	public void requestStop()
	{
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
				// Checked inside the lock so that a stop arriving during a pause ends the loop
				// before any further fetch.
				if (stopped)
				{
					break;
				}
			}
			
			try
			{
				Map<String, String> map;
				String data;
				AlertSetting market = null;
				worker = currentThread();
				
				// A positive interval sleeps that many seconds, e.g. 10 gives 10000 ms. Zero
				// sleeps 5 s and skips the fetch, so nothing is delivered. A negative value sleeps
				// 5 s and fetches.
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
				
				// A null or blank symbol code skips the request and delivers an empty AlertSetting
				// instead.
				if (symbolCode != null && symbolCode.trim().length() > 0)
				{
					map = new HashMap<String, String>();
					map.put("SYMBOL_CODE", symbolCode);
					String exchangeCode = BrokerConfig.defaultExchange;	
					if("020000000.KL".equals(symbolCode)){
						exchangeCode = BrokerConfig.defaultExchange;
					}
					map.put("EXCHANGE_CODE", exchangeCode);
					data = QcHttpConnectUtil.getImageMarket(map);
					if (data == null)
					{
						// This is caught by the general handler below, which only prints it, so
						// the listener gets nothing this cycle.
						throw new Exception("ERROR_1032-Fail To Get Market Details.\nPlease try again.\nThanks.");
					}
					market = StockFeedParser.parseOrderSummary(data);
				}
				else
				{
					market = new AlertSetting();		
				}
				
				if (listener != null)
				{
					listener.onMarketData(market);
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
				// Creating a new session here lets the next cycle's request run against it; if
				// that also fails, the error is printed and polling continues.
				try
				{
					BrokerConfig.sessionState = QcHttpConnectUtil.createSession();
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
