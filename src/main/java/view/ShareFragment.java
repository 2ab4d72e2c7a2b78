package view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import today.app.a.music.strobe.pro.R;

/**
 * Hands a share intent for the app to the system chooser.
 */
public class ShareFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + " "
                + RateFragment.storeIntent(getActivity()).getData());
        startActivity(Intent.createChooser(share, getString(R.string.nav_share)));
    }
}
