/*
 * Tracks Amazon in-app purchase state for the game: it asks PurchasingService for user data,
 * product data, purchase updates and purchases, stores entitlement receipts through
 * IapEntitlementsDataSource, and mirrors enabled and purchased flags into the SkuInfo registry.
 * Entitled receipts flow from handlePurchaseReceipt to handleEntitlementPurchase, which either
 * revokes a canceled receipt or grants it, notifying fulfillment and reporting to native code
 * through TelltaleActivity.nativeOnPurchaseComplete. Pending receipt verifications are kept in
 * memory by user id, then by receipt id. Once verification is enabled, each one is sent to
 * AmazonActivity.verifyReceipt, and handleReceiptVerification settles it. A SKU's purchased flag
 * is recomputed from the latest stored record for the current user whenever the user or a receipt
 * changes.
 */
package com.alradex.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.alradex.telltale.SkuInfo;
import com.alradex.telltale.TelltaleActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * State is shared between the SDK listener callbacks and the game-facing request methods; the maps
 * are plain HashMaps with no locking.
 */
class IapManager {

    private static final String TAG = "Telltale";

    /**
     * Preferences file holding only the "resetPurchaseUpdates" flag read by
     * requestPurchaseUpdates.
     */
    private static final String PREFERENCES_FILE = "com.alradex.amazon.IapManager";

    /**
     * Application context used for listener registration, the data source and shared preferences.
     */
    private final Context applicationContext;
    /**
     * The data source to persist entitlements.
     **/
    private final IapEntitlementsDataSource dataSource;


    /**
     * Has the product data request finished?
     */
    private boolean isProductDataFinished;

    /**
     * The current {@link IapUser}.
     */
    private IapUser iapUser;

    /**
     * Is server receipt verification enabled?
     */
    private boolean isReceiptVerificationEnabled = false;

    /**
     * Purchase requests {@link RequestId} with pending responses.
     */
    private Map<RequestId, String> purchaseRequestsPending = new HashMap<RequestId, String>();

    /**
     * Map of {@link IapUser#getUserId()} to maps of {@link Receipt#getReceiptId()} to ReceiptVerification.
     */
    private Map<String, Map<String, ReceiptVerification>> receiptVerificationsPending =
            new HashMap<String, Map<String, ReceiptVerification>>();

    /**
     * The listener is given this manager and registered before the data source exists, so SDK
     * responses can arrive only after construction reaches the next statements.
     */
    IapManager(AmazonActivity activity) {
        this.isProductDataFinished = false;
        this.applicationContext = activity.getApplicationContext();

        // Create the listener that responds to the SDK.
        final IapListener iapListener = new IapListener(this);
        // Register the listener.
        PurchasingService.registerListener(applicationContext, iapListener);

        this.dataSource = new IapEntitlementsDataSource(applicationContext);
    }

    boolean hasProductData() {
        return isProductDataFinished;
    }

    void setProductDataFinished() {
        isProductDataFinished = true;
    }

    void requestUserData() {
        final RequestId requestId = PurchasingService.getUserData();
        Log.v(TAG, "IapManager.requestUserData: requestId \"" + requestId + "\"");
    }

    /**
     * Duplicate SKUs collapse in the HashSet, so ["a","b","a"] requests two products. An empty
     * array sends no request and marks product data finished at once.
     */
    void requestProductData(String[] skus) {
        Log.v(TAG, "IapManager.requestProductData: " + skus.length + " SKUs");
        if (skus.length > 0) {
            for (String sku : skus) {
                Log.v(TAG, "IapManager.requestProductData:     \"" + sku + "\"");
            }

            // Cleared before the request so hasProductData reports false until
            // setProductDataFinished is called for the response.
            isProductDataFinished = false;

            final Set<String> skusForItemData = new HashSet<String>(Arrays.asList(skus));
            final RequestId requestId = PurchasingService.getProductData(skusForItemData);
            Log.v(TAG, "IapManager.requestProductData: requestId \"" + requestId + "\"");
        } else {
            isProductDataFinished = true;
        }
    }

