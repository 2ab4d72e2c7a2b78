/*
 * Inflates the info layout without attaching it, because the fragment manager adds the returned
 * view to the container itself.
 */
package view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import today.app.a.music.strobe.pro.R;

/**
 * What the app is; its contact and privacy buttons call ActivityInfo.onClick.
 */
public class InfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }
}
