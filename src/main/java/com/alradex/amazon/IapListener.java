/*
 * Receives Amazon in-app purchasing responses and turns them into IapManager calls. Each callback
 * logs the status and request ID; on success it stores the user ID and marketplace on the manager
 * before handling receipts or product data. On failure it clears the user, disables all products
 * or reports a failed purchase. The product data response always marks product data as finished
 * and retries receipt verification, whatever its status. Purchase updates come in pages, and each
 * successful page with more to come asks for the next.
 */
package com.alradex.amazon;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.List;
import java.util.Set;

class IapListener implements PurchasingListener {

    private static final String TAG = "Telltale";

    /**
     * All purchase state lives in the manager; the listener keeps only this reference.
     */
    private final IapManager iapManager;

    IapListener(IapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
        final RequestId requestId = userDataResponse.getRequestId();
        Log.v(TAG, "IapListener.onUserDataResponse: " + status + "; requestId \"" + requestId + "\"");
        switch (status) {
            case SUCCESSFUL:
                final UserData userData = userDataResponse.getUserData();
                final String userId = userData.getUserId();
                final String marketplace = userData.getMarketplace();

                Log.v(TAG, "IapListener.onUserDataResponse:     userId \"" + userId + "\"");
                Log.v(TAG, "IapListener.onUserDataResponse:     marketplace \"" + marketplace + "\"");

                this.iapManager.setUserId(userId, marketplace);

                // Runs after setUserId, so the retry sees the newly stored user ID.
                this.iapManager.retryReceiptVerifications();

                break;

            default:
                // Any non-success status clears the stored user ID and marketplace by passing
                // nulls.
                this.iapManager.setUserId(null, null);
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
        final RequestId requestId = productDataResponse.getRequestId();
        Log.v(TAG, "IapListener.onProductDataResponse: " + status + "; requestId \"" + requestId + "\"");
        switch (status) {
            case SUCCESSFUL:
                // Available SKUs are the keys of the product data map; SKUs the store rejected
                // come as a separate set.
                final Set<String> availableSkus = productDataResponse.getProductData().keySet();
                final Set<String> unavailableSkus = productDataResponse.getUnavailableSkus();

                this.iapManager.enablePurchaseForSkus(availableSkus);
                this.iapManager.disablePurchaseForSkus(unavailableSkus);

                // Runs after both SKU sets are applied, so the refresh sees the updated purchase
                // state.
                this.iapManager.refreshProductPurchases();
                break;

            case FAILED: // fall-through
            default:
                this.iapManager.disableAllProducts();
        }

        // Outside the switch, so product data counts as finished on failure as well as on success.
        this.iapManager.setProductDataFinished();
        this.iapManager.retryReceiptVerifications();
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        final RequestId requestId = purchaseUpdatesResponse.getRequestId();
        final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
        Log.v(TAG, "IapListener.onPurchaseUpdatesResponse: " + status + "; requestId \"" + requestId + "\"");
        switch (status) {
            case SUCCESSFUL:
                final List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
                final UserData userData = purchaseUpdatesResponse.getUserData();
                final String userId = userData.getUserId();
                final String marketplace = userData.getMarketplace();

                Log.v(TAG, "IapListener.onPurchaseUpdatesResponse:     userId \"" + userId + "\"");
                Log.v(TAG, "IapListener.onPurchaseUpdatesResponse:     marketplace \"" + marketplace + "\"");
                Log.v(TAG, "IapListener.onPurchaseUpdatesResponse:     " + receipts.size() + " receipt(s)");

                this.iapManager.setUserId(userId, marketplace);

                for (Receipt receipt : receipts) {
                    // Every receipt in the page is handled with the same UserData from the
                    // response.
                    this.iapManager.handlePurchaseReceipt(receipt, userData);
                }

                // Reported after this page's receipts are handled and before the next page is
                // requested.
                this.iapManager.gotSomePurchaseUpdates();

                if (purchaseUpdatesResponse.hasMore()) {
                    // Pages are fetched one at a time: each request is made from this callback, so
                    // the chain stops once hasMore is false.
                    this.iapManager.requestPurchaseUpdates();
                }

                break;

            case FAILED: // fall-through
            case NOT_SUPPORTED: // fall-through
            default:
                // A failure on any page disables all products, even after earlier pages succeeded.
                this.iapManager.disableAllProducts();
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        final Receipt receipt = purchaseResponse.getReceipt();
        final RequestId requestId = purchaseResponse.getRequestId();
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
        Log.v(TAG, "IapListener.onPurchaseResponse: " + status + "; requestId \"" + requestId + "\"");

        // Resolved before the switch, so the pending SKU is taken for every status and each
        // failure handler gets the SKU of the request that failed.
        final String sku = this.iapManager.resolvePendingPurchaseSku(requestId);
        switch (status) {
            case SUCCESSFUL:
                final UserData userData = purchaseResponse.getUserData();
                final String userId = userData.getUserId();
                final String marketplace = userData.getMarketplace();

                Log.v(TAG, "IapListener.onPurchaseResponse:     sku \"" + sku + "\"");
                Log.v(TAG, "IapListener.onPurchaseResponse:     userId \"" + userId + "\"");
                Log.v(TAG, "IapListener.onPurchaseResponse:     marketplace \"" + marketplace + "\"");

                this.iapManager.setUserId(userId, marketplace);

                // The receipt is handled only on success; the other outcomes below pass just the
                // SKU.
                this.iapManager.handlePurchaseReceipt(receipt, userData);

                break;

            case ALREADY_PURCHASED:
                this.iapManager.handlePurchaseAlreadyPurchased(sku);
                break;

            case INVALID_SKU:
                this.iapManager.handlePurchaseInvalidSku(sku);
                break;

            case FAILED:
                // fall-through

            default:
                // FAILED and any status not named above are treated the same as a general failure.
                this.iapManager.handlePurchaseGeneralFailure(sku);
        }
    }
}
