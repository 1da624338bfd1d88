/*
 * Forwards to ShareNavigator.navigate, passing all four arguments unchanged.
 */
package common

import android.app.Activity
import app.ads2.ShareNavigator

/**
 * Opens [url] with the app's own link handling, falling back to the web view; [navFrom] tells
 * where the user came from and [title] names the page when known.
 */
fun openUrl(activity: Activity, url: String?, navFrom: String, title: String?) {
    ShareNavigator.navigate(activity, url, navFrom, title)
}
