/*
 * Shows the privacy text with fab_margin padding on every side, inside a ScrollView so that text
 * longer than the screen can scroll.
 */
package view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import today.app.a.music.strobe.pro.R;

/**
 * The privacy policy.
 */
public class PrivacyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setText(R.string.privacy_text);
        int padding = getResources().getDimensionPixelSize(R.dimen.fab_margin);
        text.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(text);
        return scroll;
    }
}
