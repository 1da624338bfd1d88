/*
 * Sends each web page console message to the "webview" logger as "level source:line message", and
 * only while that logger is enabled.
 */
package flipboard.gui

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import app.ads2.Logger

/**
 * The chrome client of the app's web views: page console messages go to the "webview" log.
 */
open class BaseWebChromeClient : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        if (log.isEnabled) {
            log.d("${consoleMessage.messageLevel()} ${consoleMessage.sourceId()}:${consoleMessage.lineNumber()} ${consoleMessage.message()}")
        }
        // Returning true marks the message as handled by this client.
        return true
    }

    companion object {
        val log: Logger = Logger.getOrCreate("webview")
    }
}
