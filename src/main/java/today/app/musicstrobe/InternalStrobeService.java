package today.app.musicstrobe;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import today.app.a.music.strobe.pro.R;

public abstract class InternalStrobeService extends Service {
	// Data members

	private Visualizer visualizer;
	private Handler internalHandler;
	private Handler silenceHandler;
	private HandlerThread internalThread;
	private HandlerThread silenceThread;
	private AppSettings settings;
	private long startTime;
	private boolean running = false;

	private int strobeLevel;

	/**
	 * Clean up after ourselves
	 */
	@Override
	public void onDestroy() {
		if (internalHandler != null) {
			internalHandler.removeCallbacksAndMessages(null);
		}
		if (silenceHandler != null) {
			silenceHandler.removeCallbacksAndMessages(null);
		}
		releaseVisualizer();
		running = false;
		if (internalThread != null) {
			internalThread.quit();
		}
		if (silenceThread != null) {
			silenceThread.quit();
		}

		if (settings != null) {
			settings.unregisterListener(prefListener);
			if(settings.getDuration() > 1) {
				Analytics.sendTiming(getString(R.string.ga_category_user),
						getString(R.string.ga_action_strobe_mode),
						getString(R.string.ga_label_internal_mode),
						(System.currentTimeMillis() - startTime)/1000);
				Analytics.sendTiming(getString(R.string.ga_category_user),
						getString(R.string.ga_action_screen_mode),
						String.valueOf(settings.getScreenMode()),
						(System.currentTimeMillis() - startTime)/1000);
			}
		}
	}

	/**
	 * Start capturing the audio output
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		settings = AppSettings.getInstance(getApplicationContext());
		strobeLevel = settings.getStrobeLevel();

		if (!running) {
			running = true;

			internalThread = new HandlerThread("ServiceInternalMonitor");
			internalThread.start();
			internalHandler = new Handler(internalThread.getLooper());

			internalHandler.post(captureRunnable);

			silenceThread = new HandlerThread("SilenceThread");
			silenceThread.start();
			silenceHandler = new Handler(silenceThread.getLooper());

			silenceHandler.post(new Runnable() {
				@Override
				public void run() {
					if (silent) {
						DebugLog.print();
						sendBroadcast(new Intent(getString(R.string.INTENT_SILENCE_MUSIC)));
						silenceHandler.postDelayed(this, 10 * 1000);
					}
				}
			});
		}

		prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if (key.equals(AppSettings.getLevelKey())) {
					strobeLevel = settings.getStrobeLevel();
				}
			}
		};
		settings.registerListener(prefListener);
		startTime = System.currentTimeMillis();

		return START_STICKY_COMPATIBILITY;
	}

	private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

	private void releaseVisualizer() {
		if (visualizer != null) {
			visualizer.setEnabled(false);
			visualizer.release();
			visualizer = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Runnable captureRunnable = new Runnable() {
		@Override
		public void run() {

			// Re-set the visualizer

			releaseVisualizer();

			visualizer = new Visualizer(0);
			visualizer.setEnabled(false);
			visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
			visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
				@Override
				public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
					double sum = 0;
					int c = 0;
					for (int i = 0; i < (bytes.length / 32); i++) {
						byte b = bytes[i * 32];
						if (b == -128 || b == 127) {
							continue;
						}
						sum += b;
						c++;
					}
					double value = sum / c;
					if (silent && value > -128) {
						silent = false;
					}
					if (Math.abs(value) * 100 / 128 < strobeLevel) {
						Intent intent = new Intent(getString(R.string.INTENT_STROBE));
						sendBroadcast(intent, getString(R.string.PERMISSION_MUSICSTROBE));
					}

				}

				@Override
				public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
				}
			}, Visualizer.getMaxCaptureRate() / 2, true, false);

			visualizer.setEnabled(true);
		}
	};
	private boolean silent = true;
	private static final String TAG = InternalStrobeService.class.getSimpleName() + ": ";
}
