/*
 * Builds the web user agent from the system WebView default, reduced to ASCII, followed by an app
 * suffix that is built once from the version data.
 */
package app.config

import android.content.Context
import android.webkit.WebSettings
import java.text.Normalizer

class UserAgentProviderImpl(
    private val context: Context,
    appConfigProvider: AppConfigProvider,
) : UserAgentProvider {

    /**
     * Example: name 5.1, code 42 and versionString 5.1.42 give "5.1/42,5.1.42", with ", debug"
     * added for debug builds.
     */
    private val userAgentSuffix: String = buildString {
        append(appConfigProvider.appVersionName)
        append('/')
        append(appConfigProvider.appVersionCode)
        append(',')
        append(appConfigProvider.versionString)
        if (appConfigProvider.isDebug) {
            append(", debug")
        }
    }

    override val userAgent: String?
        get() {
            return try {
                WebSettings.getDefaultUserAgent(context)?.let {
                    // NFD splits an accented letter into a base letter and a combining mark, so
                    // removing the non-ASCII marks turns "é" into "e" rather than dropping the
                    // letter.
                    val unicode = Normalizer.normalize(it, Normalizer.Form.NFD)
                    val ascii = nonAsciiPattern.replace(unicode, "")
                    buildString {
                        append(ascii)
                        append(" Pagewise/").append(userAgentSuffix)
                        if (!ascii.contains("Android")) {
                            append(", Android")
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception while reading or building the string yields null rather than a
                // partial agent.
                null
            }
        }

    companion object {
        private val nonAsciiPattern = "[^\\p{ASCII}]".toRegex()
    }

}
