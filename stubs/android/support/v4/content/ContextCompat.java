// Stand-in for the support library's ContextCompat (not on Maven Central): hands on to the
// platform's own method.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    /**
     * API 23+ only, unlike ContextCompat.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
