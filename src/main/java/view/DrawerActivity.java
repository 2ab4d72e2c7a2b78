/*
 * Base activity for the screens with the navigation drawer. onCreate sets up the layout, crash
 * reporting and settings. onPostCreate sets up the toolbar, the drawer toggle and billing, and
 * onResume sets up the navigation listener and a network receiver. Drawer items and purchases open
 * ActivityStrobeExtended, or ActivityInfo with a fragment tag extra, and purchase calls go to the
 * shared StrobeStore. initBilling runs again on connectivity changes, on missing product data and
 * on failed purchases, and it rebuilds the store whenever the store or its helper is missing or
 * disposed.
 */
package view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import billing.ActivityResultHandler;
import io.fabric.sdk.android.Fabric;
import today.app.a.music.strobe.pro.R;
import today.app.musicstrobe.Analytics;
import today.app.musicstrobe.AppSettings;
import today.app.musicstrobe.DebugLog;
import today.app.musicstrobe.InAppBilling;
import today.app.musicstrobe.ProductStore;
import today.app.musicstrobe.StrobeStore;

public abstract class DrawerActivity extends  AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ShopFragment.PurchaseListener {

    private static final String logTag = DrawerActivity.class.getSimpleName() + ": ";

    protected AppSettings settings;
    protected NavigationView navigationView;
    private NetworkReceiver receiver;
    protected StrobeStore billing;

    static {
        // Runs once when the class loads, before any subclass inflates layouts, so vector
        // drawables can be loaded from resources.
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    static void noOp() {
    }

    protected final void launchShop( final String sku ) {
        // An empty product list means billing has not loaded yet: the toast tells the user,
        // initBilling retries, and the user has to tap again.
        if ( ProductStore.getProducts().size() == 0 ) {
            showToast( R.string.toast_data_not_available );
            initBilling( );
        } else {
            // The SKU travels as the "Shop_item_sku" extra, which ActivityInfo passes on to the
            // shop fragment.
            final Intent intent = new Intent(this, ActivityInfo.class);
            intent.putExtra("ActivityInfoFragment", R.string.tag_fragment_shop);
            intent.putExtra("Shop_item_sku", sku );
            startActivity(intent);
        }
    }

    @Override
    public final void onPurchase( final ProductStore.PurchaseEvent event ) {

        try {
            // SKUs not listed here are ignored.
            switch (event.sku) {
                case "remove_ads":
                    billing.buyRemoveAds();
                    break;

                case "stars":
                    billing.buyStars();
                    break;
                case "sports":
                    billing.buySports();
                    break;
                case "pumpkin":
                    billing.buyPumpkin();
                    break;
                case "hearts":
                    billing.buyHearts();
                    break;

                case "internal":
                    billing.buyReward();
                    break;

                case "buy_all":
                    billing.buyAll();
                    break;
            }
        }
        catch (NullPointerException e) {
            initBilling( );
            Crashlytics.logException(e);
        }

    }

    @Override
    public final boolean onNavigationItemSelected( final MenuItem item ) {
        final DrawerLayout drawer = findViewById( R.id.drawer_layout );
        // The drawer is closed first so it is not left open when the user comes back.
        drawer.closeDrawers();

        Intent intent = null;

        switch (item.getItemId()) {

            case R.id.nav_help: {
                intent = new Intent(this, ActivityStrobeExtended.class);
                intent.putExtra("extra_show_help", true);
            }
            break;

            case R.id.nav_remove_ads: {
                // launchShop starts its own activity and leaves intent null, so nothing more is
                // started below.
                launchShop("remove_ads");
            }
            break;

            case R.id.nav_music_strobe: {
                intent = new Intent(this, ActivityStrobeExtended.class);
            }
            break;

            case R.id.nav_info: {
                intent = new Intent(this, ActivityInfo.class);
                intent.putExtra("ActivityInfoFragment", R.string.tag_fragment_info);
            }
            break;

            case R.id.nav_share: {
                intent = new Intent(this, ActivityInfo.class);
                intent.putExtra("ActivityInfoFragment", R.string.tag_fragment_share);
            }
            break;

            case R.id.nav_rate: {
                intent = new Intent(this, ActivityInfo.class);
                intent.putExtra("ActivityInfoFragment", R.string.tag_fragment_rate);
            }
            break;

            case R.id.nav_feedback: {
                intent = new Intent(this, ActivityInfo.class);
                intent.putExtra("ActivityInfoFragment", R.string.tag_fragment_feedback);
            }
            break;

        }
        if (intent != null) {
            // NO_HISTORY keeps each drawer destination out of the back stack once the user leaves
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
        // Returning true marks the item as selected in the NavigationView.
        return true;
    }

    public final void showToast(final int msgID) {
        final Toast toast = Toast.makeText(DrawerActivity.this, msgID, Toast.LENGTH_LONG);
        toast.show();
    }

    final void initBilling( ) {
        // A store is built only when none exists, its helper is missing or the helper is disposed;
        // otherwise the existing one is reused.
        if (billing == null || billing.billingHelper == null || billing.billingHelper.disposed ) {

            final StrobeStore.StrobeCallback callback = new StrobeStore.StrobeCallback() {

                @Override
                public final void onLoaded() {

                    // Once products have loaded, the navigation listener is attached again.
                    setupNavigation();
                }

                @Override
                public final void onPurchased( final String sku ) {
                    Analytics.trackEvent( getString( R.string.ga_category_iap ), sku, getString( R.string.ga_label_success ) );
                    // Product data is refreshed so the purchase is reflected, then the strobe
                    // screen is opened.
                    ProductStore.refresh();

                    Intent intent = new Intent(DrawerActivity.this, ActivityStrobeExtended.class);
                    startActivity(intent);
                }

                @Override
                public final void onPurchaseFailed( final String sku, final String error ) {
                    Analytics.trackEvent( getString( R.string.ga_category_iap ), sku, getString( R.string.ga_label_error ) + ": " + error );
                }

                @Override
                public final Activity getActivity() {
                    return DrawerActivity.this;
                }

            };

            StrobeStore.init(callback);
            billing = StrobeStore.getInstance( );
        }
    }


    protected void setupNavigation( ) {

        navigationView = findViewById( R.id.nav_view );

        if ( navigationView == null ) return;

        navigationView.setNavigationItemSelectedListener( this );
    }


    void onConnectivityChange() {
        Analytics.trackConnectivity();
        initBilling( );
    }

    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        // The billing helper gets the result first; the normal handling runs only if the helper is
        // absent, disposed or does not claim the request.
        final ActivityResultHandler ah = billing.billingHelper;

        if ( ah == null || ah.disposed || !ah.handleResult( requestCode, resultCode, data ) ) {
            super .onActivityResult( requestCode, resultCode, data );
        }
    }

    /*
    SYSTEM OVERRIDE

     */


    @Override
    public void onBackPressed( ) {
        final DrawerLayout dl = findViewById( R.id.drawer_layout );
        // Layouts without a drawer go straight to the default back behaviour.
        if ( dl != null ) {
            if ( dl.isDrawerOpen(GravityCompat.START) ) {
                dl.closeDrawers();
                return;
            }
        }
        super .onBackPressed();
    }

    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super .onCreate( savedInstanceState );
        // Crash reporting starts before the layout is set, so failures during inflation are
        // reported too.
        Fabric.with( this, new Crashlytics() );
        setContentView( R.layout.activity_main );
        settings = AppSettings.get( this );
    }

