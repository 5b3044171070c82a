/*
 * Groups the seven string details of one top-up purchase, set once in the constructor and read
 * back through getters. The fields have package access, so only code in this package can change
 * them after construction.
 */
package com.calravo.mobile.activity.helper;

public class TopupPurchase {
	
	String amount;
	String deviceid;
	String orderid;
	String packageName;
	String productid;
	String purchaseTime;
	String purchaseToken;
	
	/**
	 * Stores the arguments as given, without copying or checking them, so any argument may be
	 * null.
	 */
	public TopupPurchase(final String amount, final String deviceid, final String orderid, final String packageName, final String productid, 
			final String purchaseTime, final String purchaseToken) {
	
		this.amount = amount;
		this.deviceid = deviceid;
		this.orderid = orderid;
		this.packageName = packageName;
		this.productid = productid;
		this.purchaseTime = purchaseTime;
		this.purchaseToken = purchaseToken;
	}
	
	public String getAmount() {
		return amount;
	}
	
	public String getDeviceid() {
		return deviceid;
	}
	
	public String getOrderid() {
		return orderid;
	}

	public String getPackageName() {
		return packageName;
	}
	
	public String getProductId() {
		return productid;
	}
	
	public String getPurchaseTime() {
		return purchaseTime;
	}
	
	public String getPurchaseToken() {
		return purchaseToken;
	}
}