    private SharedPreferences getSharedPreferences() {
        return applicationContext.getSharedPreferences(
                PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * The flag defaults to true, so the first call on a device asks for the full purchase history.
     * After gotSomePurchaseUpdates stores false, later calls pass false.
     */
    void requestPurchaseUpdates() {
        final boolean reset = getSharedPreferences().getBoolean("resetPurchaseUpdates", true);
        final RequestId requestId = PurchasingService.getPurchaseUpdates(reset);
        Log.v(TAG, "IapManager.requestPurchaseUpdates: requestId \"" + requestId + "\"");
        Log.v(TAG, "IapManager.requestPurchaseUpdates:     reset " + reset);
    }

    void gotSomePurchaseUpdates() {
        final SharedPreferences sharedPreferences = getSharedPreferences();
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("resetPurchaseUpdates", false);
        // apply writes the preference asynchronously; an immediate requestPurchaseUpdates still
        // reads the in-memory value false.
        editor.apply();
    }

    /**
     * The request id is mapped to its SKU so the later purchase response can be traced back
     * through resolvePendingPurchaseSku.
     */
    void requestPurchase(String sku) {
        Log.v(TAG, "IapManager.requestPurchase: sku \"" + sku + "\"");
        final RequestId requestId = PurchasingService.purchase(sku);
        Log.v(TAG, "IapManager.requestPurchase: requestId \"" + requestId + "\"");
        purchaseRequestsPending.put(requestId, sku);

    }

    /**
     * Removing the entry means a request id resolves once; a repeated or unknown id returns null.
     */
    String resolvePendingPurchaseSku(RequestId requestId) {
        return purchaseRequestsPending.remove(requestId);
    }

    /**
     * A null id clears the user only if one was set, and the refresh then marks every SKU not
     * purchased. The same id as before is a no-op even if the marketplace differs. A new id
     * replaces the user and recomputes every SKU from that user's records.
     */
    void setUserId(final String currentUserId, final String currentMarketplace) {
        if (currentUserId == null) {
            if (iapUser != null) {
                iapUser = null;
                refreshProductPurchases();
            }
        } else if (iapUser == null || !currentUserId.equals(iapUser.getUserId())) {
            iapUser = new IapUser(currentUserId, currentMarketplace);
            refreshProductPurchases();
        }
    }

    void enablePurchaseForSkus(Set<String> skus) {
        for (String sku : skus) {
            setProductEnabled(sku, true);
        }
    }

    void disablePurchaseForSkus(Set<String> skus) {
        for (String sku : skus) {
            setProductEnabled(sku, false);
        }
    }

    /**
     * Disabling the SKU also makes any later grant for it fail in grantEntitlementPurchase.
     */
    void handlePurchaseInvalidSku(String sku) {
        setProductEnabled(sku, false);
        TelltaleActivity.nativeOnPurchaseComplete(sku, false, "Invalid SKU");
    }

    void handlePurchaseAlreadyPurchased(String sku) {
        TelltaleActivity.nativeOnPurchaseComplete(sku, false, "Already Purchased");
    }

    void handlePurchaseGeneralFailure(String sku) {
        TelltaleActivity.nativeOnPurchaseComplete(sku, false, "Failed");
    }

    void handlePurchaseReceipt(Receipt receipt, UserData userData) {

        final String receiptId = receipt.getReceiptId();
        final String sku = receipt.getSku();

        final Date dateAtPurchase = receipt.getPurchaseDate();
        final Date dateAtCancel = receipt.getCancelDate();

        Log.v(TAG, "IapManager.handlePurchaseReceipt: receiptId \"" + receiptId + "\"");
        Log.v(TAG, "IapManager.handlePurchaseReceipt:     sku \"" + sku + "\"");
        Log.v(TAG, "IapManager.handlePurchaseReceipt:     purchased " + dateAtPurchase);

        if (dateAtCancel != null) {
            Log.v(TAG, "IapManager.handlePurchaseReceipt:     canceled " + dateAtCancel);
        } else {
            Log.v(TAG, "IapManager.handlePurchaseReceipt:     not canceled");
        }

        // Only ENTITLED receipts are stored or revoked; other product types pass straight to the
        // refresh below.
        switch (receipt.getProductType()) {

            case ENTITLED:
                handleEntitlementPurchase(receipt, userData);
                break;

            // Consumable and subscription products are not handled here.
            case CONSUMABLE:
            case SUBSCRIPTION:
            default:
                break;
        }

        // Runs for every product type, recomputing the SKU's purchased flag from stored records
        // for the current user, not from this receipt.
        refreshProductPurchase(sku);
    }

    /**
     * Sets the flag on the entry returned by GetSkuInfo and passes it back to AddSkuInfo;
     * setProductEnabled follows the same read, modify, re-add pattern.
     */
    private void setProductPurchased(String sku, boolean isPurchased) {
        SkuInfo skuInfo = SkuInfo.GetSkuInfo(sku);
        skuInfo.purchased = isPurchased;
        SkuInfo.AddSkuInfo(skuInfo);
    }

    private void setProductEnabled(String sku, boolean isEnabled) {
        SkuInfo skuInfo = SkuInfo.GetSkuInfo(sku);
        skuInfo.enabled = isEnabled;
        SkuInfo.AddSkuInfo(skuInfo);
    }

    private boolean isProductEnabled(String sku) {
        SkuInfo skuInfo = SkuInfo.GetSkuInfo(sku);
        return skuInfo.enabled;
    }

    void disableAllProducts() {
        // Iterates a copy because AddSkuInfo is called inside the loop and may change SkuInfos.
        for (SkuInfo skuInfo : new ArrayList<SkuInfo>(SkuInfo.SkuInfos)) {
            skuInfo.enabled = false;
            SkuInfo.AddSkuInfo(skuInfo);
        }
    }

    void refreshProductPurchases() {
        // Snapshot for the same reason: refreshProductPurchase ends in AddSkuInfo.
        Collection<SkuInfo> allProducts = new ArrayList<SkuInfo>(SkuInfo.SkuInfos);
        for (SkuInfo skuInfo : allProducts) {
            refreshProductPurchase(skuInfo.sku);
        }
    }

    /**
     * A SKU counts as purchased only when a user is set and that user's latest record for the SKU
     * has timestampAtCancel equal to TIMESTAMP_NOT_SET. Any other cancel value, including a future
     * one, yields false.
     */
    void refreshProductPurchase(String sku) {
        boolean isPurchased = false;

        if (iapUser != null) {
            String userId = iapUser.getUserId();
            IapManager.EntitlementRecord entitlementRecord =
                    dataSource.getLatestEntitlementRecordBySku(userId, sku);
            if (entitlementRecord != null
                    && entitlementRecord.timestampAtCancel == IapManager.EntitlementRecord.TIMESTAMP_NOT_SET) {
                isPurchased = true;
            }
        }
        setProductPurchased(sku, isPurchased);
    }


    /**
     * Deactivate {@link IapEntitlementsDataSource}
     */
    void deactivate() {
        dataSource.close();
    }

    /**
     * Activate {@link IapEntitlementsDataSource}
     */
    void activate() {
        dataSource.open();
    }

    /**
     * A disabled product, for example after handlePurchaseInvalidSku or disablePurchaseForSkus, is
     * reported failed and marked UNAVAILABLE. Otherwise the record is saved before FULFILLED is
     * sent. If saving throws, the error is only logged: no fulfillment notice and no completion
     * call reach native code.
     */
    private void grantEntitlementPurchase(String userId, String receiptId, String sku,
                                          String jsonAtPurchase,
                                          long timestampAtPurchase,
                                          boolean isReceiptVerified) {
        if (!isProductEnabled(sku)) {
            TelltaleActivity.nativeOnPurchaseComplete(sku, false, "Purchase product is no longer valid.");
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.UNAVAILABLE);
        } else {
            try {
                saveEntitlementPurchase(userId, receiptId, sku, jsonAtPurchase, timestampAtPurchase, isReceiptVerified);

                setProductPurchased(sku, true);
                TelltaleActivity.nativeOnPurchaseComplete(sku, true, "Purchased");
                PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
            } catch (Throwable error) {
                Log.v(TAG, "Failed to grant entitlement purchase, with error " + error.getMessage() );
            }
        }
    }

    /**
     * A verdict of false revokes the entitlement, stamped with the current time, and reports
     * failure. Both verdicts then resolve the verification, so a receipt is not re-sent by later
     * retries.
     */
    void handleReceiptVerification(final String userId, final String receiptId,
                                   final String sku,
                                   final boolean isLegitimate) {
        Log.v(TAG, "IapManager.handleReceiptVerification: sku \"" + sku + "\", isLegitimate " + isLegitimate);
        Log.v(TAG, "IapManager.handleReceiptVerification:     userId \"" + userId + "\"");
        Log.v(TAG, "IapManager.handleReceiptVerification:     receiptId \"" + receiptId + "\"");


        if (!isLegitimate) {
            revokeEntitlement(userId, receiptId, sku, System.currentTimeMillis());
            refreshProductPurchase(sku);

            TelltaleActivity.nativeOnPurchaseComplete(
                    sku, false, "Purchase cannot be verified; please retry later.");
        }

        resolveReceiptVerification(userId, receiptId);
    }

    /**
     * A purchase time of 0 is stored as TIMESTAMP_NOT_SET (-1), and every saved record starts with
     * no cancel time.
     */
    private void saveEntitlementPurchase(final String userId, final String receiptId, String sku,
                                         String jsonAtPurchase,
                                         long timestampAtPurchase,
                                         boolean isReceiptVerified) {
        if (timestampAtPurchase == 0) {
            timestampAtPurchase = EntitlementRecord.TIMESTAMP_NOT_SET;
        }
        dataSource.insertOrUpdateEntitlementRecord(userId, receiptId, sku,
                jsonAtPurchase,
                timestampAtPurchase, EntitlementRecord.TIMESTAMP_NOT_SET,
                isReceiptVerified);
    }

    /**
     * Canceled receipts are revoked using the cancel date. Otherwise any pending verification for
     * this user and receipt is reused, or a new one is created. Its JSON is stored with
     * isReceiptVerified false. Any Throwable, such as a null date, is reported as a failed
     * purchase.
     */
    private void handleEntitlementPurchase(Receipt receipt, UserData userData) {

        final String userId = userData.getUserId();
        final String receiptId = receipt.getReceiptId();
        final String sku = receipt.getSku();
        final Date dateAtPurchase;
        final Date dateAtCancel;
        final long timestampAtPurchase;
        final long timestampAtCancel;

        try {
            if (receipt.isCanceled()) {

                dateAtCancel = receipt.getCancelDate();
                timestampAtCancel = dateAtCancel.getTime();
                revokeEntitlement(userId, receiptId, sku, timestampAtCancel);

                TelltaleActivity.nativeOnPurchaseComplete(sku, false, "Purchase was canceled.");
            } else {
                dateAtPurchase = receipt.getPurchaseDate();
                timestampAtPurchase = dateAtPurchase.getTime();
                // Reusing the pending entry keeps one verification per user and receipt when the
                // same receipt is handled again.
                ReceiptVerification receiptVerification = getVerificationPending(receipt, userData);
                if (receiptVerification == null) {
                    receiptVerification = newVerificationPending(receipt, userData);
                }
                grantEntitlementPurchase(userId, receiptId, sku,
                        receiptVerification.jsonAtPurchase,
                        timestampAtPurchase,
                        false);
            }
        } catch (Throwable error) {
            TelltaleActivity.nativeOnPurchaseComplete(sku, false, "Purchase cannot be completed, please retry");
        }
    }

    /**
     * Returns null when either the user's map or the receipt's entry is missing.
     */
    private ReceiptVerification getVerificationPending(final Receipt receipt,
                                                       final UserData userData) {
        final String userId = userData.getUserId();
        final String receiptId = receipt.getReceiptId();
        final Map<String, ReceiptVerification> receiptVerificationsPendingForUser =
                receiptVerificationsPending.get(userId);
        return (receiptVerificationsPendingForUser != null)
                ? receiptVerificationsPendingForUser.get(receiptId) : null;
    }

    /**
     * Replaces any existing entry for the same receipt. Verification is sent at once only if
     * enabled; otherwise the entry waits for retryReceiptVerifications.
     */
    private ReceiptVerification newVerificationPending(final Receipt receipt, final UserData userData) {
        final String userId = userData.getUserId();
        final String receiptId = receipt.getReceiptId();
        final ReceiptVerification receiptVerification = new ReceiptVerification(
                receipt, userData);
        Map<String, ReceiptVerification> receiptVerificationsPendingForUser =
                receiptVerificationsPending.get(userId);
        if (receiptVerificationsPendingForUser == null) {
            receiptVerificationsPendingForUser = new HashMap<String,
                    ReceiptVerification>();
            receiptVerificationsPending.put(userId, receiptVerificationsPendingForUser);
        }
        receiptVerificationsPendingForUser.put(receiptId, receiptVerification);

        if (isReceiptVerificationEnabled) {
            receiptVerification.verifyReceipt();
        }

        return receiptVerification;
    }

    /**
     * Enabling immediately re-sends whatever is pending for the current user.
     */
    void enableReceiptVerification() {
        isReceiptVerificationEnabled = true;
        retryReceiptVerifications();
    }

    /**
     * Does nothing unless verification is enabled and a user is set. The user's map is loaded from
     * unverified stored receipts only when no map exists yet. If newVerificationPending created
     * the map first, stored receipts are not loaded here. Every pending entry is then sent again
     * on each call.
     */
    void retryReceiptVerifications() {
        if (isReceiptVerificationEnabled) {

            if (iapUser != null) {
                final String userId = iapUser.getUserId();

                Map<String, ReceiptVerification> receiptVerificationsPendingForUser =
                        receiptVerificationsPending.get(userId);

                if (receiptVerificationsPendingForUser == null) {
                    receiptVerificationsPendingForUser = new HashMap<String,
                            ReceiptVerification>();
                    receiptVerificationsPending.put(userId, receiptVerificationsPendingForUser);

                    dataSource.forEachUnverifiedReceipt(userId,
                            new IapManager.EntitlementRecord.Callback(receiptVerificationsPendingForUser) {
                                @Override
                                public void processRecord(
                                        final EntitlementRecord entitlementRecord) {
                                    final ReceiptVerification receiptVerification = new ReceiptVerification(
                                            entitlementRecord);
                                    verificationsPendingForUser.put(
                                            entitlementRecord.receiptId, receiptVerification);
                                }
                            });
                }

                for (final ReceiptVerification receiptVerification : receiptVerificationsPendingForUser.values()) {
                    receiptVerification.verifyReceipt();
                }
            }
        }
    }

    /**
     * The receipt id goes to dataSource.resolveVerification; the in-memory entry is removed only
     * if the user's map exists.
     */
    private void resolveReceiptVerification(final String userId, final String receiptId) {
        dataSource.resolveVerification(receiptId);

        final Map<String, ReceiptVerification> receiptVerificationsPendingForUser =
                receiptVerificationsPending.get(userId);
        if (receiptVerificationsPendingForUser != null) {
            receiptVerificationsPendingForUser.remove(receiptId);
        }
    }

    /**
     * Looks up by receipt id when one is given, else the user's latest record for the SKU. A
     * record is cancelled only if it has no cancel time or one later than now. For example, a
     * stored cancel time one hour ahead is overwritten with timestampAtCancel; a past one is left
     * as is.
     */
    private void revokeEntitlement(final String userId, final String receiptId, final String sku,
                                   long timestampAtCancel) {
        final EntitlementRecord entitlementRecord;

        if (receiptId != null) {
            entitlementRecord = dataSource.getEntitlementRecordByReceiptId(receiptId);
        } else {
            entitlementRecord = dataSource.getLatestEntitlementRecordBySku(userId, sku);
        }

        if (entitlementRecord != null) {
            if (entitlementRecord.timestampAtCancel == EntitlementRecord.TIMESTAMP_NOT_SET
                    || entitlementRecord.timestampAtCancel > System.currentTimeMillis()) {
                dataSource.cancelEntitlement(entitlementRecord.receiptId, timestampAtCancel);
                setProductPurchased(sku, false);
            }
        }
    }

    /**
     * Holds what AmazonActivity.verifyReceipt needs, built either from a live receipt or from a
     * stored record.
     */
    private static class ReceiptVerification {

        private final String userId;
        private final String receiptId;
        private final String sku;
        private final String jsonAtPurchase;

        private ReceiptVerification(final Receipt receipt, UserData userData) {
            final String userString = userData.toJSON().toString();
            final String receiptString = receipt.toJSON().toString();

            this.userId = userData.getUserId();
            this.receiptId = receipt.getReceiptId();
            this.sku = receipt.getSku();
            // Wraps both SDK JSON payloads as
            // {"vendor":"Amazon","vendordata":{"user":…,"receipt":…}}; this same string is what
            // grantEntitlementPurchase stores.
            this.jsonAtPurchase =
                    "{\"vendor\":\"Amazon\",\"vendordata\":{\"user\":" + userString + ",\"receipt\":" + receiptString + "}}";
        }

        /**
         * Rebuilds a verification from a stored record, reusing its saved JSON unchanged.
         */
        private ReceiptVerification(final EntitlementRecord entitlementRecord) {
            this.userId = entitlementRecord.userId;
            this.receiptId = entitlementRecord.receiptId;
            this.sku = entitlementRecord.sku;
            this.jsonAtPurchase = entitlementRecord.jsonAtPurchase;
        }

        private void verifyReceipt() {
            AmazonActivity.verifyReceipt(userId, receiptId, sku, jsonAtPurchase);
        }
    }

    /**
     * Immutable copy of one entitlements row; the outer class reads its private fields directly.
     */
    static class EntitlementRecord {

        /**
         * Marks a purchase or cancel time that is absent; a record whose cancel time equals this
         * counts as active.
         */
        static final long TIMESTAMP_NOT_SET = -1;
        private final String userId;
        private final String receiptId;
        private final String sku;
        private final String jsonAtPurchase;
        private final long timestampAtPurchase;
        private final long timestampAtCancel;
        private final boolean isReceiptVerified;

        EntitlementRecord(final String userId, final String receiptId,
                          final String sku,
                          final String jsonAtPurchase,
                          final long timestampAtPurchase,
                          final long timestampAtCancel,
                          final boolean isReceiptVerified) {
            this.userId = userId;
            this.receiptId = receiptId;
            this.sku = sku;
            this.jsonAtPurchase = jsonAtPurchase;
            this.timestampAtPurchase = timestampAtPurchase;
            this.timestampAtCancel = timestampAtCancel;
            this.isReceiptVerified = isReceiptVerified;
        }

        /**
         * Lets IapEntitlementsDataSource.forEachUnverifiedReceipt hand back records while the
         * subclass fills the map given at construction.
         */
        abstract static class Callback {

            protected final Map<String, ReceiptVerification> verificationsPendingForUser;

            private Callback(final Map<String, ReceiptVerification> verificationsPendingForUser) {
                this.verificationsPendingForUser = verificationsPendingForUser;
            }

            abstract void processRecord(final EntitlementRecord entitlementRecord);
        }
    }
}
