/*
 * Builds a settings screen where the user picks a cache storage area and a cache size from two
 * lists, and can clear the cache after a confirmation dialog. The two choices are saved as strings
 * under the keys cache_location and cache_size. The companion object reads those strings back from
 * the global preferences and maps them onto the CacheLocation and CacheSize enums, falling back to
 * external storage and 128MB when a value is missing or matches no constant. Clearing runs from
 * the clear row's click, through the dialog's confirm button, to CacheManager and then a short
 * toast.
 */
package app.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.ads2.CacheManager
import app.ads2.setTitleFromResource
import app.dialog.DialogBuilder
import app.resources.R.string as StringRes
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs

/**
 * Settings that control the app cache
 */
class CacheSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any preference is attached, so the list values below are read from and saved
        // to the preference file with this name.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context: Context = requireContext()
        val pm = preferenceManager
        val screen = pm.createPreferenceScreen(context)

        screen.addPreference(
            ListPreference(context).apply {
                key = "cache_location"
                val wa = StringRes.cacheLocationTitle
                setTitle(wa)
                setDialogTitle(wa)
                // Entries and entryValues are built from the same values() order, so index i of
                // each refers to the same constant; the screen shows the localized name while the
                // stored value is the location string, such as external.
                entries = CacheLocation.values().map { getString(it.displayNameResId) }.toTypedArray()
                entryValues = CacheLocation.values().map { it.location }.toTypedArray()
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                // Only used when nothing is stored yet under cache_location.
                setDefaultValue(CacheLocation.EXTERNAL_STORAGE.location)
            }
        )
        screen.addPreference(
            ListPreference(context).apply {
                key = "cache_size"
                val xa = StringRes.cacheSizeTitle
                setTitle(xa)
                setDialogTitle(xa)
                entries = CacheSize.values().map { it.displayName }.toTypedArray()
                // Here the label and the stored value are both the displayName: choosing 64MB
                // stores the string 64MB, which loadCacheSize matches back to MB_64; sizeMegabytes
                // itself is never stored.
                entryValues = CacheSize.values().map { it.displayName }.toTypedArray()
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                setDefaultValue(CacheSize.MB_128.displayName)
            }
        )
        screen.addPreference(
            Preference(context).apply {
                setTitle(StringRes.clearCacheTitle)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    confirmClearCache(context, it)
                }
                // This row only triggers an action, so no value is written for it.
                isPersistent = false
            }
        )

        preferenceScreen = screen
    }

    private fun confirmClearCache(context: Context, preference: Preference?): Boolean {
        // The cache is cleared only from the confirm button; the cancel button gets no listener.
        // Returning true reports the click as handled.
        DialogBuilder(context)
            .setTitleFromResource(StringRes.clearCacheTitle)
            .setMessage(StringRes.clearCacheMessage)
            .setPositiveButton(StringRes.confirmButton) { di, i -> clearCacheAndNotify(context, di, i) }
            .setNegativeButton(StringRes.cancelButton, null)
            .show()
        return true
    }

    private fun clearCacheAndNotify(context: Context, di: DialogInterface, i: Int) {
        CacheManager.clearCache()
        Toast.makeText(context, StringRes.cacheClearedMessage, Toast.LENGTH_SHORT).show()
    }

    /**
     * Which storage area to use for the cache
     */
    enum class CacheLocation(val location: String, val displayNameResId: Int) {
        EXTERNAL_STORAGE("external", StringRes.externalStorageName),
        INTERNAL_STORAGE("internal", StringRes.internalStorageName);
    }

    /**
     * How much space to use for the cache
     */
    enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
        MB_32(32, "32MB"),
        MB_64(64, "64MB"),
        MB_128(128, "128MB"),
        MB_256(256, "256MB"),
        MB_512(512, "512MB");
    }

    companion object {
        /** The storage area the user chose for caches (external storage unless changed). */
        val cacheLocation: CacheLocation
            get() = loadCacheLocation()

        /**
         * Reads the stored string on every call, with no caching. A missing key yields the
         * external default through getString, and an unknown string, such as one left by a removed
         * option, falls through firstOrNull to the same default.
         */
        fun loadCacheLocation(): CacheLocation {
            val prefs = GlobalPrefs.getGlobalSharedPrefs()
            val defaultLocation = CacheLocation.EXTERNAL_STORAGE
            val locationString = prefs.getString(
                "cache_location",
                defaultLocation.location
            )
            return CacheLocation.values().firstOrNull { it.location == locationString } ?: defaultLocation
        }

        /** The cache size the user chose (128 MB unless changed). */
        fun getSettings(): CacheSize = loadCacheSize()

        fun loadCacheSize(): CacheSize {
            val prefs = GlobalPrefs.getGlobalSharedPrefs()
            val defaultSize = CacheSize.MB_128
            val sizeString = prefs.getString(
                "cache_size",
                defaultSize.displayName
            )
            // Matching is by exact string: a stored 128MB gives MB_128, and a stored 128 MB or any
            // other unmatched value also gives MB_128, by the fallback.
            return CacheSize.values().firstOrNull { it.displayName == sizeString } ?: defaultSize
        }

        /**
         * Joins the localized name of the chosen location with the size label; with nothing
         * chosen, the result is the external storage name followed by ", 128MB".
         */
        fun describeCache(): String {
            val context = FlipboardManager.getInstance().appContext
            return "${context.getString(loadCacheLocation().displayNameResId)}, ${loadCacheSize().displayName}"
        }
    }
}
