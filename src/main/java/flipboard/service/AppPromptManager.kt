/*
 * Shows the app's prompts: relogin to a service, upgrade, rate-me scheduling, profile privacy
 * change, public-profile requirement, and email add or confirm. Each public method builds one
 * dialog and attaches listeners that launch activities, call the user service through Rx chains,
 * or submit usage events. State shared across calls lives outside this object: the
 * relogin-in-progress flag on the shared manager, and counters and timestamps in
 * sharedPreferences2. maybeShowRateDialog reads and writes those preference keys, and the upgrade
 * and rate checks both use the same "rate_time" stamp.
 */
package flipboard.service

import alerts.DialogBuilder
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.fragment.app.DialogFragment
import core.R
import dialogs.AlertDialogBuilder
import dialogs.BaseDialogAction
import extensions.catchErrors
import extensions.formatString
import extensions.wrapWithLogging
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.ActionDialogBuilder
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import java.io.IOException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import rx.ObserverAdapter
import time.toMillis
import app.ads2.HappyUserTracker
import app.ads2.HelpshiftManager
import util.Logger
import util.setTitleFromResource

/**
 * Utility methods for displaying various app prompts, including
 * relogins, rate me, email, make profile public, and upgrade app.
 */

object AppPromptManager {

    /**
     * Parses the running app's version name with the same parser used on the config values, so
     * both sides of each version comparison are on one numeric scale.
     */
    private fun getCurrentVersion(): Long {
        val flipboardManager = FlipboardManager.instance
        return flipboardManager.parseVersionCode(flipboardManager.versionName)
    }

    /**
     * True only when config has a latest version whose parsed code is higher than ver; a missing
     * setting gives false, so no upgrade prompt is triggered.
     */
    private fun isUpdateAvailable(ver: Long): Boolean {
        return ConfigSettingProvider.setting.appLatestVersion?.let {
            FlipboardManager.instance.parseVersionCode(it) > ver
        } ?: false
    }

    /**
     * Same comparison against the configured minimum. When true, the upgrade dialog drops its
     * cancel button and finishes the activity on dismiss, so this works as the forced-upgrade
     * switch.
     */
    private fun isBelowMinimumVersion(ver: Long): Boolean {
        return ConfigSettingProvider.setting.appMinimumVersion?.let {
            FlipboardManager.instance.parseVersionCode(it) > ver
        } ?: false
    }

