// Stand-in for the crash reporting kit's registry: a(Context, kits) starts it, j() tells if started, a(Class) finds a kit.
package a.a.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class c_2 {
    private static final List<i> kits = new ArrayList<>();
    private static boolean started;

    public static synchronized void a(Context context, i... startKits) {
        kits.clear();
        if (startKits != null) {
            kits.addAll(Arrays.asList(startKits));
        }
        started = true;
    }

    public static synchronized boolean j() {
        return started;
    }

    public static synchronized <T extends i> T a(Class<T> kitClass) {
        for (i kit : kits) {
            if (kitClass.isInstance(kit)) {
                return kitClass.cast(kit);
            }
        }
        return null;
    }
}
