/*
 * Holds what queryInventoryAsync fills in; getAllPurchases returns the live list, not a copy.
 */
package com.belviren.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    final List<Purchase> mPurchases = new ArrayList<>();

    public List<Purchase> getAllPurchases() {
        return mPurchases;
    }
}
