/*
 * Checks the strobe engine end to end: the start button, the three sound modes, the level bars,
 * the LED torch and the stop extra, each driven through the activity and the services it starts.
 * Sound input comes from ShadowAudioRecord sources and the Visualizer shadow, and the torch from a
 * CameraManager shadow camera. Results are read from settings, toasts, the screen colour and
 * INTENT_STROBE broadcasts counted by the base class. Time passes only through runFor, so flash
 * counts follow its 10 ms steps.
 */
package view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.media.AudioRecord;
import android.media.audiofx.Visualizer;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import today.app.a.music.strobe.pro.R;
import today.app.musicstrobe.InternalStrobeService;
import today.app.musicstrobe.ServiceFastStrobeExtended;
import today.app.musicstrobe.ServiceNoiseMonitorExtended;

/**
 * The sound modes, the level bars, the LED and the stop, through the activity and App.
 */
public class StrobeEngineTest extends StrobeTestBase {

    /**
     * The source reads this field on every call, so the level in force is whatever the latest
     * microphone call set.
     */
    private short amplitude;

    private void microphone(int level) {
        amplitude = (short) level;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Fills exactly the requested slice and reports all of it read, so every sample in
                // a buffer has the same amplitude.
                Arrays.fill(buffer, offset, offset + size, amplitude);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // The source is static in ShadowAudioRecord, so without this it would carry over into the
        // next test.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void noiseModeFlashesOnLoudSoundOnly() throws Exception {
        ActivityStrobeExtended activity = startLicensed();
        // Silence comes first: 100 ms of zero samples must leave the screen black.
        microphone(0);
        activity.fab.performClick();
        assertTrue(runStartedService() instanceof ServiceNoiseMonitorExtended);
        runFor(100);
        assertEquals(Color.BLACK, screenColor(activity));

        // Short.MAX_VALUE is the loudest sample, and within 30 ms it must flash the screen white.
        microphone(Short.MAX_VALUE);
        runFor(30);
        assertEquals(Color.WHITE, screenColor(activity));
    }

    @Test
    public void failingMicrophoneIsReportedAndStopsTheRun() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Returns a negative error code instead of a sample count; the run must end with
                // the microphone failure toast.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        ActivityStrobeExtended activity = startRunning();
        runFor(0);
        assertEquals(app.getString(R.string.toast_mic_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.fab.isChecked());
        assertFalse(settings.isRunning());
    }

