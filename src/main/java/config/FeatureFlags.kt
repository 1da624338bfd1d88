/*
 * Holds rollout switches, each read from sharedPreferences2 every time it is asked for.
 */
package config

import flipboard.service.FlipboardManager

/**
 * Switches for features that are still being rolled out; each is read from the app's settings,
 * where the internal tools screen can turn it on.
 */
object FeatureFlags {
    /**
     * This is the key the switch is stored under. Renaming it makes a stored "on" read as the
     * default false.
     */
    private const val KEY_MAGAZINE_TYPES = "pref_key_enable_magazine_types"

    /**
     * Whether creating a magazine first offers the kinds to make (magazine, group magazine,
     * board) and edits title and description separately. Off unless turned on.
     */
    @JvmStatic
    fun isMagazineTypesEnabled(): Boolean =
        FlipboardManager.instance.sharedPreferences2.getBoolean(KEY_MAGAZINE_TYPES, false)
}
