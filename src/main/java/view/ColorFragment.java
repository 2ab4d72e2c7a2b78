/*
 * Builds the colour screen in code: a ViewHue ring with a centre ColorButton that shows the saved
 * colour, above a row of equal-width fixed-colour buttons. Hue changes from the ring arrive
 * through onHueChanged and only recolour the centre. A fixed button both saves its colour in
 * AppSettings and recolours the centre. A touch outside the ring goes to the host activity, which
 * must implement ColorChangeListener.
 */
package view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import today.app.a.music.strobe.pro.R;
import today.app.musicstrobe.AppSettings;

/**
 * The colour picker: the hue ring with the current colour in its centre, and fixed colours below
 * (colour 1 is random colours). A touch outside the ring returns to the bars.
 */
public class ColorFragment extends Fragment implements ViewHue.HueListener {

    /**
     * Four opaque ARGB colours, then the value 1, which ScreenFragment.flashColor turns into a
     * random hue on each flash.
     */
    private static final int[] FIXED_COLORS = {0xFFFFFFFF, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 1};
    /**
     * Kept as a field so the hue callback and the fixed buttons can recolour it after the view is
     * built.
     */
    private ColorButton centerButton;

    public interface ColorChangeListener {
        /**
         * Implemented by the host activity and called to put the bars back in place of this
         * picker.
         */
        void resetBarsFragment();
    }

    public static ColorFragment newInstance() {
        return new ColorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final AppSettings settings = AppSettings.getInstance(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        ViewHue hue = new ViewHue(getActivity());
        hue.setHueListener(this);
        centerButton = new ColorButton(getActivity());
        centerButton.setCenter(true);
        centerButton.setColor(settings.getColor());
        int centerSize = getResources().getDimensionPixelSize(R.dimen.b_center_size);
        RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(centerSize, centerSize);
        // The centre rule keeps the button in the middle of the ring whatever size the ring gets.
        centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        hue.addView(centerButton, centerParams);
        // Zero height with weight 1 gives the ring all the height the fixed row leaves.
        layout.addView(hue, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout fixedRow = new LinearLayout(getActivity());
        int size = getResources().getDimensionPixelSize(R.dimen.fix_b_color_height);
        // Each listener captures its own colour, so a click saves exactly that button's value,
        // including 1 for random.
        for (final int color : FIXED_COLORS) {
            ColorButton button = new ColorButton(getActivity());
            button.setColor(color);
            button.setFix(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settings.saveColor(color);
                    centerButton.setColor(color);
                }
            });
            fixedRow.addView(button, new LinearLayout.LayoutParams(0, size, 1f));
        }
        layout.addView(fixedRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        return layout;
    }

    @Override
    public void onHueChanged(int color) {
        // Only the preview changes here; this callback saves nothing.
        centerButton.setColor(color);
    }

    /**
     * The host is cast without a check, so an activity that lacks ColorChangeListener fails with a
     * ClassCastException.
     */
    @Override
    public void onOutsideTouch() {
        ((ColorChangeListener) getActivity()).resetBarsFragment();
    }
}
