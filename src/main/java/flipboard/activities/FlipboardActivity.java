/*
 * Adds shared behaviour to every screen on top of the inherited lifecycle. onCreate reads the
 * launch flag, and onPostCreate unlocks toolbar title updates and marks the state view model
 * ready. onStart and onStop bind and unbind the Custom Tabs service, while onResume and onPause
 * toggle the view model's visibility and run a waiting leave callback once on return. Back presses
 * go through two newest-first listener lists with the bottom sheet between them, and onDestroy
 * dismisses the tracked dialogs and drops the listeners. Most getters are aliases that forward to
 * the inherited getMessenger, getProgressIndicator and getUsageName, so overriding getScreenName
 * renames every reported name.
 */
package flipboard.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.app.NavUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.gui.ToastHelper;
import kotlin.Unit;

/**
 * Base of the app's screens. On top of {@link BaseActivity} it gives the screen its toolbar and
 * content root, back-press interception for views that open overlays, result callbacks keyed by
 * request code, dialog bookkeeping, full-screen / overlay window modes, a Custom Tabs session for
 * opening links, and the names under which the screen is reported.
 */
public class FlipboardActivity extends BaseActivity {

    /** Intent extra: size of the home-screen widget that opened the app. */
    public static final String EXTRA_WIDGET_SIZE = "extra_widget_size";
    /** Intent extra: which part of the widget was tapped ("main", "logo", "sample"). */
    public static final String EXTRA_WIDGET_TARGET = "extra_widget_target";
    /** Intent extra: where the user came from. */
    public static final String EXTRA_NAV_FROM = "flipboard_nav_from";
    /** Intent extra: true when another screen of this app started this one for the user. */
    public static final String EXTRA_LAUNCHED_BY_FLIPBOARD = "launched_by_flipboard_activity";

    /** A view that wants the back key first; returning true consumes the press. */
    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    /** Same as {@link OnBackPressedListener}, used by presenters; true consumes the press. */
    public interface BackPressHandler {
        boolean handleBackPress();
    }

    /** The log of the screens. */
    public static final util.Logger log = util.Logger.Companion.getOrCreate("activities");

    /** Receives the result of an activity started for a result. */
    public interface ResultLauncher {
        void deliverResult(int requestCode, int resultCode, @Nullable Intent data);
    }

    public interface OnActivityResultListener extends ResultLauncher {
    }

    public interface ActivityResultListener extends OnActivityResultListener {
    }

    /** Called for each live activity of a class, see {@link #forEachActivity}. */
    public interface ActivityVisitor<T> {
        void visit(T activity);
    }

    /** Saved position of one page of a paged screen, kept in its {@link StateViewModel}. */
    public static class PageState {
        /**
         * The page's position within the paged screen; viewState holds that page's saved view
         * state and may be replaced later, because it is not final.
         */
        public final int index;
        @Nullable
        public Bundle viewState;

        public PageState(int index, @Nullable Bundle viewState) {
            this.index = index;
            this.viewState = viewState;
        }
    }

    /** Runs {@code visitor} on every live (created, not destroyed) activity of class {@code type}. */
    public static <T extends Activity> void forEachActivity(@NonNull Class<T> type, @NonNull ActivityVisitor<T> visitor) {
        // isInstance also matches subclasses of type, so forEachActivity(FlipboardActivity.class,
        // v) visits every screen derived from this class; the cast cannot fail after that check.
        for (BaseActivity activity : BaseActivity.liveActivities()) {
            if (type.isInstance(activity)) {
                visitor.visit(type.cast(activity));
            }
        }
    }

    /**
     * Kept in registration order without duplicates; onBackPressed and dismissOverlays walk it
     * from the end, so the listener added last is asked first.
     */
    private final List<OnBackPressedListener> backPressedListeners = new ArrayList<>();
    /**
     * Asked only after every listener in backPressedListeners declined and no bottom sheet was
     * showing; also walked newest first.
     */
    private final List<BackPressHandler> backPressHandlers = new ArrayList<>();
    /**
     * Dialogs shown through showDialog(Dialog), dismissed together in onDestroy; entries whose
     * dialog is no longer showing are pruned each time a new one is shown.
     */
    private final Set<DialogInterface> shownDialogs = new HashSet<>();

