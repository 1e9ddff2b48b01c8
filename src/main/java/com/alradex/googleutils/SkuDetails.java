/*
 * Parses one SKU details JSON string, keeping its productId and description.
 */
package com.alradex.googleutils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store listing of one SKU, read from Google Play's JSON.
 */
public class SkuDetails {
    private final String mSku;
    private final String mDescription;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        // A missing productId throws JSONException, while a missing description becomes an empty
        // string through optString.
        mSku = o.getString("productId");
        mDescription = o.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public String getDescription() {
        return mDescription;
    }
}