    @Override
    public void onDestroy( ) {
        // Billing is released on every destroy; the next initBilling call rebuilds it if the
        // helper ends up disposed.
        InAppBilling.dispose();
        super .onDestroy();
    }

    @Override
    protected void onPause( ) {
        // Pairs with the registration in onResume; a new receiver is made on each resume, so the
        // field always holds the registered one.
        unregisterReceiver( receiver );
        super .onPause( );
    }

    @Override
    public void onPostCreate( final Bundle savedInstanceState ) {
        super .onPostCreate( savedInstanceState );

        final Toolbar toolbar = findViewById( R.id.toolbarTop );

        if ( toolbar != null ) {

            // An action bar that a subclass has already set is kept.
            if ( getSupportActionBar() == null ) {
                setSupportActionBar( toolbar );
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );

            final DrawerLayout drawer = findViewById( R.id.drawer_layout );

            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle( this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close ) {

                @Override
                public final void onDrawerOpened( final View drawerView ) {
                    if ( !settings.isPurchased()
                            && !settings.prefs.getBoolean( "is_ads_free", false )
                            && !settings.prefs.getBoolean( "is_ads_removed", false ) ) {
                        noOp();
                    }
                    // super is still called so the toggle updates its indicator when the drawer
                    // opens.
                    super .onDrawerOpened(  drawerView );
                }

            };


            // sync the drawer indicator with the current drawer state
            toggle.syncState();

            // syncState only matches the current state; adding the listener lets the indicator
            // follow later drawer moves.
            drawer.addDrawerListener( toggle );

        }


        // Billing starts whether or not the layout has a toolbar.
        initBilling( );
    }

    @Override
    protected void onResume( ) {
        DebugLog.printState();
        super .onResume( );

        // Runs on each resume so the listener is in place even before billing has loaded.
        setupNavigation();

        receiver = new NetworkReceiver();
        // The action string comes from a resource, so only broadcasts sent with that custom action
        // reach the receiver.
        registerReceiver( receiver, new IntentFilter( getString( R.string.INTENT_INTERNET ) ) );
    }

    public final class NetworkReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive( Context context, Intent intent ) {
            // Broadcasts are acted on only while DebugLog.isEnabled() is true; otherwise they are
            // received and dropped.
            if ( DebugLog.isEnabled() ) {
                onConnectivityChange();
            }
        }

    }

}
