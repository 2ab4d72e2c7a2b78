/*
 * Adds a licensing check and a limited number of trial uses on top of StrobeActivity. closeApp
 * builds a license checker and posts the check to a handler, and LicenseCallback turns the result
 * into the stored licensed flag. startSoundService reads that flag to either start sound or open
 * the license screen. The check runs from onCreate and on connectivity changes, but only while
 * DebugLog.isEnabled() is true. onDestroy calls the checker left in the field.
 */
package view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Button;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import today.app.a.music.strobe.pro.R;
import today.app.musicstrobe.Analytics;
import today.app.musicstrobe.DebugLog;

public class ActivityStrobeExtended extends StrobeActivity {

    private static final String logTag = ActivityStrobeExtended.class.getSimpleName() + ": ";

    private Handler handler2;
    private LicenseChecker licenseChecker;
    private LicenseCheckerCallback licenseCallback;

    private void closeApp() {
        new StringBuilder().append(logTag).append("checkLicense");
        DebugLog.printState();

        final byte[] salt = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};

        handler2 = new Handler();

        licenseCallback = new LicenseCallback();
        // Each call builds a new checker and overwrites the field, so onDestroy only reaches the
        // one created last.
        licenseChecker = new LicenseChecker( this,
                new ServerManagedPolicy(this,
                        new AESObfuscator( salt, this.getPackageName(), Settings.Secure.getString(this.getContentResolver(),
                                Settings.Secure.ANDROID_ID)
                        )
                ),
                "YOUR_LICENSE_PUBLIC_KEY"
        );
        // Posting runs the call on this thread's looper after the current callback has returned.
        handler2.post(() -> licenseChecker.a(licenseCallback));

    }

    @Override
    final void showBuyDialog( final String sku) {
        // Once the try count is zero or below, the dialog is skipped and the shop opens directly
        // for the SKU.
        if ( settings.getTryCount() <= 0 ) {
            launchShop( sku );
        }
        else {
            super.showBuyDialog( sku );
            // When the base class builds no dialog, no try button is wired.
            if ( dialog == null  ) return;
            // Using a try costs one: with 3 left, 2 is written back, and the SKU is kept in
            // pendingSku for the reward flow.
            emptyClickListener = v -> {
                dialog.dismiss();
                pendingSku = sku;
                settings.editor.putInt( "try_count_internal", settings.getTryCount() - 1 ).commit() ;
                showRewardDialog();
            };

            final Button btRet = (Button) dialog.findViewById(R.id.b_try);
            // Shows the tries left before the click, e.g. the label followed by "(3)".
            btRet.setText( btRet.getText( ) + "  (" + settings.getTryCount() + ")" );
            btRet.setOnClickListener( emptyClickListener );
        }
    }

    @Override
    final void onConnectivityChange() {
        super .onConnectivityChange();
        closeApp();
    }

    @Override
    protected final void startSoundService() {

        // The fab is unchecked so it does not show sound as running, and NO_HISTORY keeps the
        // license screen out of the back stack.
        if( !settings.isLicensed() ) {
            fab.setChecked(false);
            fab.refreshDrawableState();
            final Intent intent = new Intent(this, ActivityInfo.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("ActivityInfoFragment", R.string.tag_fragment_license);
            startActivity(intent);
        } else super.startSoundService();

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DebugLog.isEnabled()) {
            closeApp();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (licenseChecker != null)
            licenseChecker.a( );
    }

    private final class LicenseCallback implements LicenseCheckerCallback {

        @Override
        public final void a() {
            // Tracked and stored only when the flag changes, so repeated results send no duplicate
            // events.
            if ( !settings.isLicensed()  ) {
                Analytics.trackEvent(getString(R.string.ga_category_system),
                        getString(R.string.ga_action_licensing), "License Accepted");
                settings.setLicensed( true );
            }
        }

        @Override
        public final void b( int applicationErrorCode ) {
            if ( !settings.isLicensed()  ) {
                Analytics.trackEvent(getString(R.string.ga_category_system),
                        getString(R.string.ga_action_licensing), "applicationError = " + applicationErrorCode);
                // Any error code also marks the app as licensed.
                settings.setLicensed( true );
            }
        }
        @Override
        public final void a( int policyReason ) {
            // Only NOT_LICENSED clears the flag; every other reason goes through b, which sets it.
            if ( policyReason == Policy.NOT_LICENSED ){
                if ( settings.isLicensed() ) {
                    Analytics.trackEvent(getString(R.string.ga_category_system),
                            getString(R.string.ga_action_licensing), "NOT LICENSED");
                    settings.setLicensed( false );
                }
            }
            else b(  policyReason  );
        }



       private LicenseCallback(){
        }

    }

}
