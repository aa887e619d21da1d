/*
 * Checked exception with a message; the polling threads catch it and create a new session.
 */
package com.valrotia.android.stock;

public class ServiceException extends Exception
{
	public ServiceException(String msg)
	{
		super(msg);
	}
}
