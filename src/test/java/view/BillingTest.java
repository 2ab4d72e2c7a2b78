/*
 * Robolectric tests of the billing flow, driven through the real UI. They open the shop from the
 * drawer, click buy buttons found by position, feed purchase results back through
 * onActivityResult, and check AppSettings, ProductStore and the activities started. The fields
 * store, settings and app and the start and run helpers come from StrobeTestBase. The try test
 * also reaches into a java.util.Timer thread by reflection, because its revert task runs outside
 * the main looper that idleFor advances.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.TimerTask;

import today.app.a.music.strobe.pro.R;
import today.app.musicstrobe.ProductStore;
import today.app.musicstrobe.ServiceInternalMonitorExtended;

/**
 * The store: products, shop, purchases through their listeners, restore, and try before buying.
 */
public class BillingTest extends StrobeTestBase {

    private ActivityInfo openShop(StrobeActivity activity) {
        // The drawer item only starts ActivityInfo through an intent, so the test builds that
        // activity itself from the recorded intent.
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_remove_ads));
        ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Runs pending main-looper work, so the shop fragment's view exists before callers look
        // into it.
        shadowOf(Looper.getMainLooper()).idle();
        return info;
    }

    private static Button buyButton(ActivityInfo shop, int row) {
        // The fragment's view is the ScrollView; child 0 is the product list, then comes the row,
        // and the button is the row's last child.
        ViewGroup list = (ViewGroup) ((ViewGroup) shop.getSupportFragmentManager().findFragmentById(R.id.info_container).getView()).getChildAt(0);
        ViewGroup item = (ViewGroup) list.getChildAt(row);
        return (Button) item.getChildAt(item.getChildCount() - 1);
    }

    /**
     * The row index equals the product index, because ShopFragment adds rows in getProducts()
     * order; an unknown sku fails with the sku as the message.
     */
    private static int row(String sku) {
        for (int i = 0; i < ProductStore.getProducts().size(); i++) {
            if (ProductStore.getProducts().get(i).sku.equals(sku)) {
                return i;
            }
        }
        throw new AssertionError(sku);
    }

    @Test
    public void productsLoadAtStartAndTheShopListsThem() {
        StrobeActivity activity = startLicensed();
        // Seven products are expected both in the store and as rows in the shop.
        assertEquals(7, ProductStore.getProducts().size());
        ActivityInfo shop = openShop(activity);
        assertTrue(shop.getSupportFragmentManager().findFragmentById(R.id.info_container) instanceof ShopFragment);
        ViewGroup list = (ViewGroup) ((ViewGroup) shop.getSupportFragmentManager().findFragmentById(R.id.info_container).getView()).getChildAt(0);
        assertEquals(7, list.getChildCount());
    }

    @Test
    public void paidBuyUnlocksAndSwitchesToTheMode() {
        ActivityInfo shop = openShop(startLicensed());
        // Marked before the click so the purchase that follows succeeds.
        store.markBought("stars");
        buyButton(shop, row("stars")).performClick();
        // The buy click started an activity; its intent is handed back as the result, with request
        // code 10001.
        Intent result = shadowOf(shop).getNextStartedActivity();
        shop.onActivityResult(10001, Activity.RESULT_OK, result);
        runFor(0);
        // A paid mode purchase unlocks the item, sets screen mode 2 and level 5, and opens
        // ActivityStrobeExtended.
        assertTrue(settings.hasStars());
        assertEquals(2, settings.getScreenMode());
        assertEquals(5, settings.getStrobeLevel());
        assertEquals(ActivityStrobeExtended.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpaidBuyIsReportedAndUnlocksNothing() {
        ActivityInfo shop = openShop(startLicensed());
        // Cleared so that the first Analytics entry is the one from this purchase.
        ShadowLog.clear();
        // hearts was never marked bought, so this purchase fails.
        buyButton(shop, row("hearts")).performClick();
        runFor(0);
        assertFalse(settings.hasHearts());
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("hearts / " + app.getString(R.string.ga_label_error)));
    }

    @Test
    public void ownedItemsAreRestoredAtStart() {
        // Marked before start so the restore at launch finds it.
        store.markBought("pumpkin");
        startLicensed();
        assertTrue(settings.hasPumpkin());
        assertFalse(settings.hasSports());
        assertTrue(ProductStore.getProducts().get(row("pumpkin")).purchased);
    }

    @Test
    public void aTryRunsTheMusicModeForFiveMinutesThenTheShopOpens() throws Exception {
        ActivityStrobeExtended activity = startRunning();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sound_mode));
        // The popup is a private field, so its content view is read by reflection.
        View submenu = ((PopupWindow) ReflectionHelpers.getField(activity, "contentPopup")).getContentView();
        submenu.findViewById(R.id.bSoundModeInternal).performClick();
        // Taps the try button, then confirms the alert dialog that follows, which starts the
        // trial.
        activity.dialog.findViewById(R.id.b_try).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(0);
        assertEquals(1, settings.getSoundMode());
        assertTrue(settings.hasInternal());
        assertTrue(runStartedService() instanceof ServiceInternalMonitorExtended);
        // After this one trial, the stored try count reads 2.
        assertEquals(2, settings.getTryCount());

        // Advancing the looper alone does not revert the trial, because the revert sits on a Timer
        // thread; the test runs that task by hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        revertTimer().run();
        runFor(0);
        assertEquals(0, settings.getSoundMode());
        assertFalse(settings.hasInternal());

        // The try count is set to none left before showBuyDialog, which must then start the shop
        // with the sku in Shop_item_sku.
        settings.editor.putInt("try_count_internal", 0).commit();
        activity.showBuyDialog("internal");
        assertEquals("internal", shadowOf(activity).getNextStartedActivity().getStringExtra("Shop_item_sku"));
    }

    /**
     * The reward's revert task, waiting on its java.util.Timer for 301 s of real time.
     */
    private static TimerTask revertTimer() {
        // Scans every live thread for a Timer thread and reads its private task queue by
        // reflection.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("java.util.TimerThread") && thread.isAlive()) {
                TimerTask[] tasks = ReflectionHelpers.getField(ReflectionHelpers.getField(thread, "queue"), "queue");
                for (TimerTask task : tasks) {
                    // Queue slots can be null, and instanceof skips them; the first HelpTimerTask
                    // found is returned.
                    if (task instanceof StrobeActivity.HelpTimerTask) {
                        return task;
                    }
                }
            }
        }
        throw new AssertionError("no revert scheduled");
    }
}
