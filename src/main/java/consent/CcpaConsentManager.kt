/*
 * Stateless reader of the US privacy keys. Each call reads the default shared preferences again,
 * so it sees the consent tool's latest writes. needsConsent makes ads wait, and hasOptedOut reads
 * the stored choice. onConsentReady posts to readyEvents so that waiting requests retry.
 */
package consent

import androidx.preference.PreferenceManager
import app.events.MessageBus
import flipboard.service.FlipboardManager

/**
 * CCPA (California) privacy choice for ads, read from the IAB US Privacy string a consent tool
 * stores in the default shared preferences ("1YNN" style: version, notice given, opted out,
 * LSPA covered). Ad requests wait while the law applies to the user and no string is stored yet.
 */
object CcpaConsentManager {
    /** The IAB US Privacy string; missing until the consent tool has worked out the user's choice. */
    private const val KEY_US_PRIVACY = "IABUSPrivacy_String"

    /** Set by the consent tool when CCPA applies to the user's region. */
    private const val KEY_CCPA_APPLIES = "IABUSPrivacy_Applies"

    /** Posted each time the user's US privacy choice becomes available. */
    val readyEvents: MessageBus<Unit> = MessageBus()

    /**
     * Preferences are fetched on every call and not cached, so a value written since the last call
     * is seen.
     */
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.appContext)

    /** Whether CCPA applies to the user and their privacy choice is not known yet. */
    @JvmStatic
    fun needsConsent(): Boolean {
        val prefs = prefs()
        // Both conditions must hold. If the applies flag is false, the result is false whatever
        // the string holds. If the flag is true and the string is missing or empty, it is true.
        return prefs.getBoolean(KEY_CCPA_APPLIES, false) && prefs.getString(KEY_US_PRIVACY, null).isNullOrEmpty()
    }

    /** Whether the user opted out of the sale of their data (third character of the string is "Y"). */
    @JvmStatic
    fun hasOptedOut(): Boolean = prefs().getString(KEY_US_PRIVACY, null)?.getOrNull(2) == 'Y'

    /** The consent tool stored the user's choice: ad requests that waited for it may go ahead. */
    @JvmStatic
    fun onConsentReady() {
        // Every call posts, so subscribers must tolerate more than one ready event.
        readyEvents.post(Unit)
    }
}
