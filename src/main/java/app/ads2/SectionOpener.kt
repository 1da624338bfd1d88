/*
 * Sends the user from this app to the flipboard.app package, to its Play Store page or to screens
 * inside this app, depending on login state and whether that package is installed. Each public
 * entry point picks one target, starts it, and on most paths then submits an open_flipboard usage
 * event with the target id and navFrom. The paths that stay in this app from openSection and share
 * submit no event. openFlipboardOrStore submits the event on every path.
 */
package app.ads2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.viewModels
import androidx.core.net.toUri
import app.R
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FeedItemNavContext
import flipboard.gui.section.PreviewItem.FeedItemPreview
import flipboard.gui.section.SectionNavigator
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.TargetId
import util.isPackageInstalled

object SectionOpener {
    /**
     * The referrer is first joined as key=value pairs in map order, e.g. campaign x gives
     * utm_source=briefing&utm_medium=briefing_plus&utm_campaign=x. appendQueryParameter then
     * percent-encodes that whole string, so its = and & do not split the outer query.
     */
    private fun buildPlayStoreIntent(campaign: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        val url = "https://play.google.com/store/apps/details".toUri().buildUpon().apply {
            appendQueryParameter("id", "flipboard.app")
            val referrer = mapOf(
                "utm_source" to "briefing",
                "utm_medium" to "briefing_plus",
                "utm_campaign" to campaign,
            ).map { (k, v) -> "$k=$v" }.joinToString("&")
            appendQueryParameter("referrer", referrer)
        }.build()
        intent.data = url
        intent.setPackage("com.android.vending")
        // NEW_TASK lets the intent start from a Context that is not an Activity, as
        // openFlipboardOrStore may pass; CLEAR_TASK clears the target task before the activity
        // starts.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        return intent
    }

    /**
     * Logged-out users go to LaunchActivity inside this app. Logged-in users go to the launcher
     * alias in flipboard.app when it is installed, and to the Play Store otherwise.
     */
    @JvmStatic
    fun openFlipboardOrStore(context: Context, navFrom: String, campaign: String) {
        val intent: Intent
        val targetId: TargetId
        if (!FlipboardManager.instance.user.isLoggedIn) {
            // if user is logged out, don't bother with Flipboard app check, just open an internal activity
            intent = LaunchActivity.createIntent(context, navFrom)
            targetId = TargetId.briefing
        } else if (context.packageManager.isPackageInstalled("flipboard.app")) {
            intent = Intent().apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                setClassName("flipboard.app", "flipboard.activities.LaunchActivityAlias")
            }
            targetId = TargetId.flipboard
        } else {
            intent = buildPlayStoreIntent(campaign)
            targetId = TargetId.play_store
        }
        context.startActivity(intent)
        submitOpenEvent(targetId, navFrom)
    }

    @JvmStatic
    fun openSection(
        activity: Activity, sectionLink: ValidSectionLink,
        openInAppFallback: Boolean,
        navFrom: String,
        source: String? = null,
        sourceDetail: String? = null,
        ad: Ad? = null,
        section: Section? = null,
        campaign: String = "briefing_plus_unknown",
    ) {
        val intent: Intent
        val targetId: TargetId
        if (!FlipboardManager.instance.user.isLoggedIn) {
            openSectionInApp(sectionLink, ad, section, activity, navFrom, source, sourceDetail)
        } else {
            if (activity.packageManager.isPackageInstalled("flipboard.app")) {
                // if logged in and app is installed, open in app
                intent = Intent(Intent.ACTION_VIEW).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    // Uri.encode percent-encodes the remote id, slashes included, so it stays one
                    // path segment; for example, a/b becomes a%2Fb.
                    data = "flipboard://showSection/${android.net.Uri.encode(sectionLink.remoteId)}".toUri()
                    setPackage("flipboard.app")
                }
                targetId = TargetId.flipboard
                activity.startActivity(intent)
                submitOpenEvent(targetId, navFrom)
            } else if (openInAppFallback) {
                // if app isn't installed, and fallback is configured, open in app
                openSectionInApp(sectionLink, ad, section, activity, navFrom, source, sourceDetail)
            } else {
                // if app isn't installed, and fallback isn't configured, open play store
                activity.startActivity(buildPlayStoreIntent(campaign))
                submitOpenEvent(TargetId.play_store, navFrom)
            }
        }
    }

    /**
     * Builds a navigator for the link with the optional ad and section, and opens it with
     * extra_launched_from_samsung set on the launch intent. The transition override follows the
     * start directly, so the fade-in and section-exit animations replace the default one.
     */
    @JvmStatic
    private fun openSectionInApp(
        sectionLink: ValidSectionLink,
        ad: Ad?,
        section: Section?,
        activity: Activity,
        navFrom: String,
        source: String?,
        sourceDetail: String?
    ) {
        val sectionNavigator = SectionNavigator.factory.forFeedLinkWithAd(sectionLink, ad, section)
        sectionNavigator.open(
            activity, navFrom, source, sourceDetail,
            intentExtraSetter = { putExtra("extra_launched_from_samsung", true) }
        )
        activity.overridePendingTransition(R.anim.fade_in_quick, R.anim.section_exit)
    }

    private fun submitOpenEvent(targetId: TargetId, navFrom: String) {
        UsageEvent.create(EventAction.open_flipboard, EventCategory.general).apply {
            set(CommonEventData.target_id, targetId)
            set(CommonEventData.nav_from, navFrom)
        }.submit()
    }

    /**
     * Logged-in users send the item's sourceURL as plain text to the share alias in flipboard.app,
     * or are sent to the Play Store when that package is absent. Logged-out users pass the item
     * and views to FeedActionsViewModel's flip action instead.
     */
    fun share(
        activity: FlipboardActivity,
        item: FeedItem,
        viewForRevealAnimation: View?,
        anchorView: View?,
        navFrom: String,
        campaign: String,
    ) {
        if (FlipboardManager.instance.user.isLoggedIn) {
            val intent: Intent
            val targetId: TargetId
            if (activity.packageManager.isPackageInstalled("flipboard.app")) {
                intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                intent.type = "text/plain"
                intent.setClassName("flipboard.app", "flipboard.activities.ShareActivityAlias")
                targetId = TargetId.flipboard
            } else {
                intent = buildPlayStoreIntent(campaign)
                targetId = TargetId.play_store
            }
            activity.startActivity(intent)
            submitOpenEvent(targetId, navFrom)
        } else {
            // The viewModels delegate scopes the view model to the activity, so repeated shares
            // from one activity reuse the same instance.
            val feedActionsViewModel by activity.viewModels<FeedActionsViewModel>()
            feedActionsViewModel.handleFlipAction(
                FeedItemNavContext(activity, null, navFrom),
                FeedItemPreview(item, viewForRevealAnimation, anchorView = anchorView)
            )
        }
    }
}
