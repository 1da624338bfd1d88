/*
 * Shows the first-launch cover screen, and when the user continues it logs an exit usage event and
 * routes to login or topic picking. onCreate builds the view, and for each login event from this
 * activity it raises the "app_view_count" stored in shared preferences. It also clears the
 * reminder flag after dismissing the notification, and stores the nav-from and partner-id extras
 * that every usage event carries. For Play Store referral launches, it resolves a policy URL and
 * opens it only if the answer arrives within two seconds. onResume cancels any pending reminder
 * and logs enter events with the current count, and onDestroy schedules the reminder again while
 * the user is still flagged as new.
 */
package flipboard.activities

import account.LoginHelper
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.activity.viewModels
import app.ads2.ActivityHelper
import app.ads2.AppLog
import util.bindTo
import common.openUrl
import flipboard.gui.DiscoverPromoView
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.usage.UsageEvent
import util.SessionEvents
import util.lengthenUrl
import extensions.observeOnMain

/**
 * The landing page preceding the app view for new users
 */
class FirstLaunchCoverActivity : BaseActivity() {
    private val viewModel: FirstLaunchCoverViewModel by viewModels()

    /**
     * Lazy, so the branch check runs at the first event and the category stays fixed for the rest
     * of this activity's life.
     */
    private val eventCategory by lazy {
        if (viewModel.isBranchEnabled) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
    }

    private var navFrom: String? = null
    private var partnerId: String? = null


    /**
     * Logs the exit as successful before navigating. A logged-in user goes through showLogin, and
     * anyone else goes to the topic picker.
     */
    private fun submitExitEvent() {
        UsageEvent.create(UsageEvent.EventAction.exit, eventCategory).apply {
            set(UsageEvent.CommonEventData.type, "cover")
            set(UsageEvent.CommonEventData.success, 1)
            set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.partner_id, partnerId)
        }.submit()

        if (LoginHelper.isLoggedIn()) {
            LoginHelper.showLogin(this@FirstLaunchCoverActivity, navFrom ?: "")
        } else {
            TopicPickerActivity.start(this@FirstLaunchCoverActivity)
        }
    }


    /**
     * Matches the OnClickListener shape, so it can be passed as a function reference in onCreate.
     */
    private fun onContinueClicked(view: View) = submitExitEvent()

    override val analyticsPageName: String
        get() = "firstlaunch_cover"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showToolbar = false

        val view = DiscoverPromoView(this)
        view.continueButton.setOnClickListener(::onContinueClicked)
        setContentView(view)

        // Keeps only login events raised by this exact activity instance, and each one raises the
        // stored view count by one.
        SessionEvents.observeEvents()
            .filter { it is SessionEvents.SessionEvent.LoginEvent && it.activity === this }
            .doOnNext(ViewCountIncrementer::invoke)
            .bindTo(this).subscribe()

        val intent = intent
        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.dismiss()
            // Removing the extra means later reads of this intent see false, so the reminder is
            // not dismissed a second time.
            intent.removeExtra("extra_from_reminder_notification")
        }
        navFrom = intent.getStringExtra("flipboard_nav_from")
        partnerId = intent.getStringExtra("usage_partner_id")


        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            // Uses a monotonic clock, so the timeout is not affected by changes to the wall clock.
            val startTimeMs = SystemClock.elapsedRealtime()

            val responseObservable =
                lengthenUrl(LoginHelper.policyUrl)
                    .observeOnMain()
                    .doOnNext { response ->
                        if (SystemClock.elapsedRealtime() - startTimeMs > 2000) {
                            if (AppLog.MAIN.isEnabled) {
                                Log.i(
                                    AppLog.tag,
                                    "FirstLaunchCoverActivity handle timeout"
                                )
                            }
                        } else {
                            openUrl(
                                this@FirstLaunchCoverActivity,
                                response.result,
                                "firstlaunch",
                                null
                            )
                            finish()
                        }
                    }
                    .doOnError(IgnoreErrorHandler::invoke)
            // Errors are swallowed both in doOnError and in the empty subscribe handler, so a
            // failed lookup simply leaves the user on the cover.
            responseObservable.bindTo(this).subscribe({ }, { })
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy while the user is still flagged as new. The matching cancel in
        // onResume clears it whenever the cover is shown again.
        if (FlipboardManager.instance.isNewUser) {
            FirstLaunchReminderReceiver.scheduleReminder(this)
        }
    }


    override fun onResume() {
        super.onResume()
        ActivityHelper.trackResume(this)
        FirstLaunchReminderReceiver.cancelReminder(this)
        // Reads 0 until a login event has raised the count.
        val appViewCount = globalSharedPrefs
            .getInt("app_view_count", 0)
        UsageEvent.create(UsageEvent.EventAction.enter, eventCategory).apply {
            set(UsageEvent.CommonEventData.type, "cover")
            set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.partner_id, partnerId)
            set(UsageEvent.CommonEventData.view_count, appViewCount)
        }.submit()

        val extras = Bundle()
        extras.putString("source", navFrom)
        extras.putInt("quantity", appViewCount)
        FlipboardManager.instance.analytics.logEvent("first_launch_cover", extras)
    }

    private object ViewCountIncrementer : (SessionEvents.SessionEvent) -> Unit {
        override fun invoke(p1: SessionEvents.SessionEvent) {
            // Read-then-write of the stored count. apply saves in the background, so the new value
            // is visible in memory right away.
            val viewCount = globalSharedPrefs
                .getInt("app_view_count", 0)
            globalSharedPrefs
                .edit()
                .putInt("app_view_count", viewCount + 1)
                .apply()
        }

    }
    /**
     * Turns every error into a no-op so the referral stream never fails the screen.
     */
    private object IgnoreErrorHandler : (Throwable) -> Unit {
        override fun invoke(e: Throwable) = handleError(e)
        fun handleError(e: Throwable) {
            // errors are ignored
        }
    }
}
