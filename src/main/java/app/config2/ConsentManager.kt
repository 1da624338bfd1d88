package app.config2

import androidx.preference.PreferenceManager
import flipboard.service.FlipboardManager

/**
 * The user's privacy consent as stored on the device by the consent tools, in the IAB formats
 * ad requests carry.
 */
object ConsentManager {
    /** The IAB key of the US privacy (CCPA) string in the default shared preferences. */
    private const val KEY_US_PRIVACY = "IABUSPrivacy_String"

    /**
     * The US privacy (CCPA) string, e.g. "1YNN"; null when none is stored, so ad requests then
     * carry no privacy target.
     */
    @JvmStatic
    val usPrivacyString: String?
        get() = PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.appContext)
            .getString(KEY_US_PRIVACY, null)
            ?.takeIf { it.isNotBlank() }

    /** The same as [usPrivacyString], for callers that ask with a function call. */
    @JvmStatic
    @JvmName("readUsPrivacyString")
    fun getUsPrivacyString(): String? = usPrivacyString
}
