/*
 * Decides from the activity manager whether the device has enough memory for heavy content.
 */
package app.ads2

import android.app.ActivityManager
import android.content.Context
import flipboard.service.FlipboardManager

/**
 * What the device can handle.
 */
object DeviceHelper {
    /** Devices whose apps may use less heap than this, in megabytes, count as low-end. */
    private const val MIN_HIGH_QUALITY_MEMORY_CLASS_MB = 128

    /**
     * Whether the device is good enough for heavy content such as video ads: not a low-RAM device
     * and with at least 128 MB of heap for the app.
     */
    @JvmStatic
    fun isHighQuality(): Boolean {
        // A missing or unexpected system service counts as not high quality.
        val activityManager = FlipboardManager.instance.appContext
            .getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // memoryClass is the per-app heap limit in megabytes: 96 fails, 128 passes.
        return !activityManager.isLowRamDevice && activityManager.memoryClass >= MIN_HIGH_QUALITY_MEMORY_CLASS_MB
    }
}
