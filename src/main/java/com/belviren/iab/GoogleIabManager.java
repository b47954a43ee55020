/*
 * Runs Google Play in-app billing for an AppActivity through an IabHelper and reports the results
 * to Lua callbacks. The calls are meant to come in this order: createInstance, then onCreate,
 * which starts setup and, if setup succeeds, queries the inventory. After that, purchaseItem
 * launches a purchase flow whose result arrives through handleActivityResult, and onDestory
 * disposes the helper. Every successful purchase, and every purchase found in the inventory, goes
 * through verifyAndConsume, which asks the game server to verify it on a worker thread and
 * consumes it only when the server replies with code 0. Listeners return early once mHelper is
 * null, so callbacks that arrive after disposal are ignored.
 */
package com.belviren.iab;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.belviren.Constants;
import com.belviren.tools.Functions;
import com.belviren.tools.HttpTools;

import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;

public class GoogleIabManager {
    private static final String TAG = GoogleIabManager.class.getSimpleName();

    /**
     * Set to true only when setup succeeds; while it is false, purchaseItem will not start a
     * purchase flow.
     */
    private boolean mIsSupported;

    private IabHelper mHelper;

    private AppActivity context;
    private List<Purchase> purchaselist;

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (mHelper == null)
                return;

            if (result.isFailure()) {
                Log.e(TAG, "Failed onQueryInventoryFinished: " + result.getMessage());
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            for (SkuDetails sku : inventory.mSkuMap.values()) {
                Log.i(TAG, "sku details: " + sku.toString());
            }

            purchaselist = inventory.getAllPurchases();
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            // Purchases that are still owned have not been consumed, so each one is sent to
            // verification again, with -1 in place of a callback id from purchaseItem.
            for (Purchase purchase : purchaselist) {
                verifyAndConsume(purchase, -1);
            }

        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mHelper == null)
                return;
            if (result.isSuccess()) {
                // Reads the luaCallback stored by the most recent purchaseItem call, so only one
                // pending purchase callback is tracked at a time.
                verifyAndConsume(purchase, luaCallback);
            } else {
                // Every failure, including a user cancel, reports code 5 to Lua; a toast is shown
                // only when the failure is not a cancel.
                Functions.luaFunction(context, luaCallback, "{\"code\":5}");
                if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED)
                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
                Log.e(TAG, result.getMessage());
            }
        }
    };
    /**
     * Created when the manager is constructed, so it posts to the looper of the thread that
     * constructed it; showToast counts on that thread being the main thread.
     */
    final Handler handler = new Handler();

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (mHelper == null)
                return;

            if (result.isSuccess()) {
                onPurcharseSuccess(purchase);
            } else {
                Log.e(TAG, "Error onConsumeFinished: " + result.getMessage());
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    private static GoogleIabManager self;

    private GoogleIabManager(AppActivity context) {
        this.context = context;
        mIsSupported = false;
    }

    public static GoogleIabManager createInstance(AppActivity context) {
        // Each call replaces the shared instance; getInstance returns null until the first call.
        self = new GoogleIabManager(context);
        return self;
    }

    public static GoogleIabManager getInstance() {
        return self;
    }

    public void onDestory() {
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            // Setting mHelper to null makes listeners that are still pending return early instead
            // of using a disposed helper.
            mHelper.dispose();
            mHelper = null;
        }
    }

    public void onCreate(final AppActivity context) {
        // Replaces the context passed to the constructor; toasts, dialogs, the purchase flow and
        // the package name all use this context.
        this.context = context;

        mHelper = new IabHelper(context);
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    mIsSupported = false;
                    Log.e(TAG, "Google In-app Billing not supported!");
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                mIsSupported = true;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    public boolean isSupported() {
        return mIsSupported;
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }


    /**
     * Passes an activity result on to the billing helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (mHelper == null) {
            // not handled
            return false;
        } else {
            // Returns whether the helper recognized the request, for example the request code
            // 100001 that purchaseItem uses.
            return mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    private int luaCallback;

    /**
     * Raise Google In-app billing for user purchase.
     *
     * @param payload payload
     */
    public void purchaseItem(String itemId, String payload, int callback) {
        if (isSupported()) {
            try {
                Log.i(TAG, "purchaseItem: set luacallback " + callback);
                luaCallback = callback;
                // The request code 100001 comes back through handleActivityResult; if launching
                // throws, the exception is only printed and no Lua callback fires.
                mHelper.launchPurchaseFlow(context, itemId, 100001, mPurchaseFinishedListener, payload);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "Google In-app Billing not supported!");
            Toast.makeText(context, "Sorry, Google in-app billing not supported!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Consume the item purchased.
     * 这里需要使用锁，防止重复调用消费
     *
     * @param purchase
     */
    public void consume(Purchase purchase) {
        // Locking on this manager keeps two consume calls from starting the helper call at the
        // same time; consumeItem makes the same helper call without the lock.
        synchronized (this) {
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
    }


    /**
     *  在GLThread中，不能直接show dialog，在这里用Handler的方式，将Toast放到主线程跑
     * @param msg 要显示的字符串
     * @param length Toast显示时长
     */
    public void showToast(final String msg, final int length) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, length).show();
            }
        });
    }

    /**
     * 验证成功后，再调用consume方法
     *
     * @param purchase 交易对象
     */
    private void verifyAndConsume(final Purchase purchase, final int luaCallback) {
        // Runs on a new thread because the HTTP request below blocks until the server replies.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle httpParams = new Bundle();
                // This default reaches Lua if the request throws before it returns; once httpGet
                // returns, ret holds the raw server reply, even if parsing that reply then fails.
                String ret = "{\"code\":1}";
                String showMsg = "";
                try {

                    JSONObject obj = purchase.toJSON();
                    // include the package name in the verification data
                    obj.put("packageName", context.getPackageName());
                    httpParams.putString("data", obj.toString());
                    ret = HttpTools.httpGet(Constants.getSlotsServer() + "/google_iab_verify", httpParams, 10000);
                    JSONObject r = new JSONObject(ret);
                    // For example, a reply of {"code":0} consumes the purchase and passes that
                    // same reply to Lua; any other code leaves the purchase owned, so the next
                    // inventory query verifies it again.
                    if (r.getInt("code") == 0) {
                        mHelper.consume(purchase);
                        showMsg = "Purchase complete. The chips will be added to your account shortly.";
                    } else {
                        showMsg = "Purchase verification failed.";
                        Log.d(TAG, "Purchase verification failed!");
                    }
                } catch (Exception e) {

                    showMsg = "Purchase verification failed. It will redo in your next game start.";
                    Log.d(TAG, "Purchase verification failed! Exception occurs: " + e.getMessage());
                } finally {
                    // Runs on every outcome, so Lua receives ret once per verification, and the
                    // toast is posted to the handler's thread instead of the worker thread.
                    showToast(showMsg, Toast.LENGTH_LONG);
                    Functions.luaFunction(context, luaCallback, ret);
                }
            }
        }).start();
    }

    /**
     * manually consume the item purchased.
     */
    public void consumeItem(Purchase purchase) {
        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }


    /**
     * purchase succeeded and consumed.
     *
     * @param purchase
     */
    public void onPurcharseSuccess(Purchase purchase) {
        Log.d(TAG, "onPurcharseSuccess: " + purchase.toString());
    }


    /**
     * Shows an AlertDialog, so it must be called from a thread that can show dialogs, not from the
     * verification worker thread.
     */
    void complain(String message) {
        Log.e(TAG, message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
}
