/*
 * A watchdog thread that checks every five seconds whether the idle deadline in timeoutAt has
 * passed and, if so, calls the listener's onTimeout(false) and marks itself timed out.
 * resetTimeout moves the deadline to now plus the configured maximum idle time. pause and unpause
 * gate the checks through this object's monitor, and requestStop ends them.
 */
package com.valrotia.android.stock;

import android.text.format.Time;

public class IdleTimeoutThread extends Thread
{
	private boolean paused = false;
	private volatile boolean stopped = false;
	/**
	 * -1 means no deadline; the check below needs a positive value, so nothing times out until
	 * resetTimeout has run.
	 */
	private long timeoutAt = -1;
	private TimeoutListener listener;
	private Time time = new Time();
	private Thread worker;
	private boolean timedOut = false;

	public interface TimeoutListener
	{
		void onTimeout(boolean idleTimeout);
	}

	public boolean isTimedOut() {
		return timedOut;
	}

	public boolean isPaused() {
		return paused;
	}

	public void pause()
	{
		synchronized (this)
		{
			paused = true;
		}
	}

	public void resetTimeout()
	{
		int timeout = BrokerConfig.tradeOptions.getMaxIdleTimeMs();
		Time time = new Time();
		time.setToNow();
		// Example: a max idle time of 600000 ms set at time T gives a deadline of T + 600000.
		timeoutAt = time.toMillis(false) + timeout;
		setTimedOut(false);
	}
	public void unpause(boolean doWipeTimer)
	{
		synchronized (this)
		{
			paused = false;

			if(doWipeTimer)
				resetTimeout();

			this.notify();
		}
	}

	public void setTimedOut(boolean timedOut)
	{
		this.timedOut = timedOut;
	}

	public void setListener(TimeoutListener listener)
	{
		this.listener = listener;
	}

	public void requestStop()
	{
		stopped = true;
		if (worker != null)
		{
			worker.interrupt();
		}

		// Clearing the deadline keeps a final pass from firing onTimeout, and the notify wakes a
		// paused run loop so it can see stopped.
		timeoutAt = -1;

		synchronized (this)
		{
			this.notify();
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
			}

			try
			{
				time.setToNow();

				if (timeoutAt > 0 && time.toMillis(false) >= timeoutAt)
				{
					if (listener != null)
					{
						listener.onTimeout(false);
						setTimedOut(true);
						// continue skips the sleep, so while the deadline stays passed onTimeout
						// fires again on each pass until the deadline moves, or the thread is
						// paused or stopped.
						continue;
					}
					else
					{
						sleep(5000L);
						continue;
					}
				}
				
				sleep(5000L);
			}
			catch (InterruptedException e)
			{
				// Expected if we were stopped while sleeping.
				e.printStackTrace();
			}
		}
	}
}
