/*
 * Groups small helpers for the feed screens: remote-id keys, a locale check, cache clearing,
 * snackbars and toasts, the ad user agent, debug marks, service icons and reading cached files
 * behind URIs. Cache clearing and the locale check take the app context from FlipboardManager, so
 * they work from any screen; the message helpers need a view or a live activity to show anything.
 */
package app.ads2

import flipboard.service.FlipboardManager
import android.content.Context
import java.io.File
import java.util.Locale

/**
 * Helpers shared by the feed screens.
 */
object CacheManager {
    /**
     * [remoteId] without its "auth/" prefix (e.g. "auth/flipboard/topic%2Ftech" gives
     * "flipboard/topic%2Ftech"), the form shared links carry; other ids are returned as they are.
     */
    @JvmStatic
    fun getAuthStrippedRemoteId(remoteId: String): String = remoteId.removePrefix("auth/")

    /**
     * The key a magazine's content is cached and reported under: its [remoteId] without the
     * "auth/" prefix; null without an id.
     */
    @JvmStatic
    fun cacheKeyFor(remoteId: String?): String? = remoteId?.let { getAuthStrippedRemoteId(it) }

    /**
     * Whether the app has its own translation for the device language. The default resources are
     * English, so English always counts.
     */
    @JvmStatic
    fun hasOwnLocale(): Boolean {
        // Only the language is compared, so a device set to Portuguese (Brazil) matches any "pt"
        // translation, whatever region the app's resources name.
        val language = Locale.getDefault().language
        if (language == Locale.ENGLISH.language) return true
        // AssetManager.locales lists the locales the packaged resources provide; empty entries are
        // skipped before parsing.
        val appLocales = FlipboardManager.instance.appContext.assets.locales
        return appLocales.any { it.isNotEmpty() && Locale.forLanguageTag(it).language == language }
    }

    /** Folders, beside the app's cache folders, that hold downloaded content. */
    private const val DOWNLOAD_CACHE_DIR = "download-cache"

    /**
     * Empties the app's caches on both storages: the system cache folders and the download cache
     * folders. The folders themselves stay, so open caches can keep writing into them.
     */
    @JvmStatic
    fun clearCache() {
        val context = FlipboardManager.instance.appContext
        // listOfNotNull drops external folders that are unavailable, as when external storage is
        // not mounted; getDir creates its folder if missing, so that one is always in the list.
        val dirs = listOfNotNull(
            context.cacheDir,
            context.externalCacheDir,
            context.getDir(DOWNLOAD_CACHE_DIR, Context.MODE_PRIVATE),
            context.getExternalFilesDir(DOWNLOAD_CACHE_DIR),
        )
        // Only the contents are deleted; listFiles gives null for a folder it cannot read, which
        // is then skipped.
        dirs.forEach { dir -> dir.listFiles()?.forEach(File::deleteRecursively) }
    }
    /** Shows [message] at the bottom of the screen that holds [view], for [durationMillis] ms. */
    @JvmStatic
    fun showMessage(view: android.view.View?, message: String, durationMillis: Int) {
        // Without a view (a screen not shown yet, or gone) there is nowhere to show it.
        if (view == null) return
        // setDuration replaces the LENGTH_LONG given to make with the custom length in
        // milliseconds.
        com.google.android.material.snackbar.Snackbar.make(view, message, com.google.android.material.snackbar.Snackbar.LENGTH_LONG)
            .setDuration(durationMillis)
            .show()
    }

    /**
     * Shows [message] in a snackbar at the bottom of the screen that holds [view], for
     * [duration] (a Snackbar.LENGTH_* constant).
     */
    @JvmStatic
    fun showSnackbar(view: android.view.View, message: CharSequence, duration: Int) {
        com.google.android.material.snackbar.Snackbar.make(view, message, duration).show()
    }

    /** Shows the message [messageResId] of [activity] in a snackbar (see the other [showSnackbar]). */
    @JvmStatic
    fun showSnackbar(view: android.view.View, activity: android.app.Activity, @androidx.annotation.StringRes messageResId: Int, duration: Int) {
        // A finishing activity shows nothing, since its screen is about to go.
        if (activity.isFinishing) {
            return
        }
        showSnackbar(view, activity.getString(messageResId), duration)
    }

