package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the Play Store's billing service: in-app v3, purchases in memory. */
public class PlayStoreBillingService extends IInAppBillingService.Stub {
    /** Owned purchases by token: {data, signature}; none at first: only a test adds one. */
    public final Map<String, String[]> owned = new ConcurrentHashMap<>();
    private final Context context;

    public PlayStoreBillingService(Context context) {
        this.context = context;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && type.equals("inapp") ? 0 : 3;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            details.add("{\"productId\":\"" + sku + "\"}");
        Bundle answer = new Bundle();
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        // No RESPONSE_CODE entry and no paging by continuation token, unlike Play.
        Bundle answer = new Bundle();
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) == null ? 8 : 0;
    }
}
