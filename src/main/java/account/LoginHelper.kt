/*
 * Gives the first-launch screens three hooks into the account flow: a check of whether the current
 * user is anonymous, a launcher for the account login screen, and the referral link stream from
 * PrivacyPolicyState. The check and the stream read live state on every call; nothing is cached
 * here.
 */
package account

import android.app.Activity
import app.login.PrivacyPolicyState
import flipboard.activities.AccountLoginActivity
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import io.reactivex.Observable

/**
 * Entry points of the first-launch screens into the account flow.
 */
object LoginHelper {

    /**
     * Whether the device already holds a signed-in account (a user that is not anonymous), so the
     * first launch continues with the account screen rather than the topic picker.
     */
    @JvmStatic
    fun isLoggedIn(): Boolean = !FlipboardManager.instance.user.isAnonymous

    /**
     * Opens the account screen in login-only mode as part of the first launch; [navFrom] tells
     * where the user came from.
     */
    @JvmStatic
    fun showLogin(activity: Activity, navFrom: String) {
        // The two true flags are passed by position to createIntent; the doc above reads them as
        // the first-launch, login-only mode.
        val intent = AccountLoginActivity.createIntent(activity, true, true, navFrom)
        activity.startActivity(intent)
        // Zero for both animations replaces the default activity transition with none, so the
        // account screen appears without a slide.
        activity.overridePendingTransition(0, 0)
    }

    /**
     * The app link a Play Store install referral leads to (the lengthened flip.it link), once the
     * referral has been read; late subscribers still get it.
     */
    @JvmStatic
    val policyUrl: Observable<LengthenURLResponse>
        get() = PrivacyPolicyState.redirectSubject.observe()
}
