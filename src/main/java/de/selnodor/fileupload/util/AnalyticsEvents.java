/*
 * Static helpers that each build an event object, attach named attributes and pass it to
 * b_2.c().a(...), but only when isEnabled() allows it; otherwise the call does nothing. Event
 * names are string literals, and attribute values come from the arguments or from an enum
 * constant's name(). No state is kept between calls.
 */
package de.selnodor.fileupload.util;

import com.a.a.a.a.h;
import com.crashlytics.android.a.ab;
import com.crashlytics.android.a.b_2;
import com.crashlytics.android.a.m;
import com.crashlytics.android.a.v;
import com.crashlytics.android.a.x;

import a.a.a.a.c_2;

public class AnalyticsEvents {

    public static void logGalleryClicked() {
        if (isEnabled()) {
            b_2.c().a(new m("GalleryClicked"));
        }
    }

    public static void logErrorCode(int code) {
        if (isEnabled()) {
            // Unlike the named events, this builds an x, passes false to it and records the code
            // as the string attribute error_code, so code 404 is sent as "404".
            b_2.c().a(new x().a(false).a("error_code", String.valueOf(code)));
        }
    }

    public static void logMultiUpload(int itemCount, long bytesTotal) {
        if (isEnabled()) {
            // Bytes and ItemCount are attached in that order; the long total and int count are
            // passed without conversion.
            b_2.c().a(new m("MultiUpload").a("Bytes", bytesTotal).a("ItemCount", itemCount));
        }
    }

    public static void logSingleUpload(long bytes) {
        if (isEnabled()) {
            b_2.c().a(new m("SingleUpload").a("Bytes", bytes));
        }
    }

    /**
     * Any exception raised while reading the fields of the purchase goes to CrashReporter
     * instead of propagating.
     */
    public static void logPurchase(h purchase) {
        if (isEnabled()) {
            try {
                // The field chain purchase.e.c.c throws NullPointerException if purchase, e or e.c
                // is null; true is passed after it.
                b_2.c().a(new x().a(purchase.e.c.c).a(true));
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
    }

    /**
     * Constant names are sent verbatim as the Name attribute by logUserAction, so renaming one
     * changes what is recorded.
     */
    public enum UserAction {
        AdBlockMessageShown
    }

    public static void logUserAction(UserAction action) {
        if (isEnabled()) {
            b_2.c().a(new m("UserAction").a("Name", action.name()));
        }
    }

    /**
     * Sent through name(), for example "GALLERIES", as the BottomNavItem attribute; renaming a
     * constant changes the recorded value.
     */
    public enum BottomNavItem {
        UPLOADS, GALLERIES, SETTINGS
    }

    public static void logBottomNavClick(BottomNavItem item) {
        if (isEnabled()) {
            b_2.c().a(new m("BottomNavClick").a("BottomNavItem", item.name()));
        }
    }

    public enum MenuItem {
        DONATE, SETTINGS, ABOUT
    }

    public static void logMenuItemClick(MenuItem menuItem) {
        if (isEnabled()) {
            b_2.c().a(new m("MenuItemClick").a("MenuItem", menuItem.name()));
        }
    }

    public static void logCustomEvent(String eventName) {
        if (isEnabled()) {
            b_2.c().a(new ab().a(eventName));
        }
    }

    public static void logCustomFlag(boolean flagged) {
        if (isEnabled()) {
            b_2.c().a(new v().a(flagged));
        }
    }

    public static void logGalleryImageClicked() {
        if (isEnabled()) {
            b_2.c().a(new m("GalleryImageClicked"));
        }
    }

    public static void logDelete(int itemCount) {
        if (isEnabled()) {
            b_2.c().a(new m("Delete").a("ItemCount", itemCount));
        }
    }

    /**
     * c_2.a(b_2.class) is only looked up when c_2.j() is true; a null result disables logging, so
     * b_2.c() is never reached.
     */
    private static boolean isEnabled() {
        return c_2.j() && c_2.a(b_2.class) != null;
    }
}
