/*
 * Measures the physical screen once, at construction, and reports its diagonal, a phone or tablet
 * mode and a device key built from that mode and the app config's device fields. The constructor
 * reads the display size in pixels, converts it to inches with the display's dpi, and picks the
 * mode from the shorter side in dp. The flip mode and the mode override are read from preferences
 * on every access, so changes show without rebuilding the repository.
 */
package app.config

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.min

/**
 * Default implementation of [DisplayRepository] using the device system context.
 */
class DisplayRepositoryImpl(
    appContext: Context,
    private val appConfigProvider: AppConfigProvider,
    private val settingsSharedPrefs: SharedPreferences,
    private val userSettingsSharedPrefs: SharedPreferences,
) : DisplayRepository {

    override val screenDiagonal: String

    override val flipMode: String
        get() {
            val rawFlipMode = if (userSettingsSharedPrefs.getBoolean("pref_key_ngl_toggle", false)) {
                "ngl"
            } else {
                "flipping"
            }
            return rawFlipMode
        }

    /**
     * Example: mode apad, manufacturer acme, model m1 and SDK 33 give "apad-acme-m1-33".
     */
    override val deviceKey: String
        get() = "${resolveAppMode()}-${appConfigProvider.deviceManufacturer}-${appConfigProvider.deviceModel}" +
            "-${appConfigProvider.androidSdkInt}"

    /** @return either "aphone" or "apad"  */
    fun resolveAppMode(): String {
        // user preference overrides dynamic app mode.
        when (getAppModeOverride()) {
            "Phone" -> return "aphone"
            "Tablet" -> return "apad"
        }
        // A missing override or any value other than Phone or Tablet falls back to the mode
        // computed at construction.
        return appModeInternal
    }

    fun getAppModeOverride(): String? {
        return settingsSharedPrefs.getString("pref_app_mode_override", null)
    }

    /**
     * Current app mode, "aphone" or "apad"
     */
    private lateinit var appModeInternal: String

    init {

        val systemService = ContextCompat.getSystemService(appContext, WindowManager::class.java)

        // If there is no WindowManager, both sizes stay 0, so the diagonal is "0.0" and the mode
        // is aphone.
        var dmWidth = 0
        var dmHeight = 0
        if (systemService != null) {
            // API 30 and later read the bounds of the largest possible window; older levels read
            // the real display size through the deprecated Display call.
            if (Build.VERSION.SDK_INT >= 30) {
                val metrics = systemService.maximumWindowMetrics
                val screenPixelBounds = metrics.bounds
                dmWidth = screenPixelBounds.width()
                dmHeight = screenPixelBounds.height()
            } else {
                val point = Point()
                @Suppress("DEPRECATION")
                systemService.defaultDisplay.getRealSize(point)
                dmWidth = point.x
                dmHeight = point.y
            }
        }

        val metrics: DisplayMetrics = appContext.resources.displayMetrics
        // Example: 1080x2400 px at 400 dpi is 2.7 by 6.0 inches, and hypot gives about 6.58,
        // stored as "6.6"; Locale.ROOT keeps the decimal point a dot.
        val diameter = hypot((dmWidth / metrics.xdpi).toDouble(), (dmHeight / metrics.ydpi).toDouble()).toFloat()
        screenDiagonal = java.lang.String.format(Locale.ROOT, "%.1f", diameter)
        computeAppMode(dmWidth, dmHeight, metrics.density)
    }

    private fun computeAppMode(width: Int, height: Int, density: Float) {
        val minCoordinate = min(width, height)
        // Example: 1080 px at density 2.625 is about 411 dp, which is below 500, so aphone; 1600
        // px at density 2 is 800 dp, so apad.
        appModeInternal = if (minCoordinate / density < 500) "aphone" else "apad"
    }

    companion object

}
