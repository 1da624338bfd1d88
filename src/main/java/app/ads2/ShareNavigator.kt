/*
 * Checks a lengthened share URL and routes it to a section screen or to the web view.
 */
package app.ads2

import android.app.Activity
import android.net.Uri
import flipboard.gui.section.SectionNavigator
import flipboard.model.LengthenURLResponse

/**
 * Opens a shared link (a short share URL lengthened by the server) in the screen of this app
 * that shows it.
 */
object ShareNavigator {

    /** True when [response] succeeded and carries an http(s) URL to open. */
    @JvmStatic
    fun isValid(response: LengthenURLResponse?): Boolean {
        // Fails on a null response or result, on an unsuccessful response, or on a scheme other
        // than http or https, compared case-insensitively.
        val url = response?.result ?: return false
        if (!response.success) return false
        val scheme = Uri.parse(url).scheme?.lowercase()
        return scheme == "http" || scheme == "https"
    }

    /**
     * Opens [url] in this app: a shared section's link (".../section/<section id>", with the id of
     * an item shared in it as "oid") opens that section, at that item; any other link opens in the
     * web view. [navFrom] tells where the user came from; [title] names the page when known.
     */
    @JvmStatic
    fun navigate(activity: Activity, url: String?, navFrom: String, title: String?) {
        if (url.isNullOrBlank()) return
        val uri = Uri.parse(url)
        val segments = uri.pathSegments
        if (segments.size >= 2 && segments[segments.size - 2] == "section") {
            SectionNavigator.fromSectionFields(segments.last(), title = title)
                .launchSection(activity, navFrom, itemId = uri.getQueryParameter("oid"))
        } else {
            Navigator.openWebView(activity, title, url, navFrom)
        }
    }
}
