/*
 * Builds the app's user agent by adding the app's name, version and platform to the given agent.
 */
package util

import flipboard.service.FlipboardManager

object UserAgentUtil {
    /**
     * The user agent of the app's requests: the device's browser agent followed by the app's name,
     * version and platform, such as "Mozilla/5.0 (Linux; ...) Flipboard/4.3.20/Android".
     */
    @JvmStatic
    fun formatFlipboardAndroidUserAgent(defaultUserAgent: String): String =
        "$defaultUserAgent Flipboard/${FlipboardManager.instance.versionName}/Android"
}
