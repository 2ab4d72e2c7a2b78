/*
 * Static helpers that turn an event, a timing in seconds, or the online state into one info log
 * line each.
 */
package today.app.musicstrobe;

import android.util.Log;

/**
 * The app's analytics. There is no analytics backend here: each event is recorded in the log.
 */
public final class Analytics {

	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void trackEvent(String category, String action, String label) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label);
	}

	public static void sendTiming(String category, String variable, String label, long seconds) {
		Log.i(TAG, "timing " + category + " / " + variable + " / " + label + " = " + seconds + " s");
	}

	public static void trackConnectivity() {
		// The online flag comes from DebugLog.isEnabled, which reads the active network.
		Log.i(TAG, "connectivity online=" + DebugLog.isEnabled());
	}
}
