/*
 * Every accessor calls the package-level getSetting, so each read returns whatever setting is
 * current at that moment; nothing is held here.
 */
package flipboard.service

import flipboard.model.ConfigSetting

/**
 * Object-style access to the current config.json settings that ConfigSettingProvider loads and
 * caches.
 */
object ConfigSettingStore {
    @JvmStatic
    fun getSetting(): ConfigSetting = flipboard.service.getSetting()

    val setting: ConfigSetting
        @JvmName("currentSetting") get() = getSetting()

    @JvmStatic
    fun getInstance(): ConfigSetting = getSetting()
}
