/*
 * Connects the app to the Adjust SDK. It starts the SDK in production mode, keeps the tracker
 * token, campaign and ad group from attribution callbacks in global shared preferences, and turns
 * each deep-link response into a usage event plus privacy policy state. initialize must run first,
 * because it installs both SDK listeners and the lifecycle callbacks that forward resume and
 * pause. The stored token feeds back into deep-link handling, where it is appended to each
 * incoming link.
 */
package app.ads2

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import app.login.PrivacyPolicyState
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import flipboard.service.FlipboardManager
import flipboard.service.getGlobalNoBackupSharedPrefs
import flipboard.service.getGlobalSharedPrefs
import flipboard.toolbox.usage.UsageEvent
import prefs.stringPref

object AdjustTracker {
    /**
     * Each property is backed by a string preference, so values survive restarts and stay null
     * until first written.
     */
    private val tokenDelegate = getGlobalSharedPrefs().stringPref("adjust_token")
    var token: String? by tokenDelegate
    private val adCampaignDelegate = getGlobalSharedPrefs().stringPref("adjust_ad_campaign")
    var adCampaign: String? by adCampaignDelegate
    private val adGroupDelegate = getGlobalSharedPrefs().stringPref("adjust_ad_group")
    var adGroup: String? by adGroupDelegate

    /** The attribution values as the activation event reports them (the same stored values). */
    val token2: String?
        get() = token
    val adCampaign2: String?
        get() = adCampaign
    val adGroup2: String?
        get() = adGroup

    @JvmStatic
    fun initialize(application: Application, token: String) {
        val config =
            AdjustConfig(application, token, AdjustConfig.ENVIRONMENT_PRODUCTION)
        // The listener always passes false, so handleDeeplink returns false and the SDK does not
        // open the link on its own.
        config.setOnDeeplinkResponseListener { uri -> handleDeeplink(false, uri) }
        config.setOnAttributionChangedListener { attribution -> storeAttribution(attribution) }

        Adjust.onCreate(config)
        // Registered right after onCreate so the SDK's session callbacks carry the current user's
        // uid.
        val uid = FlipboardManager.instance.user.uid
        setUid(uid)

        application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
    }

    private fun handleDeeplink(request: Boolean, deeplink: Uri): Boolean {
        var deeplink = deeplink
        if (token != null) {
            // Tag the deep link with the known tracker token
            deeplink = deeplink.buildUpon().appendQueryParameter("adjust_t", token).build()
        } else {
            // With no stored token, fall back to the SDK's current attribution and persist its
            // token, so later links reuse it without asking the SDK again.
            val recordedToken = Adjust.getAttribution().trackerToken
            if (recordedToken != null) {
                // Otherwise, if we know what the tracker token is, add it now
                token = recordedToken
                deeplink = deeplink.buildUpon().appendQueryParameter("adjust_t", token).build()
            }
        }
        val from = deeplink.getQueryParameter("from")
        val referUrl = deeplink.getQueryParameter("refer_url")
        val sectionId = deeplink.getQueryParameter("section_id")

        // Regardless of promo/old user, record as a deep link entry
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        // The method field separates new users from existing ones according to AccountState.
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
            .set(UsageEvent.CommonEventData.url, deeplink.toString())
            .set(
                UsageEvent.CommonEventData.method,
                if (!AccountState.isExistingUser()) UsageEvent.MethodEventData.new_user else UsageEvent.MethodEventData.existing_user)
        if (from != null) event.set(UsageEvent.CommonEventData.nav_from, from)
        if (sectionId != null) event.set(UsageEvent.CommonEventData.section_id, sectionId)
        if (referUrl != null) event.set(UsageEvent.CommonEventData.refer_url, referUrl)
        event.submit()

        // Update any fields in the static privacy policy state
        PrivacyPolicyState.setFrom(from)
        // A home link without section_id maps to the cover stories section; in every other case
        // sectionId is kept, even when it is null.
        PrivacyPolicyState.setSection(if (sectionId == null && from == "home") {
            "flipboard/coverstories"
        } else {
            sectionId
        })
        PrivacyPolicyState.setUrl(deeplink.toString())
        PrivacyPolicyState.setReferUrl(referUrl)

        // Remember the promotion ID of a promotion deep link
        val promotionId = deeplink.getQueryParameter("promotion_id")
        // The id is written to the no-backup preferences only when from is promotion and
        // promotion_id is present; otherwise any earlier value stays.
        if ("promotion" == from && promotionId != null) {
            getGlobalNoBackupSharedPrefs().edit().putString(
                "install_promotion_id", promotionId).apply()
        }
        return request
    }

    fun setUniqueId(udid: String) {
        Adjust.addSessionCallbackParameter("unique_id", udid)
    }

    fun setUid(uid: String) {
        Adjust.addSessionCallbackParameter("uid", uid)
    }

    /**
     * Each attribution change replaces all three stored fields with that attribution's values.
     */
    private fun storeAttribution(attribution: AdjustAttribution) {
        token = attribution.trackerToken
        adCampaign = attribution.campaign
        adGroup = attribution.adgroup
    }

    /**
     * Only resume and pause do anything: they are forwarded to Adjust so the SDK can track
     * sessions.
     */
    private class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(
            activity: Activity,
            savedInstanceState: Bundle?
        ) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(
            activity: Activity,
            outState: Bundle
        ) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }
}
