/*
 * Checks that a refused licence check clears the stored licensed flag, both when the check runs at
 * start with a network and when it waits offline for a connectivity broadcast. online sets or
 * clears Robolectric's active network, and that decides whether the app may check. After a
 * refusal, the start button must open ActivityInfo with the licence fragment instead of starting a
 * service.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import today.app.a.music.strobe.pro.R;

/**
 * The licence check at start and on connectivity changes; the stand-in server always refuses.
 */
public class LicenseTest extends StrobeTestBase {

    /**
     * null means no active network; a connected Wi-Fi NetworkInfo is what an online device
     * reports.
     */
    private void online(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void refusedCheckSendsTheStartButtonToTheLicenceScreen() {
        settings.setLicensed(true);
        // A launch number of 1 skips the first-launch path, as startLicensed does; the key is
        // spelled exactly as the app reads it.
        settings.editor.putLong("lounch_number", 1).commit();
        online(true);
        ActivityStrobeExtended activity = start().get();
        // The check ran during start and cleared the flag that was set just before.
        assertFalse(settings.isLicensed());

        activity.fab.performClick();
        // The button unchecks itself and no service starts; only the licence screen opens.
        assertFalse(activity.fab.isChecked());
        assertNull(nextStartedService());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(R.string.tag_fragment_license, intent.getIntExtra("ActivityInfoFragment", 0));
        ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class, intent).setup().get();
        info.getSupportFragmentManager().executePendingTransactions();
        assertTrue(info.getSupportFragmentManager().findFragmentById(R.id.info_container) instanceof LicenseFragment);
    }

    @Test
    public void offlineNoCheckRunsUntilConnectivityComesBack() {
        settings.setLicensed(true);
        online(false);
        start();
        assertTrue(settings.isLicensed());

        online(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // runFor(0) gives every looper one pass, so the receiver's check and its answer are
        // handled before the assert.
        runFor(0);
        assertFalse(settings.isLicensed());
    }
}
