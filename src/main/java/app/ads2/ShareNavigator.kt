package app.ads2

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import flipboard.model.LengthenURLResponse

/**
 * Opens a shared link (a short share URL lengthened by the server) in the screen of this app
 * that shows it.
 */
object ShareNavigator {

    /** True when [response] succeeded and carries an http(s) URL to open. */
    @JvmStatic
    fun isValid(response: LengthenURLResponse?): Boolean {
        val url = response?.result ?: return false
        if (!response.success) return false
        val scheme = Uri.parse(url).scheme?.lowercase()
        return scheme == "http" || scheme == "https"
    }

    /**
     * Opens [url] with this app's link handling (the deep-link activities of the manifest); when
     * no screen of the app takes the link it opens in the web view. [navFrom] tells where the
     * user came from; [title] names the page when known.
     */
    @JvmStatic
    fun navigate(activity: Activity, url: String?, navFrom: String, title: String?) {
        if (url.isNullOrBlank()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setPackage(activity.packageName)
            putExtra(Navigator.EXTRA_NAV_FROM, navFrom)
            if (title != null) putExtra(Navigator.EXTRA_TITLE, title)
        }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Navigator.openWebView(activity, title, url, navFrom)
        }
    }
}
