/*
 * Reads device and setting facts, through the FlipboardManager singleton, for reports and for
 * autoplay choices.
 */
package util

import android.os.Build
import flipboard.service.FlipboardManager

object DeviceUtil {

    /**
     * A short description of the device for reports: maker, model, Android version and the app
     * version, e.g. "Google Pixel 6; Android 13 (33); app 4.3.20".
     */
    @JvmStatic
    fun getDeviceInfo(): String {
        val manager = FlipboardManager.instance
        return "${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT}); app ${manager.versionName}"
    }

    /**
     * Whether videos may start playing by themselves now: the user's autoplay setting allows it
     * ("enabled" always, "ondemand_video_only" and "ondemand" never), and the network isn't held
     * to Wi-Fi only.
     */
    @JvmStatic
    fun isAutoplayAllowed(): Boolean {
        // Both the setting and the Wi-Fi restriction are read from the network manager at call
        // time, so a change takes effect on the next call.
        val networkManager = FlipboardManager.instance.networkManager
        // "ondemand" and "ondemand_video_only" always give false; for every other setting value
        // the Wi-Fi restriction alone decides.
        return when (networkManager.autoplaySetting) {
            "ondemand", "ondemand_video_only" -> false
            else -> !networkManager.isRestrictedToWifi()
        }
    }
}
