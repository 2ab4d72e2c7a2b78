/*
 * Records the microphone at 8000 Hz on its own HandlerThread and broadcasts a strobe whenever a
 * read's loudest sample passes the level's threshold. onStartCommand starts the thread once and
 * posts openRunnable to open the recorder. It also posts silenceRunnable to warn every 10 s until
 * the first strobe. readRunnable then repeats every READ_DELAY_MS. onDestroy stops the callbacks
 * and thread, releases the recorder and reports run times.
 */
package today.app.musicstrobe;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import today.app.a.music.strobe.pro.R;

/**
 * Strobes on the sound that the microphone hears.
 */
public class ServiceNoiseMonitorExtended extends Service {
	// Data members

	private static final int SAMPLE_RATE = 8000;
	/**
	 * Pause between reads; each blocking read also waits for its samples to arrive.
	 */
	private static final long READ_DELAY_MS = 20;

	private AudioRecord audioRecord;
	private short[] buffer;
	private Handler noiseHandler;
	private HandlerThread noiseThread;
	private AppSettings settings;
	/**
	 * Set on every start command, so the timings measure from the last one.
	 */
	private long startTime;
	/**
	 * Makes the thread and recorder start only once, however many start commands arrive.
	 */
	private boolean running = false;
	/**
	 * Cleared by the first strobe and never set again, which ends the silence warnings.
	 */
	private boolean silent = true;

	/**
	 * Read on the noise thread and written by the preference listener.
	 */
	private int strobeLevel;

	/**
	 * Clean up after ourselves
	 */
	@Override
	public void onDestroy() {
		if (noiseHandler != null) {
			// Removing callbacks first stops the read loop from rescheduling before its recorder
			// is released.
			noiseHandler.removeCallbacksAndMessages(null);
		}
		running = false;
		if (noiseThread != null) {
			noiseThread.quit();
		}
		releaseRecorder();

		if (settings != null) {
			settings.unregisterListener(prefListener);
			// Timings are sent only when more than one second has passed since running was last
			// switched on.
			if (settings.getDuration() > 1) {
				Analytics.sendTiming(getString(R.string.ga_category_user),
						getString(R.string.ga_action_strobe_mode),
						getString(R.string.ga_label_noise_mode),
						(System.currentTimeMillis() - startTime) / 1000);
				Analytics.sendTiming(getString(R.string.ga_category_user),
						getString(R.string.ga_action_screen_mode),
						String.valueOf(settings.getScreenMode()),
						(System.currentTimeMillis() - startTime) / 1000);
			}
		}
	}

	/**
	 * Start listening to the microphone
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Re-read on each start command, so a changed level takes effect.
		settings = AppSettings.getInstance(getApplicationContext());
		strobeLevel = settings.getStrobeLevel();

		if (!running) {
			running = true;

			noiseThread = new HandlerThread("ServiceNoiseMonitor");
			noiseThread.start();
			noiseHandler = new Handler(noiseThread.getLooper());

			noiseHandler.post(openRunnable);
			noiseHandler.postDelayed(silenceRunnable, 10 * 1000);
		}

		// Keeps strobeLevel in step with the saved level while the service runs.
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

		// Asks the system to restart the service after it is killed, without the promise that
		// start commands are delivered again.
		return START_STICKY_COMPATIBILITY;
	}

	private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

	private void releaseRecorder() {
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}

	private void micFailure() {
		DebugLog.print();
		releaseRecorder();
		// Clears every pending callback, ending the read loop and the silence warnings; the thread
		// keeps running until onDestroy.
		noiseHandler.removeCallbacksAndMessages(null);
		sendBroadcast(new Intent(getString(R.string.INTENT_MIC_EXCEPTION)));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private final Runnable openRunnable = new Runnable() {
		@Override
		public void run() {
			// Minimum buffer size in bytes for 16-bit mono at 8000 Hz.
			int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			try {
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
				// A recorder can be constructed without being initialized, and that counts as a
				// failure too.
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					micFailure();
					return;
				}
				audioRecord.startRecording();
			} catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
				micFailure();
				return;
			}
			// Halving the byte size gives 16-bit samples, with a floor of 256. A 640-byte minimum,
			// for example, gives 320 samples.
			buffer = new short[Math.max(size / 2, 256)];
			noiseHandler.post(readRunnable);
		}
	};

	/**
	 * Strobes when the loudest sample is over the level: the higher the level, the quieter the
	 * sound that strobes.
	 */
	private final Runnable readRunnable = new Runnable() {
		@Override
		public void run() {
			// A negative count is an error code from the recorder and is handled as a microphone
			// failure.
			int read = audioRecord.read(buffer, 0, buffer.length);
			if (read < 0) {
				micFailure();
				return;
			}
			int max = 0;
			for (int i = 0; i < read; i++) {
				// Samples widen to int before Math.abs, so -32768 gives 32768 without overflow.
				max = Math.max(max, Math.abs(buffer[i]));
			}
			// The threshold is (11 - level)/11 of full scale, compared without division. Level 5
			// needs max above 6 × 32767 / 11, so at least 17873; level 10 needs at least 2979.
			if (max * (AppSettings.LEVELS + 1) > (AppSettings.LEVELS + 1 - strobeLevel) * Short.MAX_VALUE) {
				silent = false;
				Intent intent = new Intent(getString(R.string.INTENT_STROBE));
				// Sent with the app permission, so only receivers holding it, such as App's torch
				// receiver, get it.
				sendBroadcast(intent, getString(R.string.PERMISSION_MUSICSTROBE));
			}
			// Reschedules itself; the loop ends only when callbacks are removed.
			noiseHandler.postDelayed(this, READ_DELAY_MS);
		}
	};

	private final Runnable silenceRunnable = new Runnable() {
		@Override
		public void run() {
			// After any strobe this stops rescheduling, so no further warnings are sent.
			if (silent) {
				DebugLog.print();
				sendBroadcast(new Intent(getString(R.string.INTENT_SILENCE_NOISE)));
				noiseHandler.postDelayed(this, 10 * 1000);
			}
		}
	};

	private static final String TAG = ServiceNoiseMonitorExtended.class.getSimpleName() + ": ";
}
