package app.config

/**
 * Locales sent to the server.
 */
interface LocaleRepository {
    /** Locale of the content guide, the user's chosen edition when there is one. */
    val contentGuideLocale: String

    /** The app locale, e.g. "en_US". */
    val locale: String

    /** Language of the device locale. */
    val language3: String
}
