/*
 * Keeps a developer-chosen locale code under one key in the global app settings and works out
 * which locale the app uses. Reads treat a missing or blank value as unset and fall back to the
 * default Locale, so removing the key clears the override. applyLocaleOverride parses the same
 * code into a Locale, makes it the JVM default and returns a context whose configuration carries
 * it. It reads the key from whichever preferences it is given. The picker writes the key and then
 * calls back so the caller can react.
 */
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
        /**
         * The JVM name keeps this getter from clashing with getEffectiveLocale, which would
         * otherwise have the same signature. Once applyLocaleOverride has set the default Locale,
         * the fallback here returns the override too.
         */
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
        // A missing or blank value returns the original context untouched and leaves the default
        // locale as it is.
        val value = prefs.getString(PREF_KEY_LOCALE_OVERRIDE, null)?.takeIf { it.isNotBlank() } ?: return context
        // Both separators are accepted: "de_DE" and "de-DE" each split into "de" and "DE".
        val parts = value.split('_', '-')
        // One part is a language, two add a country and three add a variant; any parts after the
        // third are dropped.
        val locale = when (parts.size) {
            1 -> Locale(parts[0])
            2 -> Locale(parts[0], parts[1])
            else -> Locale(parts[0], parts[1], parts[2])
        }
        // This changes the process-wide default, so effectiveLocale's fallback and any formatting
        // that uses the default Locale follow it.
        Locale.setDefault(locale)
        // Copies the current configuration so the context's own resources stay as they are; the
        // locale only takes effect through the returned context.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    /** Whether content is in English: the effective locale's language is "en". */
    @JvmStatic
    fun isEnglish(): Boolean = effectiveLocale.substringBefore('_').substringBefore('-').equals("en", ignoreCase = true)

    /** The locale picked in the developer settings ("de_DE"); null when the device locale is followed. */
    val localeOverride: String?
        get() = GlobalPrefs.getGlobalSharedPrefs().getString(PREF_KEY_LOCALE_OVERRIDE, null)?.takeIf { it.isNotBlank() }

    /** The device's own locale ("en_US"), whatever the app's override is. */
    val systemLocale: String
        get() = android.content.res.Resources.getSystem().configuration.locales[0].toString()

    /** The locales the picker offers, besides following the device. */
    private val pickableLocales = listOf(
        "en_US", "en_GB", "en_AU", "en_CA", "en_IN", "de_DE", "fr_FR", "fr_CA", "es_ES", "es_MX",
        "it_IT", "pt_BR", "nl_NL", "sv_SE", "ja_JP", "ko_KR", "zh_CN", "zh_TW", "zh_HK", "ru_RU",
    )

    /**
     * Lets the developer pick the locale override (or following the device) in a list dialog on
     * [context]. The pick is stored at once and [onPicked] is called after it.
     */
    fun showLocalePicker(context: Context, onPicked: () -> Unit) {
        // Reads the device locale through the system resources, so the label shows the device
        // setting even while an override is applied.
        val followSystem = "(Follow system locale: $systemLocale)"
        // Entry 0 follows the device. Entry i is pickableLocales[i - 1] followed by its language
        // and country name in Locale.ROOT.
        val entries = listOf(followSystem) + pickableLocales.map { code ->
            val parts = code.split('_')
            "$code  " + Locale(parts[0], parts.getOrElse(1) { "" }).getDisplayName(Locale.ROOT)
        }
        // With no override the first entry is checked. An override not in the list gives indexOf
        // -1, and adding one makes 0, so the follow entry is checked then as well.
        val current = localeOverride?.let { pickableLocales.indexOf(it) + 1 } ?: 0
        com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
            .setTitle("Locale Override")
            .setSingleChoiceItems(entries.toTypedArray<CharSequence>(), current) { dialog, which ->
                val editor = GlobalPrefs.getGlobalSharedPrefs().edit()
                // Entry 0 removes the key rather than storing a value, which every reader sees as
                // no override.
                if (which == 0) {
                    editor.remove(PREF_KEY_LOCALE_OVERRIDE)
                } else {
                    editor.putString(PREF_KEY_LOCALE_OVERRIDE, pickableLocales[which - 1])
                }
                // apply updates the in-memory preferences at once, so onPicked already reads the
                // new value.
                editor.apply()
                // The dialog closes on the first tap, so a pick needs no confirm button.
                dialog.dismiss()
                onPicked()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
