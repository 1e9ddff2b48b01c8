// Stand-in for the Amazon Appstore behind the SDK's PurchasingService (a billing service, not
// rebuilt), as a Robolectric shadow of the six static calls the game makes. Each returns a new
// RequestId and answers the registered listener later, on the main thread, with responses made by
// the SDK's own builders. It answers unpaid: only a test's own call pays for a SKU or changes the
// user.
package standins;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(PurchasingService.class)
public class ShadowPurchasingService {
    private static final String TAG = "Appstore";

    private static PurchasingListener listener;
    private static String userId = "local-user";
    private static final Set<String> catalog = new HashSet<String>();
    private static final Set<String> paid = new HashSet<String>();
    private static final Map<String, List<Receipt>> receiptsByUser = new HashMap<String, List<Receipt>>();
    private static final Map<String, FulfillmentResult> fulfillments = new HashMap<String, FulfillmentResult>();
    private static int receiptCount;

    @Implementation
    protected static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    @Implementation
    protected static RequestId getUserData() {
        final UserDataResponse response = new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user()).build();
        answer(() -> listener.onUserDataResponse(response));
        return response.getRequestId();
    }

    @Implementation
    protected static RequestId getProductData(Set<String> skus) {
        catalog.addAll(skus);
        // Every SKU asked for joins the catalog and comes back as an entitled product priced 0.99
        // with no unavailable SKUs, whereas the real Appstore gives each SKU its configured type
        // and price and lists unknown SKUs as unavailable.
        Map<String, Product> products = new HashMap<String, Product>();
        for (String sku : skus) {
            products.put(sku, new ProductBuilder().setSku(sku).setProductType(ProductType.ENTITLED)
                    .setTitle(sku).setDescription(sku).setPrice("0.99").setSmallIconUrl("").build());
        }
        final ProductDataResponse response = new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(products).setUnavailableSkus(new HashSet<String>()).build();
        answer(() -> listener.onProductDataResponse(response));
        return response.getRequestId();
    }

    @Implementation
    protected static RequestId getPurchaseUpdates(boolean reset) {
        // The reset flag is ignored, so every receipt of the current user comes back in one page,
        // while the real service with reset false returns only what changed since the last call.
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user())
                .setReceipts(new ArrayList<Receipt>(receipts())).setHasMore(false).build();
        answer(() -> listener.onPurchaseUpdatesResponse(response));
        return response.getRequestId();
    }

    @Implementation
    protected static RequestId purchase(String sku) {
        PurchaseResponseBuilder builder = new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(user());
        // A SKU counts as valid only once getProductData has named it, which the real Appstore
        // does not require.
        if (!catalog.contains(sku)) {
            builder.setRequestStatus(PurchaseResponse.RequestStatus.INVALID_SKU);
        } else if (holds(sku)) {
            builder.setRequestStatus(PurchaseResponse.RequestStatus.ALREADY_PURCHASED);
        } else if (!paid.contains(sku)) {
            builder.setRequestStatus(PurchaseResponse.RequestStatus.FAILED);
        } else {
            Receipt receipt = new ReceiptBuilder().setReceiptId(userId + "-receipt-" + (++receiptCount)).setSku(sku)
                    .setProductType(ProductType.ENTITLED).setPurchaseDate(new Date()).build();
            receipts().add(receipt);
            builder.setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setReceipt(receipt);
        }
        final PurchaseResponse response = builder.build();
        answer(() -> listener.onPurchaseResponse(response));
        return response.getRequestId();
    }

    @Implementation
    protected static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Log.i(TAG, "notifyFulfillment(" + receiptId + ", " + result + ")");
        // The result is only recorded for getFulfillments, where the real call reports it to the
        // store.
        fulfillments.put(receiptId, result);
    }

    /** A test's own call: the user pays for the next purchase of this SKU. */
    public static void pay(String sku) {
        paid.add(sku);
    }

    /** A test's own call: another user signs in to the Appstore. */
    public static void switchUser(String newUserId) {
        userId = newUserId;
    }

    public static PurchasingListener getListener() {
        return listener;
    }

    public static Map<String, FulfillmentResult> getFulfillments() {
        return fulfillments;
    }

    /** A test's own call: a fresh Appstore, as at install. */
    public static void reset() {
        listener = null;
        userId = "local-user";
        receiptCount = 0;
        catalog.clear();
        paid.clear();
        receiptsByUser.clear();
        fulfillments.clear();
    }

    private static UserData user() {
        return new UserDataBuilder().setUserId(userId).setMarketplace("local").build();
    }

    private static List<Receipt> receipts() {
        if (!receiptsByUser.containsKey(userId)) {
            receiptsByUser.put(userId, new ArrayList<Receipt>());
        }
        return receiptsByUser.get(userId);
    }

    private static boolean holds(String sku) {
        for (Receipt receipt : receipts()) {
            if (receipt.getSku().equals(sku) && !receipt.isCanceled()) {
                return true;
            }
        }
        return false;
    }

    private static void answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
