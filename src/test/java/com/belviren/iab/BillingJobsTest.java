/*
 * Runs billing end to end under Robolectric, with stubs for Play's billing service, the slots
 * server and the Lua bridge. start wires both stubs before each test, buy drives purchaseItem and
 * feeds the Play screen's answer back through AppActivity, and await pumps the main looper until a
 * condition holds. Each purchase uses its own Lua id because the bridge's received map is static
 * and keeps every earlier answer.
 */
package com.belviren.iab;

import static android.app.Activity.*;
import static org.cocos2dx.lib.Cocos2dxLuaJavaBridge.received;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Application;
import android.content.*;
import com.android.vending.billing.PlayStoreBillingService;
import java.util.function.BooleanSupplier;
import org.cocos2dx.lua.AppActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import standins.SlotsServer;

@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PlayStoreBillingService play = new PlayStoreBillingService(app);
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        // Makes bindService to the Play Store package connect to the stub, so IabHelper.startSetup
        // reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Play"), play);
        SlotsServer.start();
        SlotsServer.answer = "{\"code\":0}";
    }

    /** Only a test makes a purchase paid. */
    private String paid(String token) {
        String data = "{\"productId\":\"chips\",\"purchaseToken\":\"" + token + "\"}";
        play.owned.put(token, new String[] {data, "sig"});
        return data;
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about 5 s, idling the main looper so results
        // posted by async worker threads get delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++, Thread.sleep(10))
            idleMainLooper();
        idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /** The Play screen answers purchaseItem through AppActivity. */
    private String buy(int lua, int resultCode, String paidData) throws Exception {
        GoogleIabManager.getInstance().purchaseItem("chips", "", lua);
        assertEquals(100001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // RESPONSE_CODE is 7 without purchase data, else 0; with RESULT_CANCELED IabHelper ignores
        // it and reports -1005.
        shadowOf(activity).callOnActivityResult(100001, resultCode, new Intent().putExtra("RESPONSE_CODE", paidData == null ? 7 : 0)
                .putExtra("INAPP_PURCHASE_DATA", paidData).putExtra("INAPP_DATA_SIGNATURE", "sig"));
        await(() -> received.containsKey(lua));
        return received.get(lua);
    }

    @Test
    public void startVerifiesOwnedThenBuyConsumeAndClose() throws Exception {
        // Expected upload: t1's data with signature sig and the app's package name added before
        // the closing brace.
        String sent = paid("t1").replace("}", ",\"signature\":\"sig\",\"packageName\":\"" + app.getPackageName() + "\"}");
        var controller = Robolectric.buildActivity(AppActivity.class).setup();
        // Setup verifies the owned t1 on its own: the server gets its data, Lua id -1 gets the
        // reply, and t1 ends consumed.
        await(() -> received.containsKey(-1));
        assertEquals(sent, SlotsServer.received);
        assertEquals("{\"code\":0}", received.get(-1));
        assertTrue(play.owned.isEmpty());
        activity = controller.get();
        assertEquals("{\"code\":0}", buy(6, RESULT_OK, paid("t2")));
        assertTrue(getTextOfLatestToast().startsWith("Purchase complete.") && play.owned.isEmpty());
        assertEquals("{\"code\":5}", buy(5, RESULT_OK, null));
        assertEquals("Purchase result (response: 7)", getTextOfLatestToast());
        // Expects the same toast text as after the response-7 buy, not one carrying -1005.
        assertEquals("{\"code\":5}", buy(4, RESULT_CANCELED, null));
        assertEquals("Purchase result (response: 7)", getTextOfLatestToast());
        GoogleIabManager.getInstance().consumeItem(new Purchase(paid("t5"), ""));
        await(() -> ShadowLog.getLogsForTag("GoogleIabManager").stream().anyMatch(log -> log.msg.startsWith("onPurcharseSuccess")));
        SlotsServer.answer = "{\"code\":2}";
        // With server code 2 the purchase fails verification and t3 stays owned, not consumed.
        assertEquals("{\"code\":2}", buy(7, RESULT_OK, paid("t3")));
        assertEquals("Purchase verification failed.", getTextOfLatestToast());
        assertEquals("[t3]", play.owned.keySet().toString());
        controller.destroy();
        // Destroying the activity unbinds the billing connection once, after which request 100001
        // is no longer claimed.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(GoogleIabManager.getInstance().handleActivityResult(100001, RESULT_OK, null));
    }

    @Test
    public void unsupportedBillingStartsNoPurchase() {
        // Makes the bind fail, so startSetup reports response 3 and purchaseItem shows the
        // unsupported toast without launching Play's screen.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        activity = Robolectric.setupActivity(AppActivity.class);
        GoogleIabManager.getInstance().purchaseItem("chips", "", 3);
        assertEquals("Sorry, Google in-app billing not supported!", getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void manifestDeclaresC2dMessage() throws Exception {
        assertNotNull(app.getPackageManager().getPermissionInfo(com.zenlato.Manifest.permission.C2D_MESSAGE, 0));
    }
}
