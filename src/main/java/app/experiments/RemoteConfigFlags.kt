/*
 * Reads feature flags and numbers from Firebase Remote Config, each with its own default, and
 * starts a fetch that is activated only on success. The two helpers treat a blank string value as
 * unset and return the default; only a non-blank value is read through getBoolean or getLong.
 * Fetched values reach the getters only after activate() runs in onFetchComplete.
 */
package app.experiments

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object RemoteConfigFlags {

    private fun getBooleanOrDefault(key: String, default: Boolean): Boolean {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val value = remoteConfig.getString(key)
        // Example: an unset key reads as an empty string, so the default is returned; a value of
        // "false" makes getBoolean return false even though the default is true.
        return value.takeIf { !it.isNullOrBlank() }?.let { remoteConfig.getBoolean(key) } ?: default
    }

    private fun getLongOrDefault(key: String, default: Long): Long {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val value = remoteConfig.getString(key)
        return value.takeIf { !it.isNullOrBlank() }?.let { remoteConfig.getLong(key) } ?: default
    }

    @JvmStatic
    fun shouldOpenPopupInOriginalWebView(): Boolean {
        return getBooleanOrDefault("open_popup_in_original_web_view", true)
    }

    @JvmStatic
    fun fetchRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // The fetch runs asynchronously, and the listener is called once it finishes, whether it
        // succeeds or fails.
        remoteConfig.fetch().addOnCompleteListener { task ->
            onFetchComplete(task)
        }
    }

    private fun onFetchComplete(task: Task<*>) {
        // remoteConfig.activate() is called only when the fetch task succeeded; a failed fetch leaves it
        // uncalled.
        if (!task.isSuccessful) return
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.activate()
    }

    fun shouldShowPersistentVideoAds(): Boolean {
        return getBooleanOrDefault("briefing_show_persistent_video_ads", true)
    }

    fun isAdsPartnerSettingsEnabled(): Boolean {
        return getBooleanOrDefault("enable_ads_partner_settings", true)
    }

    fun getInsertSimilarArticleDelaySeconds(): Long {
        // Returns -1 when the key is unset or blank.
        return getLongOrDefault("insert_similar_article_delay_seconds", -1)
    }

    fun isNglForEditorialFeedsEnabled(): Boolean {
        return getBooleanOrDefault("enable_ngl_for_editorial_feeds", true)
    }

    /** Whether sections the config lists as NGL feeds are loaded as such. */
    @JvmStatic
    fun isNglFeedEnabled(): Boolean {
        return getBooleanOrDefault("enable_ngl_feed", true)
    }

    /** Whether the redesigned first-run experience (back from a single item goes home) is on. */
    @JvmStatic
    fun isFirstRunExperienceRedesignEnabled(): Boolean {
        return getBooleanOrDefault("first_run_experience_redesign", false)
    }
}
