/*
 * Reads and writes the IAB TCF consent keys in the app's default shared preferences, the same keys
 * the consent tools and the ad requests use. Whether GDPR applies is decided first by a developer
 * override kept in the global app settings, and only without one by the stored gdprApplies value.
 * The privacy dialog reads the current purpose consents to preselect a choice. On OK it writes
 * all-or-nothing consents and marks GDPR as applying. Clearing removes every key with the IABTCF_
 * prefix.
 */
package app.config2

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs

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

    /** The IAB TCF key of whether GDPR applies (1) or not (0). */
    private const val KEY_GDPR_APPLIES = "IABTCF_gdprApplies"

    /** The IAB TCF key of the consent given per purpose, one "1" or "0" per purpose. */
    private const val KEY_PURPOSE_CONSENTS = "IABTCF_PurposeConsents"

    /** The number of purposes of the IAB TCF. */
    private const val PURPOSE_COUNT = 10

    /** The developer override of whether GDPR applies (stored by its ordinal in the app settings). */
    enum class GdprOverride(val displayName: String) {
        /**
         * The declaration order fixes the ordinals kept in the settings: 0 is no override, 1 force
         * enable and 2 force disable. Reordering the entries would change what stored values mean.
         */
        NO_OVERRIDE("No override"),
        FORCE_ENABLE("Force enable"),
        FORCE_DISABLE("Force disable"),
    }

    private const val PREF_KEY_OVERRIDE = "pref_key_override_enable_gdpr_consent"

    /** The override chosen in the developer settings; [GdprOverride.NO_OVERRIDE] when none is. */
    val gdprOverride: GdprOverride
        get() {
            // The setting is a string holding the ordinal; a missing or non-numeric value becomes
            // null here.
            val ordinal = GlobalPrefs.getGlobalSharedPrefs().getString(PREF_KEY_OVERRIDE, null)?.toIntOrNull()
            // Null maps to -1, and getOrNull turns -1 or any ordinal past the last entry into
            // null. So "7" falls back to NO_OVERRIDE just like a missing value does.
            return GdprOverride.values().getOrNull(ordinal ?: -1) ?: GdprOverride.NO_OVERRIDE
        }

    /**
     * Whether the GDPR applies to this user: as the developer override says, else as the consent
     * tools stored it ("IABTCF_gdprApplies" is 1).
     */
    val gdprApplies: Boolean
        get() = when (gdprOverride) {
            GdprOverride.FORCE_ENABLE -> true
            GdprOverride.FORCE_DISABLE -> false
            GdprOverride.NO_OVERRIDE -> readGdprApplies()
        }

    private fun readGdprApplies(): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.appContext)
        // The IAB stores an int, but some tools store it as a string.
        return try {
            // A missing key gives the default 0, so no stored value means false. A value stored as
            // a string makes getInt throw ClassCastException.
            prefs.getInt(KEY_GDPR_APPLIES, 0) == 1
        } catch (e: ClassCastException) {
            // Only the exact string "1" counts; a missing key gives null and so false.
            prefs.getString(KEY_GDPR_APPLIES, null) == "1"
        }
    }

    /** Whether the user consented to every purpose. */
    val hasFullConsent: Boolean
        get() = PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.appContext)
            .getString(KEY_PURPOSE_CONSENTS, null)
            ?.let { consents -> consents.isNotEmpty() && consents.all { it == '1' } } == true

    /**
     * Shows the GDPR privacy choice on [activity]: consent to all purposes or to none. The choice
     * is stored in the IAB TCF keys the ad requests read.
     */
    fun tryShowPrivacyManager(activity: FlipboardActivity) {
        // Nothing is shown when the activity is already finishing.
        if (activity.isFinishing) return
        val choices = arrayOf<CharSequence>("Accept all", "Reject all")
        // Only an all-ones consent string preselects Accept all; a partial, empty or missing one
        // preselects Reject all.
        var selected = if (hasFullConsent) 0 else 1
        // The choice listener only updates selected, and nothing is stored until OK. Cancel
        // dismisses without writing anything.
        MaterialAlertDialogBuilder(activity)
            .setTitle("Privacy settings")
            .setSingleChoiceItems(choices, selected) { _, which -> selected = which }
            .setPositiveButton(android.R.string.ok) { _, _ -> saveConsent(activity, selected == 0) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun saveConsent(context: Context, consented: Boolean) {
        // Always marks GDPR as applying and writes PURPOSE_COUNT identical digits. Consent gives
        // "1111111111", so hasFullConsent reads true afterwards. apply updates the in-memory
        // values at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context.applicationContext).edit()
            .putInt(KEY_GDPR_APPLIES, 1)
            .putString(KEY_PURPOSE_CONSENTS, (if (consented) "1" else "0").repeat(PURPOSE_COUNT))
            .apply()
    }

    /** Removes the consent data the consent tools stored on the device (the IAB TCF keys). */
    fun clearConsentPreferences(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        val editor = prefs.edit()
        // Keys are taken from a snapshot of all entries and removed through one editor. Every
        // IABTCF_ key goes in a single apply, including keys this object never writes.
        prefs.all.keys.filter { it.startsWith("IABTCF_") }.forEach { editor.remove(it) }
        editor.apply()
    }
}
