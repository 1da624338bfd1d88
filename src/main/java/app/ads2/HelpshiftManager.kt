/*
 * Wraps the support-chat SDK. init installs it and, until a token has been stored, requests an FCM
 * push token. Each open method first runs syncUserIdentity so the SDK matches the current user. It
 * then passes buildCustomIssueFields as the screen options. A global shared preference remembers
 * token registration across launches.
 */
package app.ads2

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.core.content.edit
import flipboard.service.ContentGuideSettings
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.toolbox.usage.UsageEvent
import push.PushNotificationManager
import res.R.drawable as DrawableRes
import support.SupportChat
import util.BrowserLauncher
import java.util.Locale

object HelpshiftManager {

    /**
     * The returned map has "tags" as a String array and "customIssueFields" as field id to a
     * type/value map. Every field is typed singleline.
     */
    private fun buildCustomIssueFields(context: Context): Map<String, Any> {
        val map = mutableMapOf<String, Any>()

        // Tags — simple string array
        val locale = Locale.getDefault()
        val tagList = mutableListOf<String>()
        // Bundled builds get the "bundled" tag. Chinese-language locales also get their full
        // locale string, such as zh_CN.
        if (BrowserLauncher.isBundledBuild(context)) {
            tagList.add("bundled")
        }
        if (Locale.CHINESE.language == locale.language) tagList.add(locale.toString())
        map["tags"] = tagList.toTypedArray()

        // Custom issue fields — Map of fieldId -> Map of type/value
        val fields = mutableMapOf<String, Any>()
        fields["udid"] = mapOf("type" to "singleline", "value" to FlipboardManager.instance.udid)
        fields["tuuid"] = mapOf("type" to "singleline", "value" to FlipboardManager.instance.tuuid)
        fields["ui_style"] = mapOf("type" to "singleline", "value" to FlipboardManager.instance.navigationMode.name)
        // font_scale reports scaledDensity, which is density times the user's font scale. For
        // example, density 3.0 at font scale 1.15 gives 3.45.
        val dm = BrowserLauncher.displayMetrics
        fields["display_info"] = mapOf("type" to "singleline", "value" to "${dm.widthPixels}x${dm.heightPixels}, densityScale=${dm.density}")
        fields["font_scale"] = mapOf("type" to "singleline", "value" to "${dm.scaledDensity}")
        fields["content_guide_edition"] = mapOf("type" to "singleline", "value" to ContentGuideSettings.getLocale())

        map["customIssueFields"] = fields
        return map
    }

    /**
     * Defaults to false, so init keeps requesting a token until registerToken has run once.
     */
    private var isFcmKeyRegistered
        get() = GlobalPrefs.getGlobalSharedPrefs().getBoolean("helpshift_x_fcm_key_registered", false)
        set(value) = GlobalPrefs.getGlobalSharedPrefs().edit { putBoolean("helpshift_x_fcm_key_registered", value) }

    private fun syncUserIdentity() {
        val user = FlipboardManager.instance.user
        // Logged-out users clear the SDK identity. For other users, email and name are null when
        // getAccount finds no account.
        if (user.isLoggedOut) {
            SupportChat.logout()
        } else {
            val account = user.getAccount("flipboard")
            SupportChat.login(
                mapOf(
                    "userId" to user.userId,
                    "userEmail" to account?.email,
                    "userName" to account?.name
                )
            )
        }
    }

    @JvmStatic
    fun openChatFrom(activity: Activity, navFrom: String) {
        // The usage event is submitted before the identity sync and before the chat screen opens.
        val event = UsageEvent.create(UsageEvent.EventAction.open_helpshift_chat, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
        syncUserIdentity()
        SupportChat.showConversation(activity, buildCustomIssueFields(activity))
    }

    @JvmStatic
    fun openChat(activity: Activity) {
        syncUserIdentity()
        SupportChat.showSupport(activity, buildCustomIssueFields(activity))
    }

    fun init(application: Application) {
        val configuration = mutableMapOf<String, Any>()
        configuration["notificationIcon"] = DrawableRes.notificationIcon
        // Only phone layouts add a screenOrientation entry. Other layouts leave it out.
        if (FlipboardManager.instance.isPhoneLayout) {
            configuration["screenOrientation"] = 1
        }

        SupportChat.install(
            application,
            if (FlipboardManager.instance.isBranchEnabled) {
                "YOUR_SUPPORT_PLATFORM_ID_BRIEFING"
            } else {
                "YOUR_SUPPORT_PLATFORM_ID"
            },
            "helpdesk.example",
            configuration
        )

        // A null token is ignored. The flag stays false, so the next init asks again.
        if (!isFcmKeyRegistered) {
            PushNotificationManager.requestFcmToken { token ->
                if (token != null) {
                    registerToken(token)
                }
            }
        }
    }

    /**
     * Returns true only when the origin key matches, after handing the payload to the SDK. On
     * false, the caller handles the push itself.
     */
    fun handleNotification(data: Map<String, String>): Boolean {
        return if (data["origin"] == "helpshift") {
            SupportChat.handlePush(data)
            true
        } else {
            false
        }
    }

    /**
     * Also reached from init's token callback. Setting the flag stops later inits from requesting
     * a token.
     */
    fun registerToken(token: String) {
        isFcmKeyRegistered = true
        SupportChat.registerPushToken(token)
    }

    /**
     * Opens the section with id publishId, using the same identity sync and issue fields as the
     * other open methods.
     */
    fun openConversation(activity: Activity, publishId: String) {
        syncUserIdentity()
        SupportChat.showSection(activity, publishId, buildCustomIssueFields(activity))
    }
}
