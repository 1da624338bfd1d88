package app.config2

import flipboard.service.GlobalPrefs
import java.util.Locale

/**
 * The locale the app asks the server for content in: the one picked in the developer settings
 * ("locale_override" in the app settings), else the device locale, e.g. "en_US".
 */
object LocaleOverride {
    private const val PREF_KEY_LOCALE_OVERRIDE = "locale_override"

    /** The same as [effectiveLocale], for callers that ask with a call. */
    @JvmStatic
    fun getEffectiveLocale(): String = effectiveLocale

    val effectiveLocale: String
        @JvmName("effectiveLocaleValue") get() = GlobalPrefs.getGlobalSharedPrefs().getString(PREF_KEY_LOCALE_OVERRIDE, null)
            ?.takeIf { it.isNotBlank() }
            ?: Locale.getDefault().toString()

    /** Whether content is in English: the effective locale's language is "en". */
    @JvmStatic
    fun isEnglish(): Boolean = effectiveLocale.substringBefore('_').substringBefore('-').equals("en", ignoreCase = true)
}
