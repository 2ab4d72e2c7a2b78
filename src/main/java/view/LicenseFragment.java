/*
 * Builds a vertical layout in code with the licence text above a button. The button passes the
 * host activity to RateFragment.openStore, which opens the store page, or logs to Crashlytics when
 * no store app can handle it.
 */
package view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import today.app.a.music.strobe.pro.R;

/**
 * Tells the user that the app is not licensed and opens its store page.
 */
public class LicenseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(getActivity());
        text.setText(R.string.license_text);
        layout.addView(text);
        Button store = new Button(getActivity());
        store.setText(R.string.license_open_store);
        store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateFragment.openStore(getActivity());
            }
        });
        layout.addView(store);
        return layout;
    }
}
