/*
 * Hosts several info screens in one activity. onCreate inflates activity_info into the shared
 * stub. It then passes the "ActivityInfoFragment" intent extra, a string resource id used as a
 * tag, to showFragment, which swaps the matching fragment into info_container. The two buttons in
 * onClick change screens through the same method.
 */
package view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewStub;

import com.crashlytics.android.Crashlytics;

import today.app.a.music.strobe.pro.R;

public class ActivityInfo extends BaseActivity {

    private static final String logTag = ActivityInfo.class.getSimpleName() + ": ";

    /**
     * View ids other than these two do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.info_b_contact:
                showFragment(R.string.tag_fragment_feedback, 0 );
                break;

            case R.id.info_privacy_policy:
                showFragment(R.string.tag_fragment_privacy, 0);
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stub has to be inflated before showFragment runs, because the replace targets
        // info_container inside the inflated layout.
        final ViewStub stub = findViewById(R.id.layout_main_stub);
        stub.setLayoutResource(R.layout.activity_info);
        stub.inflate();

        // Without the extra, the general info fragment is shown.
        showFragment(getIntent().getIntExtra("ActivityInfoFragment",  R.string.tag_fragment_info  ), 0);
    }

    /**
     * settingsUI only matters for the feedback fragment; the other tags ignore it.
     */
    final void showFragment(final int pickedTag, final int settingsUI ) {
        Fragment fragment = null;
        switch (pickedTag) {
            case R.string.tag_fragment_info:
                try {
                    fragment = new InfoFragment();
                } catch (Exception e){
                    Crashlytics.logException(e);
                }
                break;

            case R.string.tag_fragment_share:
                fragment = new ShareFragment();
                break;

            case R.string.tag_fragment_rate:
                fragment = new RateFragment();
                break;

            case R.string.tag_fragment_shop:
                fragment = new ShopFragment();
                // The SKU is read from this activity's own intent; when it is absent the shop
                // fragment gets no arguments.
                final String passSku = getIntent().getStringExtra("Shop_item_sku");
                if (passSku != null) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("Shop_item_sku", passSku);
                    fragment.setArguments(bundle);
                }
                break;

            case R.string.tag_fragment_privacy:
                fragment = new PrivacyFragment();
                break;

            case R.string.tag_fragment_feedback:
                fragment = new FeedbackFragment();
                // Zero or negative values give no arguments, and every call here passes 0.
                if ( settingsUI > 0 ) {
                    final Bundle bundle = new Bundle();
                    bundle.putInt("flag", settingsUI);
                    fragment.setArguments(bundle);
                }
                break;

            case R.string.tag_fragment_license:
                fragment = new LicenseFragment();
                break;
        }

        // An unknown tag, or a failed InfoFragment construction, leaves fragment null, so the
        // current content stays.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.info_container, fragment).commit();
        }
    }

}
