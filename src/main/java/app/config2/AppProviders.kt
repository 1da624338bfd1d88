/*
 * Builds the functions and adapters through which other modules reach app-wide services: error
 * reporting, avatars, server and app settings, deep-link launching, login, support email, invite
 * sharing and lookups of the signed-in user's data. Most returned lambdas read
 * FlipboardManager.instance only when invoked, not when built, so they see the user state at the
 * time of each call and need that instance to be ready by then. Lookups that find no section,
 * item, account or activity end quietly, either by returning null, falling back to a default, or
 * doing nothing.
 */
package app.config2

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import app.ads2.BranchDeepLinkHandler
import app.ads2.FollowRequests
import app.ads2.Navigator
import app.ads2.logToServer
import app.config.AppConfig
import app.config.AppConfigProvider
import app.config.ServerConfig
import app.config.ServerConfigImpl
import app.core.R as CoreR
import app.feed.video.VideoProvider
import app.config2.ErrorLogger
import app.login.PrivacyPolicyState
import usage.UsageTracker
import app.user.id.UserRepository
import app.util.unwrapActivity
import app.util.withFlags
import com.flipboard.branch.BranchRepository
import com.flipboard.branch.BranchSdk
import com.flipboard.data.models.BranchProperties
import com.flipboard.data.models.Magazine
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.AccountLoginActivity
import flipboard.activities.BriefingSourceImpl
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.board.MagazineUsageHelper
import flipboard.gui.section.AvatarDrawables
import flipboard.gui.section.SectionNavigator
import flipboard.model.ConfigService
import flipboard.receivers.InviteBroadcastReceiver
import flipboard.service.AppPromptManager
import flipboard.service.FlipboardManager
import flipboard.service.getSetting
import flipboard.toolbox.usage.UsageEvent
import okhttp3.Interceptor

/**
 * Everything lives in the companion object, so callers use these factories without creating an
 * instance.
 */
