/*
 * Application subclass that holds the global context and settings, drives the camera torch from
 * strobe broadcasts, and stops the sound services. startLed registers a receiver that turns the
 * torch on at each strobe and schedules it off LED_PULSE_MS later; stopLed unregisters it and
 * turns the torch off. cameraId doubles as the flag that the receiver is registered, so stopLed
 * does nothing unless startLed got that far.
 */
package today.app.musicstrobe;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;

import today.app.a.music.strobe.pro.R;

public class App extends Application {

	/**
	 * Set in onCreate and used by static helpers such as AppSettings.getInstance() and
	 * DebugLog.isEnabled.
	 */
	public static Context context;
	public AppSettings settings;

	private static final long LED_PULSE_MS = 50;
	private final Handler handler = new Handler();
	private String cameraId;

	/**
	 * Pulses the torch on each strobe broadcast.
	 */
	private final BroadcastReceiver ledReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setTorch(true);
			// Removing the pending off-callback first stretches the pulse: strobes 30 ms apart
			// keep the torch lit until 50 ms after the last one.
			handler.removeCallbacks(torchOff);
			handler.postDelayed(torchOff, LED_PULSE_MS);
		}
	};

	private final Runnable torchOff = new Runnable() {
		@Override
		public void run() {
			setTorch(false);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		settings = AppSettings.getInstance(this);
	}

	/**
	 * A torch that can't be had is reported by INTENT_CAMERA_EXCEPTION.
	 */
	public void startLed() {
		// Stopping first stops a second start from registering the receiver twice.
		stopLed();
		try {
			CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
			// Uses the first camera id. An empty list throws ArrayIndexOutOfBoundsException, a
			// RuntimeException, which is handled below.
			cameraId = cameraManager.getCameraIdList()[0];
			// Any access error here ends the start before the receiver is registered.
			cameraManager.setTorchMode(cameraId, false);
		} catch (CameraAccessException | RuntimeException e) {
			// Null marks the LED as not started, so stopLed will not unregister.
			cameraId = null;
			Crashlytics.logException(e);
			sendBroadcast(new Intent(getString(R.string.INTENT_CAMERA_EXCEPTION)));
			return;
		}
		// Only broadcasters holding the app permission can trigger the torch.
		registerReceiver(ledReceiver, new IntentFilter(getString(R.string.INTENT_STROBE)),
				getString(R.string.PERMISSION_MUSICSTROBE), null);
	}

	public void stopLed() {
		if (cameraId == null) {
			return;
		}
		unregisterReceiver(ledReceiver);
		handler.removeCallbacks(torchOff);
		setTorch(false);
		cameraId = null;
	}

	private void setTorch(boolean on) {
		try {
			((CameraManager) getSystemService(CAMERA_SERVICE)).setTorchMode(cameraId, on);
		} catch (CameraAccessException | RuntimeException e) {
			// Errors are only logged, so one failed toggle does not stop the strobe.
			Crashlytics.logException(e);
		}
	}

	/**
	 * Stops whichever sound service runs and clears the running flag.
	 */
	public void stopSoundService() {
		stopService(new Intent(this, ServiceNoiseMonitorExtended.class));
		stopService(new Intent(this, ServiceInternalMonitorExtended.class));
		stopService(new Intent(this, ServiceFastStrobeExtended.class));
		settings.setRunning(false);
	}
}
