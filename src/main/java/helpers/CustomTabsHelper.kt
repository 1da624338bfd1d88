/*
 * Opens a URL in a custom tab. It first picks a browser package that supports custom tabs, then
 * hands off to a caller-supplied fallback when there is none or the launch throws.
 */
package helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

/** Opens web pages in a custom tab of the user's browser. */
object CustomTabsHelper {
    /**
     * Opens [uri] in a custom tab with [customTabsIntent], telling the page it came from
     * [referrer] (when given). Without a browser that supports custom tabs, [fallback] is called
     * with [activity] and [uri] to open it another way.
     */
    @JvmStatic
    fun launch(
        activity: Activity,
        customTabsIntent: CustomTabsIntent,
        uri: Uri,
        referrer: String?,
        fallback: (Context, Uri) -> Unit
    ) {
        // A null second argument lets the library use its default package list; a null result
        // means no installed browser supports custom tabs.
        val packageName = CustomTabsClient.getPackageName(activity, null)
        if (packageName == null) {
            fallback(activity, uri)
            return
        }
        // This changes the caller's intent, so an intent reused later still carries this package
        // and any referrer set below.
        customTabsIntent.intent.setPackage(packageName)
        if (referrer != null) {
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(referrer))
        }
        try {
            customTabsIntent.launchUrl(activity, uri)
        } catch (e: android.content.ActivityNotFoundException) {
            fallback(activity, uri)
        }
    }
}
