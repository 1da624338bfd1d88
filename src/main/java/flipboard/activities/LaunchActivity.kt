/*
 * Decides where an app launch goes and then closes the launcher. onCreate stops at once for a
 * launch that is not the task root, unless it came from a custom shortcut. Otherwise it records
 * the launch, sets the orientation, and picks one destination: a stored Play Store referral, the
 * TV home, or the home screen from createIntent. Each of these paths returns without finishing.
 * onStart then starts the session through LaunchViewModel and finishes the activity only when that
 * callback runs.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import androidx.activity.viewModels
import androidx.core.content.edit
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import json.JsonSerializer
import usage.UsageTracker
import app.ads2.AppLog
import app.ads2.HappyUserTracker
import app.ads2.Navigator
import app.ads2.ShareNavigator

/**
 * Entry activity that opens the home screen, or handles a pending Play Store referral.
 */
class LaunchActivity : BaseActivity() {
    
    /**
     * Created lazily on first use in onStart and scoped to this activity by the viewModels
     * delegate.
     */
    private val viewModel by viewModels<LaunchViewModel>()

    companion object {
        /**
         * Create a launch intent based on the home mode.
         */
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            // Only HOME_CAROUSEL opens the carousel with navFrom. Every other mode opens
            // TabletTocActivity, which is not given navFrom.
            return if (FlipboardManager.instance.navigationMode == FlipboardManager.HomeMode.HOME_CAROUSEL) {
                HomeCarouselActivity.createIntent(context, navFrom)
            } else {
                TabletTocActivity.createIntent(context)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent

        // Defaults to false when the extra is absent, so an ordinary launch that is not the task
        // root finishes below.
        val fromCustomAction = intent.getBooleanExtra("from_custom_shortcut", false)
        if (!isTaskRoot && !fromCustomAction) {
            // Only continue when this is the task root or we were opened from a custom shortcut.
            finish()
            return
        }
        HappyUserTracker.recordAppLaunch()

        if (fromCustomAction) {
            FlipboardManager.instance.currentSectionName = "app_icon"
        }

        // Tablet layouts follow the user's rotation setting, and every other layout is locked to
        // portrait.
        requestedOrientation = if (FlipboardManager.instance.isTabletLayout) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Only launches tagged as coming from the widget are reported to usage tracking.
        if (getIntent().getStringExtra("launch_from") == "widget") {
            UsageTracker.trackIntent(getIntent(), null, null, null)
        }

        val flipDb = FlipboardManager.instance
        // The referral path wins over both the TV and normal home paths; the return at its end
        // skips them.
        if (flipDb.hasFirstLaunchReferral()) {
            val intentExtraLengthenUrlUri = flipDb.sharedPreferences2.getString("key_playstore_flipit_redirect", null)
            // A missing or blank stored string gives a null response, which is still handed to
            // isValid to choose the branch.
            val lengthenURLResponse = if (intentExtraLengthenUrlUri.isNullOrBlank()) {
                null
            } else {
                if (AppLog.MAIN.isEnabled()) {
                    Log.i(AppLog.TAG, "LaunchActivity has a playstore referral")
                }
                JsonSerializer.fromJson(intentExtraLengthenUrlUri, LengthenURLResponse::class.java)
            }
            if (ShareNavigator.isValid(lengthenURLResponse)) {
                if (AppLog.MAIN.isEnabled()) {
                    Log.i(AppLog.TAG, "LaunchActivity handling flipit referral")
                }
                // The non-null assertion depends on isValid having accepted the response. The
                // stored referral is removed only after this navigation, so the else branch leaves
                // it in place.
                ShareNavigator.navigate(this@LaunchActivity, lengthenURLResponse!!.result, "firstlaunch", null)
                flipDb.sharedPreferences2.edit {
                    remove("key_playstore_flipit_redirect")
                }
            } else {
                if (AppLog.MAIN.isEnabled()) {
                    Log.i(AppLog.TAG, "LaunchActivity - either no or not a valid lengthenURLResponse")
                }
                // When there is no usable stored redirect, the first-launch destination is opened
                // and flagged to subscribe to the Play Store referral.
                startActivity(Navigator.intentFor(this@LaunchActivity, "firstlaunch").apply {
                    putExtra("subscribe_to_play_store_referral", true)
                })
            }

            return
        }

        // A television starts at the TV home, as it never gets the phone shortcuts either.
        if (flipDb.isTv) {
            FlipboardTvActivity.start(this)
            return
        }

        // Normal path: the home screen for the current mode. The zero transition arguments
        // suppress the switch animation.
        val startupIntent = createIntent(this, "startup")
        startActivity(startupIntent)
        overridePendingTransition(0, 0)
    }

    override fun onStart() {
        super.onStart()

        // Initialize branch
        viewModel.initialize(this) {
            finish()
        }
    }
}
