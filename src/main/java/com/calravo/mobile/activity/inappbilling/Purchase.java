/*
 * Wraps one purchase's JSON text: the constructor parses the order id, package name, SKU, purchase
 * time and token once, and toString gives back the raw text.
 */
package com.calravo.mobile.activity.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the billing service reports it: its JSON data, whose signature the helper has checked. */
public class Purchase {

    private final String mOriginalJson;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final long mPurchaseTime;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        // Only malformed JSON throws; a missing key becomes an empty string through optString, or
        // 0 through optLong for the time.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        // The SKU is read from productId, the key Inventory files the purchase under.
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
