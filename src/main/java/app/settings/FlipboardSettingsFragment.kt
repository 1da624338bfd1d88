/*
 * Builds a settings screen of feature checkboxes in code and offers companion getters that feature
 * code reads to choose a behaviour. The checkboxes persist booleans under fixed keys, all
 * defaulting to false. The getters read the same key strings from GlobalPrefs with false as the
 * fallback, so an unset toggle means off in both places. Only the snap-scrolling toggle reacts to
 * a change, by asking for a restart. Flags and the two top-level functions are aliases over the
 * getters, grouped by feature.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.service.GlobalPrefs

class FlipboardSettingsFragment : PreferenceFragmentCompat() {
    /**
     * The file name is set before any checkbox is created so that each one persists to it.
     */
    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        preferenceScreen.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_use_chrome_custom_tabs"
            title = "Use Chrome Custom Tabs"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })

        preferenceScreen.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_always_allow_rotation"
            title = "Always allow rotation"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })

        preferenceScreen.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_enable_ngl_snap_scrolling"
            title = "Enable NGL snap-scrolling"
            setDefaultValue(false)
            // Runs before the value is saved, and returning true lets the change be stored. Only
            // Boolean true yields "enabled" in the restart message.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                RestartHelper.showRestartDialog(
                    context,
                    "NGL snap-scrolling ${if (newValue == true) "enabled" else "disabled"}"
                )
                true
            }
            isIconSpaceReserved = false
        })

        preferenceScreen.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_enable_detail_view_hide_on_scroll"
            title = "Enable Detail View's hide bars on scroll"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })

        preferenceScreen.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_enable_venetia_features"
            title = "Enable Venetia Notes & Magazine Advancement features"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })

        // The legacy category is added after installing the screen and appears below the five
        // toggles, since preferences show in insertion order.
        setPreferenceScreen(preferenceScreen)

        // Add legacy features section
        addLegacyFeatureToggles(context, preferenceScreen)
    }

    /**
     * This category has no dependency, so its checkboxes stay enabled. Each key is read back by a
     * companion getter below.
     */
    private fun addLegacyFeatureToggles(context: Context, preferenceScreen: PreferenceScreen) {
        val legacyCategory = PreferenceCategory(context).apply {
            title = "Legacy features"
            this.isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(legacyCategory)

        // Legacy Flip UI toggle
        legacyCategory.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_use_legacy_flip_ui"
            title = "Use legacy Flip UI"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })

        // Legacy Create Magazine UI toggle
        legacyCategory.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_use_legacy_create_magazine_ui"
            title = "Use legacy Create Magazine UI"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })

        // Legacy Comments Sheet toggle
        legacyCategory.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_use_legacy_comments_sheet"
            title = "Use legacy Comments Sheet"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })
    }

    companion object {
        @JvmStatic
        val isLegacyFlipUi: Boolean
            get() = GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_use_legacy_flip_ui", false)

        /**
         * Reads the legacy Create Magazine UI key.
         */
        val isLegacyGalleNexUi: Boolean
            get() = GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_use_legacy_create_magazine_ui", false)

        val isLegacyCommentsSheet: Boolean
            get() = GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_use_legacy_comments_sheet", false)

        /**
         * Like every getter here, it reads the store on each access, so a changed toggle is seen
         * on the next read.
         */
        val isVenetiaFeaturesEnabled: Boolean
            get() = GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_enable_venetia_features", false)

        val isNglSnapScrolling: Boolean
            get() = GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_enable_ngl_snap_scrolling", false)

        val isDetailViewHideOnScroll: Boolean
            get() = GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_enable_detail_view_hide_on_scroll", false)

        val isAlwaysAllowRotation: Boolean
            get() = GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_always_allow_rotation", false)

        /** True when the legacy Create Magazine UI is chosen (see [isLegacyGalleNexUi]). */
        fun isEnabled(): Boolean = isLegacyGalleNexUi

        /** Pinning items in one's own magazines is a magazine-advancement feature. */
        fun pinningEnabled(): Boolean = isVenetiaFeaturesEnabled

        /** The toggles grouped by the feature they switch, as feature code asks for them. */
        val flags: Flags = Flags

        /**
         * Flags.isEnabled answers for the comments sheet, while the companion's own isEnabled
         * answers for Create Magazine, so the two same-named calls cannot be swapped.
         */
        object Flags {
            /** True when comments open in the legacy comments screen instead of the sheet. */
            fun isEnabled(): Boolean = isLegacyCommentsSheet

            /** True when flipping uses the legacy bottom-sheet flip UI instead of the dialog. */
            fun isBottomSheetFlipEnabled(): Boolean = isLegacyFlipUi

            /** Magazine notification subscriptions are a magazine-advancement feature. */
            fun isMagazineSubscriptionsEnabled(): Boolean = isVenetiaFeaturesEnabled
        }
    }
}
