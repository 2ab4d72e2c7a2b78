/*
 * Returns a white, centred text with a downward arrow on a second line, placed at the bottom of a
 * CoordinatorLayout.
 */
package view;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import today.app.a.music.strobe.pro.R;

/**
 * The help overlay: it points at the start button while help shows.
 */
public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setText(getString(R.string.help_start) + "\n\u2193");
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        // CoordinatorLayout params carry the gravity and bottom margin, and these take effect when
        // the host container is a CoordinatorLayout.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // Twice the centre-button size lifts the text off the bottom edge; for example, a 60 px
        // size gives a 120 px margin.
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.b_center_size) * 2;
        text.setLayoutParams(params);
        return text;
    }
}
