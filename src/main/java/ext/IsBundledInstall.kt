/*
 * Tests whether the app's flags contain FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP.
 */
package ext

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Whether the app came with the device: it is installed as a system app (or an update of one)
 * rather than by the user from a store.
 */
fun isBundledInstall(context: Context): Boolean {
    val flags = context.applicationInfo?.flags ?: return false
    // The mask is 1 or 128 = 129; either bit set makes the result true. A missing applicationInfo
    // gives false.
    return (flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
}
