package app.config2

import androidx.preference.PreferenceManager
import flipboard.service.FlipboardManager

/**
 * The user's GDPR consent as stored on the device by the consent tools, in the IAB TCF format.
 */
object ConsentManager2 {
    /** The IAB TCF key of the consent string in the default shared preferences. */
    private const val KEY_TC_STRING = "IABTCF_TCString"

    /** The GDPR consent (TC) string; null when none is stored. */
    @JvmStatic
    fun getGdprConsentString(): String? =
        PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.appContext)
            .getString(KEY_TC_STRING, null)
}
