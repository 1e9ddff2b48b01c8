/*
 * Connects the TelltaleActivity purchase hooks to Amazon in-app purchasing through an IapManager
 * that onCreate builds. Each resume activates the manager and asks for user data, and asks for
 * purchase updates only once product data is held; each pause deactivates it. The first call to
 * updatePurchasesInternal requests product data and purchase updates together. Receipt checks run
 * through JNI: verifyReceipt is native, and its result comes back through
 * onReceiptVerificationComplete to the manager.
 */
package com.alradex.amazon;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;

import com.alradex.telltale.TelltaleActivity;

public class AmazonActivity extends TelltaleActivity {

    private IapManager iapManager;

    static {
        // Runs once when the class loads, so native method IDs are cached before any instance can
        // call into native code.
        cacheJniMethodIds();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hands this activity instance to native code through JNI; it runs after super.onCreate
        // and before the manager is built.
        this.cacheJniObjectReference();

        this.iapManager = new IapManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // activate pairs with deactivate in onPause, so the manager is active only between resume
        // and pause.
        this.iapManager.activate();
        this.iapManager.requestUserData();
        // Before product data exists, purchase updates are requested from updatePurchasesInternal
        // together with the product data request, not here.
        if (this.iapManager.hasProductData()) {
            this.iapManager.requestPurchaseUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.iapManager.deactivate();
    }

    @Override
    protected void updatePurchasesInternal(String[] availableItemList) {
        // Product data is requested only while none is held, so calls after it arrives do nothing.
        if (!this.iapManager.hasProductData()) {
            this.iapManager.requestProductData(availableItemList);
            this.iapManager.requestPurchaseUpdates();
        }
    }

    @Override
    protected boolean isDataAvailableInternal() {
        return this.iapManager.hasProductData();
    }

    @Override
    protected String getPurchaseProviderInternal() {
        return "Amazon";
    }

    @Override
    protected void onPurchaseInternal(String sku) {
        // The manager starts the purchase; its outcome arrives later through
        // IapListener.onPurchaseResponse.
        this.iapManager.requestPurchase(sku);
    }

    @Override
    protected void startVideoRecordingInternal() {
    }

    @Override
    protected void onUnlockAchievementInternal(String id) {
        Log.v(TAG, "onUnlockAchievementInternal - not implemented!");
    }

    @Override
    protected boolean isSignedInInternal() {
        return false;
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected boolean isTVInternal() {
        // Fire TV hardware models start with "aft"
        return this.getHardwareModel().toLowerCase().startsWith("aft");
    }

    public void enableReceiptVerification() {
        this.iapManager.enableReceiptVerification();
    }

    /**
     * Called to indicate the completion of a receipt verification attempt.
     */
    public void onReceiptVerificationComplete(String userId, String receiptId, String sku, boolean isLegitimate) {
        // Hands the outcome of a native verification attempt back to the manager, which owns the
        // entitlement records.
        this.iapManager.handleReceiptVerification(userId, receiptId, sku, isLegitimate);
    }

    // JNI
    static native void verifyReceipt(String userId, String receiptId, String sku, String json);

    // JNI
    private native void cacheJniObjectReference();

    // JNI
    private static native void cacheJniMethodIds();
}
