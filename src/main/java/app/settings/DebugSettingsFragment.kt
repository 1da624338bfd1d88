/*
 * Builds a debug settings screen entirely in code, with one "Flint" category and one "GAM"
 * category, backed by the "flipboard_settings" preferences file. Four rows show a current override
 * value as their summary and open a dialog from BaseUrlSettings or DebugAdOverrides on click; the
 * callback given to each dialog re-reads the value into the summary. The two GAM checkboxes
 * differ: the direct-request flag is stored under its key, while the debug-menu flag is never
 * stored and only triggers a restart prompt. The companion getters turn a null override into the
 * text "(No override)".
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.service.BaseUrlSettings
import flipboard.service.DebugAdOverrides

class DebugSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any preference is built, so the GAM direct-request checkbox reads and writes
        // its key in this named file rather than in the default preferences file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context: Context = requireContext()
        val screen: PreferenceScreen = preferenceManager.createPreferenceScreen(context)

        addFlintCategory(context, screen)
        addGamCategory(context, screen)

        // The screen is handed to the fragment only after both categories and their rows have been
        // added to it.
        preferenceScreen = screen
    }

    private fun addFlintCategory(
        context: Context,
        screen: PreferenceScreen
    ) {
        val flintCategory = PreferenceCategory(context)
        flintCategory.title = "Flint"
        flintCategory.isIconSpaceReserved = false
        // The category joins the screen before it gets children, so each child added below is
        // attached through it to the screen's preference manager.
        screen.addPreference(flintCategory)
        val pref = createAdOverridePreference(context)
        flintCategory.addPreference(pref)
        val orderPref = createOrderOverridePreference(context)
        flintCategory.addPreference(orderPref)
    }

    /**
     * The summary is read once here and is only refreshed when the dialog runs the callback below.
     */
    private fun createAdOverridePreference(context: Context): Preference {
        val adOverride = Preference(context)
        adOverride.title = "Ad override"
        adOverride.summary = getAdOverride()
        // Returning true marks the click as handled.
        adOverride.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            BaseUrlSettings.showAdOverrideDialog(
                context
            ) { adOverride.summary = getAdOverride() }
            true
        }
        adOverride.isIconSpaceReserved = false
        return adOverride
    }

    private fun createOrderOverridePreference(context: Context): Preference {
        val orderOverride = Preference(context)
        orderOverride.title = "Order override"
        orderOverride.summary = getOrderOverride()
        orderOverride.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            BaseUrlSettings.showOrderOverrideDialog(
                context
            ) { orderOverride.summary = getOrderOverride() }
            true
        }
        orderOverride.isIconSpaceReserved = false
        return orderOverride
    }

    private fun addGamCategory(
        context: Context,
        screen: PreferenceScreen
    ) {
        val gamCategory = PreferenceCategory(context)
        gamCategory.title = "GAM"
        gamCategory.isIconSpaceReserved = false
        screen.addPreference(gamCategory)

        val enableDirectRequestPref = CheckBoxPreference(context)
        enableDirectRequestPref.key = "pref_key_enable_dfp_direct_request"
        enableDirectRequestPref.title = "Enable GAM direct request"
        // With no stored value under this key, the checkbox starts unchecked.
        enableDirectRequestPref.setDefaultValue(false)
        enableDirectRequestPref.isIconSpaceReserved = false
        gamCategory.addPreference(enableDirectRequestPref)

        val enableDebugMenuPref = CheckBoxPreference(context)
        enableDebugMenuPref.key = "pref_key_enable_dfp_debug_menu_in_toolbar"
        enableDebugMenuPref.title = "Enable GAM debug menu in Toolbar overflow"
        // Not persistent, so its value is never written to the preferences file and the default of
        // false is applied on every creation; the box starts unchecked each time the screen is
        // built, whatever was chosen before.
        enableDebugMenuPref.isPersistent = false
        enableDebugMenuPref.setDefaultValue(false)
        // newValue arrives as Any?, so comparing with true treats null or a non-Boolean value as
        // disabled. Returning true accepts the change, so the box toggles after the restart dialog
        // is shown.
        enableDebugMenuPref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            val enabled = newValue == true
            RestartHelper.showRestartDialog(
                context,
                "GAM debug menu ${if (enabled) "enabled" else "disabled"}"
            )
            true
        }
        enableDebugMenuPref.isIconSpaceReserved = false
        gamCategory.addPreference(enableDebugMenuPref)

        val unitIdPref = createGamAdUnitIdPreference(context)
        gamCategory.addPreference(unitIdPref)

        val preRollUnitIdPref = createPreRollAdUnitIdPreference(context)
        gamCategory.addPreference(preRollUnitIdPref)
    }

    private fun createGamAdUnitIdPreference(context: Context): Preference {
        val gamAdUnitIdOverride = Preference(context)
        gamAdUnitIdOverride.title = "GAM Ad Unit ID Override"
        gamAdUnitIdOverride.summary = getGamAdUnitOverride()
        gamAdUnitIdOverride.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            DebugAdOverrides.showUnitIdOverrideDialog(
                context
            ) { gamAdUnitIdOverride.summary = getGamAdUnitOverride() }
            true
        }
        gamAdUnitIdOverride.isIconSpaceReserved = false
        return gamAdUnitIdOverride
    }

    /**
     * Inside apply the preference is the receiver, so the callback's `summary` assigns to this
     * same preference.
     */
    private fun createPreRollAdUnitIdPreference(context: Context): Preference {
        val preRollOverride = Preference(context)
            .apply {
                title = "Pre-roll Ad Unit ID Override"
                summary = getPreRollAdUnitOverride()
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    DebugAdOverrides.showPrerollAdOverrideDialog(
                        context
                    ) { summary = getPreRollAdUnitOverride() }
                    true
                }
                isIconSpaceReserved = false
            }
        return preRollOverride
    }

    companion object {
        /**
         * Each getter falls back to "(No override)" when the backing value is null, so an unset
         * override still shows a readable summary.
         */
        private fun getAdOverride(): String {
            val override = BaseUrlSettings.adOverride
            return override ?: "(No override)"
        }

        private fun getOrderOverride(): String {
            val override = BaseUrlSettings.orderOverride
            return override ?: "(No override)"
        }

        private fun getGamAdUnitOverride(): String {
            val override = DebugAdOverrides.gamUnitIdOverride
            return override ?: "(No override)"
        }

        private fun getPreRollAdUnitOverride(): String {
            val override = DebugAdOverrides.prerollAdUnitIdOverride
            return override ?: "(No override)"
        }
    }
}
