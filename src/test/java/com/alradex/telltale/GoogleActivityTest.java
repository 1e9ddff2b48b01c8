/*
 * Robolectric tests for GoogleActivity: in-app billing through IabHelper against a
 * BillingServiceStandIn bound via RobolectricHost, plus games sign-in, achievements, video
 * recording and TV detection. Billing outcomes are read from the engine calls RobolectricHost
 * records and from the 'Telltale' log. Inventory answers come from IabHelper's worker thread, so
 * updatePurchases polls rather than idling once.
 */
package com.alradex.telltale;

import static com.alradex.telltale.RobolectricHost.engineCalls;
import static com.alradex.telltale.RobolectricHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleActivityTest {
    /**
     * Base64 signature text that fails verification against the app's key, used to show that
     * unverified purchases are dropped.
     */
    private static final String FORGED_SIGNATURE = "Zm9yZ2Vk";

    private ActivityController<GoogleActivity> controller;
    private GoogleActivity activity;

    @Before
    public void clearSkus() {
        // Only the static SKU registry needs clearing; each test launches its own activity.
        SkuInfo.SkuInfos.clear();
    }

    /** Launches GoogleActivity with the given billing service behind bindService, or none. */
    private void launch(BillingServiceStandIn service) {
        // With null no billing service is bound, which noBillingServiceLeavesDataUnavailable shows
        // as a setup failure.
        if (service != null) {
            RobolectricHost.bindBillingService(service);
        }
        controller = Robolectric.buildActivity(GoogleActivity.class).setup();
        activity = controller.get();
    }

    private static void updatePurchases(String... skus) throws InterruptedException {
        TelltaleActivity.updatePurchases(skus);
        // The inventory callback is posted from a worker thread, so this alternates idling and 10
        // ms sleeps for up to 200 rounds until data is available, returning quietly if it never
        // is.
        for (int i = 0; i < 200 && !TelltaleActivity.isDataAvailable(); i++) {
            idle();
            Thread.sleep(10);
        }
    }

    /**
     * Message text of each 'Telltale' log line so far, in logged order.
     */
    private static List<String> telltaleLog() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Telltale")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void inventory() throws Exception {
        BillingServiceStandIn service = new BillingServiceStandIn();
        // 'withdrawn' gets description UNAVAILABLE, which the activity treats as not available.
        service.setDescription("withdrawn", "UNAVAILABLE");
        // Owned episode2 carries FORGED_SIGNATURE, so verification drops it and it is not
        // purchased.
        service.addOwnedPurchase("{\"productId\":\"episode2\"}", FORGED_SIGNATURE);
        launch(service);
        assertFalse(TelltaleActivity.isDataAvailable());
        // Mixed-case SKUs match case-insensitively, as the lookups below show.
        updatePurchases("Episode1", "EPISODE2", "withdrawn");
        assertTrue(TelltaleActivity.isDataAvailable());
        assertTrue(TelltaleActivity.isProductAvailable("EPISODE1"));
        assertTrue(TelltaleActivity.isProductAvailable("episode2"));
        assertFalse(TelltaleActivity.isProductAvailable("withdrawn"));
        assertFalse(TelltaleActivity.isProductPurchased("Episode1"));
        assertFalse(TelltaleActivity.isProductPurchased("episode2"));
    }

    @Test
    public void noBillingServiceLeavesDataUnavailable() throws Exception {
        launch(null);
        updatePurchases("episode1");
        assertFalse(TelltaleActivity.isDataAvailable());
        // Setup failure is the last line logged, and updatePurchases gives up after its polling.
        assertTrue(telltaleLog().get(telltaleLog().size() - 1).contains("Problem setting up in-app billing"));
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        launch(new BillingServiceStandIn());
        updatePurchases("episode1");
        TelltaleActivity.onPurchase("EPISODE1");
        // The buy-intent refusal code 3 reaches the engine in IabResult's format: message, then
        // '(response: 3:Billing Unavailable)'.
        assertEquals("nativeOnPurchaseComplete(episode1, false, Error purchasing: IabResult: Unable to buy item"
                + " (response: 3:Billing Unavailable))", engineCalls().get(0));
        assertFalse(TelltaleActivity.isProductPurchased("episode1"));
    }

    @Test
    public void purchaseResultsThatAreRefused() throws Exception {
        launch(new BillingServiceStandIn() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                // The answer has a buy intent but no RESPONSE_CODE; Bundle.getInt then gives 0, so
                // IabHelper treats it as OK and starts the intent.
                Bundle answer = new Bundle();
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                        new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }
        });
        updatePurchases("episode1");
        TelltaleActivity.onPurchase("episode1");
        // The intent sender was started under the activity's purchase request code.
        assertEquals(GoogleActivity.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // onActivityResult is called directly: first signed data whose signature fails, then a
        // cancel with null data, each ending as a failed purchase.
        activity.onActivityResult(GoogleActivity.RC_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"episode1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", FORGED_SIGNATURE));
        TelltaleActivity.onPurchase("episode1");
        activity.onActivityResult(GoogleActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
        assertTrue(engineCalls().get(0).startsWith("nativeOnPurchaseComplete(episode1, false, Error purchasing: IabResult: Signature verification failed"));
        assertTrue(engineCalls().get(1).startsWith("nativeOnPurchaseComplete(episode1, false, Error purchasing: IabResult: User canceled"));
        // Exactly two calls, so each result is reported once.
        assertEquals(2, engineCalls().size());
        assertFalse(TelltaleActivity.isProductPurchased("episode1"));
    }

    @Test
    public void signInAndAchievements() {
        launch(null);
        // Launching alone connects and signs in.
        assertTrue(telltaleLog().contains("onStart()"));
        assertTrue(telltaleLog().contains("onConnected() called. Sign in successful!"));
        assertTrue(TelltaleActivity.isSignedIn());
        TelltaleActivity.onUnlockAchievement("chapter_one");
        // After pause and stop the client is signed out, so the second achievement fails and only
        // the first reaches the 'Games' log.
        controller.pause().stop();
        assertFalse(TelltaleActivity.isSignedIn());
        TelltaleActivity.onUnlockAchievement("chapter_two");
        assertEquals("Achievement unlocked: chapter_one", ShadowLog.getLogsForTag("Games").get(0).msg);
        assertEquals(1, ShadowLog.getLogsForTag("Games").size());
        assertTrue(telltaleLog().contains("Failed to unlock achievement: chapter_two"));
    }

    @Test
    public void connectionFailureIsResolvedOnce() {
        launch(null);
        idle();
        PendingIntent signIn = PendingIntent.getActivity(activity, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
        // The first failure with a resolution starts it under RC_SIGN_IN; a second failure while
        // resolving starts nothing new, so the same request remains the last.
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
        ShadowActivity.IntentSenderRequest resolution = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(GoogleActivity.RC_SIGN_IN, resolution.requestCode);
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
        assertSame(resolution, shadowOf(activity).getLastIntentSenderRequest());

        // An OK result leaves two lines in the GoogleApiClient log, and a cancelled one shows an
        // alert dialog.
        activity.onActivityResult(GoogleActivity.RC_SIGN_IN, Activity.RESULT_OK, null);
        idle();
        assertEquals(2, ShadowLog.getLogsForTag("GoogleApiClient").size());
        activity.onActivityResult(GoogleActivity.RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void videoRecording() {
        launch(null);
        TelltaleActivity.startVideoRecording();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Recording starts an activity for result with request code 777 and an intent that has an
        // action.
        assertEquals(777, started.requestCode);
        assertNotNull(started.intent.getAction());
    }

    @Test
    public void isTvOnlyInTelevisionModeWithBothFeatures() {
        // Both TV features are not enough alone; the television qualifier is needed too, and
        // clearing leanback turns isTV off again without a relaunch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.google.android.tv", true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.software.leanback", true);
        launch(null);
        assertFalse(TelltaleActivity.isTV());
        RuntimeEnvironment.setQualifiers("+television");
        launch(null);
        assertTrue(TelltaleActivity.isTV());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.software.leanback", false);
        assertFalse(TelltaleActivity.isTV());
    }
}
