package com.calravo.mobile.activity.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/** Details of one in-app product, from a JSON string of getSkuDetails' DETAILS_LIST. */
public class SkuDetails {

    private final String mSku;
    private final String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
