// Stand-in for the billing library's purchase state.
package com.a.a.a.a;

public enum f {
    PurchasedSuccessfully, Canceled, Refunded, SubscriptionExpired
}
