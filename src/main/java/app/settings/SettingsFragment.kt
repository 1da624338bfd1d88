/*
 * Builds the main settings screen in code from two header categories: one with account and privacy
 * rows, the other with a single log-out row. None of the rows persist their own values. Each row
 * launches an activity, opens a dialog, or hands the privacy switch's state to AppPromptManager.
 * The general category is added before the log-out category, which sets their order on screen.
 */
package app.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.ads2.setTitle2
import alerts.DialogBuilder
import res.R.string as StringRes
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.preference.FLPreferenceCategory
import flipboard.service.AppPromptManager
import flipboard.service.FlipboardManager

class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        val mContext: Context = requireContext()

        val preferenceScreen: PreferenceScreen = preferenceManager.createPreferenceScreen(mContext)
        addGeneralPreferences(mContext, preferenceScreen)
        addLogoutPreference(mContext, preferenceScreen)

        setPreferenceScreen(preferenceScreen)
    }

    /**
     * Adds an untitled header category holding a log-out row. Clicking the row asks for
     * confirmation before FlipboardManager logs out the host activity.
     */
    private fun addLogoutPreference(mContext: Context, preferenceScreen: PreferenceScreen) {
        val category = FLPreferenceCategory(mContext)
        category.setCategoryHeader(true)
        category.isPersistent = false
        preferenceScreen.addPreference(category)

        val logoutPreference = Preference(mContext)
        logoutPreference.setTitle(StringRes.log_out)
        logoutPreference.setOnPreferenceClickListener {
            // The title string takes the app title as a format argument.
            val builder: DialogBuilder = DialogBuilder(mContext).setTitle2(getString(StringRes.logout_dialog_title, getString(StringRes.flipboard_app_title)))
            builder.setMessage(StringRes.logout_dialog_message)
            builder.setPositiveButton(StringRes.log_out) { _: DialogInterface?, _: Int ->
                FlipboardManager.instance.logout(activity)
            }
            // A null listener lets Cancel simply dismiss the dialog.
            builder.setNegativeButton(StringRes.cancel, null)
            builder.show()
            true
        }

        logoutPreference.isPersistent = false
        category.addPreference(logoutPreference)
    }

    private fun addGeneralPreferences(mContext: Context, preferenceScreen: PreferenceScreen) {
        val category = FLPreferenceCategory(mContext)
        category.setCategoryHeader(true)
        category.isPersistent = false
        preferenceScreen.addPreference(category)

        val privacyPreference = Preference(mContext)
        privacyPreference.setTitle(StringRes.change_email)
        // Each of these two rows opens GenericActivity with a different integer argument. The
        // listener returns true to mark the click as handled.
        privacyPreference.setOnPreferenceClickListener {
            startActivity(GenericActivity.createIntent(mContext, 1))
            true
        }

        privacyPreference.isPersistent = false
        category.addPreference(privacyPreference)

        val termsPrefernce = Preference(mContext)
        termsPrefernce.setTitle(StringRes.update_password)
        termsPrefernce.setOnPreferenceClickListener {
            startActivity(GenericActivity.createIntent(mContext, 0))
            true
        }

        termsPrefernce.isPersistent = false
        category.addPreference(termsPrefernce)

        val privacyPartners = Preference(mContext)
        privacyPartners.setTitle(StringRes.privacy_partners)
        // No click listener is set here; the preference launches this intent itself when clicked.
        privacyPartners.intent = GenericFragmentActivity.createIntent(
            mContext,
            getString(StringRes.privacy_partners),
            2,
            "settings",
            1
        )

        privacyPartners.isPersistent = false
        category.addPreference(privacyPartners)

        val enableCCPAPref = SwitchPreferenceCompat(mContext)
        // The switch starts from the user's privacyEnabled flag and is not saved by the preference
        // itself.
        val isPrivacyOn = FlipboardManager.instance.user.privacyEnabled
        enableCCPAPref.isChecked = isPrivacyOn
        enableCCPAPref.setTitle(StringRes.enable_privacy)
        enableCCPAPref.setOnPreferenceClickListener {
            // By the time the click listener runs, the switch has already toggled, so this value
            // is the new state the user picked.
            val isChecked = enableCCPAPref.isChecked
            // The three callbacks disable the switch, re-enable it, and flip it back to its
            // earlier state. For example, a switch that was just turned on would be turned off
            // again.
            AppPromptManager.showPrivacyChangeDialog(
                mContext,
                isChecked,
                { enableCCPAPref.isEnabled = false },
                { enableCCPAPref.isEnabled = true },
                { enableCCPAPref.isChecked = !isChecked }
            )
            true
        }

        enableCCPAPref.isPersistent = false
        category.addPreference(enableCCPAPref)
    }
}
