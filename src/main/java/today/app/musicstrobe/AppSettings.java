/*
 * Wraps the default SharedPreferences with typed getters and setters for the modes, LED, run
 * state, help, licence, colour and item ownership. getInstance caches one instance and rebuilds it
 * when given a different application context. The no-argument forms use App.context, so they need
 * App.onCreate to have run. Every setter commits synchronously through the one shared editor.
 */
package today.app.musicstrobe;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings in the default SharedPreferences. One instance per application context.
 */
public class AppSettings {

	/**
	 * Replaced whenever getInstance is called with a different application context.
	 */
	private static AppSettings instance;
	private final Context context;
	public final SharedPreferences prefs;
	/**
	 * One editor shared by all setters; each setter commits its own change at once.
	 */
	public final SharedPreferences.Editor editor;

	private AppSettings(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();
	}

	public static synchronized AppSettings getInstance(Context context) {
		// Falls back to the given context when it has no application context.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Compares contexts by identity, not equality.
		if (instance == null || instance.context != app) {
			instance = new AppSettings(app);
		}
		return instance;
	}

	public static AppSettings getInstance() {
		return getInstance(App.context);
	}

	public static AppSettings get(Context context) {
		return getInstance(context);
	}

	public static AppSettings get() {
		return getInstance();
	}

	public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * The strobe level (sensitivity) is 1..LEVELS; a higher level strobes on quieter sound.
	 */
	public static final int LEVELS = 10;

	public static String getLevelKey() {
		return "strobe_level";
	}

	public int getStrobeLevel() {
		// Defaults to LEVELS / 2, which is level 5.
		return prefs.getInt(getLevelKey(), LEVELS / 2);
	}

	public void setStrobeLevel(int level) {
		editor.putInt(getLevelKey(), level).commit();
	}

	public void setSensitivity(int level) {
		setStrobeLevel(level);
	}

	public int getScreenMode() {
		return prefs.getInt("screen_mode", 1);
	}

	public void setScreenMode(int mode) {
		editor.putInt("screen_mode", mode).commit();
	}

	public int getSoundMode() {
		return prefs.getInt("sound_mode", 0);
	}

	public void setSoundMode(int mode) {
		editor.putInt("sound_mode", mode).commit();
	}

	public boolean isLedEnabled() {
		return prefs.getBoolean("led_enabled", false);
	}

	public void setLedEnabled(boolean enabled) {
		editor.putBoolean("led_enabled", enabled).commit();
	}

	public boolean isRunning() {
		return prefs.getBoolean("running", false);
	}

	public void setRunning(boolean running) {
		if (running) {
			// The start time is stored only when running starts and is committed with the flag;
			// stopping keeps the old start time.
			editor.putLong("running_since", System.currentTimeMillis());
		}
		editor.putBoolean("running", running).commit();
	}

	/**
	 * Seconds since the last run started.
	 */
	public long getDuration() {
		// With no start time saved, the default is now, which gives 0. Integer division truncates,
		// so a start 90500 ms ago gives 90.
		return (System.currentTimeMillis() - prefs.getLong("running_since", System.currentTimeMillis())) / 1000;
	}

	public boolean isHelpShowing() {
		return prefs.getBoolean("help_showing", false);
	}

	public void setHelpShowing(boolean showing) {
		editor.putBoolean("help_showing", showing).commit();
	}

	public long getLaunchNumber() {
		return prefs.getLong("lounch_number", 0);
	}

	public int getTryCount() {
		return prefs.getInt("try_count_internal", 3);
	}

	public boolean isLicensed() {
		return prefs.getBoolean("licensed", false);
	}

	public void setLicensed(boolean licensed) {
		editor.putBoolean("licensed", licensed).commit();
	}

	/**
	 * The flash colour; 1 stands for random colours.
	 */
	public int getColor() {
		// The default 0xFFFFFFFF is opaque white as an Android ARGB colour int.
		return prefs.getInt("color", 0xFFFFFFFF);
	}

	public void saveColor(int color) {
		editor.putInt("color", color).commit();
	}

	// PURCHASES: an item is owned when bought, with buy_all, or while its reward lasts

	boolean has(String sku) {
		// True when the item's has_ flag is set, when everything is bought, or when its reward
		// expiry is still ahead. A reward set until now + 300000 ms counts for five minutes.
		return prefs.getBoolean("has_" + sku, false) || isPurchased()
				|| prefs.getLong("reward_" + sku, 0) > System.currentTimeMillis();
	}

	/**
	 * until is an absolute time in milliseconds, not a length.
	 */
	void setReward(String sku, long until) {
		editor.putLong("reward_" + sku, until).commit();
	}

	public boolean isPurchased() {
		// Buy-all is read only from its has_ flag, never from a reward.
		return prefs.getBoolean("has_" + StrobeStore.BUY_ALL_ID, false);
	}

	public boolean hasStars() {
		return has(StrobeStore.STARS_ID);
	}

	public boolean hasHearts() {
		return has(StrobeStore.HEARTS_ID);
	}

	public boolean hasSports() {
		return has(StrobeStore.SPORTS_ID);
	}

	public boolean hasPumpkin() {
		return has(StrobeStore.PUMPKIN_ID);
	}

	public boolean hasInternal() {
		return has(StrobeStore.INTERNAL_ID);
	}

	public void setStars(boolean owned) {
		put("has_" + StrobeStore.STARS_ID, owned);
	}

	public void setHearts(boolean owned) {
		put("has_" + StrobeStore.HEARTS_ID, owned);
	}

	public void setSports(boolean owned) {
		put("has_" + StrobeStore.SPORTS_ID, owned);
	}

	public void setPumpkin(boolean owned) {
		put("has_" + StrobeStore.PUMPKIN_ID, owned);
	}

	public void setInternal(boolean owned) {
		put("has_" + StrobeStore.INTERNAL_ID, owned);
	}

	public void setBuyAll(boolean owned) {
		put("has_" + StrobeStore.BUY_ALL_ID, owned);
	}

	public void setRemoveAds(boolean owned) {
		// Remove-ads uses its own key rather than a has_ flag, so has() never sees it;
		// ProductStore.refresh reads that key directly.
		put("is_ads_removed", owned);
	}

	private void put(String key, boolean value) {
		editor.putBoolean(key, value).commit();
	}
}
