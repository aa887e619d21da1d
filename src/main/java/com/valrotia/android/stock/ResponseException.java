/*
 * Checked exception that keeps only the message; the code argument is dropped.
 */
package com.valrotia.android.stock;

public class ResponseException extends Exception
{
	public ResponseException(String code, String msg)
	{
		super(msg);
	}
}
