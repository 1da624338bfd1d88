/*
 * Gives the device's user agent, trying the WebView default first and then the http.agent system
 * property. It also tells which of the two supplied it.
 */
package extensions

import android.content.Context
import android.webkit.WebSettings

object AndroidUtil {
    /**
     * The device's default browser user agent and where it came from ("webview" or "system"):
     * the WebView's default when it can be had, else the VM's http.agent property. The agent is
     * null when neither is known.
     */
    @JvmStatic
    fun getUserAgentInfo(context: Context): Pair<String?, String> {
        val webViewAgent = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            // No WebView provider installed or it failed to load
            null
        }
        // An empty agent counts as missing, just like a null one or a thrown exception.
        if (!webViewAgent.isNullOrEmpty()) {
            return Pair(webViewAgent, "webview")
        }
        // System.getProperty gives null when the property is unset, which yields Pair(null,
        // "system").
        return Pair(System.getProperty("http.agent"), "system")
    }
}
