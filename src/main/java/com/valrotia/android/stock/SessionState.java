/*
 * Plain mutable holder of session flags, a symbol list and a message, set and read through its
 * accessors. reset clears the active, connected, retrying and paused flags and drops the symbol
 * list, but leaves message unchanged. onCodeReceived and onSymbolsChanged are empty hooks.
 */
package com.valrotia.android.stock;

import java.util.List;

public class SessionState 
{
	private boolean active;
	private List<String> symbols;
	private boolean connected;
	private boolean retrying;
	private boolean paused;
	private String message;
		
	public void reset()
	{
		active = false;
		symbols = null;
		connected = false;
		retrying = false;
		paused = false;
	}
	
	public List<String> getSymbols() {
		return symbols;
	}
	


	public String getMessage() {
		return message;
	}

	public boolean isConnected() {
		return connected;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public boolean isRetrying() {
		return retrying;
		
	}
	
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	public void setSymbols(List<String> symbols) {
		// The caller's list is stored as given, so later changes to that list show through
		// getSymbols.
		this.symbols = symbols;
	}
		
	public void setRetrying(boolean retrying) {
		this.retrying = retrying;
	}
	
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * Empty hook; nothing in this class calls it.
	 */
	public void onCodeReceived(int code)
	{
	}

	public void onSymbolsChanged(List<String> symbols)
	{
	}
}
