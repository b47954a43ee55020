/*
 * Parses Play's purchase JSON once, keeping the raw text and signature; sku and token stay
 * package-visible for IabHelper's consume and inventory code.
 */
package com.belviren.iab;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as Play sent it: its data (JSON) and signature. */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    final String mSku;
    final String mToken;

    /**
     * Throws JSONException when productId or purchaseToken is missing.
     */
    Purchase(String purchaseData, String signature) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        mOriginalJson = purchaseData;
        mSignature = signature;
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public JSONObject toJSON() throws JSONException {
        // Re-parses the raw text on each call and adds the signature key.
        return new JSONObject(mOriginalJson).put("signature", mSignature);
    }

    @Override
    public String toString() {
        return mOriginalJson;
    }
}
