/*
 * Static helpers that log the calling method's class, method and line, and hold the foreground
 * flag. They also read device facts: the strobe interval, system bar heights, network state and
 * the LED menu icon.
 */
package today.app.musicstrobe;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.MenuItem;

import today.app.a.music.strobe.pro.R;

/**
 * Log helpers: a log call names the method that it was called from. Also the device facts that
 * the activities and services ask for.
 */
public final class DebugLog {

	private static final String TAG = "MusicStrobe";
	private static boolean foreground;

	private DebugLog() {
	}

	private static String caller() {
		// Index 2 skips caller() and the public log method, leaving the method that called trace,
		// print or printState.
		StackTraceElement element = new Throwable().getStackTrace()[2];
		return element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber();
	}

	public static void trace() {
		Log.v(TAG, caller());
	}

	public static void print() {
		Log.d(TAG, caller());
	}

	public static void printState() {
		Log.i(TAG, caller() + " foreground=" + foreground);
	}

	public static void setForeground(boolean isForeground) {
		foreground = isForeground;
	}

	/**
	 * The fast mode's interval: 1000 ms at level 1, 100 ms less for each level above.
	 */
	public static long getInterval() {
		// Level 5 gives 1100 - 500 = 600 ms, and level 10 gives 100 ms.
		return 1100 - 100 * AppSettings.getInstance().getStrobeLevel();
	}

	public static int getNavigationBarHeight() {
		return getSystemDimension("navigation_bar_height");
	}

	public static int getStatusBarHeight() {
		return getSystemDimension("status_bar_height");
	}

	private static int getSystemDimension(String name) {
		Resources resources = Resources.getSystem();
		int id = resources.getIdentifier(name, "dimen", "android");
		// An unknown resource name gives id 0, which is reported as a height of 0.
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	/**
	 * Whether the device is online.
	 */
	public static boolean isEnabled() {
		// Uses App.context, so it needs App.onCreate to have run.
		ConnectivityManager manager = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * The LED item shows whether it is on.
	 */
	public static void updateMenuIcon(MenuItem item) {
		item.setIcon(item.isChecked() ? R.drawable.ic_led_on : R.drawable.ic_led_off);
	}
}
