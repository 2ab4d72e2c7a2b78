/*
 * Opens this app's store page as soon as the fragment is created, without a view. LicenseFragment
 * and ShareFragment reuse its helpers.
 */
package view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.crashlytics.android.Crashlytics;

/**
 * Opens the app's store page.
 */
public class RateFragment extends Fragment {

    static Intent storeIntent(Context context) {
        // Built from the running package name, so the link always points at the installed
        // package's own listing.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    static void openStore(Context context) {
        try {
            context.startActivity(storeIntent(context));
        } catch (ActivityNotFoundException e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openStore(getActivity());
    }
}
