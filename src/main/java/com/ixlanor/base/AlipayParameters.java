/*
 * Carries one payment request as five public strings (order number, name, note, price and notify
 * URL), assigned by the constructor in that order.
 */
package com.ixlanor.base;

public class AlipayParameters
{
	public String orderNumber;
	public String tradeName;
	public String tradeNote;
	public String tradePrice;
	public String notifyUrl;

	public AlipayParameters(String order, String name, String note, String price, String url)
	{
		this.orderNumber = order;
		this.tradeName = name;
		this.tradeNote = note;
		this.tradePrice = price;
		this.notifyUrl = url;
	}
}
