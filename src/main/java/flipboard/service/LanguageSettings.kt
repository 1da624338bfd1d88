package flipboard.service

import android.content.res.Resources
import java.util.Locale

/**
 * The language and locale settings that decide which content the app shows, read together for
 * bug reports.
 */
object LanguageSettings {
    /**
     * The content language and locale the app uses, the stored choices behind them (null when the
     * system default is used), the edition, and the device's own locales.
     */
    @JvmStatic
    fun snapshot(): Map<String, Any?> = linkedMapOf(
        "content_language" to ContentGuideSettings.getLanguage(),
        "content_locale" to ContentGuideSettings.getLocale(),
        "stored_content_language" to GlobalPrefs.globalSharedPrefs.getString("content_guide_language", null),
        "stored_content_locale" to GlobalPrefs.globalSharedPrefs.getString("content_guide_locale", null),
        "edition" to ContentGuideSettings.getCurrentEdition()?.toString(),
        "default_locale" to Locale.getDefault().toLanguageTag(),
        "system_locales" to Resources.getSystem().configuration.locales.toLanguageTags()
    )
}
