/*
 * Keeps one SKU details JSON string unparsed and gives it back as toString.
 */
package com.belviren.iab;

public class SkuDetails {
    private final String mJson;

    SkuDetails(String json) {
        mJson = json;
    }

    @Override
    public String toString() {
        return mJson;
    }
}
