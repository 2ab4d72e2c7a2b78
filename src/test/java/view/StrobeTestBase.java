/*
 * Sets up every view test. Robolectric runs the app in its App class with a Visualizer shadow that
 * reports capture limits. Before each test, static billing state is reset and StoreStandIn is
 * registered both to resolve and to bind for its action, so the app's billing setup reaches it.
 * The start helpers build the launcher activity and drain the main looper; startLicensed and
 * startRunning add a prior launch, granted permissions, a licence and a started run. The clock
 * moves only through runFor, which tests call after any action that posts work.
 */
package view;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.audiofx.Visualizer;
import android.os.Looper;

import com.android.vending.billing.StoreStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import today.app.a.music.strobe.pro.R;

import today.app.musicstrobe.App;
import today.app.musicstrobe.AppSettings;
import today.app.musicstrobe.InAppBilling;
import today.app.musicstrobe.ProductStore;

/**
 * The host: Robolectric runs the app in App, with the store stand-in registered for the billing
 * intent. The app's static state is reset for each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StrobeTestBase.DeviceVisualizer.class, instrumentedPackages = "today.app.musicstrobe")
public abstract class StrobeTestBase {

    /**
     * Robolectric's Visualizer gives no capture size range or rate; this device's does.
     */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Minimum and maximum capture size, in that order, as Visualizer.getCaptureSizeRange
            // returns them.
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            // Visualizer capture rates are in milliHertz, so this is 20 Hz.
            return 20000;
        }
    }

    protected App app;
    protected AppSettings settings;
    protected StoreStandIn store;

    @Before
    public void setUpHost() {
        // Static billing and product state lives on across tests in the same JVM, so it is cleared
        // before the app and settings are fetched; isSetUp is also cleared directly.
        InAppBilling.dispose();
        InAppBilling.isSetUp = false;
        ProductStore.clear();
        app = (App) RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(app);
        // A new store is made for each test, so products marked with markBought never carry over.
        store = new StoreStandIn(app);
        // setPackage takes the action string as the package, the same as in the ResolveInfo and
        // ComponentName below. The two registrations let the intent resolve to a service and make
        // bindService hand back this store as the binder.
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

    /**
     * A later launch (no help) of a licensed app that holds its permissions.
     */
    protected ActivityStrobeExtended startLicensed() {
        settings.editor.putLong("lounch_number", 1).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                app.getString(R.string.PERMISSION_MUSICSTROBE));
        ActivityStrobeExtended activity = start().get();
        settings.setLicensed(true);
        return activity;
    }

    /**
     * A licensed app whose start button has started a run.
     */
    protected ActivityStrobeExtended startRunning() throws Exception {
        ActivityStrobeExtended activity = startLicensed();
        activity.fab.performClick();
        runStartedService();
        return activity;
    }

    /**
     * Creates and starts the service that the app last started, as the system would.
     */
    protected Service runStartedService() throws Exception {
        Intent intent = nextStartedService();
        // The class name in the intent's component is loaded and checked to be a Service before it
        // is built.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // startCommand(0, 1) passes no flags and start id 1, as for a first start; runFor(0) then
        // lets the service's first posted work run.
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        runFor(0);
        return service;
    }

    /**
     * The next service that the app started itself (the store's binding is left out).
     */
    protected Intent nextStartedService() {
        Intent intent;
        do {
            // Intents with no component are skipped. getNextStartedService uses up each intent it
            // returns, so a skipped one is gone for later calls. The loop ends on an intent with a
            // component, or on null when none are left.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /**
     * Advances the clock in 10 ms steps and runs every looper, the services' threads included.
     */
    protected void runFor(long ms) {
        // The bound is inclusive. runFor(0) runs one step and moves the clock 10 ms; runFor(30)
        // runs t = 0, 10, 20, 30 and moves it 40 ms.
        for (long t = 0; t <= ms; t += 10) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose thread has ended, as after a service stops, are skipped.
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // The other loopers only run what is already due; idleFor on the main looper is what
            // moves the clock forward.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }

    protected int countBroadcasts(int action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The action is compared with the resource's string, so callers pass a resource id,
            // not the text.
            count += app.getString(action).equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    protected static int screenColor(StrobeActivity activity) {
        View screen = activity.getFragmentManager().findFragmentById(R.id.screen_strobe_container).getView();
        // Works only while the screen fragment's background is a plain ColorDrawable; any other
        // drawable throws ClassCastException.
        return ((ColorDrawable) screen.getBackground()).getColor();
    }
}
