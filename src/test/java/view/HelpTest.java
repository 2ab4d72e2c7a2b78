/*
 * Robolectric tests of the help flow. On first launch the help overlay shows, the bars are hidden
 * and disabled, and the settings carry the help defaults; the start button then runs the help
 * pages, which advance every 5 s and then close. Back closes help at once, even after a cancelled
 * permission dialog. The drawer's help item restarts the activity with extra_show_help, which
 * restores the defaults.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import today.app.a.music.strobe.pro.R;

/**
 * The help overlay and pages, on the first launch and from the drawer.
 */
public class HelpTest extends StrobeTestBase {

    /**
     * The bars fragment lives in container_strobe_bars; its view is a LinearLayout whose first
     * child is the bar for level 1.
     */
    private static Fragment bars(StrobeActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container_strobe_bars);
    }

    private static View firstBar(StrobeActivity activity) {
        return ((ViewGroup) bars(activity).getView()).getChildAt(0);
    }

    /**
     * The state expected whenever help shows: level 1, LED on, screen mode 1 and sound mode 0.
     */
    private void assertHelpDefaults() {
        assertTrue(settings.isHelpShowing());
        assertEquals(1, settings.getStrobeLevel());
        assertTrue(settings.isLedEnabled());
        assertEquals(1, settings.getScreenMode());
        assertEquals(0, settings.getSoundMode());
    }

    @Test
    public void firstLaunchHelpPagesAdvanceAndClose() {
        // Both permissions are granted first, so no permission dialog interrupts the help pages.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        StrobeActivity activity = start().get();
        assertHelpDefaults();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.activity_strobe_layout) instanceof HelpFragment);
        assertTrue(bars(activity).isHidden());
        // The bars are disabled while help shows, as BarsFragment.onHelpShowingChanged sets them.
        assertFalse(firstBar(activity).isEnabled());

        settings.setLicensed(true);
        activity.fab.performClick();
        runFor(0);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_strobe_helpviewpager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(bars(activity).isHidden());
        // After 5 s the pager moves to page 1 and the bars become visible.
        runFor(5000);
        assertEquals(1, pager.getCurrentItem());
        assertFalse(bars(activity).isHidden());
        // Another 5 s ends help: the flag is cleared, the pager is gone and the bars are enabled.
        runFor(5000);
        assertFalse(settings.isHelpShowing());
        assertEquals(View.GONE, pager.getVisibility());
        assertTrue(firstBar(activity).isEnabled());
    }

    @Test
    public void backClosesHelpAtOnce() {
        StrobeActivity activity = start().get();
        activity.onBackPressed();
        runFor(0);
        assertFalse(settings.isHelpShowing());
        assertFalse(bars(activity).isHidden());
        assertNull(activity.getFragmentManager().findFragmentById(R.id.activity_strobe_layout));
    }

    @Test
    public void backClosesHelpAfterACancelledPermissionDialog() {
        // No permissions are granted here, so the start button shows a dialog, which the test
        // cancels before pressing back.
        StrobeActivity activity = start().get();
        settings.setLicensed(true);
        activity.fab.performClick();
        ShadowDialog.getLatestDialog().cancel();
        runFor(0);
        activity.onBackPressed();
        assertFalse(settings.isHelpShowing());
    }

    @Test
    public void drawerHelpShowsHelpAgainOnALaterLaunch() {
        // With launch number 3 and screen mode 0, neither a dialog nor help appears at start.
        settings.editor.putLong("lounch_number", 3).commit();
        settings.setScreenMode(0);
        StrobeActivity activity = start().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(settings.isHelpShowing());

        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_help));
        Intent help = shadowOf(activity).getNextStartedActivity();
        // The drawer item restarts the activity with extra_show_help set, and starting that intent
        // brings back the help defaults.
        assertTrue(help.getBooleanExtra("extra_show_help", false));
        start(help);
        assertHelpDefaults();
    }
}
