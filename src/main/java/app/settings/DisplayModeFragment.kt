package app.settings

import android.os.Bundle
import androidx.annotation.StringRes
import flipboard.service.GlobalPrefs
import settings.SectionMode
import res.R.string as Strings

/**
 * The display mode setting: section feeds shown as flipped pages or as scrolling feeds
 * ("pref_key_ngl_toggle").
 */
class DisplayModeFragment : BasePreferenceFragment() {

    /** The choices, each with its title and whether it turns scrolling feeds on. */
    enum class DisplayMode(@StringRes val displayNameResId: Int, val scrolling: Boolean) {
        FLIP(Strings.settings_display_mode_flip, false),
        SCROLL(Strings.settings_display_mode_scroll, true),
    }

    companion object {
        private const val PREF_KEY_NGL_TOGGLE = "pref_key_ngl_toggle"

        /** The mode in use now. */
        fun currentMode(): DisplayMode = if (SectionMode.newGazette()) DisplayMode.SCROLL else DisplayMode.FLIP

        /** The title of the mode in use now, for the summary of the settings entry. */
        @StringRes
        fun summaryResId(): Int = currentMode().displayNameResId

        /**
         * Stores [mode]. Both settings files carry the value, since section feeds read it from the
         * app settings and the device description sent to the server from the user settings.
         */
        fun saveMode(mode: DisplayMode) {
            GlobalPrefs.getGlobalUserSharedPrefs().edit().putBoolean(PREF_KEY_NGL_TOGGLE, mode.scrolling).apply()
            GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean(PREF_KEY_NGL_TOGGLE, mode.scrolling).apply()
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The choice is stored by saveMode, not by the preference itself.
        showRadioChoices(DisplayMode.values().asList(), currentMode(), { it.displayNameResId }) { saveMode(it) }
    }
}
