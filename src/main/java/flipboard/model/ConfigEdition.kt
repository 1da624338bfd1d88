package flipboard.model

/**
 * One edition of the content guide (contentGuide.json): the language and locale content is
 * offered in, e.g. "English (US)" with language "en" and locale "en_US".
 */
class ConfigEdition {
    /** The name shown in the edition picker. */
    var displayName: String? = null

    /** The content language, sent as the lang parameter ("en"). */
    var language: String = ""

    /** The content locale, sent as the locale parameter ("en_US"). */
    var locale: String = ""

    /** Set by the server on the edition the guide was fetched in; the app moves it on a pick. */
    var currentEdition: Boolean = false
}
