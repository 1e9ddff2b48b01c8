/*
 * Robolectric tests for AmazonActivity's purchase handling, driven through TelltaleActivity's
 * static calls and checked against the engine calls RobolectricHost records, the entitlements
 * database and the 'Telltale' log. ShadowPurchasingService lets a test mark SKUs as paid, switch
 * users, read fulfillment results and reach the registered listener to inject responses directly.
 * Each test begins with an emptied SkuInfo registry, a reset ShadowPurchasingService and a freshly
 * set-up activity, followed by idle.
 */
package com.alradex.amazon;

import static com.alradex.telltale.RobolectricHost.engineCalls;
import static com.alradex.telltale.RobolectricHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.alradex.telltale.SkuInfo;
import com.alradex.telltale.TelltaleActivity;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import standins.ShadowPurchasingService;

@RunWith(RobolectricTestRunner.class)
public class AmazonActivityTest {
    private ActivityController<AmazonActivity> controller;
    private AmazonActivity activity;

    @Before
    public void launch() {
        // SkuInfos is static and outlives a test, so it is emptied before the new activity
        // registers products.
        SkuInfo.SkuInfos.clear();
        ShadowPurchasingService.reset();
        // setup takes the activity through create, start and resume; idle follows so the work that
        // queues runs before the test body.
        controller = Robolectric.buildActivity(AmazonActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Requests data for the SKUs, then idles so isDataAvailable and the product checks reflect the
     * answer.
     */
    private static void updatePurchases(String... skus) {
        TelltaleActivity.updatePurchases(skus);
        idle();
    }

    private static void buy(String sku) {
        TelltaleActivity.onPurchase(sku);
        idle();
    }

    /**
     * The engine call list grows through a test; the last entry is the newest result.
     */
    private static String lastCall() {
        return engineCalls().get(engineCalls().size() - 1);
    }

    /**
     * Builds a successful purchase-updates page for user local-user; hasMore tells the activity
     * whether another page follows.
     */
    private static PurchaseUpdatesResponse updates(List<Receipt> receipts, boolean hasMore) {
        return new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                .setUserData(new UserDataBuilder().setUserId("local-user").setMarketplace("local").build())
                .setReceipts(receipts).setHasMore(hasMore).build();
    }

    /**
     * Reads one number from the activity's entitlements database, opened read-only, and closes it
     * even if the query throws.
     */
    private long entitlementsQuery(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("entitlements.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.longForQuery(db, sql, null);
        } finally {
            db.close();
        }
    }

    @Test
    public void inventory() {
        assertFalse(TelltaleActivity.isDataAvailable());
        // SKUs match regardless of case: 'Episode1' is requested and 'EPISODE1' is found
        // available.
        updatePurchases("Episode1", "episode2");
        assertTrue(TelltaleActivity.isDataAvailable());
        assertTrue(TelltaleActivity.isProductAvailable("EPISODE1"));
        assertTrue(TelltaleActivity.isProductAvailable("episode2"));
        assertFalse(TelltaleActivity.isProductPurchased("episode1"));

        // A second activity starts over: data is unavailable until it updates, and even an empty
        // SKU list then makes it available.
        Robolectric.buildActivity(AmazonActivity.class).setup();
        assertFalse(TelltaleActivity.isDataAvailable());
        updatePurchases();
        assertTrue(TelltaleActivity.isDataAvailable());
    }

    @Test
    public void purchases() {
        updatePurchases("episode1");
        // Buying before pay fails, and the engine call reports the SKU lower-cased.
        buy("EPISODE1");
        assertEquals("nativeOnPurchaseComplete(episode1, false, Failed)", lastCall());
        assertFalse(TelltaleActivity.isProductPurchased("episode1"));

        // After pay the purchase succeeds, one entitlement row without a cancel time
        // (timestamp_at_cancel -1) exists, and the single receipt is fulfilled.
        ShadowPurchasingService.pay("episode1");
        buy("episode1");
        assertEquals("nativeOnPurchaseComplete(episode1, true, Purchased)", lastCall());
        assertTrue(TelltaleActivity.isProductPurchased("episode1"));
        assertEquals(1, entitlementsQuery("select count(*) from entitlements where timestamp_at_cancel = -1"));
        assertEquals(Arrays.asList(FulfillmentResult.FULFILLED),
                new ArrayList<FulfillmentResult>(ShadowPurchasingService.getFulfillments().values()));

        // A second buy is refused as already purchased, and an SKU never requested is reported
        // invalid and stays unavailable.
        buy("episode1");
        assertEquals("nativeOnPurchaseComplete(episode1, false, Already Purchased)", lastCall());
        buy("episode9");
        assertEquals("nativeOnPurchaseComplete(episode9, false, Invalid SKU)", lastCall());
        assertFalse(TelltaleActivity.isProductAvailable("episode9"));
    }

    @Test
    public void failedAnswersDisableEveryProductAndLaterReceiptsAreNoLongerValid() {
        updatePurchases("episode1", "episode2", "episode3");
        // A FAILED product-data answer makes every requested SKU unavailable.
        ShadowPurchasingService.getListener().onProductDataResponse(new ProductDataResponseBuilder()
                .setRequestId(new RequestId()).setRequestStatus(ProductDataResponse.RequestStatus.FAILED).build());
        for (String sku : new String[] {"episode1", "episode2", "episode3"}) {
            assertFalse(TelltaleActivity.isProductAvailable(sku));
        }
        // A purchase after that is answered UNAVAILABLE to the service and not granted.
        ShadowPurchasingService.pay("episode2");
        buy("episode2");
        assertEquals("nativeOnPurchaseComplete(episode2, false, Purchase product is no longer valid.)", lastCall());
        assertEquals(Arrays.asList(FulfillmentResult.UNAVAILABLE),
                new ArrayList<FulfillmentResult>(ShadowPurchasingService.getFulfillments().values()));
        assertFalse(TelltaleActivity.isProductPurchased("episode2"));
    }

    @Test
    public void cancelledReceiptRevokes() {
        updatePurchases("episode1");
        ShadowPurchasingService.pay("episode1");
        buy("episode1");
        // The only fulfilled receipt is the one bought above, so its id is the first key.
        String receiptId = ShadowPurchasingService.getFulfillments().keySet().iterator().next();
        // Cancel date 2000 ms after the epoch; the activity revokes the entitlement and stores
        // that value in timestamp_at_cancel.
        Receipt cancelled = new ReceiptBuilder().setReceiptId(receiptId).setSku("episode1")
                .setProductType(ProductType.ENTITLED).setPurchaseDate(new Date(1000)).setCancelDate(new Date(2000)).build();
        ShadowPurchasingService.getListener().onPurchaseUpdatesResponse(updates(Arrays.asList(cancelled), false));
        assertEquals("nativeOnPurchaseComplete(episode1, false, Purchase was canceled.)", lastCall());
        assertFalse(TelltaleActivity.isProductPurchased("episode1"));
        assertEquals(2000, entitlementsQuery("select timestamp_at_cancel from entitlements"));
    }

    @Test
    public void changeOfUserRefreshesFromThatUsersRows() {
        updatePurchases("episode1", "episode2");
        ShadowPurchasingService.pay("episode1");
        buy("episode1");
        // Switching user and cycling pause and resume makes the activity reload for second-user,
        // who owns nothing.
        ShadowPurchasingService.switchUser("second-user");
        controller.pause().resume();
        idle();
        assertFalse(TelltaleActivity.isProductPurchased("episode1"));

        ShadowPurchasingService.switchUser("local-user");
        controller.pause();
        // Looper is fetched between pause and resume; after resume, exactly one main-looper task
        // is enough to bring back local-user's purchase.
        Looper main = Looper.getMainLooper();
        controller.resume();
        shadowOf(main).runOneTask();
        assertTrue(TelltaleActivity.isProductPurchased("episode1"));
        // The success is reported once overall, so switching back does not repeat it.
        assertEquals(1, Collections.frequency(engineCalls(), "nativeOnPurchaseComplete(episode1, true, Purchased)"));
        assertFalse(TelltaleActivity.isProductPurchased("episode2"));
    }

    @Test
    public void purchaseUpdatesArePaged() {
        updatePurchases("episode1");
        // A page with hasMore true makes the activity request the next page.
        ShadowPurchasingService.getListener().onPurchaseUpdatesResponse(updates(new ArrayList<Receipt>(), true));
        List<String> resets = new ArrayList<String>();
        // Collects the reset flag at the end of each 'requestPurchaseUpdates: reset' log line; the
        // first request resets and the follow-up page does not.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Telltale")) {
            if (item.msg.startsWith("IapManager.requestPurchaseUpdates:     reset")) {
                resets.add(item.msg.substring(item.msg.lastIndexOf(' ') + 1));
            }
        }
        assertEquals(Arrays.asList("true", "false"), resets);
        // The stored flag must read false, since a missing key would default to true.
        assertFalse(activity.getSharedPreferences("com.alradex.amazon.IapManager", Context.MODE_PRIVATE)
                .getBoolean("resetPurchaseUpdates", true));
    }

    @Test
    public void refusedReceiptVerificationRevokes() {
        updatePurchases("episode1");
        ShadowPurchasingService.pay("episode1");
        buy("episode1");
        // A new activity restores the purchase from the database; with receipt verification off,
        // is_receipt_verified stays 0.
        activity = Robolectric.buildActivity(AmazonActivity.class).setup().get();
        idle();
        assertTrue(TelltaleActivity.isProductPurchased("episode1"));
        assertEquals(0, entitlementsQuery("select is_receipt_verified from entitlements"));

        // Turning verification on records a verifyReceipt call with user, receipt id, SKU and a
        // JSON receipt right away; after idle the refusal revokes the purchase, marks the row
        // verified and sets a cancel time.
        activity.enableReceiptVerification();
        assertTrue(lastCall().startsWith("verifyReceipt(local-user, local-user-receipt-1, episode1, {\"vendor\":\"Amazon\""));
        idle();
        assertEquals("nativeOnPurchaseComplete(episode1, false, Purchase cannot be verified; please retry later.)", lastCall());
        assertFalse(TelltaleActivity.isProductPurchased("episode1"));
        assertEquals(1, entitlementsQuery("select is_receipt_verified from entitlements"));
        assertTrue(entitlementsQuery("select timestamp_at_cancel from entitlements") > 0);
    }

    @Test
    public void isTvByFireTvModel() {
        // isTV reads the build model on each call, so changing the model flips the answer without
        // a new activity.
        ShadowBuild.setModel("AFTMM");
        assertTrue(TelltaleActivity.isTV());
        ShadowBuild.setModel("Pixel 8");
        assertFalse(TelltaleActivity.isTV());
    }
}
