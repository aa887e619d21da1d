/*
 * Holds mutable static values that the whole app reads and writes.
 */
package com.valrotia.android.stock;

public class GlobalParams
{
	//define global parameter here
	public static String portfolioTypeTag = "PARAM_PORTFOLIOTYPE_TAG";
	public static int portfolioType = 0;

	public static int pageIndex = 0;

}
