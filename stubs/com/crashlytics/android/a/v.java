// Stand-in for the analytics kit's login event: success.
package com.crashlytics.android.a;

public class v {
    private Boolean success;

    public v a(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "LoginEvent success=" + success;
    }
}
