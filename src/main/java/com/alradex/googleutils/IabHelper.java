/*
 * Binds to Google Play's in-app billing service and wraps its calls for in-app items. startSetup
 * stores the service binder in mService once the connection comes up, and the query and launch
 * paths make their service calls through that field; dispose unbinds and clears it. Inventory
 * queries run on a worker thread: they page through owned purchases, then optionally fetch SKU
 * details, and post the filled Inventory back to the main thread. A purchase is started by
 * launchPurchaseFlow, which remembers the request code and listener, and is finished by
 * handleActivityResult once the host activity passes its result on. Each outcome is reported as an
 * IabResult.
 */
package com.alradex.googleutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3) for in-app items: setup,
 * inventory, purchase flow. Every purchase is checked against the app's public key before it is
 * reported.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Response codes returned by the billing service itself; IabResult counts only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Codes this helper produces for failures on its own side, kept negative and apart from the
     * service codes above; getResponseDesc has a label for each.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * The only item type this helper ever passes to the service.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Key under which the service puts its response code, both in Bundles and in the purchase
     * result Intent.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Called from onServiceConnected, or synchronously from startSetup when the bind is refused.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Called on the main thread with the Inventory as far as it was filled, even when the result
     * is a failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * info is null on every failure; only a verified, parsed purchase is passed.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Application context, so the helper holds no reference to the activity given to the
     * constructor.
     */
    private final Context mContext;
    /**
     * Base64 X.509 public key, decoded afresh on every verification.
     */
    private final String mSignatureBase64;
    private boolean mDebugLog = false;
    /**
     * Null until the service connects, and again after it disconnects or dispose runs.
     */
    private IInAppBillingService mService;
    /**
     * Kept so dispose can unbind the same connection; null when the bind was refused or after
     * dispose, which is how dispose knows to skip unbinding.
     */
    private ServiceConnection mServiceConn;
    /**
     * Request code of the last launched purchase; handleActivityResult claims only results
     * carrying it.
     */
    private int mRequestCode;
    /**
     * Listener of the purchase in flight; handleActivityResult takes and clears it so each flow is
     * reported once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // The connection is stored before binding because dispose must pass the same instance to
        // unbindService.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped; mServiceConn stays set, so dispose still unbinds.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface gives null for a null binder, which is reported as billing
                // unavailable.
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        // Asks whether API version 3 supports in-app items for this package; the
                        // answer becomes the result code unchanged, so any nonzero answer is a
                        // setup failure.
                        int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Setup successful." : "Error checking for billing v3 support.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                // Runs on the thread that delivers onServiceConnected, which for a context bind is
                // the main thread.
                listener.onIabSetupFinished(result);
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package makes it explicit; newer Android
        // versions reject implicit service intents.
        serviceIntent.setPackage("com.android.vending");
        // A refused bind means onServiceConnected will never come, so the failure is reported here
        // at once and the connection is dropped so dispose does not unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null) {
            // Unbinds only when a bind was accepted.
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // With the listener cleared, a purchase result arriving after dispose is still claimed by
        // handleActivityResult but reported to no one.
        mPurchaseListener = null;
    }

    /**
     * Queries the owned purchases, keeping only those whose signature verifies, and the details
     * of the given SKUs, off the main thread. The listener is called back on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Bound to the main looper whatever thread calls this, so the callback always lands on the
        // main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The service calls are blocking binder calls, so each query runs on its own new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inv);
                    // Details are fetched only when the purchase query succeeded and were asked
                    // for; otherwise that code stands, e.g. getPurchases answering 6 gives 'Error
                    // refreshing inventory.' with response 6.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, moreSkus);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // inv is handed over even on failure and may hold purchases from pages read before
                // the error.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }, "IabHelper inventory").start();
    }

    /**
     * Walks the owned-purchase pages, passing each page's continuation token back to get the next
     * until none or an empty one is returned; a non-OK page returns its code at once, keeping
     * earlier pages' purchases in inv.
     */
    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // Null asks for the first page.
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signature lists are matched by index; a purchase whose signature fails is
            // logged and skipped rather than failing the query.
            for (int i = 0; i < data.size(); ++i) {
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    // Purchase parses the JSON, and a JSONException there ends the whole query as
                    // a bad response.
                    inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED, not adding: " + data.get(i));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
        // No SKUs means nothing to ask, counted as success.
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        // Copied into an ArrayList because putStringArrayList accepts only that type.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        // Each entry becomes a SkuDetails keyed by its productId; SKUs absent from DETAILS_LIST
        // get no entry, so Inventory.hasDetails returns false for them.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks the service for a buy intent and starts it for requestCode; the result comes back
     * through handleActivityResult. A refusal is reported to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Launching purchase flow for " + sku);
        // Without a connected service the listener hears at once, so the caller never waits on a
        // result that cannot arrive.
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "In-app billing is not set up."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // A refused buy intent, e.g. 7 for an item already owned, is reported with no purchase
            // and nothing is started.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Request code and listener are stored only when an intent is about to start, so
            // handleActivityResult matches this flow's result.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The three zeros are flag mask, flag values and extra flags; the result reaches the
            // activity's onActivityResult, which must forward it to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false when requestCode is not the purchase flow's. Otherwise reads the purchase
     * data and signature, verifies them and reports the outcome to the purchase listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) {
            return false;
        }
        // The listener is taken and cleared before any reporting, so a repeated result with the
        // same code reaches no one.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        // Order matters: a cancel is checked before data, so a cancel with null data reads as user
        // cancelled; then null data, then any other non-OK result code, then the RESPONSE_CODE
        // extra, which counts as OK when absent.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
            // Passes on the service's own code, e.g. 7 gives 'Problem purchasing item. (response:
            // 7:Item Already Owned)'.
            result = new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // Verification precedes parsing, so a rejected purchase's JSON is never read; a
                // verified one lacking productId lands in the JSONException branch.
                if (!verifyPurchase(purchaseData, signature)) {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                } else {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase result: " + result);
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
        // True tells the caller the result belonged to the purchase flow and needs no further
        // handling.
        return true;
    }

    /**
     * SHA1withRSA over the purchase data, against the app's X.509 public key. Missing data or
     * signature never verifies.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is rebuilt from the Base64 string on each call; a key that fails to decode
            // or parse throws and counts as a failed check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string, so the data must be
            // checked exactly as received.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            // A signature that is not valid Base64 makes Base64.decode throw
            // IllegalArgumentException, caught below as a failure.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    /**
     * Builds the 'code:text' label IabResult appends to its messages; unlisted codes such as 2
     * give '2:Unknown'.
     */
    static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            default: return code + ":Unknown";
        }
    }

    /**
     * Debug lines appear only after enableDebugLogging(true); the warning and error logs elsewhere
     * are unconditional.
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
