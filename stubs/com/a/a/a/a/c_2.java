// Stand-in for the billing processor: the store answers unpaid; only a test's own recordPurchase call records a purchase.
package com.a.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class c_2 {

    public interface b_2 {
        void a(int errorCode, Throwable error);

        void a(String productId, h details);

        void t_();

        void u_();
    }

    // Error code 1: the user cancelled, i.e. nothing was paid.
    private static final int CODE_UNPAID = 1;

    private static final Set<String> purchased = new HashSet<>();
    private static c_2 live;

    private final b_2 handler;

    /**
     * The context, key and id are ignored here, so nothing connects to a store, while a real
     * billing processor uses them to reach the store's billing service.
     */
    public c_2(Context context, String key, String id, b_2 handler) {
        this.handler = handler;
    }

    /** For tests only; nothing in the app calls it. */
    public static void recordPurchase(String productId) {
        c_2 processor;
        synchronized (c_2.class) {
            purchased.add(productId);
            processor = live;
        }
        if (processor != null && processor.handler != null) {
            processor.handler.a(productId, new h(productId, f.PurchasedSuccessfully));
        }
    }

    public void c() {
        synchronized (c_2.class) {
            live = this;
        }
        if (handler != null) {
            handler.t_();
        }
    }

    public void d() {
        synchronized (c_2.class) {
            if (live == this) {
                live = null;
            }
        }
    }

    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean a(Activity activity, String productId) {
        if (handler != null) {
            handler.a(CODE_UNPAID, null);
        }
        return false;
    }

    public h c(String productId) {
        synchronized (c_2.class) {
            if (!purchased.contains(productId)) {
                return null;
            }
        }
        return new h(productId, f.PurchasedSuccessfully);
    }

    public boolean f() {
        if (handler != null) {
            handler.u_();
        }
        return true;
    }
}
