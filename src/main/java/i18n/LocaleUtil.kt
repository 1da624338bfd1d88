/*
 * Formats the default locale as language_country for server requests.
 */
package i18n

import java.util.Locale

object LocaleUtil {
    /** The device locale as the server takes it: language and country, such as "en_US". */
    @JvmStatic
    fun getLocale(): String {
        val locale = Locale.getDefault()
        // A locale without a country gives the language alone, e.g. "fr".
        return if (locale.country.isNullOrEmpty()) locale.language else "${locale.language}_${locale.country}"
    }
}