    /**
     * Detached toolbar made lazily by getToolbar when the layout has none; it is never added to
     * the view tree.
     */
    private Toolbar fallbackToolbar;
    @Nullable
    private BottomSheetLayout bottomSheetLayout;
    /**
     * Set by setToolbar; when present it wins over the id lookup in both getToolbar and
     * applyActionBarEnabled.
     */
    @Nullable
    private Toolbar explicitToolbar;
    private boolean actionBarEnabled = true;
    private boolean fullscreen;
    private boolean overlayMode;
    private boolean useBottomSheet;
    private boolean postLoginLaunch;
    private boolean launchedByFlipboard;
    private boolean navigationEnabled = true;
    @Nullable
    private View activeFlipView;
    @Nullable
    private Runnable onLeaveCallback;
    @Nullable
    private Runnable pendingNavigation;
    /**
     * True only between an onPause taken while a leave callback waited and the next onResume; it
     * keeps a callback registered while the screen is resumed from firing until the user has
     * actually left and come back.
     */
    private boolean leftForOtherScreen;
    /**
     * False until onPostCreate, so onTitleChanged ignores titles pushed before then.
     */
    private boolean titleReady;

    @Nullable
    private CustomTabsSession customTabsSession;
    @Nullable
    private CustomTabsServiceConnection customTabsConnection;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Absent intent or absent extra both give false.
        launchedByFlipboard = getIntent() != null && getIntent().getBooleanExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, false);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Set only after super.onPostCreate returns, so the title pushed during that call is
        // ignored; moving this line above super would overwrite a toolbar title set in onCreate.
        titleReady = true;
        StateViewModel model = getStateViewModel();
        if (model != null) {
            model.setReady(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unbindCustomTabs in onStop, so the connection is held only while the screen
        // is started; bindCustomTabs returns early if a connection already exists.
        bindCustomTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StateViewModel model = getStateViewModel();
        if (model != null) {
            model.setVisible(true);
        }
        // Coming back from a screen opened outside the app (e.g. a Custom Tab) reports the visit.
        Runnable callback = onLeaveCallback;
        // Example: setOnLeaveCallback(r) clears leftForOtherScreen, onPause sets it to true, and
        // this onResume then runs r once and clears it; a resume without a pause in between leaves
        // r waiting.
        if (callback != null && leftForOtherScreen) {
            // Cleared before running, so the callback may register a new one without it being
            // dropped or run twice.
            onLeaveCallback = null;
            callback.run();
        }
        // Reset on every resume, whether or not a callback ran.
        leftForOtherScreen = false;
        util.SessionLog.record("resume " + screenName());
        flipboard.service.FlipboardManager manager = flipboard.service.FlipboardManager.Companion.getInstanceOrNull();
        // The manager may not exist yet; then no current activity is registered.
        if (manager != null) {
            manager.setCurrentActivity(this);
        }
    }

    @Override
    protected void onPause() {
        StateViewModel model = getStateViewModel();
        if (model != null) {
            model.setVisible(false);
        }
        // Computed before super.onPause, so the flag only records leaving while a leave callback
        // is waiting.
        leftForOtherScreen = onLeaveCallback != null;
        super.onPause();
    }

    @Override
    protected void onStop() {
        unbindCustomTabs();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Iterates a copy so that code run by dismiss that removes from shownDialogs, such as
        // dismissDialog, cannot break the loop.
        for (DialogInterface dialog : new ArrayList<>(shownDialogs)) {
            dialog.dismiss();
        }
        shownDialogs.clear();
        // Dropping the listeners and the flip view releases the views that registered them
        // together with this screen.
        backPressedListeners.clear();
        backPressHandlers.clear();
        activeFlipView = null;
        super.onDestroy();
    }

    /**
     * Whether the screen comes and goes with the system's window animations; a screen that
     * animates itself turns this off, and then closes without any.
     */
    protected boolean animationEnabled = true;

    @Override
    public void finish() {
        StateViewModel model = getStateViewModel();
        if (model != null) {
            // The view model learns of the finish before super.finish starts the teardown.
            model.setFinished(true);
        }
        super.finish();
        if (!animationEnabled) {
            // Must follow super.finish; passing zero for both animations closes the screen with no
            // exit transition.
            overridePendingTransition(0, 0);
        }
    }

    // ---------------------------------------------------------------- back key

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // The most recently added listener answers first.
        List<OnBackPressedListener> listeners = new ArrayList<>(backPressedListeners);
        // Example: listeners [A, B], B returns false and A returns true; A consumes the press, so
        // the sheet and the handlers are never consulted.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).onBackPressed()) {
                return;
            }
        }
        // A showing bottom sheet closes before the handlers are asked, and dismissSheet also turns
        // navigation back on.
        if (bottomSheetLayout != null && bottomSheetLayout.isSheetShowing()) {
            dismissSheet();
            return;
        }
        List<BackPressHandler> handlers = new ArrayList<>(backPressHandlers);
        for (int i = handlers.size() - 1; i >= 0; i--) {
            if (handlers.get(i).handleBackPress()) {
                return;
            }
        }
        // Reached only when nobody consumed the press; the default closes the screen.
        super.onBackPressed();
    }

    public void addOnBackPressedListener(@NonNull OnBackPressedListener listener) {
        // contains uses equals, so a second add of the same listener is ignored and a single
        // remove fully unregisters it.
        if (!backPressedListeners.contains(listener)) {
            backPressedListeners.add(listener);
        }
    }

    public void removeOnBackPressedListener(@NonNull OnBackPressedListener listener) {
        backPressedListeners.remove(listener);
    }

    /**
     * Despite its name, this joins the same list as addOnBackPressedListener, which is asked
     * before the bottom sheet, not the handler list.
     */
    public void registerBackPressHandler(@NonNull OnBackPressedListener listener) {
        addOnBackPressedListener(listener);
    }

    public void unregisterBackPressHandler(@NonNull OnBackPressedListener listener) {
        removeOnBackPressedListener(listener);
    }

    public void addBackPressHandler(@NonNull BackPressHandler handler) {
        // Duplicates are refused here as well, so one removeBackPressHandler is enough.
        if (!backPressHandlers.contains(handler)) {
            backPressHandlers.add(handler);
        }
    }

    public void removeBackPressHandler(@NonNull BackPressHandler handler) {
        backPressHandlers.remove(handler);
    }

    // ---------------------------------------------------------------- results

    /** Starts {@code intent}; {@code listener} gets the result when the started screen returns. */
    @SuppressWarnings("deprecation")
    public void startActivityForResult(@NonNull Intent intent, int requestCode, @Nullable ResultLauncher listener) {
        // Forwards with no options bundle, so the shared launch path below handles the result.
        launchActivityForResult(intent, requestCode, listener, null);
    }

    public void startForResult(@NonNull Intent intent, int requestCode, @Nullable OnActivityResultListener listener) {
        launchActivityForResult(intent, requestCode, listener, null);
    }

    @SuppressWarnings("deprecation")
    public void launchActivityForResult(@NonNull Intent intent, int requestCode, @Nullable ResultLauncher listener, @Nullable Bundle options) {
        // Without a listener the framework call is used, so the result arrives through
        // onActivityResult rather than through a callback.
        if (listener == null) {
            startActivityForResult(intent, requestCode, options);
            return;
        }
        // The inherited launchForResult takes a Kotlin function type, which must return Unit,
        // hence the explicit Unit.INSTANCE.
        launchForResult(intent, requestCode, options, (code, resultCode, data) -> {
            listener.deliverResult(code, resultCode, data);
            return Unit.INSTANCE;
        });
    }

    // ---------------------------------------------------------------- messages and progress

    public ToastHelper getToaster() {
        // This getter and the other ToastHelper getters below are aliases that all return the
        // inherited getMessenger().
        return getMessenger();
    }

    public ToastHelper toaster() {
        return getMessenger();
    }

    public ToastHelper getToastHelper() {
        return getMessenger();
    }

    public ToastHelper toastHelper() {
        return getMessenger();
    }

    public ToastHelper getNotifier() {
        return getMessenger();
    }

    public ToastHelper getMessageHelper() {
        return getMessenger();
    }

    /**
     * One tracker per screen instance, created along with the activity and never replaced.
     */
    private final ShareTracker shareTracker = new ShareTracker();

    /** The shares carried out from this screen. */
    public ShareTracker getShareTracker() {
        return shareTracker;
    }

    public ToastHelper messageHelper() {
        return getMessenger();
    }

    public ToastHelper getMessageBar() {
        return getMessenger();
    }

    public ToastHelper getDialogs() {
        return getMessenger();
    }

    /**
     * The progress getters are aliases of the inherited getProgressIndicator, and the hide and
     * dismiss methods below all call dismissProgressIndicator.
     */
    public ProgressIndicator getLoadingIndicator() {
        return getProgressIndicator();
    }

    public ProgressIndicator getProgressController() {
        return getProgressIndicator();
    }

    /** The screen's progress dialog, for the caller to configure and show. */
    public ProgressIndicator progressDialog() {
        return getProgressIndicator();
    }

    public void dismissProgressDialog() {
        dismissProgressIndicator();
    }

    public void hideLoadingIndicator() {
        dismissProgressIndicator();
    }

    public void hideLoading() {
        dismissProgressIndicator();
    }

    /** Called once a list screen has its data: the loading state ends. */
    public void refreshEmptyState() {
        // Ending the loading state only dismisses the progress indicator; no empty view is updated
        // here.
        dismissProgressIndicator();
    }

    // ---------------------------------------------------------------- dialogs

    /** True when a dialog may be put on this screen now. */
    public boolean canShowDialog() {
        // isActive is inherited; all three checks must pass, so a finishing or destroyed screen
        // never reports true.
        return isActive() && !isFinishing() && !isDestroyed();
    }

    /** Shows {@code dialog} tied to this screen; it is dismissed when the screen is destroyed. */
    public void showDialog(@NonNull Dialog dialog) {
        // A screen that is going away neither shows nor tracks the dialog.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Only Dialog instances can be checked for isShowing; other DialogInterface entries stay
        // until onDestroy or dismissDialog removes them.
        for (Iterator<DialogInterface> it = shownDialogs.iterator(); it.hasNext(); ) {
            DialogInterface shown = it.next();
            if (shown instanceof Dialog && !((Dialog) shown).isShowing()) {
                it.remove();
            }
        }
        // Tracked before show, so onDestroy dismisses it even if the screen dies right after.
        shownDialogs.add(dialog);
        dialog.show();
    }

    /** Builds the dialog of {@code builder} and shows it tied to this screen, as {@link #showDialog(Dialog)}. */
    public void showDialog(@NonNull androidx.appcompat.app.AlertDialog.Builder builder) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The dialog is built only once the screen is known to be alive, and then goes through the
        // tracked path above.
        showDialog(builder.create());
    }

    /** Shows the dialog fragment {@code dialog} on this screen, unless the screen is going away. */
    public void showDialog(@NonNull androidx.fragment.app.DialogFragment dialog) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The fragment tag is the class's simple name, so two dialogs of the same class share one
        // tag.
        dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
    }

    /** Takes the dialog fragment {@code dialog} off this screen, if it is showing. */
    public void dismissDialog(@NonNull androidx.fragment.app.DialogFragment dialog) {
        // isAdded skips fragments that are not attached; dismissAllowingStateLoss also works after
        // the state has been saved.
        if (!isDestroyed() && dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    public void dismissDialog(@Nullable DialogInterface dialog) {
        if (dialog == null) {
            return;
        }
        // Removed from tracking even when the screen is already destroyed; only the dismiss call
        // is skipped then.
        shownDialogs.remove(dialog);
        if (!isDestroyed()) {
            dialog.dismiss();
        }
    }

    // ---------------------------------------------------------------- content, toolbar, window

    /** The root view of the screen's content. */
    public View getContentView() {
        // Example: after setContentView(layout) the content frame has one child, the layout's
        // root, and that root is returned.
        ViewGroup content = findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            return content.getChildAt(0);
        }
        // An empty content frame is returned itself; if the frame cannot be found, the window's
        // decor view is returned instead.
        return content != null ? content : getWindow().getDecorView();
    }

    /** The frame that holds the screen's content; views added to it show over the content. */
    public ViewGroup getContentContainer() {
        return findViewById(android.R.id.content);
    }

    /** The view that popups and tips on this screen are anchored to. */
    public View getAnchorView() {
        // Falls back to the content root when the layout has no view with id toolbar.
        Toolbar toolbar = findViewById(flipboard.app.R.id.toolbar);
        return toolbar != null ? toolbar : getContentView();
    }

    /**
     * The toolbar of the screen's layout (id {@code toolbar}). A layout without one gets a detached
     * toolbar, so titles and menus can still be set.
     */
    public Toolbar getToolbar() {
        // Lookup order: the toolbar given to setToolbar, then the layout's view with id toolbar,
        // then the lazily made detached one.
        if (explicitToolbar != null) {
            return explicitToolbar;
        }
        Toolbar toolbar = findViewById(flipboard.app.R.id.toolbar);
        if (toolbar != null) {
            return toolbar;
        }
        if (fallbackToolbar == null) {
            // The detached toolbar copies the title only once, when it is made; onTitleChanged
            // looks up by id and never updates it.
            fallbackToolbar = new Toolbar(this);
            fallbackToolbar.setTitle(getTitle());
        }
        return fallbackToolbar;
    }

    /** Makes {@code toolbar} this screen's toolbar, for layouts whose toolbar has another id. */
    public void setToolbar(@Nullable Toolbar toolbar) {
        explicitToolbar = toolbar;
        // Applies the current action bar and toolbar switches to the new toolbar right away.
        applyActionBarEnabled();
        // Only a screen that is not the root of its task gets the Up button; an icon the toolbar
        // already has is kept, and a click runs navigateUp.
        if (toolbar != null && !isTaskRoot()) {
            if (toolbar.getNavigationIcon() == null) {
                toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
            }
            toolbar.setNavigationOnClickListener(v -> navigateUp());
        }
    }

    public Toolbar getSupportToolbar() {
        return getToolbar();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // setContentView ends here, so the visibility switches are applied to the new layout's
        // toolbar.
        applyActionBarEnabled();
        Toolbar toolbar = findViewById(flipboard.app.R.id.toolbar);
        // Screens opened from another screen get an Up button that leads back.
        if (toolbar != null && !isTaskRoot()) {
            if (toolbar.getNavigationIcon() == null) {
                toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
            }
            toolbar.setNavigationOnClickListener(v -> navigateUp());
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The framework pushes the label once from onPostCreate; only later setTitle calls are
        // passed on, so a title the screen put on its toolbar in onCreate stays.
        Toolbar toolbar = findViewById(flipboard.app.R.id.toolbar);
        // Skips the framework's first push during onPostCreate, as titleReady is still false then.
        if (toolbar != null && titleReady) {
            toolbar.setTitle(title);
        }
    }

    public void setActionBarEnabled(boolean enabled) {
        actionBarEnabled = enabled;
        applyActionBarEnabled();
    }

    public boolean isActionBarEnabled() {
        return actionBarEnabled;
    }

    /** Whether this screen shows its action bar (toolbar); the same switch as {@link #setActionBarEnabled}. */
    public boolean getShowActionBar() {
        return actionBarEnabled;
    }

    public void setShowActionBar(boolean show) {
        setActionBarEnabled(show);
    }

    private void applyActionBarEnabled() {
        Toolbar toolbar = explicitToolbar != null ? explicitToolbar : findViewById(flipboard.app.R.id.toolbar);
        if (toolbar != null) {
            // Both switches must be on for the toolbar to show. Example: actionBarEnabled true but
            // the inherited getShowToolbar() false gives GONE.
            toolbar.setVisibility(actionBarEnabled && getShowToolbar() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onShowToolbarChanged() {
        // Inherited hook run when the toolbar switch changes; it re-applies the combined
        // visibility.
        applyActionBarEnabled();
    }

    /** Goes to the parent screen declared in the manifest, or closes this one. */
    public void navigateUp() {
        // The parent comes from the manifest's declared parent activity; without one the screen
        // simply closes.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (upIntent != null) {
            NavUtils.navigateUpTo(this, upIntent);
        } else {
            finish();
        }
    }

    /** Exit transition, applied right after {@link #finish()}. */
    public void afterFinish() {
        // Does not call finish itself; callers run it right after finish so the fade replaces the
        // default exit transition.
        if (animationEnabled) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /** Hides or shows the status bar. */
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        // The window flag keeps the field and the window in step; toggleFullscreen flips from the
        // field.
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void toggleFullscreen() {
        setFullscreen(!fullscreen);
    }

    /** In overlay mode the screen is see-through, drawn over the screen that opened it. */
    public void setOverlayMode(boolean overlay) {
        overlayMode = overlay;
        if (overlay) {
            // A transparent background with no dimming lets the screen underneath show through.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    public boolean isOverlayMode() {
        return overlayMode;
    }

    /** Whether this screen shows its content in a bottom sheet. */
    public void setUseBottomSheet(boolean useBottomSheet) {
        this.useBottomSheet = useBottomSheet;
        // Turning the bottom sheet on also turns overlay mode on.
        if (useBottomSheet) {
            setOverlayMode(true);
        }
    }

    public boolean getUseBottomSheet() {
        return useBottomSheet;
    }

    /** Turns the toolbar's up navigation and the back key interception by overlays on or off. */
    public void setNavigationEnabled(boolean enabled, boolean animate) {
        // The field is only stored here; the toolbar, when present, is enabled or disabled along
        // with it.
        navigationEnabled = enabled;
        Toolbar toolbar = findViewById(flipboard.app.R.id.toolbar);
        if (toolbar != null) {
            toolbar.setEnabled(enabled);
        }
    }

    public boolean isNavigationEnabled() {
        return navigationEnabled;
    }

    /**
     * The layout that shows bottom sheets over this screen. Made on first use by moving the
     * screen's content into it (and again after a later setContentView replaced the content).
     */
    public BottomSheetLayout getBottomSheetLayout() {
        ViewGroup content = findViewById(android.R.id.content);
        // Reused while it is still a direct child of the content frame; after a later
        // setContentView replaces the frame's children it is built again.
        if (bottomSheetLayout != null && bottomSheetLayout.getParent() == content) {
            return bottomSheetLayout;
        }
        BottomSheetLayout layout = new BottomSheetLayout(this);
        // Children are collected first because removing while indexing into the frame would shift
        // the indices and skip views.
        List<View> children = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            children.add(content.getChildAt(i));
        }
        for (View child : children) {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            content.removeView(child);
            // Each child keeps its layout params, so it is laid out inside the sheet layout as it
            // was in the frame.
            layout.addView(child, params);
        }
        content.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bottomSheetLayout = layout;
        return layout;
    }

    /** Closes the bottom sheet, if one is shown, and turns navigation back on. */
    public void dismissSheet() {
        if (bottomSheetLayout != null && bottomSheetLayout.isSheetShowing()) {
            // Navigation is re-enabled below even when no sheet was showing.
            bottomSheetLayout.dismissSheet();
        }
        setNavigationEnabled(true, true);
    }

    /** The paging view the user is flipping through, if any. */
    public void setActiveFlipView(@Nullable View flipView) {
        activeFlipView = flipView;
    }

    @Nullable
    public View getActiveFlipView() {
        return activeFlipView;
    }

    /**
     * Closes what is shown over the screen's content: each view that registered for the back key
     * (an expanded ad, a search overlay...) is asked to close, newest first.
     */
    public void dismissOverlays(boolean animate, boolean includeSheets) {
        // Copies: a listener usually unregisters itself when its overlay closes.
        List<OnBackPressedListener> listeners = new ArrayList<>(backPressedListeners);
        // Return values are ignored here, so every listener is asked to close, unlike in
        // onBackPressed, which stops at the first that consumes.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.get(i).onBackPressed();
        }
        if (includeSheets) {
            // The handlers are asked only when includeSheets is true.
            List<BackPressHandler> handlers = new ArrayList<>(backPressHandlers);
            for (int i = handlers.size() - 1; i >= 0; i--) {
                handlers.get(i).handleBackPress();
            }
        }
    }

    /**
     * A navigation to run once the screen is ready for it (e.g. after the current page flip);
     * null drops the one waiting.
     */
    public void setPendingNavigation(@Nullable Runnable navigation) {
        pendingNavigation = navigation;
    }

    @Nullable
    public Runnable getPendingNavigation() {
        return pendingNavigation;
    }

    /** Runs the waiting navigation, if any, once. */
    public void runPendingNavigation() {
        Runnable navigation = pendingNavigation;
        // Cleared before running, so the navigation runs at most once and may queue a new one
        // without it being lost.
        pendingNavigation = null;
        if (navigation != null) {
            navigation.run();
        }
    }

    // ---------------------------------------------------------------- launch state

    /** The app-wide manager. */
    public flipboard.service.FlipboardManager getMgr() {
        // Looks the manager up on every call rather than keeping a reference.
        return flipboard.service.FlipboardManager.getInstance();
    }

    public flipboard.service.FlipboardManager getFlipboardManager() {
        return getMgr();
    }

    public boolean getLaunchedByFlipboard() {
        return launchedByFlipboard;
    }

    public boolean isPostLoginLaunch() {
        return postLoginLaunch;
    }

    public void setPostLoginLaunch(boolean postLoginLaunch) {
        this.postLoginLaunch = postLoginLaunch;
    }

    /** Runs once when the user comes back to this screen after leaving it. */
    public void setOnLeaveCallback(@Nullable Runnable callback) {
        onLeaveCallback = callback;
        // Resetting the flag means only a pause after this call counts as leaving.
        leftForOtherScreen = false;
    }

    @Nullable
    public Runnable getOnLeaveCallback() {
        return onLeaveCallback;
    }

    // ---------------------------------------------------------------- custom tabs

    /** The session with the Custom Tabs browser, once connected; null before that or without one. */
    @Nullable
    public CustomTabsSession getCustomTabsSession() {
        return customTabsSession;
    }

    private void bindCustomTabs() {
        if (customTabsConnection != null) {
            return;
        }
        // Null when no browser on the device supports Custom Tabs; then nothing is bound and the
        // session stays null.
        String browserPackage = CustomTabsClient.getPackageName(this, null);
        if (browserPackage == null) {
            return;
        }
        CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(@NonNull ComponentName name, @NonNull CustomTabsClient client) {
                // Warms the browser up and opens a session with no callback; the session is kept
                // until the service disconnects or unbindCustomTabs runs.
                client.warmup(0);
                customTabsSession = client.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                customTabsSession = null;
            }
        };
        // The connection is kept only if the bind succeeded, so a failed bind is tried again at
        // the next onStart.
        if (CustomTabsClient.bindCustomTabsService(this, browserPackage, connection)) {
            customTabsConnection = connection;
        }
    }

    private void unbindCustomTabs() {
        if (customTabsConnection != null) {
            unbindService(customTabsConnection);
            customTabsConnection = null;
            // The session is dropped along with the connection, so getCustomTabsSession returns
            // null while the screen is stopped.
            customTabsSession = null;
        }
    }

    // ---------------------------------------------------------------- names and state

    /** Where the user came from, as passed by the screen that opened this one. */
    public String getNavFrom() {
        Intent intent = getIntent();
        // EXTRA_NAV_FROM is read first, then the key "extra_nav_from" (which
        // GenericFragmentActivity uses), and finally this screen's own usage name.
        String navFrom = intent != null ? intent.getStringExtra(EXTRA_NAV_FROM) : null;
        if (navFrom == null && intent != null) {
            navFrom = intent.getStringExtra("extra_nav_from");
        }
        return navFrom != null ? navFrom : getUsageName();
    }

    public String getScreenName() {
        return getUsageName();
    }

    /** Whether a swipe from the screen's edge may close this screen; screens with forms turn it off. */
    private boolean swipeBackEnabled = true;

    public boolean getSwipeBackEnabled() {
        return swipeBackEnabled;
    }

    public void setSwipeBackEnabled(boolean enabled) {
        swipeBackEnabled = enabled;
    }

    /** Same as {@link #getSwipeBackEnabled()}, under the name some screens set it by. */
    public boolean getAllowSwipeBack() {
        // Both getters and both setters read and write the single swipeBackEnabled field.
        return getSwipeBackEnabled();
    }

    public void setAllowSwipeBack(boolean allow) {
        setSwipeBackEnabled(allow);
    }

    /** Whether this screen is the root of the app's task (a home screen), so back leaves the app. */
    private boolean rootActivity;

    public boolean isRootActivity() {
        // A plain flag set by the screen; it is separate from the isTaskRoot check that decides
        // the Up button.
        return rootActivity;
    }

    public void setRootActivity(boolean root) {
        rootActivity = root;
    }

    /** The view a screen built in code shows as its content; null when it uses a layout. */
    @Nullable
    private View screenRootView;

    public void setRootView(@Nullable View view) {
        screenRootView = view;
    }

    /** The screen's own content view: the one set by {@link #setRootView(View)}, else {@link #getContentView()}. */
    public View getScreenRootView() {
        // A view set by setRootView wins; otherwise this is the same as getContentView.
        return screenRootView != null ? screenRootView : getContentView();
    }

    /**
     * Called when the items shown on the current page of [section] change. Screens that keep
     * track of what is on screen override it.
     */
    public void onPageContentChanged(@NonNull flipboard.service.Section section, @NonNull java.util.List<flipboard.model.FeedItem> items) {
    }

    public String screenName() {
        // The name chain is getActivityName and getSourceScreen, then getPageType, getPageName,
        // screenName, getScreenName and finally getUsageName; overriding getScreenName changes
        // every one of them.
        return getScreenName();
    }

    public String getPageName() {
        return screenName();
    }

    public String getPageType() {
        return getPageName();
    }

    public String getActivityName() {
        return getPageType();
    }

    /** The screen reported as the source of shares and follows started here. */
    public String getSourceScreen() {
        return getPageType();
    }

    /** The view model that keeps this screen's state across configuration changes, if any. */
    @Nullable
    public StateViewModel getStateViewModel() {
        // The chain is getStateViewModel, provideViewModel, then createViewModel; the default is
        // null, so the lifecycle updates to the view model are skipped unless a subclass overrides
        // one of these.
        return provideViewModel();
    }

    @Nullable
    public StateViewModel provideViewModel() {
        return createViewModel();
    }

    @Nullable
    public StateViewModel createViewModel() {
        return null;
    }
}
