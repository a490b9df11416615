// Stand-in for the analytics kit's custom event: a name plus attributes.
package com.crashlytics.android.a;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attributes go into an insertion-ordered map, a repeated key replacing its value; unlike the
 * analytics kit, which limits custom attributes in count and length, this stub takes any number of
 * any length.
 */
public class m {
    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public m(String name) {
        this.name = name;
    }

    public m a(String key, Number value) {
        attributes.put(key, value);
        return this;
    }

    public m a(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "CustomEvent " + name + " " + attributes;
    }
}
