/*
 * Gives the freshest cached device location across all enabled providers, or null.
 */
package util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import flipboard.service.FlipboardManager

object LocationHelper {

    /**
     * The newest location any enabled provider knows, without asking for a new fix; null when
     * the user hasn't granted location access or no provider has one.
     */
    @JvmStatic
    fun getLastKnownLocation(): Location? {
        val context = FlipboardManager.instance.appContext
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Either fine or coarse access is enough to go on.
        if (!fine && !coarse) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            // getProviders(true) lists only enabled providers; providers with no cached fix are
            // dropped, and the newest by time wins, null if none.
            manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        } catch (e: SecurityException) {
            // Access withdrawn between the check above and the query makes getLastKnownLocation
            // throw SecurityException; that gives null.
            null
        }
    }
}
