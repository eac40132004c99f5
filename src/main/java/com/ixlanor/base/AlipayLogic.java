/*
 * Static entry points taking a payment's parameters and four base-information strings.
 */
package com.ixlanor.base;

public class AlipayLogic
{
	public static void pay(final AlipayParameters para)
	{
	}

    public static void setBaseInfo(String first,String second,String third,String fourth){
    }


}
