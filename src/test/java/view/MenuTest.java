/*
 * Checks the action-bar menus of the strobe activity. The screen-mode and sound-mode popups have
 * buttons that write settings and may stop or restart a run, and the colour picker takes the place
 * of the level bars. openSubmenu selects a menu item and reads the popup from the activity's
 * private contentPopup field, so the content view must exist once onOptionsItemSelected returns.
 * Modes are checked as numbers: screen 0 is off, 1 fullscreen and 2 stars, and sound mode 2 is
 * fast.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import today.app.a.music.strobe.pro.R;
import today.app.musicstrobe.ServiceFastStrobeExtended;

/**
 * The action bar: screen and sound submenus, colour picker.
 */
public class MenuTest extends StrobeTestBase {

    private static View openSubmenu(StrobeActivity activity, int itemId) {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        PopupWindow popup = ReflectionHelpers.getField(activity, "contentPopup");
        return popup.getContentView();
    }

    /**
     * A locked button draws its lock layer opaque (alpha 255) and an owned one hides it (alpha 0);
     * the button's image must be a LayerDrawable with a layer_lock layer.
     */
    private static int lockAlpha(View menu, int buttonId) {
        LayerDrawable icon = (LayerDrawable) ((ImageView) menu.findViewById(buttonId)).getDrawable();
        return icon.findDrawableByLayerId(R.id.layer_lock).getAlpha();
    }

    /**
     * The down time and the event time are the same instant, which is enough for a tap; the meta
     * state is 0.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void ownedStarsStrobeStars() throws Exception {
        // The product is marked before start, so the app finds stars owned when it starts; the
        // next test shows that an unowned mode is replaced during start.
        store.markBought("stars");
        ActivityStrobeExtended activity = startRunning();
        View menu = openSubmenu(activity, R.id.screen_strobe_mode);
        assertEquals(0, lockAlpha(menu, R.id.bStars));
        menu.findViewById(R.id.bStars).performClick();
        assertEquals(2, settings.getScreenMode());

        // A strobe broadcast makes the screen fragment flash; in stars mode its first child is an
        // ImageView, which must then hold a drawable.
        app.sendBroadcast(new Intent(app.getString(R.string.INTENT_STROBE)));
        runFor(0);
        ScreenFragment screen = (ScreenFragment) activity.getFragmentManager().findFragmentById(R.id.screen_strobe_container);
        ImageView shapes = (ImageView) ((ViewGroup) screen.getView()).getChildAt(0);
        assertNotNull(shapes.getDrawable());
    }

    @Test
    public void unownedModeFallsBackToFullscreenAndShowsTheLock() {
        // Mode 2 is saved without owning stars, so the start must reset it to 1, and the stars
        // button then shows its lock.
        settings.setScreenMode(2);
        ActivityStrobeExtended activity = startLicensed();
        assertEquals(1, settings.getScreenMode());
        assertEquals(255, lockAlpha(openSubmenu(activity, R.id.screen_strobe_mode), R.id.bStars));
    }

    @Test
    public void screenOffWithLedOffStopsTheRun() throws Exception {
        ActivityStrobeExtended activity = startRunning();
        // With the LED not enabled, turning the screen off leaves nothing to flash, so the run
        // stops and the start button unchecks.
        openSubmenu(activity, R.id.screen_strobe_mode).findViewById(R.id.bScreenOff).performClick();
        assertEquals(0, settings.getScreenMode());
        assertFalse(settings.isRunning());
        assertFalse(activity.fab.isChecked());
    }

    @Test
    public void fastPickedWhileRunningRestartsTheService() throws Exception {
        ActivityStrobeExtended activity = startRunning();
        // Changing the sound mode during a run starts the fast service anew; runStartedService
        // throws on a null intent if nothing was started.
        openSubmenu(activity, R.id.sound_mode).findViewById(R.id.bSoundModeFast).performClick();
        assertEquals(2, settings.getSoundMode());
        assertTrue(runStartedService() instanceof ServiceFastStrobeExtended);
        assertTrue(settings.isRunning());
    }

    @Test
    public void ringTouchSavesTheHueForTheNextFlashAndOutsideTouchReturnsToTheBars() throws Exception {
        ActivityStrobeExtended activity = startRunning();
        // The colour item swaps the bars container for the picker; runFor(20) lets the transaction
        // and the layout finish, so the ring has a measured size.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.bColor));
        runFor(20);
        ViewGroup picker = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.container_strobe_bars).getView();
        View ring = picker.getChildAt(0);
        int size = ring.getMeasuredWidth();
        // The ring is square and as wide as its measured width; when the view is taller, the ring
        // is taken as centred vertically. Example: size 300 and height 400 give a centre of 150 +
        // 50 = 200.
        float centerY = size / 2f + (ring.getHeight() - size) / 2f;
        // straight below the centre: a quarter turn, half way from magenta to blue
        touch(ring, MotionEvent.ACTION_DOWN, size / 2f, centerY + size / 3f);
        // Down and up at the same point make a tap on the ring, a third of the size below its
        // centre.
        touch(ring, MotionEvent.ACTION_UP, size / 2f, centerY + size / 3f);
        int hue = settings.getColor();
        // Masking out red leaves alpha, green and blue, so the colour must be opaque, with no
        // green and full blue; red must lie within 2 of 0x80.
        assertEquals(0xFF0000FF, hue & 0xFF00FFFF);
        assertEquals(0x80, Color.red(hue), 2);

        app.sendBroadcast(new Intent(app.getString(R.string.INTENT_STROBE)));
        runFor(0);
        // The next flash uses the saved colour, read from the screen fragment's background.
        assertEquals(hue, screenColor(activity));

        // a fixed colour stays when a touch that begins outside the ring is released
        ((ViewGroup) picker.getChildAt(1)).getChildAt(1).performClick();
        // The button just clicked, child 1 of the picker's second child, must set red. This touch
        // starts twice the size to the right, outside the ring, and its release must close the
        // picker.
        touch(ring, MotionEvent.ACTION_DOWN, size * 2f, centerY);
        touch(ring, MotionEvent.ACTION_UP, size * 2f, centerY);
        runFor(0);
        assertEquals(Color.RED, settings.getColor());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container_strobe_bars) instanceof BarsFragment);
    }
}
