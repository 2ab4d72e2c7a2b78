/*
 * Renders strobe effects in a FrameLayout that holds a full-size ImageView. Each effect call
 * (flashScreen, animateShapes, animatePumpkin) sets a colour or an image, and then scheduleEnd
 * posts endFlash on the main Handler. endFlash restores the stored background and clears the image
 * FLASH_MS later. The screen mode is cached from AppSettings and refreshed by a preference
 * listener that is registered in onCreateView and removed in onDestroyView, along with any pending
 * end. The effect calls use layout and settings, so onCreateView must have run first.
 */
package view;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

import today.app.a.music.strobe.pro.R;
import today.app.musicstrobe.AppSettings;

/**
 * The strobe screen: a flash in the saved colour, or shapes, on each strobe.
 */
public class ScreenFragment extends Fragment {

    private static final long FLASH_MS = 50;

    /**
     * Cached copy of settings.getScreenMode(), refreshed by prefListener.
     */
    int screenMode;
    /**
     * Loaded in onCreateView; animateShapes compares these by identity to decide whether to tint.
     */
    Drawable stars;
    Drawable hearts;
    Drawable sports;
    Drawable pumpkin;
    private AppSettings settings;
    private FrameLayout layout;
    private ImageView shapesView;
    /**
     * The colour restored after every flash; setBackgroundColor can store it before the view
     * exists.
     */
    private int backgroundColor = Color.TRANSPARENT;
    private final Handler handler = new Handler();
    private final Random random = new Random();

    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Runs on a change to any key, not just the mode, and simply re-reads the
                    // mode.
                    screenMode = settings.getScreenMode();
                }
            };

    private final Runnable endFlash = new Runnable() {
        @Override
        public void run() {
            // Restores the stored colour rather than clearing it, so a colour set through
            // setBackgroundColor stays behind the flashes.
            layout.setBackgroundColor(backgroundColor);
            shapesView.setImageDrawable(null);
        }
    };

    public static ScreenFragment newInstance() {
        return new ScreenFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = AppSettings.getInstance(getActivity());
        screenMode = settings.getScreenMode();
        settings.registerListener(prefListener);
        stars = getResources().getDrawable(R.drawable.ic_stars);
        hearts = getResources().getDrawable(R.drawable.ic_hearts_menu);
        sports = getResources().getDrawable(R.drawable.ic_sports_menu);
        pumpkin = getResources().getDrawable(R.drawable.ic_ghost_menu);

        layout = new FrameLayout(getActivity());
        layout.setBackgroundColor(backgroundColor);
        shapesView = new ImageView(getActivity());
        shapesView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(shapesView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    @Override
    public void onDestroyView() {
        settings.unregisterListener(prefListener);
        // Removes any pending end, so endFlash never runs after the view is gone.
        handler.removeCallbacks(endFlash);
        super.onDestroyView();
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        // Before onCreateView the value is only stored, and onCreateView applies it later.
        if (layout != null) {
            layout.setBackgroundColor(color);
        }
    }

    /**
     * The saved colour, or a random one for colour 1.
     */
    private int flashColor() {
        int color = settings.getColor();
        // A random hue from 0 to 359 at full saturation and value, so every random flash is a
        // vivid colour.
        return color == 1 ? Color.HSVToColor(new float[]{random.nextInt(360), 1f, 1f}) : color;
    }

    void flashScreen() {
        layout.setBackgroundColor(flashColor());
        scheduleEnd();
    }

    /**
     * Draws count copies of the shape at random places, each min..max of the screen's short side.
     * Stars and hearts take the flash colour.
     */
    void animateShapes(Drawable shape, int count, float min, float max) {
        int width = layout.getWidth();
        int height = layout.getHeight();
        // Before the first layout pass the size is 0, and createBitmap would throw, so nothing is
        // drawn.
        if (width == 0 || height == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // mutate() separates this drawable's state from other drawables loaded from the same
        // resource, so the colour filter stays on this instance.
        Drawable drawable = shape.mutate();
        // The check uses the original argument, so it works whatever object mutate returns.
        if (shape == stars || shape == hearts) {
            // SRC_IN keeps the shape's alpha and replaces its colours with the flash colour.
            drawable.setColorFilter(flashColor(), PorterDuff.Mode.SRC_IN);
        }
        int side = Math.min(width, height);
        for (int i = 0; i < count; i++) {
            // Example: side 1080, min 0.1, max 0.3 and nextFloat 0.5 give 1080 × 0.2 = 216, so
            // half is 108 and the shape is 216 px square.
            int half = (int) (side * (min + random.nextFloat() * (max - min))) / 2;
            // Centres can fall anywhere on the screen, so shapes near an edge are partly cut off.
            int x = random.nextInt(width);
            int y = random.nextInt(height);
            drawable.setBounds(x - half, y - half, x + half, y + half);
            drawable.draw(canvas);
        }
        shapesView.setImageBitmap(bitmap);
        scheduleEnd();
    }

    void animatePumpkin(Drawable pumpkin) {
        shapesView.setImageDrawable(pumpkin);
        scheduleEnd();
    }

    private void scheduleEnd() {
        // Removing the pending end first means a new effect within FLASH_MS pushes the end back
        // instead of being cleared early.
        handler.removeCallbacks(endFlash);
        handler.postDelayed(endFlash, FLASH_MS);
    }
}
