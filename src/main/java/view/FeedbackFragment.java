/*
 * Sends a mailto intent to the feedback address as soon as the fragment is created, and builds no
 * view. If no mail app can take the intent, the exception goes to Crashlytics and the user sees
 * nothing.
 */
package view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.crashlytics.android.Crashlytics;

import today.app.a.music.strobe.pro.R;

/**
 * A feedback mail to the app's contact address; a "flag" argument is named in the subject.
 */
public class FeedbackFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String subject = getString(R.string.feedback_subject);
        // getInt returns 0 for a missing key, so only a positive flag changes the subject: flag 3
        // gives "subject (3)".
        if (getArguments() != null && getArguments().getInt("flag") > 0) {
            subject += " (" + getArguments().getInt("flag") + ")";
        }
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_address)));
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            startActivity(mail);
        } catch (ActivityNotFoundException e) {
            Crashlytics.logException(e);
        }
    }
}