    /**
     * Prompt the user to re-login.
     */
    fun promptRelogin(service: String?, sectionId: String?, message: String?, keepOpen: Boolean) {
        val flipboardManager = FlipboardManager.instance
        val logger = flipboardManager.logger
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                    "relogin $service, isReloggingIn=${flipboardManager.isReloggingIn}")
        }
        // A null service or a relogin already under way returns silently. isReloggingIn is what
        // keeps a second relogin dialog from stacking, and each dialog exit path (result,
        // negative, dismiss) clears it again.
        if (service == null || flipboardManager.isReloggingIn) {
            return
        }
        val proforma = flipboardManager.getConfigService(service)
        // With no current FlipboardActivity nothing is shown and the flag is left untouched.
        val activity = flipboardManager.currentActivity as FlipboardActivity? ?: return
        // If a dialog can't be shown the flag is never set, so a later call can try again.
        if (activity.canShowDialog()) {
            flipboardManager.isReloggingIn = true
            val builder = AlertDialogBuilder()
            // A caller-supplied message wins; otherwise the format string is filled with the
            // configured service's name.
            builder.setMessage(message
                    ?: formatString(flipboardManager.context.getString(R.string.relogin_message_format), proforma.name))
            builder.setNegativeText(R.string.cancel_button)
            builder.setPositiveText(R.string.ok_button)
            builder.setListener(object : BaseDialogAction() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    super.onPositiveClick(dialog)
                    val user = flipboardManager.user
                    val intent = Intent(activity, ServiceLoginActivity::class.java)
                    intent.putExtra("service", service)
                    intent.putExtra("viewSectionAfterSuccess", true)
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")
                    // Only the "thanks" service gets an entry-point extra; every other service
                    // sends just the common extras.
                    if (service == "thanks") {
                        intent.putExtra("extra_entry_point_for_thanks_login", "contentguide")
                    }
                    intent.putExtra("extra_entry_section_id", sectionId)
                    // The account is captured before the login screen opens so the result callback
                    // can compare the old and new service user keys.
                    val account = user.getAccount(service)
                    // The flag is cleared before checking the result, so a failed or cancelled
                    // login still lets a later relogin prompt appear.
                    activity.startActivityForResult(intent, 200) { _, resultCode, _ ->
                        flipboardManager.isReloggingIn = false
                        if (resultCode == Activity.RESULT_OK) {
                            val newAccount = user.getAccount(service)
                            val successLogger = flipboardManager.logger
                            if (successLogger.isEnabled) {
                                Log.i(if (successLogger === Logger.main) Logger.tag else Logger.tag + ": " + successLogger.name,
                                        "relogin succeeded: old=$account, new=$newAccount")
                            }
                            // Example: old key A and new key B means a different identity signed
                            // in, so that account is removed. Matching keys, or a missing old or
                            // new account, take the else branch.
                            if (account != null && newAccount != null && account.serviceUserKey != newAccount.serviceUserKey) {
                                // Re-logged-in with the wrong account: remove the new account
                                user.removeAccount(service)
                            } else {
                                // Re-logged-in with the same account: store the refreshed account
                                user.setAccount(newAccount)
                            }
                            // After a successful relogin every open SectionActivity is finished.
                            FlipboardActivity.forEachActivity(SectionActivity::class.java) { it.finish() }
                        } else {
                            val failureLogger = flipboardManager.logger
                            if (failureLogger.isEnabled) {
                                Log.i(if (failureLogger === Logger.main) Logger.tag else Logger.tag + ": " + failureLogger.name,
                                        "relogin failed: $service")
                            }
                        }
                    }
                }

                override fun onNegativeClick(dialog: DialogFragment) {
                    super.onNegativeClick(dialog)
                    flipboardManager.isReloggingIn = false
                    // With keepOpen false, declining also closes the activity the prompt was shown
                    // over.
                    if (!keepOpen) {
                        activity.finish()
                    }
                }

                // Covers back presses and outside taps, which reach neither button callback but
                // must still release the relogin flag.
                override fun onDismiss(dialog: DialogFragment) {
                    super.onDismiss(dialog)
                    flipboardManager.isReloggingIn = false
                }
            })
            builder.show(activity.supportFragmentManager, "relogin")
        }
    }

    /**
     * The refresh runs on the IO scheduler and the callback on the main thread; onComplete is
     * hooked only to completion, so an error never invokes it.
     */
    fun refreshUserProfile(onComplete: () -> Unit) {
        FlipboardManager.instance.flapClient.userService.refreshProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete { onComplete.invoke() }
                .subscribe(ObserverAdapter())
    }

    /**
     * Example: a maximum of 3 and a stored count of 3 gives true. A maximum of 0 or less is always
     * reached, because the stored count defaults to 0.
     */
    fun hasReachedRateMeLimit(sharedPrefs: SharedPreferences): Boolean {
        return sharedPrefs.getInt("rate_me_shown_count", 0) >= ConfigSettingProvider.setting.maxTimesToDisplayRateMe
    }

    /**
     * Show an "Upgrade" dialog when one is due, and flag a pending rate prompt.
     */
    fun maybeShowRateDialog(activity: Activity) {
        var showRateDialog = false
        val launchCount = FlipboardManager.instance.launchCount
        val setting = ConfigSettingProvider.setting
        val time = System.currentTimeMillis()
        val sharedPrefs = FlipboardManager.instance.sharedPreferences2
        // This stamp serves both halves below: the upgrade branch overwrites it and the rate
        // branch measures its waits from it, though this call keeps using the value read here.
        val rateTime = sharedPrefs.getLong("rate_time", 0)
        val updateAlertCount = sharedPrefs.getInt("update_alert_count", 0)
        var limitReached = false
        // A maxUpdateAlerts of 0 or less means no cap, since limitReached then stays false.
        if (setting.maxUpdateAlerts > 0) {
            limitReached = updateAlertCount >= setting.maxUpdateAlerts
        }

        val ver = getCurrentVersion()
        // 86400000 ms is 24 hours, so at most one upgrade prompt per day. It also needs more
        // launches than the configured minimum and a newer or required version. Example: rate_time
        // stamped one hour ago skips the prompt.
        if (!limitReached && rateTime < time - 86400000 && launchCount > setting.minLaunchesToDisplayUpdate
                && (isUpdateAvailable(ver) || isBelowMinimumVersion(ver))) {
            // increment the update alert count
            sharedPrefs.edit().putLong("rate_time", time)
                    .putInt("update_alert_count", updateAlertCount + 1)
                    .apply()

            showUpgradeDialog(activity)
        }

        val happyUser = HappyUserTracker.isHappyUser
        if (setting.appRatingURL != null) {
            val state = sharedPrefs.getString("rate_state", null)
            val rateLaunch = sharedPrefs.getInt("rate_launch", 0)

            // A stored "yes" or "no" answer, a signed-in primary account, or the display cap each
            // stop the rate prompt.
            val shouldSkip = (state != null && (state == "no" || state == "yes")) ||
                    FlipboardManager.instance.user.getPrimaryAccount() != null || hasReachedRateMeLimit(sharedPrefs)

            if (!shouldSkip) {
                // A zero stamp marks the first eligible run: only the baseline launch count and
                // time are recorded, and no prompt is flagged.
                if (rateTime == 0L) {
                    // first run, record state
                    sharedPrefs.edit()
                            .putInt("rate_launch", launchCount)
                            .putLong("rate_time", time).apply()
                } else if ((state == null || state != "later" || time >= rateTime + toMillis(setting.minTimeToDisplayRateMeAfterRateLater))
                        && time >= rateTime + toMillis(setting.minTimeToDisplayRateMe) && launchCount >= rateLaunch + setting.minLaunchesToDisplayRateMe && happyUser) {
                    // Example: rate_launch 10 and a minimum of 5 needs launchCount 15 or more. A
                    // "later" answer also has to outlive its own wait, both waits count from
                    // rate_time, and the tracker must report a happy user.
                    showRateDialog = true
                }
            }
        }

        if (showRateDialog) {
            // No rate dialog is shown here; only the tracker's pending flag is set, and nothing
            // resets it to false.
            HappyUserTracker.setPendingFlag(true)
        }
    }

    fun showPrivacyChangeDialog(context: Context, newIsPrivate: Boolean, onUpdateBegin: () -> Unit, onUpdateEnd: () -> Unit, onUpdateCancel: () -> Unit) {
        // When nothing would change, no dialog appears and none of the callbacks run.
        if (FlipboardManager.instance.user.isPrivate == newIsPrivate) {
            // return without showing a dialog if the privacy setting is already the same
            return
        }
        val dialog = DialogBuilder(context)
        dialog.setTitleFromResource(if (newIsPrivate) R.string.privacy_make_private_title else R.string.privacy_make_public_title)
        dialog.setMessageRes(if (newIsPrivate) R.string.privacy_make_private_message else R.string.privacy_make_public_message)
        // Set once a button is chosen, so the dismiss that follows doesn't undo the choice.
        var answered = false
        // The positive button names the private action only when going private; going public uses
        // a plain OK label.
        dialog.setPositiveButton((if (newIsPrivate) R.string.privacy_make_private_button else R.string.ok_button)) { _, _ ->
            answered = true
            onUpdateBegin()
            val flapRequest = FlipboardManager.instance.flapClient.userService.updateProfilePrivacy(newIsPrivate)
            flapRequest.wrapWithLogging().catchErrors()
                    .doOnNext {
                        // On success the local user takes the server's returned privacy value and
                        // is saved. A false success is thrown as IOException; doOnNext sits after
                        // catchErrors, so the throw reaches doOnError below.
                        if (it.success) {
                            FlipboardManager.instance.user.isPrivate = it.privateProfile
                            FlipboardManager.instance.user.save()
                        } else {
                            throw IOException("Error occurred during updateAccountProfile")
                        }
                    }
                    .doOnError {
                        // On failure onUpdateCancel runs first and onUpdateEnd follows from
                        // doFinally. The failure message appears only when the context is a
                        // FlipboardActivity.
                        onUpdateCancel()

                        // show a message that something has gone wrong
                        val activity = context as? FlipboardActivity
                        activity?.messageHelper?.show(context.getString(R.string.privacy_update_failed_message))
                    }
                    .doFinally {
                        onUpdateEnd()
                    }
                    .subscribe(ObserverAdapter())
        }
        dialog.setNegativeButton(R.string.cancel_button) { _, _ ->
            answered = true
            onUpdateCancel()
        }
        // Back or a tap outside the dialog cancels as well.
        dialog.setOnDismissListener {
            // The answered flag keeps a button press from also counting as a cancel when the
            // dismiss that follows fires.
            if (!answered) onUpdateCancel()
        }
        dialog.show()
    }

    // Ask the user to make their profile public before commenting or flipping
    fun showMakeProfilePublicDialog(activity: FlipboardActivity, forReason: String) {
        val dialog = AlertDialogBuilder()
        // "comment" and "flip" get their own titles; any other reason gets the generic title.
        dialog.setTitleRes((
                if (forReason == "comment") R.string.public_profile_required_comment_title
                else if (forReason == "flip") R.string.public_profile_required_flip_title
                else R.string.public_profile_required_title))
        dialog.setMessageRes(R.string.public_profile_required_message)
        dialog.setPositiveText(R.string.public_profile_required_button)
        dialog.setNegativeText(R.string.not_now_button)
        dialog.setListener(object : BaseDialogAction() {
            override fun onPositiveClick(dialogFragment: DialogFragment) {
                // The activity is started through the dialog, which is then dismissed explicitly
                // because super is not called.
                val intent = Intent(dialog.context, UpdateAccountActivity::class.java)
                dialog.startActivity(intent)
                dialogFragment.dismiss()
            }

            override fun onNegativeClick(dialog: DialogFragment) = dialog.dismiss()
        })
        dialog.showWithTag(activity, "make_profile_public")
    }

    // Show upgrade dialog
    fun showUpgradeDialog(activity: Activity) {
        val builder = AlertDialogBuilder()
        val ver = getCurrentVersion()
        // The event starts with success 0 and the positive button sets it to 1. The event is
        // submitted only from onCancel, so other exits don't record it here.
        val update_event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
        update_event.set(CommonEventData.type, "update_app")
        update_event.set(CommonEventData.success, 0)
        builder.setListener(object : BaseDialogAction() {
            override fun onPositiveClick(dialog: DialogFragment) {
                super.onPositiveClick(dialog)
                val url = ConfigSettingProvider.setting.appDownloadURL
                if (url != null) {
                    // When the device flag is set, a store details intent is sent instead of
                    // viewing the download URL. A null URL opens nothing, yet success is still set
                    // to 1.
                    if (FlipboardManager.isNookDevice) {
                        val intent = Intent()
                        intent.action = "com.bn.sdk.shop.details"
                        intent.putExtra("product_details_ean", "YOUR_PRODUCT_EAN")
                        activity.startActivity(intent)
                    } else {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                }
                update_event.set(CommonEventData.success, 1)
            }

            override fun onDismiss(dialog: DialogFragment) {
                super.onDismiss(dialog)
                // Only in the forced case does any dismissal finish the activity, so the user
                // cannot stay on a version below the minimum.
                if (isBelowMinimumVersion(ver)) {
                    activity.finish()
                }
            }

            override fun onCancel(dialog: DialogFragment) {
                super.onCancel(dialog)
                update_event.submit()
            }
        })
        builder.setPositiveText(R.string.update_button)
        // Below the minimum there is no negative button and the event is tagged "forced";
        // otherwise the dialog offers cancel.
        if (isBelowMinimumVersion(ver)) {
            update_event.set(CommonEventData.display_style, "forced")
        } else {
            builder.setNegativeText(R.string.cancel_button)
        }
        builder.setMessageRes(R.string.update_available_message)
        // activity must be a FlipboardActivity for this cast to succeed.
        builder.show((activity as FlipboardActivity).supportFragmentManager, "upgrade")
    }

    fun showEmailDialog(activity: FlipboardActivity, sectionID: String?, sectionTitle: String?, emailAddress: String?, forReason: String, navFrom: String) {
        // Check if user has an email address
        if (emailAddress == null || emailAddress.isEmpty()) {
            // No email address
            val alertDialogBuilder = AlertDialogBuilder()
            // A null or empty address asks the user to add an email. The positive button opens the
            // support chat from "detail" instead of an edit screen.
            alertDialogBuilder.setMessageRes((
                    if (forReason == "comment") R.string.email_required_comment_message
                    else if (forReason == "flip") R.string.email_required_flip_message
                    else R.string.email_required_message))
            alertDialogBuilder.setPositiveText(R.string.email_required_button)
            alertDialogBuilder.setNegativeText(R.string.not_now_button)
            alertDialogBuilder.setListener(object : BaseDialogAction() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    HelpshiftManager.openChatFrom(activity, "detail")
                    dialog.dismiss()
                }

                override fun onNegativeClick(dialog: DialogFragment) = dialog.dismiss()
            })
            alertDialogBuilder.showWithTag(activity, "require_email")

            // UI: Display Require Email Prompt
            var event = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
            // The display event is submitted right after the dialog is shown, whatever the user
            // chooses.
            event.set(CommonEventData.type, "require_email")
            event.set(CommonEventData.section_id, sectionID)
            event.set(CommonEventData.nav_from, navFrom)
            event.submit()
        } else {
            // Email address present; prompt to send confirmation email
            val title = activity.getString(R.string.confirm_email_header_title)
            // The chosen message is formatted with the address and the section title, in that
            // order.
            val message = activity.getString((
                    if (forReason == "comment") R.string.confirm_email_comment_message
                    else if (forReason == "flip") R.string.confirm_email_flip_message
                    else R.string.confirm_email_message), emailAddress, sectionTitle)
            val builder = ActionDialogBuilder.create(activity, title, message)
            builder.setPrimaryAction(R.string.send_button) {
                // Send asks the server to send a confirmation message to the address already on
                // file.
                val flapRequest = FlipboardManager.instance.flapClient.userService.updateEmail(emailAddress)
                val observable = flapRequest.wrapWithLogging().catchErrors()
                        .doOnNext {
                            // The success dialog opens for any emitted response; this chain does
                            // not check a success field the way the privacy flow does.
                            val alertDialogBuilder = AlertDialogBuilder()
                            alertDialogBuilder.setTitleRes(R.string.confirm_email_sent_title)
                            alertDialogBuilder.setMessage(activity.getString(R.string.confirm_email_sent_message, emailAddress))
                            alertDialogBuilder.setPositiveText(R.string.open_mail_button)
                            alertDialogBuilder.setNegativeText(R.string.not_now_button)
                            alertDialogBuilder.setListener(object : BaseDialogAction() {
                                override fun onPositiveClick(dialog: DialogFragment) {
                                    // UI: Confirm Email Success Prompt Action (Open Mail)
                                    val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                                    exitEvent.set(CommonEventData.type, "confirm_email_prompt")
                                    exitEvent.set(CommonEventData.method, "open_mail")
                                    exitEvent.submit()

                                    // Open mail app
                                    val intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                                    // The mail app is launched via a selector intent for the email
                                    // category, so no specific app is named.
                                    alertDialogBuilder.startActivity(intent)
                                }

                                // Dismissal is logged as "not_now", separately from the
                                // "open_mail" event logged by the positive button.
                                override fun onDismiss(dialog: DialogFragment) {
                                    // UI: Confirm Email Success Prompt Action (Not Now)
                                    val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                                    exitEvent.set(CommonEventData.type, "confirm_email_prompt")
                                    exitEvent.set(CommonEventData.method, "not_now")
                                    exitEvent.submit()
                                }
                            })
                            alertDialogBuilder.showWithTag(activity, "confirm_success_dialog")

                            // UI: Display Confirm Email Success Prompt
                            val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
                            enterEvent.set(CommonEventData.type, "confirm_email_prompt")
                            enterEvent.submit()
                        }
                        .doOnError {
                            // Any error in the request or the success handling shows a failure
                            // message instead of the success dialog.
                            activity.messageHelper.show(activity.getString(R.string.confirm_email_failed_message))
                        }
                observable.subscribe(ObserverAdapter())

                // UI: Confirm Email Action (Send Email)
                val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                // The send click is logged right after subscribing, before the request returns, so
                // it records the tap rather than the outcome.
                event.set(CommonEventData.method, "tap_send")
                event.set(CommonEventData.type, "confirm_email")
                event.set(CommonEventData.section_id, sectionID)
                event.set(CommonEventData.nav_from, navFrom)
                event.submit()
            }
            builder.setSecondaryAction(R.string.not_now_button) {
                // UI: Confirm Email Action (Not Now)
                val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                event.set(CommonEventData.method, "tap_not_now")
                event.set(CommonEventData.type, "confirm_email")
                event.set(CommonEventData.section_id, sectionID)
                event.set(CommonEventData.nav_from, navFrom)
                event.submit()
            }
            builder.show()

            // UI: Display Send Confirmation Email Prompt
            var event = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
            // Shown and logged at once; the primary and secondary actions log their own click
            // events later.
            event.set(CommonEventData.type, "confirm_email")
            event.set(CommonEventData.section_id, sectionID)
            event.set(CommonEventData.nav_from, navFrom)
            event.submit()
        }
    }
}
