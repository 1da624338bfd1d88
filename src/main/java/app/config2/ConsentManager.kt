/*
 * Reads and writes the US privacy string in the default shared preferences and combines it with a
 * developer override kept in the global preferences. ccpaApplies follows the override when one is
 * chosen, and otherwise whether a string is stored; hasOptedOut reads that string's third
 * character. tryShowPrivacyManager lets the user toggle the opt-out, and saveOptOut writes one of
 * two fixed strings that the getters read back on their next call. clearConsentPrefs removes the
 * string, so the getters then see none.
 */
package app.config2

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs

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

    /** The developer override of whether CCPA applies (stored by its ordinal in the app settings). */
    enum class CcpaOverride(val displayName: String) {
        /**
         * Stored by ordinal, so the order is part of the stored format: "0" reads back as
         * NO_OVERRIDE, "1" as FORCE_ENABLE and "2" as FORCE_DISABLE.
         */
        NO_OVERRIDE("No override"),
        FORCE_ENABLE("Force enable"),
        FORCE_DISABLE("Force disable"),
    }

    /**
     * Kept in the global preferences, not the default ones that hold the privacy string.
     */
    private const val PREF_KEY_OVERRIDE = "pref_key_override_enable_ccpa_consent"

    /** The override chosen in the developer settings; [CcpaOverride.NO_OVERRIDE] when none is. */
    val ccpaOverride: CcpaOverride
        get() {
            // The ordinal is stored as a string. A missing or non-numeric value gives null here.
            val ordinal = GlobalPrefs.getGlobalSharedPrefs().getString(PREF_KEY_OVERRIDE, null)?.toIntOrNull()
            // Null becomes -1, and getOrNull returns null for -1 or an ordinal past the end such
            // as "5". Both fall back to NO_OVERRIDE.
            return CcpaOverride.values().getOrNull(ordinal ?: -1) ?: CcpaOverride.NO_OVERRIDE
        }

    /**
     * Whether the CCPA rules apply to this user: as the developer override says, else when the
     * consent tools stored a US privacy string for the user.
     */
    val ccpaApplies: Boolean
        get() = when (ccpaOverride) {
            CcpaOverride.FORCE_ENABLE -> true
            CcpaOverride.FORCE_DISABLE -> false
            // With no override, only the presence of a non-blank stored string decides.
            CcpaOverride.NO_OVERRIDE -> usPrivacyString != null
        }

    /** Whether the user opted out of the sale of their personal information (third letter "Y"). */
    val hasOptedOut: Boolean
        get() = usPrivacyString?.getOrNull(2)?.equals('Y', ignoreCase = true) == true

    /**
     * Shows the privacy choice of the CCPA ("do not sell my personal information") on [activity]
     * and stores the choice as the US privacy string ("1YYN" opted out, "1YNN" not).
     */
    fun tryShowPrivacyManager(activity: FlipboardActivity) {
        // No dialog is built for an activity that is finishing.
        if (activity.isFinishing) return
        // One choice only, so checked[0] holds the whole answer.
        val choices = arrayOf<CharSequence>("Do not sell my personal information")
        // Starts from the stored opt-out: "1YYN" shows the box ticked, while "1YNN" or no string
        // shows it unticked.
        val checked = booleanArrayOf(hasOptedOut)
        // Toggling only updates the array. The choice is stored on OK alone, and cancel leaves the
        // stored string as it was.
        MaterialAlertDialogBuilder(activity)
            .setTitle("Privacy choices")
            .setMultiChoiceItems(choices, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(android.R.string.ok) { _, _ -> saveOptOut(activity, checked[0]) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun saveOptOut(context: Context, optedOut: Boolean) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the getters see the new value right away.
        PreferenceManager.getDefaultSharedPreferences(context.applicationContext).edit()
            .putString(KEY_US_PRIVACY, if (optedOut) "1YYN" else "1YNN")
            .apply()
    }

    /** Removes the consent data the consent tools stored on the device (the US privacy string). */
    fun clearConsentPrefs(context: Context) {
        // Afterwards, without an override, ccpaApplies and hasOptedOut are both false.
        PreferenceManager.getDefaultSharedPreferences(context.applicationContext).edit()
            .remove(KEY_US_PRIVACY)
            .apply()
    }
}