    @Test
    public void musicModeStrobesOnTheCapturedOutput() throws Exception {
        store.markBought("internal");
        // Sound mode 1 is the music mode, which needs the internal product marked bought before
        // start.
        settings.setSoundMode(1);
        ActivityStrobeExtended activity = startLicensed();
        activity.fab.performClick();
        InternalStrobeService service = (InternalStrobeService) runStartedService();
        // The service's private visualizer is taken by reflection so its capture can be triggered
        // by hand.
        Visualizer visualizer = ReflectionHelpers.getField(service, "visualizer");
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                return Visualizer.SUCCESS;
            }
        });
        shadowOf(visualizer).triggerDataCapture();
        runFor(0);
        assertEquals(1, countBroadcasts(R.string.INTENT_STROBE));
        assertEquals(Color.WHITE, screenColor(activity));
    }

    @Test
    public void fastModeStrobesAtTheLevelsInterval() throws Exception {
        settings.setSoundMode(2);
        // Level 5 sets the interval that the flash count below depends on.
        settings.setStrobeLevel(5);
        ActivityStrobeExtended activity = startLicensed();
        activity.fab.performClick();
        assertTrue(runStartedService() instanceof ServiceFastStrobeExtended);
        // 1250 ms reaches the third flash but stops short of a fourth at 1800 ms.
        runFor(1250);
        // at 0, 600 and 1200 ms
        assertEquals(3, countBroadcasts(R.string.INTENT_STROBE));
    }

    @Test
    public void barPickChangesTheRunningServicesLevel() throws Exception {
        settings.setStrobeLevel(5);
        ActivityStrobeExtended activity = startLicensed();
        // A quarter of full scale gives no flash at level 5 within the first 100 ms.
        microphone(Short.MAX_VALUE / 4);
        activity.fab.performClick();
        runStartedService();
        runFor(100);
        assertEquals(0, countBroadcasts(R.string.INTENT_STROBE));

        ViewGroup bars = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.container_strobe_bars).getView();
        // The tenth bar (index 9) sets level 10, and the running service must take the new level
        // at once: the same quarter-scale sound must then flash within 30 ms.
        bars.getChildAt(9).performClick();
        assertEquals(10, settings.getStrobeLevel());
        runFor(30);
        assertNotEquals(0, countBroadcasts(R.string.INTENT_STROBE));
    }

    @Test
    public void ledPulsesTheTorchAndTurnsOffWithoutCamera() throws Exception {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Camera id 0 gives the torch a target. Sound mode 2 flashes on its own, so the torch is
        // on right after start and off again within 60 ms.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        settings.setSoundMode(2);
        settings.setLedEnabled(true);
        ActivityStrobeExtended activity = startRunning();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        runFor(60);
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        // Once the camera is gone, starting the LED must fail, switch the LED setting off and show
        // the LED failure toast.
        shadowOf(cameras).removeCamera("0");
        app.startLed();
        runFor(0);
        assertFalse(settings.isLedEnabled());
        assertEquals(app.getString(R.string.toast_led_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ledWithoutCameraPermissionAsksForIt() throws Exception {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        settings.setLedEnabled(true);
        ActivityStrobeExtended activity = startLicensed();
        // The permission is denied after start, so the check happens at the button press: the LED
        // setting goes off and a dialog offers to ask again.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        activity.fab.performClick();
        assertFalse(settings.isLedEnabled());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(0);
        String[] camera = {Manifest.permission.CAMERA};
        // Pressing the dialog's positive button must request the camera permission and nothing
        // else.
        assertArrayEquals(camera, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(camera);
        // The same request code 123 is used as in the microphone test; a granted result must
        // switch the LED setting back on.
        activity.onRequestPermissionsResult(123, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        runFor(0);
        assertTrue(settings.isLedEnabled());
    }

    @Test
    public void stopExtraStopsEveryPart() throws Exception {
        ActivityStrobeExtended activity = startRunning();
        assertTrue(settings.isRunning());

        // The launcher is started again with extra_stop and then paused and resumed; the run must
        // stop and the noise service must be stopped.
        start(new Intent(app, ActivityStrobeExtended.class).putExtra("extra_stop", true)).pause().resume();
        assertFalse(settings.isRunning());
        assertEquals(ServiceNoiseMonitorExtended.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // the extra stops once, not again on a later resume
        assertEquals(1, countBroadcasts(R.string.INTENT_CLOSE_APP));
    }

    @Test
    public void refusedMicrophoneStartsNothing() {
        ActivityStrobeExtended activity = startLicensed();
        // Denied after start, so the refusal is met at the press, where a dialog must be showing.
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        activity.fab.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A denied result must leave nothing running: the button unchecked, the run flag off and
        // no service started.
        activity.onRequestPermissionsResult(123, new String[]{android.Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(activity.fab.isChecked());
        assertFalse(settings.isRunning());
        assertNull(nextStartedService());
    }

    @Test
    public void nothingToFlashRefusesToStart() {
        // Screen mode 0 with the LED not enabled leaves nothing to flash, so the press is refused
        // with a toast.
        settings.setScreenMode(0);
        ActivityStrobeExtended activity = startLicensed();
        activity.fab.performClick();
        assertFalse(activity.fab.isChecked());
        assertFalse(settings.isRunning());
        assertEquals(app.getString(R.string.check_led_screen_button), ShadowToast.getTextOfLatestToast());
    }
}
