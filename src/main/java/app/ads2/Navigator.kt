package app.ads2

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.FeedItem

/** Opens content from feeds and ads in the screen that shows it. */
object Navigator {
    /** The extra that tells the opened screen where the user came from ("layout"...). */
    const val EXTRA_NAV_FROM = "extra_nav_from"

    /**
     * Plays the video [item] (its [FeedItem.sourceURL]) in a video player; [navFrom] names where
     * the user started it. Returns false when the item has no URL or no player is available.
     */
    @JvmStatic
    fun openVideo(activity: Activity, item: FeedItem, navFrom: String): Boolean {
        val url = item.sourceURL ?: item.h264URL ?: return false
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(url), "video/*")
            putExtra(EXTRA_NAV_FROM, navFrom)
        }
        return try {
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /**
     * Opens [item]: a video plays in the video player, anything else opens its page. Returns
     * false when nothing could show it.
     */
    @JvmStatic
    fun openItem(activity: Activity, item: FeedItem, navFrom: String): Boolean =
        if (item.type == "video") openVideo(activity, item, navFrom)
        else openWebView(activity, item.title, item.sourceURL, navFrom)

    /** The extra holding the title for the page opened by [openWebView]. */
    const val EXTRA_TITLE = "extra_title"

    /**
     * Opens the web page [url] titled [title]; [navFrom] names where the user came from. Returns
     * false when there is no URL or nothing can show it.
     */
    @JvmStatic
    fun openWebView(activity: Activity, title: String?, url: String?, navFrom: String): Boolean {
        if (url.isNullOrEmpty()) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_NAV_FROM, navFrom)
        }
        return try {
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

}
