package view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.StoreStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import today.app.musicstrobe.App;
import today.app.musicstrobe.AppSettings;
import today.app.musicstrobe.InAppBilling;
import today.app.musicstrobe.ProductStore;

/**
 * The host: Robolectric runs the app in App, with the store stand-in registered for the billing
 * intent. The app's static state is reset for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StrobeTestBase {

    protected App app;
    protected AppSettings settings;
    protected StoreStandIn store;

    @Before
    public void setUpHost() {
        InAppBilling.dispose();
        InAppBilling.isSetUp = false;
        ProductStore.clear();
        app = (App) RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(app);
        store = new StoreStandIn(app);
        Intent intent = new Intent(StoreStandIn.ACTION).setPackage(StoreStandIn.ACTION);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = StoreStandIn.ACTION;
        info.serviceInfo.name = StoreStandIn.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(StoreStandIn.ACTION, StoreStandIn.class.getName()), store);
    }

    /**
     * Starts the launcher activity as the system does and runs what its start posted.
     */
    protected ActivityController<ActivityStrobeExtended> start(Intent intent) {
        ActivityController<ActivityStrobeExtended> controller =
                Robolectric.buildActivity(ActivityStrobeExtended.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    protected ActivityController<ActivityStrobeExtended> start() {
        return start(new Intent(app, ActivityStrobeExtended.class));
    }
}
