package app.ads2

import android.os.Build
import flipboard.service.Account
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfigRegistry
import java.util.Locale

object ThanksFeature {
    private val thanksAccount: Account?
        get() = FlipboardManager.instance.user.getAccount("thanks")

    @JvmStatic
    val shouldShowThanks: Boolean
        get() {
            // First make sure that it's enabled in the config
            // And also that the device language is English
            if (ConfigSettingStore.getSetting().showThanks
                    && Locale.getDefault().language == Locale.US.language) {
                // The config may allow it on devices that are not whitelisted
                if (ConfigSettingStore.getSetting().showThanksForNonSamsungDevices) {
                    return true
                }
                // if the model name matches a whitelisted one from the config, then return true
                val whitelistedDeviceNames = ServiceConfigRegistry.servicesById["thanks"]?.whitelistedDeviceNames
                // Needs an exact match on Build.MODEL. A missing "thanks" service or list gives
                // false.
                return whitelistedDeviceNames?.contains(Build.MODEL) ?: false
            }
            return false
        }

    val isThanksAccountAll: Boolean
        get() {
            val account = thanksAccount
            // With no "thanks" account this is false.
            return account?.subscriptionLevel ==
                    "all"
        }
}
