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
     * Whether the app has its own translation for the device language. The default resources are
     * English, so English always counts.
     */
    @JvmStatic
    fun hasOwnLocale(): Boolean {
        val language = Locale.getDefault().language
        if (language == Locale.ENGLISH.language) return true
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
        val dirs = listOfNotNull(
            context.cacheDir,
            context.externalCacheDir,
            context.getDir(DOWNLOAD_CACHE_DIR, Context.MODE_PRIVATE),
            context.getExternalFilesDir(DOWNLOAD_CACHE_DIR),
        )
        dirs.forEach { dir -> dir.listFiles()?.forEach(File::deleteRecursively) }
    }
    /** Shows [message] at the bottom of the screen that holds [view], for [durationMillis] ms. */
    @JvmStatic
    fun showMessage(view: android.view.View, message: String, durationMillis: Int) {
        com.google.android.material.snackbar.Snackbar.make(view, message, com.google.android.material.snackbar.Snackbar.LENGTH_LONG)
            .setDuration(durationMillis)
            .show()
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
        if (onUndo == null) {
            android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_SHORT).show()
        } else {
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
        marks.debug("mark %s on %s at %d", label, Thread.currentThread().name, System.currentTimeMillis())
    }
}
