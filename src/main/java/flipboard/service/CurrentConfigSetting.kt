package flipboard.service

import flipboard.model.ConfigSetting

/** The current config.json settings, as [getSetting] loads them. */
val configSetting: ConfigSetting
    get() = getSetting()
