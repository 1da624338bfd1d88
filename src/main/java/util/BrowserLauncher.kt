/*
 * Static helpers for Java and Kotlin callers that deal with links, the keyboard, display sizes,
 * view and context chains, cache files, installed packages and the clipboard. The object keeps one
 * piece of state of its own, the display metrics the application may set, which the displayMetrics
 * getter prefers over the app context's and the system's; isRestricted is a flag the application
 * lowers as it starts. The helpers are otherwise independent of one another, and those that need a
 * system service return quietly when it is missing.
 */
package util

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Display and browser helpers shared by views and screens.
 */
object BrowserLauncher {
    /**
     * The web addresses (http and https) found in [text] from [startIndex] on, in order; a
     * trailing full stop, comma or closing bracket is not taken as part of an address.
     */
    @JvmStatic
    fun getUrlsFromText(text: String, startIndex: Int): List<String> {
        // A start at or past the end can match nothing, so no matcher is built; e.g. start 10 on a
        // 10-character text gives an empty list.
        if (startIndex >= text.length) return emptyList()
        // Patterns.WEB_URL also matches addresses written without a scheme, such as bare domain
        // names; the scheme check below drops those.
        val matcher = android.util.Patterns.WEB_URL.matcher(text)
        val urls = mutableListOf<String>()
        var from = startIndex
        // find(from) resets the matcher and searches from that index, and from moves to the end of
        // each match, so matches come left to right without overlap.
        while (matcher.find(from)) {
            // trimEnd removes the whole trailing run of these characters, so a match ending in
            // "page)." yields one ending in "page".
            val url = matcher.group().trimEnd('.', ',', ')', ']', '!', '?', ';', ':')
            if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) {
                urls += url
            }
            // The next search starts at the untrimmed end of this match, so cut punctuation is not
            // scanned again.
            from = matcher.end()
        }
        return urls
    }

    /**
     * Opens [uri] in the app the system picks for it (the browser for web pages, the store for
     * market links...). Returns false when no app can open it.
     */
    /**
     * Brings up the soft keyboard for [view] (which takes the focus); [flags] are those of
     * InputMethodManager.showSoftInput.
     */
    @JvmStatic
    fun showSoftKeyboard(context: Context, view: android.view.View, flags: Int) {
        // Focus is asked for first, and the show request is posted to the view's queue so it runs
        // on a later pass of the UI thread, after the focus change.
        view.requestFocus()
        // Without the input method service nothing is shown, though the focus request above still
        // stands.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager ?: return
        view.post { imm.showSoftInput(view, flags) }
    }

    @JvmStatic
    fun openInBrowser(context: Context, uri: android.net.Uri): Boolean {
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, uri)
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK; an Activity starts it in its own task.
        if (context !is android.app.Activity) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // When no app can handle the intent, startActivity throws ActivityNotFoundException, which
        // is turned into false.
        return try {
            context.startActivity(intent)
            true
        } catch (e: android.content.ActivityNotFoundException) {
            false
        }
    }

    /**
     * Converts density-independent pixels to whole pixels for the context's display, rounding to
     * the nearest pixel, e.g. 2dp on a 3x display gives 6px.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int {
        // applyDimension multiplies by the display density, e.g. 1.5dp at density 1.5 gives 2.25.
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
        // Math.round takes the nearest whole pixel, so 2.25 becomes 2 and 2.5 becomes 3.
        return Math.round(px)
    }

    /**
     * Opens the soft keyboard for [view], which should hold the focus; [flags] are
     * InputMethodManager's show flags (0 for none).
     */
    @JvmStatic
    fun showKeyboard(context: Context, view: View, flags: Int) {
        // Without the input method service the call does nothing.
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        inputMethodManager.showSoftInput(view, flags)
    }

    /**
     * Readies [paint] for drawing text in the app's style: the app's typeface (when the app has
     * started) and smooth edges.
     */
    @JvmStatic
    fun applyFont(context: Context, paint: android.graphics.Paint) {
        // Before the app's manager exists the paint keeps whatever typeface it has; the two flags
        // below are set either way.
        flipboard.service.FlipboardManager.getInstanceOrNull()?.let { paint.typeface = it.typeface }
        paint.isAntiAlias = true
        paint.isSubpixelText = true
    }

    /** Height of the device's screen in pixels, in the current orientation. */
    @JvmStatic
    fun getScreenHeight(): Int = android.content.res.Resources.getSystem().displayMetrics.heightPixels

    /** Width of the device's screen in pixels, in the current orientation. */
    @JvmStatic
    fun getScreenWidth(): Int = android.content.res.Resources.getSystem().displayMetrics.widthPixels

    /**
     * The display's metrics (size, density, dpi): the app's when it has started, else the
     * system's.
     */
    @JvmStatic
    var displayMetrics: android.util.DisplayMetrics
        get() = storedDisplayMetrics
            ?: flipboard.service.FlipboardManager.getInstanceOrNull()?.appContext?.resources?.displayMetrics
            ?: android.content.res.Resources.getSystem().displayMetrics
        set(value) {
            // Set by the application on configuration changes, so later reads see the new metrics.
            storedDisplayMetrics = value
        }

    /**
     * Null until the setter runs; while null, the getter falls back to the app context's metrics
     * and then to the system's.
     */
    private var storedDisplayMetrics: android.util.DisplayMetrics? = null

    /**
     * True while the process runs without the application having started (e.g. a restricted
     * process for backup); the application sets it to false at the start of its onCreate.
     */
    @JvmStatic
    @Volatile
    var isRestricted: Boolean = true

    /** Height of the device's screen in pixels, in the current orientation. */
    @JvmStatic
    fun screenHeight(): Int = getScreenHeight()

    /** Width of the device's screen in pixels, in the current orientation. */
    @JvmStatic
    fun screenWidth(): Int = getScreenWidth()

    /** [dp] density-independent pixels in whole pixels of the context's display. */
    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = dpToPx(context, dp.toFloat())

    /** The nearest ancestor of [view] that is a [type]; null when there is none. */
    @JvmStatic
    fun <T : View> findParent(view: View, type: Class<T>): T? {
        // Walks the ViewParent chain upward, so the view itself is never a candidate; the first
        // parent of the type wins.
        var parent = view.parent
        while (parent != null) {
            if (type.isInstance(parent)) {
                return type.cast(parent)
            }
            parent = parent.parent
        }
        // Reached when the chain ends at the root without a match, and at once for a view with no
        // parent.
        return null
    }

    /** Whether [view] is shown and at least part of it lies on the screen. */
    @JvmStatic
    fun isVisibleOnScreen(view: View): Boolean =
        view.isShown && view.getGlobalVisibleRect(android.graphics.Rect())

    /**
     * A new empty file [fileName] in the folder [folderName] of the app's cache, the folder made
     * when missing; null when it can't be created.
     */
    @JvmStatic
    fun createFile(context: Context, folderName: String, fileName: String): java.io.File? {
        val folder = java.io.File(context.cacheDir, folderName)
        // mkdirs also makes missing parent folders; null when the path can't be made into a
        // folder.
        if (!folder.isDirectory && !folder.mkdirs()) return null
        val file = java.io.File(folder, fileName)
        // createNewFile throws IOException when the file can't be written, and that too gives
        // null.
        return try {
            if (file.exists() || file.createNewFile()) file else null
        } catch (e: java.io.IOException) {
            null
        }
    }

    /** Whether an app with the given package name is installed on the device. */
    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean =
        try {
            // Flags 0 asks for the basic package info only; getting it back means the package is
            // known, and NameNotFoundException means it isn't.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            false
        }

    /** True when the app came preinstalled on the device's system image (a bundled build). */
    @JvmStatic
    fun isBundledBuild(context: Context): Boolean =
        context.applicationInfo.flags and
            (android.content.pm.ApplicationInfo.FLAG_SYSTEM or android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

    /** [text] without its HTML markup (tags removed, entities decoded) and surrounding blanks. */
    @JvmStatic
    fun strip(text: String?): CharSequence {
        // Null and empty text return at once without parsing.
        if (text.isNullOrEmpty()) return ""
        // toString drops the spans fromHtml adds, leaving plain text; e.g. "<b> Hi &amp; bye </b>"
        // becomes "Hi & bye".
        return androidx.core.text.HtmlCompat.fromHtml(text, androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
    }

    /** [text] with [prefix] put in front of it (a null text gives just the prefix). */
    @JvmStatic
    fun withPrefix(prefix: String, text: String?): String = prefix + (text ?: "")

    /**
     * The activity behind [context], unwrapping ContextWrappers; null when the context is not
     * attached to an activity.
     */
    @JvmStatic
    fun findActivity(context: Context?): android.app.Activity? {
        var c = context
        // An Activity is itself a ContextWrapper, so it is tested inside the loop; a chain ending
        // in a context that is not a wrapper gives null.
        while (c is android.content.ContextWrapper) {
            if (c is android.app.Activity) return c
            c = c.baseContext
        }
        return null
    }

    /** Puts [text] on the clipboard as plain text; nothing happens without a context or text. */
    @JvmStatic
    fun copyToClipboard(context: Context?, text: String?) {
        if (context == null || text == null) return
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager ?: return
        // The copied text also serves as the clip's label.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText(text, text))
    }
}
