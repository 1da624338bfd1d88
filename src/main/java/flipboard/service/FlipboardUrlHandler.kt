/*
 * Routes a URI by its scheme: in-app links by their host to section navigation, web links to
 * BrowserLauncher, and anything else is reported as unhandled. The Boolean result passes back
 * whether anything was opened.
 */
package flipboard.service

import android.content.Context
import android.net.Uri
import flipboard.gui.section.SectionNavigator
import util.BrowserLauncher

/**
 * Opens the addresses found in notifications and messages: the app's own flipboard:// links
 * inside the app, web addresses in the browser.
 */
object FlipboardUrlHandler {
    private const val SCHEME = "flipboard"

    /**
     * Opens [uri]; returns whether it could be handled. flipboard://showSection/<id> opens that
     * section, reached from [navFrom] (and from [referringSection] when given); http and https
     * addresses go to the browser. Any other address is left alone and false is returned.
     */
    @JvmStatic
    fun handleUri(context: Context, uri: Uri, navFrom: String, referringSection: Section?): Boolean {
        return when (uri.scheme?.lowercase()) {
            SCHEME -> handleAppUri(context, uri, navFrom, referringSection)
            "http", "https" -> BrowserLauncher.openInBrowser(context, uri)
            else -> false
        }
    }

    private fun handleAppUri(context: Context, uri: Uri, navFrom: String, referringSection: Section?): Boolean {
        return when (uri.host) {
            "showSection" -> {
                val sectionId = uri.pathSegments.joinToString("/").takeIf { it.isNotEmpty() } ?: return false
                SectionNavigator.fromSectionFields(sectionId, referringSection = referringSection)
                    .launchSection(context, navFrom)
                true
            }
            else -> false
        }
    }
}
