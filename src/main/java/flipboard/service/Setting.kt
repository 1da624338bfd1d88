package flipboard.service

import flipboard.model.ConfigSetting

/** The current remote configuration settings. */
val setting: ConfigSetting
    get() = getSetting()
