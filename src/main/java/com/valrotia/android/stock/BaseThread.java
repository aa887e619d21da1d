/*
 * Empty subclass of Thread that adds nothing to Thread's behaviour.
 */
package com.valrotia.android.stock;

public class BaseThread extends Thread
{
}
