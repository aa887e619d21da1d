/*
 * Runs a loop that sleeps for a number of seconds, sends an alive signal for taskCode through
 * QcHttpConnectUtil.sendAlive and then calls the listener with true. pause and resumeRequest gate
 * each cycle through this object's monitor, and requestStop ends the loop through the static
 * stopped flag and an interrupt.
 */
package com.valrotia.android.stock;

import com.valrotia.android.stock.connect.QcHttpConnectUtil;

public class BackgroundTaskThread extends Thread
{
	private boolean paused = false;
	private TaskListener listener;
	private int interval;
	private String taskCode;
	/**
	 * Static, so every instance shares it: constructing any instance sets it back to false, and
	 * requestStop on any instance ends all of their loops.
	 */
	public static volatile boolean stopped;
	private Thread worker;
	
    public interface TaskListener
    {
        void onTaskDone(boolean task);
    }
    
	public BackgroundTaskThread(String taskCode, int interval)
	{
		this.taskCode = taskCode;
		this.interval = interval;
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

	public void setListener(TaskListener listener)
	{
		this.listener = listener;
	}
	
	public void setTaskCode(String taskCode)
	{
		this.taskCode = taskCode;
	}
	
	public void requestStop()
	{
		stopped = true;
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
						// An interrupt while paused leaves the thread only when stop was
						// requested; otherwise the loop waits again.
						if (stopped)
						{
							return;
						}
					}
				}
			}
			
			try
			{
				// worker is recorded only here, so a requestStop that comes before the first cycle
				// reaches this line has no thread to interrupt and relies on the flag alone.
				worker = currentThread();
				
				// A positive interval sleeps that many seconds, e.g. 30 gives 30000 ms. Zero
				// sleeps BrokerConfig.refreshInterval seconds and skips the send. A negative value
				// sleeps the same default and then sends.
				if (interval > 0)
				{
		    		sleep(interval * 1000);
		    	}
	    		else if (interval == 0)
	    		{
	    			sleep(BrokerConfig.refreshInterval * 1000);
	    			continue;
	    		}
				else 
					sleep(BrokerConfig.refreshInterval * 1000);
				
				QcHttpConnectUtil.sendAlive(taskCode) ;
				if (listener != null)
				{
					listener.onTaskDone(true);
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
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
