// Stand-in for the consent tool (an ad-consent SDK with its consent form, not served here): reads the IAB TCF answer such a tool stores; no form can be shown.
package consent

import android.app.Activity
import android.content.Context
import androidx.preference.PreferenceManager
import util.Logger

/**
 * Whether the user still has to give (GDPR) consent for personalized ads, read from the IAB TCF
 * values a consent tool stores in the default shared preferences.
 */
object ConsentManager {
    /** 1 when GDPR applies to this user, as the consent tool worked it out. */
    private const val KEY_GDPR_APPLIES = "IABTCF_gdprApplies"

    /** The consent (TC) string the user gave; missing until they answer the consent form. */
    private const val KEY_TC_STRING = "IABTCF_TCString"

    private val log: Logger = Logger.create("consent")

    /** Whether GDPR applies to the user and they have not answered the consent form yet. */
    @JvmStatic
    fun shouldRequestConsent(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val gdprApplies = try {
            prefs.getInt(KEY_GDPR_APPLIES, 0) == 1
        } catch (e: ClassCastException) {
            prefs.getString(KEY_GDPR_APPLIES, null) == "1"
        }
        return gdprApplies && prefs.getString(KEY_TC_STRING, null).isNullOrEmpty()
    }

    /**
     * Loads the consent form and shows it on [activity] when consent is needed (or always, with
     * [force]); returns whether a form is being shown. The consent tool's form can't be loaded in
     * this build (there is no consent-tool SDK), so no form is shown and this returns false; the
     * stored answer, if any, still applies.
     */
    @JvmStatic
    fun tryLoadConsent(activity: Activity, force: Boolean): Boolean {
        if (!force && !shouldRequestConsent(activity)) {
            return false
        }
        log.info("consent form not available: no consent tool in this build")
        return false
    }
}
