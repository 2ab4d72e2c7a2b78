/*
 * Checks one plain start of ActivityStrobeExtended with no settings made beforehand. The activity
 * must run in the App instance and build its toolbar, drawer, start button and both fragments.
 * Because this is the first launch, it must also show a warning dialog and count the launch.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import today.app.a.music.strobe.pro.R;

/**
 * The start: the launcher activity opens in App with its toolbar, drawer, strobe screen, bars and
 * start button; the first launch warns of epilepsy. Also the README's start command.
 */
public class StartTest extends StrobeTestBase {

    @Test
    public void launcherStartsWithItsControlsAndWarnsOnFirstLaunch() {
        ActivityStrobeExtended activity = start().get();

        // This is identity, not equality: the activity must run in the very App that the host got
        // from Robolectric.
        assertTrue(activity.getApplication() == app);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertNotNull(activity.findViewById(R.id.nav_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.screen_strobe_container) instanceof ScreenFragment);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container_strobe_bars) instanceof BarsFragment);

        // The newest dialog is the warning; the launch count rises to 1 on this first start.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertTrue(warning.isShowing());
        assertEquals(1, settings.getLaunchNumber());
    }
}
