/*
 * Checks for an installed package, mapping NameNotFoundException to false.
 */
package util

import android.content.pm.PackageManager

/** Whether an app with [packageName] is installed on the device. */
fun PackageManager.isPackageInstalled(packageName: String): Boolean =
    try {
        getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
