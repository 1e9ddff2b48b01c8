/*
 * Each helper reaches the running app through a Robolectric shadow: the log shadow's entries under
 * the tag "Engine", the main looper's shadow, and the application shadow's bind-service table.
 */
package com.alradex.telltale;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the engine stand-in received, the main looper's idling, and the billing service behind bindService. */
public class RobolectricHost {
    /**
     * Messages come back in the order they were logged, with tag and level dropped, so tests can
     * compare whole lists.
     */
    public static List<String> engineCalls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Tests call this after a click so that any work the click posted has run before they assert.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void bindBillingService(BillingServiceStandIn service) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), service);
    }
}
