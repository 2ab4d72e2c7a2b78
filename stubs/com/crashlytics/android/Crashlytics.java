// Stand-in for the Crashlytics crash reporter (not served here): it records what it is handed, in
// memory and in the log, and sends nothing anywhere.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics {

    public static final List<Throwable> logged = new ArrayList<>();

    public static void logException(Throwable throwable) {
        logged.add(throwable);
        Log.w("Crashlytics", "logException", throwable);
    }
}
