/*
 * Runs the main strobe screen, where a checkable floating button starts or stops a sound-driven
 * strobe and action-bar items choose the screen mode, sound mode, LED torch and colour. Starting
 * goes through startSoundService: it checks microphone and camera permission, sets the running
 * flag in the shared settings, starts one of three services by sound mode, and then starts the
 * screen strobe and the LED. During a screen strobe, a registered receiver turns each strobe
 * broadcast into one flash or animation in ScreenFragment. The settings object holds the state
 * that every method reads (running, screen mode, sound mode, LED, help showing), and the activity
 * keeps its own popups, window parameters and a permission-pause flag. onPause tears down the
 * screen strobe and the receivers and onResume rebuilds them, while the first launch adds a
 * warning dialog and a timed help pager.
 */
package view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import today.app.a.music.strobe.pro.R;
import today.app.musicstrobe.App;
import today.app.musicstrobe.AppSettings;
import today.app.musicstrobe.DebugLog;
import today.app.musicstrobe.ProductStore;
import today.app.musicstrobe.ServiceFastStrobeExtended;
import today.app.musicstrobe.ServiceInternalMonitorExtended;
import today.app.musicstrobe.ServiceNoiseMonitorExtended;

/**
 * Base activity with main controls
 */
public abstract class StrobeActivity extends BaseActivity
        implements ColorFragment.ColorChangeListener {

    private static final String TAG = StrobeActivity.class.getSimpleName() + ": ";
    protected CheckableFloatingActionButton fab;
    protected Dialog dialog;
    /**
     * Captured when the activity object is built; most transactions here use it, while showHelp
     * and onPostCreate call getFragmentManager() again.
     */
    protected FragmentManager fragmentManager = getFragmentManager();
    @SuppressWarnings("EmptyMethod")
    View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    /**
     * Notified by setHelpShowing only when the help flag actually changes; it may be null, and
     * then nothing is notified.
     */
    StateListener listener;
    App app;
    /**
     * Created anew in each showHelp call to hold the page-turn and close steps; hideHelp clears
     * every callback on it.
     */
    Handler helpHandler;
    /**
     * Read by showRewardDialog for the message and the reward, and set to null there once the
     * reward is applied.
     */
    protected String pendingSku;
    private ScreenFragment screenFragment;
    private BarsFragment barsFragment;
    private ColorFragment colorFragment;
    private MenuItem screenModeItem;
    private MenuItem soundModeItem;
    private MenuItem colorItem;
    private MenuItem ledMenuItem;
    /**
     * Registered in startStrobe with a broadcast permission and unregistered in stopScreenStrobe.
     */
    private StrobeIntentReceiver strobeReceiver = new StrobeIntentReceiver();
    /**
     * These four receivers live from onResume to onPause, so failure and silence notices reach the
     * activity only while it is in the foreground.
     */
    private LedFailReceiver ledFailReceiver = new LedFailReceiver();
    private MicFailReceiver micFailReceiver = new MicFailReceiver();
    private MusicSilenceReceiver musicSilenceReceiver = new MusicSilenceReceiver();
    private NoiseSilenceReceiver noiseSilenceReceiver = new NoiseSilenceReceiver();
    /**
     * Main-thread handler that only carries hideRunnable for the auto-hide of the controls.
     */
    private Handler handler = new Handler();
    /**
     * Hides the fab and any submenu only while a run is active with a screen mode above 0; with
     * the screen off, or when stopped, the controls stay visible.
     */
    @SuppressWarnings("Convert2Lambda")
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (settings.isRunning() && settings.getScreenMode() > 0) {
                fab.hide();
                dismissPopups();
            }
        }
    };
    /**
     * Both popups are created together in showSubmenu, and a non-null contentPopup means a submenu
     * is open, which dispatchTouchEvent and onBackPressed test.
     */
    private PopupWindow contentPopup;
    private PopupWindow tailPopup;
    /**
     * Taken from the window in onCreate; flags and brightness are changed on this object and then
     * pushed back with setAttributes.
     */
    private WindowManager.LayoutParams windowParams;
    /**
     * Set just before a permission dialog is shown and cleared in onRequestPermissionsResult, or
     * when the dialog is cancelled.
     * While true, showHelp and hideHelp do nothing, onPause keeps the sound service, and onResume
     * retries startSoundService.
     */
    private boolean permissionPause = false;
    private boolean suppressed = false;
    private boolean soundModeChanging = false;
    /**
     * Added in onPostCreate while the help is shown, and removed again in showHelp and hideHelp.
     */
    private HelpFragment helpFragment;
    private ViewPager helpPager;
    private HelpPagerAdapter helpAdapter;

    /**
     * Shows a submenu as two non-focusable, outside-touchable popups anchored to a menu item: the
     * inflated layout and a separate tail image. Both get transparent backgrounds and no
     * animations, and dismissing the content also dismisses the tail.
     */
    private void showSubmenu(int viewId, @LayoutRes final int menuResourceId) {
        DebugLog.trace();
        Resources resources = getResources();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so measure below has to compute its size before any offset can
        // be worked out.
        @SuppressWarnings("ConstantConditions")
        View contentView = layoutInflater.inflate(menuResourceId, null);
        ImageView tailView = new ImageView(this);
        tailView.setImageDrawable(resources.getDrawable(R.drawable.ic_submenu_tail));

        Display display = getWindowManager().getDefaultDisplay();
        //noinspection deprecation

        // needed for measure
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The tail's measured size feeds both its own centring offset and the vertical offset
        // shared by the two popups.
        tailView.measure(display.getWidth(), display.getHeight());

        tailPopup = new PopupWindow(tailView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        //noinspection SuspiciousNameCombination
        contentPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        contentPopup.setTouchable(true);
        tailPopup.setTouchable(true);
        contentPopup.setBackgroundDrawable(new ColorDrawable(resources.getColor(android.R.color.transparent)));
        contentPopup.setFocusable(false);
        contentPopup.setOutsideTouchable(true);
        tailPopup.setBackgroundDrawable(new ColorDrawable(resources.getColor(android.R.color.transparent)));
        tailPopup.setFocusable(false);
        tailPopup.setOutsideTouchable(true);

        // use contentView click catcher for outside touches
        contentPopup.getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopups();
            }
        });

        // dismiss both popups together
        contentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (tailPopup != null) {
                    tailPopup.dismiss();
                    tailPopup = null;
                }
            }
        });

        final View anchor = findViewById(viewId);

        // first center the menu under the icon, then move it to the side if it doesn't fit on screen
        int popupDxContent = -(contentView.getMeasuredWidth() - anchor.getWidth()) / 2;
        // Same centring for the tail; for example, a tail 40 wide under an anchor 100 wide gets
        // -(40 - 100) / 2 = 30.
        int popupDxTail = -(tailView.getMeasuredWidth() - anchor.getWidth()) / 2;
        // Half the tail height: the content is shown with -popupDy and the tail with popupDy. With
        // a tail 40 high, popupDy is -20, so the content drops 20 below the anchor and the tail
        // rises 20, overlapping it.
        int popupDy = -tailView.getMeasuredHeight() / 2;

        // now select in which side to show dropdown menu
        int[] xy = new int[2];
        anchor.getLocationInWindow(xy);
        // popupDxContent is the content's x offset. For example: display 1080, anchor at x 1000,
        // anchor width 100 and content width 300 give a centred offset of -100. dropdownRightSide
        // is 1080 - 1000 + 100 = 180, so sideDelta is 120 and the offset becomes -220. The right
        // edge then lands at 1000 - 220 + 300 = 1080.
        int dropdownRightSide = display.getWidth() - xy[0] - popupDxContent; // x
        int sideDelta = (contentView.getMeasuredWidth() - dropdownRightSide);
        // Only overflow past the right edge is corrected; when the centred content fits, sideDelta
        // is zero or negative and the offset stays as it is.
        if (sideDelta > 0) {
            popupDxContent -= sideDelta;
        }

        // Animation style 0 turns the window animations off, so the two parts appear and vanish
        // together instead of sliding separately.
        tailPopup.setAnimationStyle(0);
        contentPopup.setAnimationStyle(0);

        contentPopup.showAsDropDown(anchor, popupDxContent, -popupDy);
        tailPopup.showAsDropDown(anchor, popupDxTail, popupDy);

        // A button missing from the inflated layout comes back as null and setIconLocked ignores
        // it, so the screen and sound submenus can both run through these five calls. The lock
        // layer shows when the item is not owned.
        setIconLocked(contentView.findViewById(R.id.bStars), !settings.hasStars());
        setIconLocked(contentView.findViewById(R.id.bHearts), !settings.hasHearts());
        setIconLocked(contentView.findViewById(R.id.bSports), !settings.hasSports());
        setIconLocked(contentView.findViewById(R.id.bPumpkin), !settings.hasPumpkin());
        setIconLocked(contentView.findViewById(R.id.bSoundModeInternal), !settings.hasInternal());
    }

    /**
     * Expects the image's drawable to be a LayerDrawable with a layer_lock layer. mutate() gives
     * this view its own copy of the layer's state, so the alpha change does not spread to other
     * users of the same drawable; 255 shows the lock and 0 hides it.
     */
    private static void setIconLocked(ImageView imageView, boolean locked) {
        if (imageView == null) {
            return;
        }
        LayerDrawable layerDrawable = (LayerDrawable) imageView.getDrawable();
        Drawable lockDrawable = layerDrawable.findDrawableByLayerId(R.id.layer_lock).mutate();
        lockDrawable.setAlpha(locked ? 255 : 0);
    }

    /**
     * From KitKat on, fullscreen lets the layout run under the system bars and pads the bars
     * container by the status and navigation bar heights; leaving fullscreen resets both paddings
     * to 0. On every version, FLAG_FULLSCREEN is set or cleared and the parameters are applied.
     */
    private void setFullscreen(boolean fullscreen) {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int bottomPaddingPx = 0;
            int topPaddingPx = 0;
            if (fullscreen) {
                windowParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                bottomPaddingPx = DebugLog.getNavigationBarHeight();
                topPaddingPx = DebugLog.getStatusBarHeight();
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }

            // bottom - navigationBar height; top - statusBar height
            findViewById(R.id.container_strobe_bars).setPadding(0, topPaddingPx, 0, bottomPaddingPx);

            // Set margin for fab button - move up to navigation bar
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            // Bottom margin is fab_margin plus the navigation bar height in fullscreen and
            // fab_margin alone otherwise, keeping the button above the bar that the layout now
            // extends under.
            layoutParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.fab_margin) + bottomPaddingPx);
            fab.setLayoutParams(layoutParams);
        }
        if (fullscreen) {
            windowParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        window.setAttributes(windowParams);
    }

    /**
     * Stores the new screen mode; while running, startStrobe reapplies the keep-on and brightness
     * settings and restarts the auto-hide. The receiver then picks up the new mode from the screen
     * fragment.
     */
    private void setMode(int mode) {
        settings.setScreenMode(mode);

        if (settings.isRunning()) {
            startStrobe();
        }
    }

    /**
     * Writes the flag and tells the listener only on a real change, so repeated calls with the
     * same value have no effect.
     */
    private void setHelpShowing(boolean showing) {
        DebugLog.trace();
        if (settings.isHelpShowing() != showing) {
            settings.setHelpShowing(showing);
            if (listener != null) {
                listener.onHelpShowingChanged(showing);
            }
        }
    }

    /**
     * Does nothing when the mode is unchanged. While running, it stops the current service and
     * calls startSoundService, which checks permissions again for the new mode before starting the
     * matching service.
     */
    private void setSoundMode(int mode) {
        soundModeChanging = false;
        if (settings.getSoundMode() != mode) {
            settings.setSoundMode(mode);
            if (settings.isRunning()) {
                app.stopSoundService();
                startSoundService();
            }
        }
    }

    /**
     * Sets permissionPause before the rationale dialog, so that help changes are held and onPause
     * and onResume treat the pause as part of the request. The positive button asks the system
     * with request code 123, which onRequestPermissionsResult handles; an unknown key gives an
     * empty message and an empty permission list.
     */
    private void requestPermission(final String permission) {
        permissionPause = true;
        String text = "";
        final String[] permissions;
        switch (permission) {
            case Manifest.permission.RECORD_AUDIO:
                text = getString(R.string.need_permission_record_audio);
                permissions = new String[]{ permission };
                break;
            case Manifest.permission.CAMERA:
                text = getString(R.string.need_permission_camera);
                permissions = new String[]{ permission };
                break;
            // Combined key used by startSoundService; the microphone comes first in the array, and
            // the result handler reads only permissions[0].
            case "permissions_audio_and_camera":
                text = getString(R.string.need_permissions_audio_and_camera);
                permissions = new String[]{ Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA };
                break;
            default:
                permissions = new String[0];
                break;
        }

        //noinspection deprecation,ConstantConditions
        new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(R.string.permission_needed)
                .setMessage(text)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionPause = false;
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the microphone-only request clears the running flag before the
                        // system dialog; a grant later restarts the run through startSoundService.
                        if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                            settings.setRunning(false);
                        }
                        requestPermissions(permissions, 123);
                    }
                })
                .create().show();
    }

    /**
     * Shows the fab at once, then replaces any pending hide with one after delay ms. A delay of 0
     * hides as soon as the handler runs, but only when hideRunnable's run and screen-mode test
     * passes.
     */
    private void scheduleAutoHide(int delay) {
        //noinspection ConstantConditions
        fab.show();

        handler.removeCallbacks(hideRunnable);
        try {
            handler.postDelayed(hideRunnable, delay);
        } catch (Exception e) {
            // A failure to post is logged to Crashlytics rather than thrown, so the fab simply
            // stays visible.
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /**
     * Broadcasts the close intent, stops the sound service and the LED, then the screen strobe;
     * used by the fab when it is unchecked, by the failure receivers and by the extra_stop extra.
     */
    private void closeApp() {
        sendBroadcast(new Intent(getString(R.string.INTENT_CLOSE_APP)));
        app.stopSoundService();
        app.stopLed();

        stopScreenStrobe();
    }

    /**
     * Puts fresh screen and bars fragments into their containers; called from onCreate and from
     * startStrobe when screenFragment is still null.
     */
    private void setupFragments() {
        screenFragment = ScreenFragment.newInstance();
        barsFragment = BarsFragment.newInstance();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.screen_strobe_container, screenFragment);
        transaction.replace(R.id.container_strobe_bars, barsFragment);
        transaction.commit();
    }

    /**
     * The no-permission branch is taken only from Android M on. It turns the LED setting off, and
     * with screen mode 0 the fab click stops the run, since nothing would be left to flash.
     */
    private void startCameraStrobe() {
        // When this branch is skipped (permission held, or a version below M), the LED starts
        // directly.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settings.setLedEnabled(false);
            if (ledMenuItem != null) {
                ledMenuItem.setChecked(false);
                DebugLog.updateMenuIcon(ledMenuItem);
            }

            if (settings.getScreenMode() == 0) {
                fab.performClick();
                fab.refreshDrawableState();
            }
            requestPermission(Manifest.permission.CAMERA);
        } else {
            app.startLed();
        }
    }

    /**
     * Registers the strobe receiver, keeps the screen on at full brightness, paints the screen
     * fragment black and restarts the 2 s auto-hide unless help is shown.
     */
    private void startStrobe() {
        // The broadcast permission argument limits delivery to senders that hold
        // PERMISSION_MUSICSTROBE.
        registerReceiver(strobeReceiver,
                new IntentFilter(getString(R.string.INTENT_STROBE)),
                getString(R.string.PERMISSION_MUSICSTROBE), null);
        windowParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        windowParams.screenBrightness = 1f;
        getWindow().setAttributes(windowParams);
        if (screenFragment == null) {
            setupFragments();
        }
        screenFragment.setBackgroundColor(Color.BLACK);
        if (!settings.isHelpShowing()) {
            scheduleAutoHide(2000);
        }
    }

    /**
     * Undoes startStrobe: drops the receiver, makes the screen fragment transparent, hands
     * brightness back to the user setting (-1) and clears keep-on and turn-on flags. An active
     * help is ended too.
     */
    private void stopScreenStrobe() {
        // Unregistering a receiver that is not registered throws, which happens when no screen
        // strobe was started, so the exception is ignored.
        try {
            unregisterReceiver(strobeReceiver);
        } catch (Exception ignored) {
        }

        screenFragment.setBackgroundColor(Color.TRANSPARENT);

        windowParams.screenBrightness = -1f;
        getWindow().setAttributes(windowParams);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        if (settings.isHelpShowing()) {
            hideHelp();
        }
    }

    /**
     * The help pager shows page 0 with the bars hidden, moves to page 1 with the bars shown after
     * 5 s, and closes after 10 s. hideHelp cancels whatever is still pending.
     */
    private void showHelp() {
        if (permissionPause) {
            return;
        }
        if (!settings.isHelpShowing()) {
            return;
        }
        // Replaces the static help overlay added in onPostCreate with the pager; the pager uses
        // the support fragment manager while the other transactions use the framework one.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.remove(helpFragment);
        fragmentTransaction.commit();

        helpAdapter = new HelpPagerAdapter(getSupportFragmentManager());
        helpPager = findViewById(R.id.activity_strobe_helpviewpager);
        helpPager.setAdapter(helpAdapter);

        // Page 0 hides the bars fragment and page 1 shows it again, so the second help page can
        // point at the bars.
        ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(barsFragment);
                        fragmentTransaction.commit();
                        break;
                    case 1:
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.show(barsFragment);
                        fragmentTransaction.commit();
                        break;
                }
            }
        };
        helpPager.addOnPageChangeListener(pageListener);
        helpPager.setCurrentItem(0);

        // Both delays count from this call, so page 0 lasts 5000 ms, page 1 another 5000 ms, and
        // then hideHelp runs.
        helpHandler = new Handler();
        helpHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                helpPager.setCurrentItem(1);
            }
        }, 5000);
        helpHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideHelp();
            }
        }, 10000);
    }

    /**
     * Ends the help: clears the flag, cancels the pending pager steps, removes the overlay, shows
     * the bars, hides the pager and shows the action bar. It does nothing while a permission
     * request is pending.
     */
    private void hideHelp() {
        DebugLog.trace();
        if (permissionPause) {
            DebugLog.trace();
            return;
        }
        setHelpShowing(false);
        if (helpHandler != null) {
            helpHandler.removeCallbacksAndMessages(null);
        }
        // The help fragment can already be gone, or the fragments may not be set up; any error is
        // logged and the rest of the cleanup still runs.
        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(helpFragment);
            fragmentTransaction.show(barsFragment);
            fragmentTransaction.commit();
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }
        if (helpPager != null) {
            helpPager.setVisibility(View.GONE);
        }

        try {
            getSupportActionBar().show();
        } catch (NullPointerException e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }

        // With delay 0, a running screen strobe hides the fab right after the help closes.
        scheduleAutoHide(0);
    }

    /**
     * Maps a product name to a screen mode (stars 2, hearts 3, sports 4, pumpkin 5) or to internal
     * sound mode 1, and shows the colour item only for stars and hearts. An unknown name returns
     * early and leaves the popups open.
     */
    protected final void selectModeByName(String skuName) {
        switch (skuName) {
            case "stars":
                setMode(2);
                colorItem.setVisible(true);
                break;
            case "hearts":
                setMode(3);
                colorItem.setVisible(true);
                break;
            case "sports":
                setMode(4);
                colorItem.setVisible(false);
                break;
            case "pumpkin":
                setMode(5);
                colorItem.setVisible(false);
                break;
            case "internal":
                setSoundMode(1);
                break;
            default:
                return;
        }
        dismissPopups();
    }

    /**
     * With an empty product list, it shows a toast and starts billing setup, and the user has to
     * try again. Otherwise it shows a title-less, wrap-content dialog with the product's name and
     * icon, whose buy button closes the dialog and opens the shop for that sku.
     */
    void showBuyDialog(final String sku) {
        if (ProductStore.getProducts().size() == 0) {
            showToast(R.string.toast_data_not_available);
            initBilling();
            return;
        }

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_try_buy);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView skuNameTV = dialog.findViewById(R.id.tv_dialog_sku_name);
        ImageView skuIconIV = dialog.findViewById(R.id.iv_dialog_sku_icon);
        // Name or icon lookups that throw NullPointerException are logged, and the dialog is still
        // shown without them.
        try {
            skuNameTV.setText(ProductStore.getProductName(sku));
            skuIconIV.setImageDrawable(ProductStore.getProductIcon(sku));
        } catch (NullPointerException e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }

        dialog.show();

        final Button bBuy = dialog.findViewById(R.id.b_buy);
        bBuy.setCompoundDrawablesWithIntrinsicBounds(null, null,
                android.support.v7.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_dialog_buy), null);
        bBuy.setCompoundDrawablePadding(
                getResources().getDimensionPixelSize(R.dimen.popup_menu_padding));

        bBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                launchShop(sku);
            }
        });
    }

    /**
     * Any key other than back restarts the 2 s auto-hide unless help is shown; back is left to
     * onBackPressed, which hides at once.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK && !settings.isHelpShowing()) {
            scheduleAutoHide(2000);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * While a submenu is open, a touch on the activity only closes it and is consumed, so it
     * reaches no view below. Otherwise every touch restarts the 2 s auto-hide.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (contentPopup != null) {
            dismissPopups();
            return true;
        }
        if (!settings.isHelpShowing()) {
            scheduleAutoHide(2000);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Announces the reward for pendingSku. On OK it starts a one-shot timer for the reward period,
     * switches to the rewarded mode, applies the reward and clears pendingSku.
     */
    final void showRewardDialog() {
        final StrobeActivity activity = this;

        //noinspection deprecation,ConstantConditions
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.congratulations) // Title
                .setMessage(getString(R.string.dialog_rewarded_yougot_newmode) + "\n"
                        + ProductStore.getProductName(pendingSku)
                        + "\n(5" + getString(R.string.dialog_rewarded_min))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Local copy for the timer callback, which runs long after pendingSku has
                        // been cleared.
                        final String currentSk7u = pendingSku;

                        // The Handler is created inside a dialog click, which runs on the main
                        // thread, so handleMessage runs there while the Timer thread only sends
                        // the message.
                        final Timer timer = new Timer();
                        // reverts the rewarded mode when the reward time is over
                        Handler handler = new Handler(new Handler.Callback() {

                            @SuppressWarnings("ConstantConditions")
                            @Override
                            public boolean handleMessage(Message msg) {
                                Toast.makeText(activity, activity.getString(R.string.toast_time_over), Toast.LENGTH_LONG).show();
                                if (currentSk7u == "internal") {
                                    setSoundMode(0);
                                } else {
                                    setMode(1);
                                }
                                // Rebuilding the menu runs onCreateOptionsMenu again, which
                                // re-checks ownership and updates the mode icons. The timer is
                                // cancelled after its single firing so its thread ends.
                                invalidateOptionsMenu();
                                timer.cancel();
                                timer.purge();
                                return false;
                            }
                        });

                        // 60000 * 5 + 1000 = 301000 ms, the five minutes given in the message plus
                        // one second.
                        long timeoutMs = 60000 * 5 + 1000;
                        timer.schedule(new HelpTimerTask(handler), timeoutMs);

                        selectModeByName(pendingSku);

                        //noinspection ConstantConditions
                        ProductStore.applyReward(pendingSku);
                        pendingSku = null;
                    }
                })
                .create().show();
    }

    /**
     * Nulls the tail before dismissing the content, so the content's dismiss listener finds no
     * tail left to close. The menu is then rebuilt.
     */
    protected final void dismissPopups() {
        if (tailPopup != null) {
            tailPopup.dismiss();
            tailPopup = null;
        }
        if (contentPopup != null) {
            contentPopup.dismiss();
            contentPopup = null;
        }
        invalidateOptionsMenu();
    }

    /**
     * Permission and content checks come first, and each failure unchecks the fab and returns
     * before the running flag is set. On success it starts the service for the sound mode (0
     * noise, 1 internal, 2 fast; any other value starts none), then the screen strobe, LED and
     * help as the settings ask.
     */
    protected void startSoundService() {
        int mode = settings.getSoundMode();

        // From Android M on, with the LED on in modes 0 or 1, missing microphone and camera
        // permission together are asked for in one combined request.
        if (settings.isLedEnabled()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (mode == 0
                || mode == 1)) { // Need permissions first
            // The combined request is used only when both permissions are missing; with just one
            // missing, the checks below and startCameraStrobe ask for it alone.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                //noinspection ConstantConditions
                fab.setChecked(false);
                fab.refreshDrawableState();
                requestPermission("permissions_audio_and_camera");
                return;
            }
        }

        // Fast mode 2 runs without the microphone, so only the other modes need RECORD_AUDIO here.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                && mode != 2) {
            //noinspection ConstantConditions
            fab.setChecked(false);
            fab.refreshDrawableState();
            requestPermission(Manifest.permission.RECORD_AUDIO);
            return;
        }

        // With the LED off and screen mode 0 there is nothing to flash, so the run is refused with
        // a hint instead.
        if (!settings.isLedEnabled() && settings.getScreenMode() == 0) {
            //noinspection ConstantConditions
            fab.setChecked(false);
            fab.refreshDrawableState();
            showToast(R.string.check_led_screen_button);
            return;
        }

        // Set running flag
        app.settings.setRunning(true);
        Intent intent;
        switch (app.settings.getSoundMode()) {
            case 0:
                intent = new Intent(app, ServiceNoiseMonitorExtended.class);
                app.startService(intent);
                break;
            case 1:
                intent = new Intent(app, ServiceInternalMonitorExtended.class);
                app.startService(intent);
                break;
            case 2:
                intent = new Intent(app, ServiceFastStrobeExtended.class);
                app.startService(intent);
                break;
        }

        if (settings.getScreenMode() > 0) {
            startStrobe();
        }
        if (settings.isLedEnabled()) {
            startCameraStrobe();
        }
        if (settings.isHelpShowing()) {
            showHelp();
        }

        // mode was read at entry, so this hint follows the mode the service was started in.
        if (mode == 2) {
            showToast(R.string.toast_fast_set_speed);
        }
    }

    /**
     * Inflates the strobe layout into the base stub, caches the app and window parameters, wires
     * the fab and sets up the two fragments; settings are read from AppSettings before anything
     * else uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(this);

        DebugLog.trace();

        //noinspection ConstantConditions
        ViewStub stub = findViewById(R.id.layout_main_stub);
        stub.setLayoutResource(R.layout.activity_strobe);
        stub.inflate();

        app = (App) getApplication();
        windowParams = getWindow().getAttributes();
        getWindow().setBackgroundDrawable(null);

        fab = findViewById(R.id.fab);

        //noinspection ConstantConditions
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checked state chooses the action: checked starts through startSoundService,
                // and unchecked stops everything through closeApp.
                fab.refreshDrawableState();
                if (fab.isChecked()) {
                    startSoundService();
                } else {
                    closeApp();
                }
            }
        });

        setupFragments();
    }

    /**
     * Sets menu icons from the current modes. An unowned screen mode or internal sound mode falls
     * back to mode 1 or 0 and asks for a rebuild, so this pass still shows the old icon and the
     * next pass shows the fallback. The default case covers mode 1 and any unlisted value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_strobe, menu);
        screenModeItem = menu.findItem(R.id.screen_strobe_mode);
        colorItem = menu.findItem(R.id.bColor);

        switch (settings.getScreenMode()) {
            default:
                screenModeItem.setIcon(R.drawable.ic_fullscreen);
                colorItem.setVisible(true);
                break;
            case 2:
                // fall back to fullscreen if this mode isn't available
                if (!settings.hasStars()) {
                    setMode(1);
                    invalidateOptionsMenu();
                }

                screenModeItem.setIcon(R.drawable.ic_stars);
                colorItem.setVisible(true);
                break;
            case 3:
                if (!settings.hasHearts()) {
                    setMode(1);
                    invalidateOptionsMenu();
                }

                screenModeItem.setIcon(R.drawable.ic_hearts_menu);
                colorItem.setVisible(true);
                break;
            case 4:
                if (!settings.hasSports()) {
                    setMode(1);
                    invalidateOptionsMenu();
                }

                screenModeItem.setIcon(R.drawable.ic_sports_menu);
                colorItem.setVisible(false);
                break;
            case 5:
                if (!settings.hasPumpkin()) {
                    setMode(1);
                    invalidateOptionsMenu();
                }

                screenModeItem.setIcon(R.drawable.ic_ghost_menu);
                colorItem.setVisible(false);
                break;
            case 0:
                screenModeItem.setIcon(R.drawable.ic_screen_off);
                colorItem.setVisible(false);
                break;
        }

        // Sound-mode icon: 2 fast, 1 internal (only when owned), and 0 or any other value noise.
        soundModeItem = menu.findItem(R.id.sound_mode);

        switch (settings.getSoundMode()) {
            case 2:
                soundModeItem.setIcon(R.drawable.ic_mode_fast);
                break;
            case 1:

                if (!settings.hasInternal()) { // Fall back to 'noise' if internal mode isn't available
                    setSoundMode(0);
                    invalidateOptionsMenu();
                }

                soundModeItem.setIcon(R.drawable.ic_mode_internal);
                break;
            case 0:
            default:
                soundModeItem.setIcon(R.drawable.ic_mode_noise);
        }

        // Kept in a field, so the permission flow and LedFailReceiver can update the LED item
        // outside this method.
        ledMenuItem = menu.findItem(R.id.tbLed);
        ledMenuItem.setChecked(settings.isLedEnabled());
        DebugLog.updateMenuIcon(ledMenuItem);

        return true;
    }

    /**
     * Screen and sound items open submenus, the colour item swaps the bars for a ColorFragment and
     * hides the action bar, and the LED item toggles its own checked state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // SCREEN MODES
            case R.id.screen_strobe_mode:
                showSubmenu(R.id.screen_strobe_mode, R.layout.menu_popup_screen);
                return true;

            // SOUND MODES
            case R.id.sound_mode:
                showSubmenu(R.id.sound_mode, R.layout.menu_popup_sound);
                return true;

            // COLOR
            case R.id.bColor:
                colorFragment = ColorFragment.newInstance();
                // Skips the transaction while the activity is finishing; colorFragment is still
                // replaced, so onBackPressed finds one that is not resumed.
                if (!isFinishing()) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.container_strobe_bars, colorFragment);
                    fragmentTransaction.commit();

                    android.support.v7.app.ActionBar ab = getSupportActionBar();

                    if (ab != null) {
                        ab.hide();
                    }
                }
                return true;

            // TORCH LED
            case R.id.tbLed:
                item.setChecked(!item.isChecked());
                DebugLog.updateMenuIcon(item);
                settings.setLedEnabled(item.isChecked());

                // While running, turning the LED on starts it through startCameraStrobe with its
                // permission check. Turning it off stops it, and with screen mode 0 the fab click
                // ends the run, since nothing is left to flash.
                if (settings.isRunning()) {
                    if (item.isChecked()) {
                        startCameraStrobe();
                        return true;
                    } else {
                        app.stopLed();
                        if (settings.getScreenMode() == 0) {
                            fab.performClick();
                            fab.refreshDrawableState();
                        }
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Leaves fullscreen and drops the screen strobe and the receivers. A run with the LED on keeps
     * going in the background; a run without the LED stops its service unless the pause comes from
     * a permission request.
     */
    @Override
    protected void onPause() {
        DebugLog.setForeground(false);
        handler.removeCallbacks(hideRunnable);
        stopScreenStrobe();

        try {
            unregisterReceiver(ledFailReceiver);
            unregisterReceiver(micFailReceiver);
            unregisterReceiver(musicSilenceReceiver);
            unregisterReceiver(noiseSilenceReceiver);
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }

        setFullscreen(false);

        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setKeepScreenOn(true);
        }

        // When not running, the LED is stopped only if it is enabled, so a torch left on by an
        // earlier run does not stay lit.
        if (!settings.isRunning()) {
            if (settings.isLedEnabled()) {
                app.stopLed();
            }
        } else if (!settings.isLedEnabled() && !permissionPause) {
            app.stopSoundService();
        }
        super.onPause();
    }

    /**
     * Re-enters fullscreen, restarts the screen strobe for a running screen mode, registers the
     * failure and silence receivers and syncs the fab with the running flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.setForeground(true);

        setFullscreen(true);

        if (settings.getScreenMode() > 0 && settings.isRunning()) {
            startStrobe();
        }

        registerReceiver(ledFailReceiver, new IntentFilter(getString(R.string.INTENT_CAMERA_EXCEPTION)));
        registerReceiver(micFailReceiver, new IntentFilter(getString(R.string.INTENT_MIC_EXCEPTION)));
        registerReceiver(musicSilenceReceiver, new IntentFilter(getString(R.string.INTENT_SILENCE_MUSIC)));
        registerReceiver(noiseSilenceReceiver, new IntentFilter(getString(R.string.INTENT_SILENCE_NOISE)));

        if (permissionPause) {
            // Here we return from permission request so we'll try to start service again
            startSoundService();
        }

        //noinspection ConstantConditions
        fab.setChecked(settings.isRunning());
        fab.refreshDrawableState();

        // The "extra_stop" extra stops everything as soon as the activity resumes. It is then
        // removed, so a later resume leaves a new run alone.
        if (getIntent().getBooleanExtra("extra_stop", false)) {
            fab.setChecked(false);
            closeApp();
            getIntent().removeExtra("extra_stop");
        }
    }

    /**
     * Puts a fresh BarsFragment back in place of the colour picker and shows the action bar; also
     * reached from onBackPressed while the colour fragment is resumed.
     */
    @Override
    public final void resetBarsFragment() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container_strobe_bars, BarsFragment.newInstance());
        fragmentTransaction.commit();

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
        }
    }

    /**
     * Back is used in a fixed order: close the help, then a submenu, then the colour picker, then
     * hide the controls of a running strobe. Only when none of these applies does the activity
     * take its default back action.
     */
    @Override
    public void onBackPressed() {
        if (settings.isHelpShowing()) {
            hideHelp();
            return;
        } else if (contentPopup != null) {
            dismissPopups();
            return;
        } else if (colorFragment != null && colorFragment.isResumed()) {
            resetBarsFragment();
            return;
        } else if (settings.isRunning() && fab.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(hideRunnable);
            handler.post(hideRunnable);
            return;
        }
        super.onBackPressed();
    }

    // SUBMENU CALLBACK
    public void onClickSubmenu(View v) {
        // Screen buttons set modes 1 to 5 and the colour item's visibility; screen off stops the
        // screen strobe and, with the LED off, ends a running strobe through the fab. Sound
        // buttons set modes 0 or 2, or 1 when internal is owned, and otherwise open the buy
        // dialog.
        switch (v.getId()) {
            // SCREEN
            case R.id.bFullscreen:
                setMode(1);
                colorItem.setVisible(true);
                break;
            case R.id.bStars:
                setMode(2);
                colorItem.setVisible(true);
                break;
            case R.id.bHearts:
                setMode(3);
                colorItem.setVisible(true);
                break;
            case R.id.bSports:
                setMode(4);
                colorItem.setVisible(false);
                break;
            case R.id.bPumpkin:
                setMode(5);
                colorItem.setVisible(false);
                break;
            case R.id.bScreenOff:
                settings.setScreenMode(0);
                colorItem.setVisible(false);
                stopScreenStrobe();

                // FlashOFF
                if (!settings.isLedEnabled()) {
                    if (settings.isRunning()) {
                        fab.performClick();
                        fab.refreshDrawableState();
                    }
                }
                break;

            // SOUND
            case R.id.bSoundModeNoise:
                setSoundMode(0);
                break;
            case R.id.bSoundModeFast:
                setSoundMode(2);
                break;
            case R.id.bSoundModeInternal:
                if (!settings.hasInternal()) {
                    showBuyDialog("internal");
                } else {
                    setSoundMode(1);
                }
                dismissPopups();
                return;
            default:
                return;
        }

        dismissPopups();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared first, because showHelp and hideHelp return early while it is set. Only
        // permissions[0] is checked. For the combined request (microphone first), a granted
        // microphone starts the service and the camera result is not read.
        permissionPause = false;
        // 123 is the request code passed by requestPermission; any other code goes to the base
        // class.
        switch (requestCode) {
            case 123:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length != 0 && permissions.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // We've been given permission, so we start sound monitor service
                    if (permissions[0].equals(Manifest.permission.RECORD_AUDIO)) {
                        //noinspection ConstantConditions
                        fab.setChecked(true);
                        fab.refreshDrawableState();
                        startSoundService();
                    } else if (permissions[0].equals(Manifest.permission.CAMERA)) {
                        settings.setLedEnabled(true);

                        if (ledMenuItem != null) {
                            ledMenuItem.setChecked(true);
                            DebugLog.updateMenuIcon(ledMenuItem);
                        } else {
                            invalidateOptionsMenu();
                        }

                        // With screen mode 0, the run was stopped by startCameraStrobe's fab
                        // click, so it restarts fully; otherwise only the LED restarts and the
                        // held help resumes.
                        if (settings.getScreenMode() == 0) {
                            startSoundService();
                        } else {
                            startCameraStrobe();
                            showHelp();
                        }
                    }

                } else { // If request is cancelled or permission is denied

                    // A refused microphone leaves nothing running, so a help in progress is
                    // closed. A refused camera lets the help go on with the screen strobe alone,
                    // and showHelp returns early when no help is active.
                    if (permissions.length != 0 && permissions[0].equals(Manifest.permission.RECORD_AUDIO)) {
                        DebugLog.trace();
                        if (settings.isHelpShowing()) {
                            hideHelp();
                        }
                    } else if (permissions.length != 0 && permissions[0].equals(Manifest.permission.CAMERA)) {
                        showHelp();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Counts launches. On the first launch it shows a non-cancellable epilepsy warning; on the
     * first launch or with extra_show_help it resets sensitivity, LED and both modes to their
     * defaults and opens the help overlay. Otherwise the help flag is cleared.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // commit() writes at once, so the launch number read just below already includes this
        // launch; a counter starting at 0 reads 1 on the first run.
        settings.editor.putLong("lounch_number", settings.getLaunchNumber() + 1).commit();

        if (settings.getLaunchNumber() <= 1) {
            //noinspection deprecation,ConstantConditions
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.warning_epilepsy_text)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }

        if (settings.getLaunchNumber() <= 1 || getIntent().getBooleanExtra("extra_show_help", false)) {
            setHelpShowing(true);
            settings.setSensitivity(1);
            settings.setLedEnabled(true);
            settings.setScreenMode(1);
            settings.setSoundMode(0);
            // Stops any run still active, since the modes it was started with have just been
            // replaced.
            if (settings.isRunning()) {
                app.stopLed();
                app.stopSoundService();
            }

            try {
                helpFragment = new HelpFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.activity_strobe_layout, helpFragment);
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                com.crashlytics.android.Crashlytics.logException(e);
            }

            DebugLog.trace();

            // Hides the bars under the help overlay; they return when the pager reaches page 1 or
            // in hideHelp.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.hide(barsFragment);
            fragmentTransaction.commit();

            try {
                getSupportActionBar().hide();
            } catch (NullPointerException e) {
                com.crashlytics.android.Crashlytics.logException(e);
            }

            dismissPopups();
        } else {
            settings.setHelpShowing(false);
        }

        // After a first-run help the flag is still set, so the auto-hide waits until hideHelp
        // schedules it.
        if (!settings.isHelpShowing()) {
            scheduleAutoHide(2000);
        }
    }

    /**
     * Implemented elsewhere to learn when the help overlay opens or closes; called from
     * setHelpShowing.
     */
    interface StateListener {
        void onHelpShowingChanged(boolean shown);
    }

    /**
     * Fires on the Timer's background thread and only sends an empty message, so the reward
     * timeout work runs on the handler's thread; used by showRewardDialog.
     */
    final class HelpTimerTask extends TimerTask {
        final Handler handler;

        HelpTimerTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Each strobe broadcast triggers one effect chosen by the screen fragment's own screenMode: a
     * flash for 1, shape animations for 2 to 4 and the pumpkin animation for 5. Mode 0 or any
     * other value does nothing.
     */
    final class StrobeIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ScreenFragment fragment = screenFragment;
            switch (fragment.screenMode) {
                case 1:
                    fragment.flashScreen();
                    return;
                case 2:
                    fragment.animateShapes(fragment.stars, 200, 0.2F, 0.5F);
                    return;
                case 3:
                    fragment.animateShapes(fragment.hearts, 100, 0.2F, 0.4F);
                    return;
                case 4:
                    fragment.animateShapes(fragment.sports, 16, 0.1F, 0.3F);
                    return;
                case 5:
                    fragment.animatePumpkin(fragment.pumpkin);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * A camera failure turns the LED setting and its menu item off; with screen mode 0 nothing
     * would be left to flash, so the whole run is stopped.
     */
    final class LedFailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            showToast(R.string.toast_led_fail);
            ledMenuItem.setChecked(false);
            settings.setLedEnabled(false);
            DebugLog.updateMenuIcon(ledMenuItem);
            if (settings.getScreenMode() == 0) {
                //noinspection ConstantConditions
                fab.setChecked(false);
                fab.refreshDrawableState();
                closeApp();
            }
        }
    }

    /**
     * Without the microphone no sound mode can drive the strobe, so it closes any help and stops
     * everything.
     */
    final class MicFailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            showToast(R.string.toast_mic_fail);
            //noinspection ConstantConditions
            fab.setChecked(false);
            fab.refreshDrawableState();
            if (settings.isHelpShowing()) {
                hideHelp();
            }
            closeApp();
        }
    }

    /**
     * Only shows a hint; the run continues.
     */
    private final class MusicSilenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            showToast(R.string.toast_music_silence);
        }
    }

    /**
     * Same as the music receiver, for the noise-silence broadcast.
     */
    private final class NoiseSilenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            showToast(R.string.toast_noise_silence);
        }
    }
}
