/*
 * Keeps a most-recent-first list of at most ten magazine targets in private shared preferences,
 * stored as one newline-joined string. add rebuilds the whole list on each call, and list splits
 * it back, dropping empty pieces.
 */
package flipboard.io

import android.content.Context
import flipboard.service.FlipboardManager

/**
 * The magazines the user flipped into last (their targets), most recent first, kept across runs
 * so the flip composer can offer them first.
 */
object RecentMagazines {
    private const val PREFS = "recent_magazines"
    private const val KEY = "targets"
    private const val MAX_COUNT = 10

    private val prefs
        get() = FlipboardManager.instance.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The recent magazine targets, most recent first. */
    @JvmStatic
    fun list(): List<String> =
        prefs.getString(KEY, null)?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()

    /** Puts [magazineTarget] first among the recent magazines (a null target is ignored). */
    @JvmStatic
    fun add(magazineTarget: String?) {
        if (magazineTarget.isNullOrEmpty()) return
        // Moving a target to the front removes its older copy, so with [a, b, c] stored, adding b
        // gives [b, a, c]; once the list holds ten, the oldest entry falls off.
        val targets = (listOf(magazineTarget) + list().filter { it != magazineTarget }).take(MAX_COUNT)
        // apply writes to disk in the background, but list() in the same process reads the new
        // value at once from the preferences' memory copy.
        prefs.edit().putString(KEY, targets.joinToString("\n")).apply()
    }

    /** Same as [add]. */
    @JvmStatic
    fun record(magazineTarget: String?) = add(magazineTarget)
}
