// Stand-in for the Fabric SDK (not served here): it records the kits that it is handed, in memory
// and in the log, and starts nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

    public static final List<Object> kits = new ArrayList<>();

    /**
     * This returns void, unlike the library's; repeated calls append duplicates.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Fabric.kits.add(kit);
            Log.i("Fabric", "with " + kit.getClass().getName());
        }
    }
}
