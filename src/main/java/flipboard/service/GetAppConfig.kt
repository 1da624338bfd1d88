package flipboard.service

import flipboard.model.ConfigSetting

/** The app's current config.json settings (the same as [getSetting]). */
fun getAppConfig(): ConfigSetting = getSetting()
