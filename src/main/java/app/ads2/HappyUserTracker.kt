/*
 * Classifies the user as happy by combining counters kept in shared preferences with remote config
 * thresholds. resetSinceLastCrash restarts the crash clock and clears the view count,
 * incrementDetailViews and recordAppLaunch add to the counters, and isHappyUser reads all of them.
 * A separate synchronized flag lets one caller set a value that the next consumer reads once.
 */
package app.ads2

import android.annotation.SuppressLint
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.getGlobalSharedPrefs
import prefs.readStringSet

/**
 * Decides whether the user is a "happy user" from the time since the last crash, the detail views
 * since then, the locale and the number of recent app launches.
 */
object HappyUserTracker {
    /**
     * Read and written only inside the synchronized set and consume methods.
     */
    private var pendingFlag: Boolean = false

    @JvmStatic
    val isHappyUser: Boolean
        get() {
            val prefs = FlipboardManager.instance.sharedPreferences2
            val settings = ConfigSettingStore.getSetting()
            var lastCrash = prefs.getLong(
                "happy_user_key_last_crash",
                0L
            )
            // With no crash on record, the current time is stored. The first read therefore starts
            // the clock, and the days check fails unless the configured minimum is zero.
            if (lastCrash == 0L) { // No record of any crashes
                lastCrash = System.currentTimeMillis()
                FlipboardManager.instance.sharedPreferences2
                    .edit()
                    .putLong(
                        "happy_user_key_last_crash",
                        lastCrash
                    )
                    .apply()
            }

            // All four checks must pass. Days are converted at 86,400,000 ms each, so a minimum of
            // 7 days needs 604,800,000 ms since the last crash. The locale check is skipped when
            // happyUserHasOwnLocale is false.
            return System.currentTimeMillis() - lastCrash >=
                    settings.happyUserMinimumDaysSinceLastCrash * 86400000L
                    && prefs.getInt("happy_user_key_detail_views_since_last_crash", 0) >=
                    settings.happyUserMinimumDetailViewsSinceLastCrash
                    && (!settings.happyUserHasOwnLocale || CacheManager.hasOwnLocale())
                    && countAppLaunches() >=
                    settings.activeUserMinimumAppUsesLastPeriod
        }

    @SuppressLint("CommitPrefEdits")
    @JvmStatic
    fun resetSinceLastCrash() {
        // commit writes synchronously before returning, unlike the apply calls elsewhere in this
        // object.
        FlipboardManager.instance.sharedPreferences2
            .edit()
            .putLong(
                "happy_user_key_last_crash",
                System.currentTimeMillis()
            )
            .remove("happy_user_key_detail_views_since_last_crash")
            .commit()
    }

    @JvmStatic
    fun incrementDetailViews() {
        FlipboardManager.instance.sharedPreferences2
            .edit()
            .putInt(
                "happy_user_key_detail_views_since_last_crash",
                FlipboardManager.instance.sharedPreferences2.getInt("happy_user_key_detail_views_since_last_crash",
                    0
                ) + 1
            )
            .apply()
    }

    @Synchronized
    @JvmStatic
    fun setPendingFlag(pendingFlag: Boolean) {
        this.pendingFlag = pendingFlag
    }

    @Synchronized
    @JvmStatic
    fun consumePendingFlag(): Boolean {
        // Reads and clears under the lock, so a true value is returned to only one caller.
        val result = pendingFlag
        pendingFlag = false
        return result
    }

    /**
     * Counts the stored launch timestamps; a missing set counts as zero.
     */
    private fun countAppLaunches() = getGlobalSharedPrefs().readStringSet(
        "active_user_key_app_launches"
    )?.size ?: 0

    @JvmStatic
    fun recordAppLaunch() {
        // Drops timestamps older than activeUserMinimumAppUsesPeriod days, adds the current time
        // and writes the set back. Each entry must parse as a Long or toLong throws. Two launches
        // in the same millisecond collapse into one entry.
        val launches = getGlobalSharedPrefs().readStringSet(
            "active_user_key_app_launches"
        ) ?: emptySet()
        val settings = ConfigSettingStore.getSetting()
        // clean up old launches
        launches
            .map { timestamp -> timestamp.toLong() }
            .filter { timestamp -> System.currentTimeMillis() - timestamp < settings.activeUserMinimumAppUsesPeriod * 86400000L }
            .map { timestamp -> timestamp.toString() }
            .toMutableSet()
            // add current launch timestamp
            .apply { add(System.currentTimeMillis().toString()) }
            .also { launches ->
                FlipboardManager.instance.sharedPreferences2
                    .edit()
                    .putStringSet(
                        "active_user_key_app_launches",
                        launches
                    )
                    .apply()
            }
    }
}
