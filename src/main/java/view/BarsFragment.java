/*
 * Draws a row of clickable bars that grow taller from left to right, and lets the user pick a
 * strobe level by tapping one. onAttach registers the fragment as the StrobeActivity's state
 * listener, so help changes can arrive before the view exists. onCreateView builds the bars and
 * then calls onHelpShowingChanged, which enables or disables them and repaints them through
 * showLevel. A click saves the level in AppSettings and repaints at once.
 */
package view;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import today.app.a.music.strobe.pro.R;
import today.app.musicstrobe.AppSettings;

/**
 * The level bars: picking bar n saves strobe level n, which the running sound service re-reads.
 * While help shows, the bars show the level but take no pick.
 */
public class BarsFragment extends Fragment implements StrobeActivity.StateListener {

    private AppSettings settings;
    /**
     * One view per level; the slots stay null until onCreateView fills them, and
     * onHelpShowingChanged checks for that.
     */
    private final View[] bars = new View[AppSettings.LEVELS];

    public static BarsFragment newInstance() {
        return new BarsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((StrobeActivity) context).listener = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = AppSettings.getInstance(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setGravity(Gravity.BOTTOM);
        // Example: a padding of 8 px gives step 16, so bar 3 is 48 px tall, with 4 px side margins
        // and a 96 px bottom margin.
        int step = getResources().getDimensionPixelSize(R.dimen.popup_menu_padding) * 2;
        for (int i = 0; i < bars.length; i++) {
            // Captured per bar, so each click saves that bar's own level, counted from 1.
            final int level = i + 1;
            bars[i] = new View(getActivity());
            bars[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settings.setStrobeLevel(level);
                    showLevel();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, step * level, 1f);
            params.setMargins(step / 4, 0, step / 4, step * 6);
            layout.addView(bars[i], params);
        }
        onHelpShowingChanged(settings.isHelpShowing());
        return layout;
    }

    private void showLevel() {
        int level = settings.getStrobeLevel();
        // Bars whose index is below the saved level are on, so level 3 lights indices 0 to 2.
        for (int i = 0; i < bars.length; i++) {
            bars[i].setBackgroundColor(getResources().getColor(i < level ? R.color.bar_on : R.color.bar_off));
        }
    }

    @Override
    public void onHelpShowingChanged(boolean shown) {
        // The activity can call this after onAttach but before onCreateView has built any bar.
        if (bars[0] == null) {
            return;
        }
        for (View bar : bars) {
            // A disabled view takes no clicks, so no level can be picked while help shows.
            bar.setEnabled(!shown);
        }
        showLevel();
    }
}
