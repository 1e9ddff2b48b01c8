// Stand-in for the game's native engine (a host, not rebuilt), as a Robolectric shadow: the
// engine's side of AmazonActivity's natives. verifyReceipt is answered as the engine does after
// asking its server, later on the main thread, to the activity whose reference was cached. That
// server is a purchase check, so the stand-in always refuses.
package standins;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alradex.amazon.AmazonActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AmazonActivity.class)
public class ShadowAmazonActivity extends ShadowTelltaleActivity {
    private static AmazonActivity cachedActivity;

    @Implementation
    protected static void cacheJniMethodIds() {
        Log.i(TAG, "cacheJniMethodIds()");
    }

    @Implementation
    protected void cacheJniObjectReference() {
        cachedActivity = (AmazonActivity) realActivity;
        Log.i(TAG, "cacheJniObjectReference()");
    }

    @Implementation
    protected static void verifyReceipt(final String userId, final String receiptId, final String sku, String json) {
        Log.i(TAG, "verifyReceipt(" + userId + ", " + receiptId + ", " + sku + ", " + json + ")");
        final AmazonActivity activity = cachedActivity;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.onReceiptVerificationComplete(userId, receiptId, sku, false);
            }
        });
    }
}
