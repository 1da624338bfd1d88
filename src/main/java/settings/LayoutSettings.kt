package settings

import androidx.preference.PreferenceManager
import flipboard.service.FlipboardManager

/** The user's settings for how feeds are laid out. */
object LayoutSettings {
    /** The setting that makes feed lists come to rest with a row centred on screen. */
    const val PREF_SNAP_SCROLLING = "pref_key_snap_scrolling"

    /** Whether feed lists snap to the row nearest the centre when scrolling stops (off by default). */
    @JvmStatic
    fun snapScrollingEnabled(): Boolean =
        PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.appContext)
            .getBoolean(PREF_SNAP_SCROLLING, false)
}
