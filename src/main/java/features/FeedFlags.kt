/*
 * Reads a developer switch for feed loading from the global shared preferences.
 */
package features

import flipboard.service.GlobalPrefs

/**
 * Developer switches for feeds, kept in the global preferences.
 */
object FeedFlags {
    /**
     * The switch is stored under this key, so anything that writes it must use the same string.
     */
    const val PREF_FORCE_SPECIAL_FEED = "pref_key_force_special_feed"

    /** Whether every section is to be loaded as a special (NGL) feed. Off unless set. */
    @JvmStatic
    fun forceSpecialFeed(): Boolean =
        GlobalPrefs.getGlobalSharedPrefs().getBoolean(PREF_FORCE_SPECIAL_FEED, false)
}
