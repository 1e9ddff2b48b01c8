// Stand-in for the support library's ActivityCompat (not on Maven Central): hands on to the
// platform's own methods.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    /**
     * No pre-API-23 fallback, unlike ActivityCompat.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
