/*
 * Resolves locale strings through fallbacks: the content guide locale falls back to the app
 * locale, and that falls back to the system default. The getters reread preferences on every
 * access, but defaultLocale is captured once, when the class loads.
 */
package app.config

import android.content.SharedPreferences
import java.util.Locale

class LocaleRepositoryImpl(
    private val settingsSharedPrefs: SharedPreferences,
) : LocaleRepository {
    override val contentGuideLocale: String
        get() = settingsSharedPrefs.getString("content_guide_locale", null) ?: locale

    override val locale: String
        get() = localeOverride ?: defaultLocale

    override val language3: String
        get() = Locale.getDefault().language

    /**
     * Locale override
     */
    val localeOverride: String?
        get() = settingsSharedPrefs.getString("locale_override", null)

    companion object {
        /**
         * Default locale.
         */
        private val defaultLocale: String = Locale.getDefault().toString()
    }

}
