// Stand-in for the analytics kit's purchase event: success, item id and attributes.
package com.crashlytics.android.a;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Success, item id and attributes are only stored for toString; unlike the analytics kit, which
 * caps custom attributes in number and length, this stub keeps every attribute, a repeated key
 * replacing its value.
 */
public class x {
    private Boolean success;
    private String item;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public x a(boolean success) {
        this.success = success;
        return this;
    }

    public x a(String item) {
        this.item = item;
        return this;
    }

    public x a(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "PurchaseEvent success=" + success + " item=" + item + " " + attributes;
    }
}
