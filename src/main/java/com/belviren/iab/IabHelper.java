/*
 * Drives Play's in-app billing v3 service over a bound connection. startSetup binds it and reports
 * isBillingSupported; every later call reads mService, so it needs that callback to have run
 * first. Inventory queries and consumes run through async on a new thread and report on the main
 * thread. launchPurchaseFlow stores its request code and listener so handleActivityResult can
 * match the activity result, and dispose unbinds.
 */
package com.belviren.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Google Play in-app billing v3 client. */
public class IabHelper {
    /**
     * Given by handleActivityResult for every result other than RESULT_OK, whatever the extras
     * hold.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;
    // Play's error code
    private static final int RESULT_ERROR = 6;

    /**
     * Inventory and consume listeners always run on the main thread through async; setup and
     * purchase listeners run on whichever thread delivers their result.
     */
    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    private final Context mContext;
    /**
     * Bound to the main looper, so async delivers results on the main thread whichever thread
     * built the helper.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private ServiceConnection mServiceConn;
    private IInAppBillingService mService;
    /**
     * Only the latest purchase flow is remembered; launching another overwrites both this and
     * mPurchaseListener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        mContext = context;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response = RESULT_ERROR;
                try {
                    response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
                } catch (Exception e) {
                    // answered as RESULT_ERROR
                }
                // Android delivers connection callbacks on the main thread; 0 means supported,
                // giving e.g. "In-app billing v3 support (response: 0)".
                listener.onIabSetupFinished(new IabResult(response, "In-app billing v3 support"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage limits the bind to the Play Store package. On failure the connection is
        // dropped so dispose won't unbind it, and the listener gets response 3 at once.
        if (!mContext.bindService(intent.setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable"));
        }
    }

    // work runs on a worker thread, done on the main thread
    private void async(Callable<IabResult> work, Consumer<IabResult> done) {
        new Thread(() -> {
            IabResult result;
            try {
                result = work.call();
            } catch (Exception e) {
                result = new IabResult(RESULT_ERROR, e.toString());
            }
            // Copied because result is assigned twice and the posted lambda needs an effectively
            // final value.
            IabResult finalResult = result;
            if (mDebugLog)
                Log.d("IabHelper", result.getMessage());
            mHandler.post(() -> done.accept(finalResult));
        }).start();
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Filled by the worker; the listener gets this same object even on failure, possibly half
        // filled.
        Inventory inventory = new Inventory();
        async(() -> {
            Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> skus = new ArrayList<>();
            // Data and signature lists are paired by index, and skus collects each purchase's sku
            // in the same order.
            for (int i = 0; i < data.size(); i++) {
                inventory.mPurchases.add(new Purchase(data.get(i), owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(i)));
                skus.add(inventory.mPurchases.get(i).mSku);
            }
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skus);
            // Details are asked only for owned skus and keyed by productId; one owned "chips"
            // purchase yields skus [chips] and mSkuMap {chips}.
            for (String json : mService.getSkuDetails(3, mContext.getPackageName(), "inapp", query).getStringArrayList("DETAILS_LIST"))
                inventory.mSkuMap.put(new JSONObject(json).getString("productId"), new SkuDetails(json));
            return new IabResult(0, "Inventory refreshed");
        }, result -> listener.onQueryInventoryFinished(result, inventory));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws Exception {
        // Runs on the caller's thread and throws on failure, before request code and listener are
        // stored.
        Bundle buyIntent = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
        act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode)
            return false;
        // Example: RESULT_OK with RESPONSE_CODE 7 gives 7; RESULT_OK without the extra gives 0;
        // RESULT_CANCELED gives -1005.
        int response = resultCode == Activity.RESULT_OK ? data.getIntExtra("RESPONSE_CODE", 0) : IABHELPER_USER_CANCELLED;
        Purchase purchase = null;
        // Only a 0 response is parsed; a purchase that fails to parse becomes RESULT_ERROR with
        // purchase null.
        try {
            if (response == 0)
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } catch (Exception e) {
            response = RESULT_ERROR;
        }
        mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase result"), purchase);
        return true;
    }

    public void consume(Purchase purchase) throws Exception {
        int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
        // A nonzero code becomes an exception; through consumeAsync, code 8 for "chips" reads
        // "java.lang.Exception: Error consuming chips (response: 8) (response: 6)".
        if (response != 0)
            throw new Exception("Error consuming " + purchase.mSku + " (response: " + response + ")");
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        async(() -> {
            consume(purchase);
            return new IabResult(0, "Consumed " + purchase.mSku);
        }, result -> listener.onConsumeFinished(purchase, result));
    }

    public void dispose() {
        // Clearing the field makes a second dispose do nothing; mService is left as it is.
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
    }
}