class AppProviders {
    companion object {

    /**
     * Adapts the logToServer extension to the ErrorLogger interface, passing the operation through
     * even when it is null.
     */
    fun createErrorLogger(): ErrorLogger = object : ErrorLogger {
        override fun log(th: Throwable, operation: String?) {
            th.logToServer(operation)
        }
    }

    /**
     * The context is captured once, and a new default avatar is built on each call from the given
     * name and size.
     */
    fun createAvatarGenerator(context: Context): (String, Int) -> Drawable =
        { name, size -> AvatarDrawables.defaultAvatar(context, name, size) }

    /**
     * The given preferences are handed to ServerConfigImpl together with a fixed base URL string.
     */
    fun createNetworkConfig(settingsSharedPrefs: SharedPreferences): ServerConfig {
        return ServerConfigImpl(settingsSharedPrefs, "https://fbprod.flipboard.com")
    }

    /**
     * The OS release, SDK level, manufacturer and model are read from android.os.Build at the
     * moment this runs.
     */
    fun createAppInfo(): AppConfigProvider = AppConfig(
        "flipboard",
        "4.3.4",
        5334,
        android.os.Build.VERSION.RELEASE,
        android.os.Build.VERSION.SDK_INT,
        android.os.Build.MANUFACTURER,
        android.os.Build.MODEL,
        false,
        false,
    )

    /**
     * Opens the app for a deep link: the app's link "flipboard://showSection/<remote id>" (what
     * BranchHelper.getAppLink gives) opens that section; the emailed sign-in link
     * "flipboard://loginLink?email=<email>&token=<token>" signs in with it; without one the home or
     * launch screen opens. Login state is checked on each call, not when the launcher is created.
     */
    fun createAppLauncher(context: Context): (String?) -> Unit = { appLink ->
        val uri = appLink?.let { android.net.Uri.parse(it) }
        val sectionId = uri?.takeIf { it.scheme == "flipboard" && it.host == "showSection" }
            ?.pathSegments?.joinToString("/")?.takeIf { it.isNotEmpty() }
        if (sectionId != null) {
            // Started from the application context, so the section gets a task of its own.
            SectionNavigator.fromSectionFields(sectionId)
                .launchSection(context, "branch_deep_link", onIntent = { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        } else if (uri?.scheme == "flipboard" && uri.host == "loginLink") {
            AccountLoginActivity.startWithLoginLink(context, uri.getQueryParameter("email"), uri.getQueryParameter("token"))
        } else {
            // Any value other than true picks the launch screen, so a user who is not logged in
            // starts there rather than at home.
            val intent = when (FlipboardManager.instance.isLoggedIn) {
                true -> Navigator.createIntent(context, "app_launch")
                else -> LaunchActivity.createIntent(context, "app_launch")
            }
            context.startActivity(intent)
        }
    }

    /**
     * Handler() binds to the Looper of the calling thread and throws if that thread has none, so
     * call this from a thread that has a Looper; that same thread is also passed as
     * Thread.currentThread().
     */
    fun createFlipboardManager(
        appContext: Context,
        networkInterceptors: List<Interceptor>,
        branchRepository: BranchRepository,
        userRepository: UserRepository,
    ): FlipboardManager = FlipboardManager(
        appContext,
        Handler(),
        Thread.currentThread(),
        networkInterceptors,
        branchRepository,
        userRepository
    )


    /**
     * Returns null when the user has no section with sectionId or that section has no item with
     * itemId; otherwise the event is built from the section, the item and the item's own service.
     */
    fun getUsageEventFactory(): (UsageEvent.EventCategory, UsageEvent.EventAction, String, String) -> UsageEvent? =
        { category, action, sectionId, itemId ->
            val section = FlipboardManager.instance.user.getSectionById(sectionId)
            section?.findTocItem(itemId)?.let { item ->
                UsageTracker.createEvent(category, action, section, item, item.service)
            }
        }

    /**
     * Posts a one-entry map from socialActivityId to the item only when the section, the item and
     * its socialActivityId all exist; otherwise nothing is posted. The final Unit keeps the let
     * chain's value from becoming the lambda's result.
     */
    fun getSocialActivityHandler(): (String, String) -> Unit = { sectionId, itemId ->
        FlipboardManager.instance.user.findSection(sectionId)?.findTocItem(itemId)?.let { tocItem ->
            tocItem.socialActivityId?.let { socialActivityId ->
                FlipboardManager.instance.eventBus.post(mapOf(socialActivityId to tocItem))
            }
        }
        Unit
    }

    fun getAlertPresenter(): (title: String?, message: String?, okText: String?) -> Unit =
        { title, message, okText -> FollowRequests.showAlert(title, message, okText) }

    /**
     * navFrom is passed on to launchSection as the origin of the navigation.
     */
    fun getSectionLinkOpener(): (Context, ValidSectionLink, String) -> Unit =
        { context, sectionLink, navFrom ->
            SectionNavigator.fromSectionLink(sectionLink).launchSection(context, navFrom)
        }

    /**
     * If the context does not unwrap to a FlipboardActivity, nothing starts and the callback is
     * never invoked.
     */
    fun getLoginLauncher(): (Context, service: String, navFrom: String, (loginSucceeded: Boolean) -> Unit) -> Unit =
        { context, service, navFrom, callback ->
            val activity = context.unwrapActivity() as? FlipboardActivity
            activity?.let {
                // The flipboard service goes through account login and reports
                // signUpOrLoginCompleted; any other service name is looked up as a ConfigService
                // and connected through FollowRequests.
                if (service == VideoProvider.flipboard.name) {
                    AccountLoginActivity.startForResult(activity = activity, navFrom = navFrom, action = BriefingSourceImpl(null)) {
                        callback(it.signUpOrLoginCompleted)
                    }
                } else {
                    val configService = FlipboardManager.instance.getConfigService(service)
                    FollowRequests.connectService(activity, configService, object : FollowRequests.ConfigCallback {
                        // Only the finished flag reaches the caller; the ConfigService argument is
                        // ignored.
                        override fun handleConfigResult(finished: Boolean, service: ConfigService) {
                            callback(finished)
                        }
                    })
                }
            }
        }

    fun getSupportEmailSender(): (Context, subject: String?, messageSnippet: String?, reason: String, navFrom: String) -> Unit =
        { context, subject, messageSnippet, reason, navFrom ->
            val activity = context.unwrapActivity() as? FlipboardActivity
            activity?.let {
                // The dialog shows only if the flipboard account exists and has an email;
                // otherwise the call does nothing.
                val userEmail = FlipboardManager.instance.user.getAccount(VideoProvider.flipboard.name)?.userService?.email
                userEmail?.let { email ->
                    AppPromptManager.showEmailDialog(activity, subject, messageSnippet, email, reason, navFrom)
                }
            }
        }

    /**
     * Same reporting path as createErrorLogger, exposed as a plain function type through a method
     * reference.
     */
    fun getErrorReporter(): (Throwable, String?) -> Unit = Throwable::logToServer

    fun getBranchSdk(): BranchSdk = BranchDeepLinkHandler

    /**
     * Magazines that toMagazine maps to null are dropped instead of failing the whole list.
     */
    fun getMagazines(): () -> List<Magazine> = {
        FlipboardManager.instance.user.magazines.mapNotNull(MagazineUsageHelper::toMagazine)
    }

    fun getMutedAuthors(): () -> List<String> = {
        FlipboardManager.instance.user.mutedAuthors
    }

    /**
     * The returned factory turns a link and its properties into a chooser Intent for sharing an
     * invite as plain text.
     */
    fun createInviteIntentFactory(
        context: Context,
    ): (String, BranchProperties) -> Intent {
        // The SDK level is read once, when the factory is built, and then reused for every invite.
        val sdkInt = android.os.Build.VERSION.SDK_INT
        return { branchUrl, properties ->
            val userName = properties.userName.split(" ").first()
            val sectionTitle = properties.sectionTitle
            // Format arguments are positional: the section title three times, then the link.
            val plainTextBody = String.format(context.getString(CoreR.string.invite_friend_to_topic_body), sectionTitle, sectionTitle, sectionTitle, branchUrl)
            val subject = String.format(context.getString(CoreR.string.invite_friend_to_topic_subject), userName, sectionTitle)

            val mimeType = "text/plain"
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_TEXT, plainTextBody)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.type = mimeType
            // The when is the lambda's result. The chooser form that takes an IntentSender exists
            // from API 22, which is why it is used only above LOLLIPOP; older devices get a
            // chooser with no callback.
            when {
                // The chosen share target is reported to InviteBroadcastReceiver
                sdkInt > Build.VERSION_CODES.LOLLIPOP ->
                    Intent.createChooser(
                        intent,
                        null,
                        PendingIntent.getBroadcast(
                            context,
                            100110,
                            Intent(context, InviteBroadcastReceiver::class.java),
                            withFlags(PendingIntent.FLAG_UPDATE_CURRENT, true),
                        ).intentSender,
                    )

                else -> Intent.createChooser(intent, null)
            }
        }
    }

    /**
     * The setting is read on each call, so a changed value is picked up.
     */
    fun getCommunityGuidelinesUrl(): () -> String =
        { getSetting().getCommunityGuidelinesURLString() }

    fun getContributorMagazines(): () -> List<Magazine> = {
        FlipboardManager.instance.user.contributedMagazines.mapNotNull(MagazineUsageHelper::toMagazine)
    }

    /**
     * Both values are stored as given, including nulls.
     */
    fun getPreferenceSaver(): (String?, String?) -> Unit = { policyUrl, policyText ->
        PrivacyPolicyState.setPolicyUrl(policyUrl)
        PrivacyPolicyState.setPolicyText(policyText)
    }

    /**
     * Falls back to the default_user_name string when the user has no flipboard account.
     */
    fun getAccountName(context: Context): () -> String = {
        FlipboardManager.instance.user.getAccount("flipboard")?.name ?: context.getString(CoreR.string.default_user_name)
    }

    /**
     * Returns the flipboard account's profileImageUrl, or null without such an account.
     */
    fun getAccountId(): () -> String? = { FlipboardManager.instance.user.getAccount("flipboard")?.profileImageUrl }

    /**
     * Delegates to the current user on each call, so the answer follows later logins and logouts.
     */
    fun getLoggedInServiceCheck(): (String) -> Boolean =
        { serviceName ->
            val user = FlipboardManager.instance.user
            user.isLoggedIn(serviceName)
        }
}
}
