// Stand-in for the game's native engine (a host, not rebuilt), as a Robolectric shadow: the
// engine's side of TelltaleActivity's native callbacks. Each call is logged under the tag "Engine"
// with its arguments, so a run shows what the engine received.
package standins;

import android.util.Log;

import com.alradex.telltale.TelltaleActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(TelltaleActivity.class)
public class ShadowTelltaleActivity extends ShadowActivity {
    static final String TAG = "Engine";

    @Implementation
    protected static void nativeOnPurchaseComplete(String sku, boolean success, String message) {
        Log.i(TAG, "nativeOnPurchaseComplete(" + sku + ", " + success + ", " + message + ")");
    }

    @Implementation
    protected static void nativeOnPermissionComplete(int request, boolean success) {
        Log.i(TAG, "nativeOnPermissionComplete(" + request + ", " + success + ")");
    }
}
