/*
 * Gives several names for the same current ConfigSetting, each calling getSetting() afresh on
 * every read, and reads one boolean from the global shared preferences; the object holds no state
 * of its own.
 */
package flipboard.service

import flipboard.model.ConfigSetting

/**
 * The current config.json settings (loaded and cached by ConfigSettingProvider), under the names
 * callers use: [instance], [getInstance], [get], [getSettings] and [getConfig] all return the same
 * [ConfigSetting].
 */
object FlipboardSettings {
    val instance: ConfigSetting
        /**
         * Renamed for the JVM because the property's default getter name, getInstance, would clash
         * with the getInstance() function below.
         */
        @JvmName("currentInstance") get() = getSetting()

    @JvmStatic
    fun getInstance(): ConfigSetting = getSetting()

    @JvmStatic
    fun get(): ConfigSetting = getSetting()

    @JvmStatic
    fun getSettings(): ConfigSetting = getSetting()

    @JvmStatic
    fun getConfig(): ConfigSetting = getSetting()

    /**
     * Whether the user chose the legacy flip UI in the settings ("pref_key_use_legacy_flip_ui",
     * off unless set), read on every call.
     */
    @JvmStatic
    fun isLegacyFlipUi(): Boolean =
        GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_use_legacy_flip_ui", false)
}
