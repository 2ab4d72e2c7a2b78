package today.app.musicstrobe;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import today.app.a.music.strobe.pro.R;

public abstract class FastStrobeService extends Service {
	// Data members

	private long interval;

	private AppSettings settings;
	private long startTime;

	private boolean running = false;
	private HandlerThread handlerThread;
	private Handler handler;

	private int strobeLevel;

	@Override
	public void onDestroy() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		running = false;
		if (handlerThread != null) {
			handlerThread.quit();
		}
		if (settings != null) {
			settings.unregisterListener(prefListener);
			if(settings.getDuration() > 1) {
				Analytics.sendTiming(getString(R.string.ga_category_user),
						getString(R.string.ga_action_strobe_mode),
						getString(R.string.ga_label_fast_mode),
						(System.currentTimeMillis() - startTime)/1000);
				Analytics.sendTiming(getString(R.string.ga_category_user),
						getString(R.string.ga_action_screen_mode),
						String.valueOf(settings.getScreenMode()),
						(System.currentTimeMillis() - startTime)/1000);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		interval = DebugLog.getInterval();
		settings = AppSettings.getInstance(getApplicationContext());
		strobeLevel = settings.getStrobeLevel();

		if (!running) {
			running = true;
			handlerThread = new HandlerThread("ServiceFastStrobe");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());

			handler.post(strobeRunnable);
		}

		prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if (key.equals(AppSettings.getLevelKey())) {
					strobeLevel = settings.getStrobeLevel();
					interval = DebugLog.getInterval();
				}
			}
		};
		settings.registerListener(prefListener);
		startTime = System.currentTimeMillis();

		return START_STICKY_COMPATIBILITY;
	}

	private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

	private Runnable strobeRunnable = new Runnable() {
		// Implement a Runnable to be run on a loop.
		@Override
		public void run() {
			// Re-run this task every <delay> milliseconds
			if (strobeLevel > 0) {
				Intent intent = new Intent(getString(R.string.INTENT_STROBE));
				sendBroadcast(intent, getString(R.string.PERMISSION_MUSICSTROBE));
			}
			handler.postDelayed(strobeRunnable, interval);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private static final String TAG = FastStrobeService.class.getSimpleName() + ": ";
}
