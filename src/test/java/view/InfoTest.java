/*
 * Checks the navigation drawer and the info screens by driving StrobeActivity and ActivityInfo
 * through Robolectric. A drawer item must start ActivityInfo with an int extra that names the
 * fragment. That same extra, fed into a freshly built ActivityInfo, must put the matching fragment
 * into R.id.info_container. The helpers share this path: info builds a set-up ActivityInfo for a
 * fragment tag, and shown flushes pending fragment transactions before it reads the container.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import today.app.a.music.strobe.pro.R;

/**
 * The drawer's items and the info screens.
 */
public class InfoTest extends StrobeTestBase {

    /**
     * Builds ActivityInfo as the system would from a drawer item's intent, so a screen can be
     * tested without going through the drawer first; setup runs create, start and resume.
     */
    private ActivityInfo info(int tag) {
        Intent intent = new Intent(app, ActivityInfo.class).putExtra("ActivityInfoFragment", tag);
        return Robolectric.buildActivity(ActivityInfo.class, intent).setup().get();
    }

    /**
     * Fragment commits are asynchronous, so without executePendingTransactions the container could
     * still be empty, or still hold the previous fragment, right after a click or a setup.
     */
    private static Fragment shown(ActivityInfo info) {
        info.getSupportFragmentManager().executePendingTransactions();
        return info.getSupportFragmentManager().findFragmentById(R.id.info_container);
    }

    @Test
    public void drawerItemsOpenTheScreensTheyName() {
        StrobeActivity activity = startLicensed();
        // Each row holds a menu item id, the tag resource id expected as the extra, and the
        // fragment class expected in the container; the tag is compared as an int resource id, not
        // as the string's text.
        Object[][] items = {{R.id.nav_info, R.string.tag_fragment_info, InfoFragment.class},
                {R.id.nav_share, R.string.tag_fragment_share, ShareFragment.class},
                {R.id.nav_rate, R.string.tag_fragment_rate, RateFragment.class},
                {R.id.nav_feedback, R.string.tag_fragment_feedback, FeedbackFragment.class}};
        for (Object[] item : items) {
            activity.onNavigationItemSelected(new RoboMenuItem((Integer) item[0]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // getIntExtra falls back to 0, which is never a valid resource id, so a missing extra
            // fails here rather than at the fragment check.
            assertEquals(item[1], intent.getIntExtra("ActivityInfoFragment", 0));
            // The started intent is replayed into a new ActivityInfo, so the whole hand-off is
            // checked, not the activity alone.
            ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class, intent).setup().get();
            assertEquals(item[2], shown(info).getClass());
        }
        // The strobe item opens no info screen; it must start ActivityStrobeExtended, which is
        // compared by the class name in the intent's component.
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_music_strobe));
        assertEquals(ActivityStrobeExtended.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backWithTheDrawerOpenOnlyClosesIt() {
        StrobeActivity activity = startLicensed();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // The activity does not finish, which shows the back press was spent on closing the
        // drawer.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void infoButtonsShowFeedbackAndPrivacy() {
        ActivityInfo info = info(R.string.tag_fragment_info);
        // One click does two things that are checked below: the container switches to
        // FeedbackFragment, and that fragment starts a mailto intent to the feedback_address
        // string.
        info.findViewById(R.id.info_b_contact).performClick();
        assertTrue(shown(info) instanceof FeedbackFragment);
        Intent mail = shadowOf(info).getNextStartedActivity();
        assertEquals("mailto:" + app.getString(R.string.feedback_address), mail.getDataString());

        // A fresh ActivityInfo is built so that the privacy button is clicked on an InfoFragment
        // again rather than on the feedback screen.
        info = info(R.string.tag_fragment_info);
        info.findViewById(R.id.info_privacy_policy).performClick();
        assertTrue(shown(info) instanceof PrivacyFragment);
    }

    @Test
    public void shareAndRateHandTheirIntentsToTheSystem() {
        // These screens start their system intent as soon as they are set up, with no click; the
        // share screen wraps an ACTION_SEND in a chooser whose EXTRA_INTENT holds it.
        Intent chooser = shadowOf(info(R.string.tag_fragment_share)).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the end of the shared text is checked: it must finish with the store link built
        // from the app's package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("market://details?id=" + app.getPackageName()));

        Intent rate = shadowOf(info(R.string.tag_fragment_rate)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
    }
}