    /**
     * Shows the short message [messageResId] at the bottom of [activity]'s screen. With
     * [onUndo], the message stays a little longer and offers an "Undo" action that runs it;
     * [view] anchors that message.
     */
    @JvmStatic
    fun showMessage(view: android.view.View, activity: android.app.Activity, @androidx.annotation.StringRes messageResId: Int, onUndo: (() -> Unit)?) {
        if (activity.isFinishing) {
            return
        }
        val message = activity.getString(messageResId)
        // Without an undo a short toast is enough; with one, a long snackbar leaves time to tap
        // the action.
        if (onUndo == null) {
            android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_SHORT).show()
        } else {
            // Tapping the action runs onUndo, and the snackbar dismisses itself afterwards.
            com.google.android.material.snackbar.Snackbar.make(view, message, com.google.android.material.snackbar.Snackbar.LENGTH_LONG)
                .setAction(activity.getString(resources.R.string.undo)) { onUndo() }
                .show()
        }
    }

    /**
     * The user agent ads are loaded with: the web view's own [userAgent] followed by the app's
     * name and version, e.g. "Mozilla/5.0 (...) Flipboard/4.3.20/Android".
     */
    @JvmStatic
    fun formatFlipboardAndroidUserAgent(userAgent: String): String =
        "$userAgent Flipboard/${FlipboardManager.instance.flapClient.appVersion}/Android"

    /** The logger that marks are written to. */
    private val marks = util.Logger.getOrCreate("marks")

    /**
     * Leaves a mark that the code reached [label] (for example "NativeAdHelper:handleDfpMraidAd"),
     * with the thread it ran on, in the "marks" log, to follow the order of work when debugging.
     */
    @JvmStatic
    fun mark(label: String) {
        // A line reads like "mark NativeAdHelper:handleDfpMraidAd on main at <millis>", so marks
        // made on different threads can be put in time order.
        marks.debug("mark %s on %s at %d", label, Thread.currentThread().name, System.currentTimeMillis())
    }

    /** Notes that the step [label] runs now, with its thread and time, on the same log as [mark]. */
    fun trace(label: String) {
        // Same format as mark but with a trace prefix, so both kinds can be told apart in the
        // shared log.
        marks.debug("trace %s on %s at %d", label, Thread.currentThread().name, System.currentTimeMillis())
    }

    /**
     * The like icon of items of [service]: the filled heart once the user liked the item
     * ([isLiked]), else the outline. Likes look the same for every service.
     */
    @JvmStatic
    fun getLikeIconRes(service: flipboard.model.ConfigService, isLiked: Boolean): Int =
        if (isLiked) app.R.drawable.ic_liked else app.R.drawable.ic_like

    /** The share icon of items of [service] (the same for every service). */
    @JvmStatic
    fun getShareIcon(service: flipboard.model.ConfigService): Int = app.R.drawable.ic_share_24px

    /** The comment (reply) icon of items of [service] (the same for every service). */
    @JvmStatic
    fun getReplyIcon(service: flipboard.model.ConfigService): Int = app.R.drawable.hk_core_comment

    /**
     * The path of the local file behind [uri] when the app can read it directly: a file:// URI,
     * or a content URI of the app's own file provider that points into its cache. Null for any
     * other content (the caller then copies it).
     */
    fun findCachedFilePath(uri: android.net.Uri, context: android.content.Context): String? {
        // Only file and content URIs can point at a readable local file; any other scheme falls
        // through to null.
        when (uri.scheme) {
            "file" -> return uri.path?.takeIf { java.io.File(it).isFile }
            "content" -> {
                // The authority must begin with the app's package name, as its own file provider's
                // does; content from other apps is left to the caller to copy.
                if (uri.authority?.startsWith(context.packageName) != true) return null
                // Only the last segment is kept, so the URI's folder path is ignored and the file
                // is looked up by name in each cache root.
                val name = uri.lastPathSegment ?: return null
                val roots = listOfNotNull(context.cacheDir, java.io.File(context.cacheDir, DOWNLOAD_CACHE_DIR), context.externalCacheDir)
                // The canonical-path check drops names that resolve outside a root, such as "..",
                // which would point at the root's parent; the first root holding an existing file
                // wins.
                return roots.mapNotNull { root -> java.io.File(root, name).takeIf { it.canonicalPath.startsWith(root.canonicalPath + java.io.File.separator) } }
                    .firstOrNull { it.isFile }?.absolutePath
            }
        }
        return null
    }

    /**
     * The id under which [item] can be taken out of [section]: the item's own id, for the items
     * of magazines and community groups (the only feeds items are removed from); null otherwise.
     */
    @JvmStatic
    fun removableItemId(section: flipboard.service.Section, item: flipboard.model.FeedItem): String? =
        if (section.isMagazine() || section.isCommunity()) item.id else null
}
