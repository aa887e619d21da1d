/*
 * Polls quotes for a set of stock codes on a timer and delivers them as a list to a
 * PortfolioListener. Each cycle waits while paused, sleeps for the interval, fetches quotes
 * through QcHttpConnectUtil.getImageQuote and parses them with StockFeedParser.parseTickers. On a
 * ServiceException it stores a new session in BrokerConfig.sessionState. setCodes and setInterval
 * change what the next cycle uses.
 */
package com.valrotia.android.stock;

import com.valrotia.android.stock.connect.QcHttpConnectUtil;
import com.valrotia.android.stock.model.StockQuote;

import java.util.ArrayList;
import java.util.List;

public class PortfolioThread extends Thread
{
	private boolean paused = false;
	private PortfolioListener listener;
	private int interval;
	private volatile boolean stopped;
	private Thread worker;
	private String[] codes;
	
    public interface PortfolioListener
    {
        void onPortfolio(List<StockQuote> portfolios);
    }
    
	/**
	 * The third argument becomes the polling interval in seconds; uniCode is not stored.
	 */
	public PortfolioThread(String uniCode, String[] codes, int lotSize)
	{
		this.codes = codes; 
		this.interval = lotSize;
		stopped = false;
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
		synchronized (this)
		{
			paused = false;
			this.notify();
		}
	}
	
	public void setInterval(int interval) { 	
		this.interval = interval; 
	}
	
	public void setListener(PortfolioListener listener)
	{
		this.listener = listener;
	}
	
	public void setCodes(String[] array){
		this.codes = array;	
	}
	
	/**
	 * The notify wakes a paused loop, which then sees stopped and exits; the interrupt ends a
	 * sleep that is under way.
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
	
	public void onMessage(String message)
	{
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
			}
			if (stopped)
			{
				break;
			}
			
			try
			{
				String data;
				List<StockQuote> portfolios = null;
				worker = currentThread();
				
				// A positive interval sleeps that many seconds. Zero sleeps 5 s and skips both
				// fetch and delivery. A negative value sleeps 5 s and fetches.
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
				
				// With no codes, the listener gets an empty list and no request is made.
				if (codes == null || codes.length == 0)
				{
					portfolios = new ArrayList<StockQuote>();
				}
				else
				{
					data = QcHttpConnectUtil.getImageQuote(codes, 0);
					// When the fetch returns null, portfolios stays null and the listener receives
					// null.
					if (data != null)
					{
						portfolios = StockFeedParser.parseTickers(data);
					}
				}
				
				if (listener != null)
				{
					listener.onPortfolio(portfolios);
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
				
				// The new session replaces the shared BrokerConfig.sessionState; any failure here
				// is printed and the loop continues.
				try
				{
					PriceInfo sessionState = QcHttpConnectUtil.createSession();
					BrokerConfig.sessionState = sessionState;
					sessionState.getCode();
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
