package app.config2

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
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

    /**
     * Applies the locale picked in the developer settings (read from [prefs]) to [context]: it
     * becomes the default locale and the returned context's resources use it. With no override
     * set, [context] is returned unchanged.
     */
    @JvmStatic
    fun applyLocaleOverride(context: Context, prefs: SharedPreferences): Context {
        val value = prefs.getString(PREF_KEY_LOCALE_OVERRIDE, null)?.takeIf { it.isNotBlank() } ?: return context
        val parts = value.split('_', '-')
        val locale = when (parts.size) {
            1 -> Locale(parts[0])
            2 -> Locale(parts[0], parts[1])
            else -> Locale(parts[0], parts[1], parts[2])
        }
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    /** Whether content is in English: the effective locale's language is "en". */
    @JvmStatic
    fun isEnglish(): Boolean = effectiveLocale.substringBefore('_').substringBefore('-').equals("en", ignoreCase = true)
}
