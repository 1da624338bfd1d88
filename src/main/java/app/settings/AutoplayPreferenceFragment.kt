/*
 * Builds a settings screen of radio-button rows, one per autoplay option, that reads and writes
 * the autoplay setting held by the network manager. Both the companion lookup and the screen map
 * the stored key back to an option, and fall back to Enabled when no key matches. A single-slot
 * array shared by every row's click listener tracks the checked row, so clicking a new row
 * unchecks the old one before the setting is written.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.resources.R.string as StringRes
import flipboard.preference.RadioButtonPreference
import flipboard.service.FlipboardManager

class AutoplayPreferenceFragment : PreferenceFragmentCompat() {
    private enum class AutoplayOption(val key: String, val displayNameResId: Int) {
        Enabled("enabled", StringRes.autoplay_enabled),
        OnDemandVideoOnly("ondemand_video_only", StringRes.autoplay_ondemand_video_only),
        OnDemand("ondemand", StringRes.autoplay_ondemand),
        Disabled("disabled", StringRes.autoplay_disabled)
    }

    companion object {
        /**
         * Gives the title resource for the stored setting; for example, a null or unknown stored
         * value resolves to Enabled's title.
         */
        fun getCurrentDisplayNameResId(): Int {
            val currentValue = FlipboardManager.instance.networkManager.autoplaySetting
            return (AutoplayOption.values().find { it.key == currentValue } ?: AutoplayOption.Enabled).displayNameResId
        }
    }

    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        val mContext: Context = requireContext()
        val preferenceScreen: PreferenceScreen = preferenceManager.createPreferenceScreen(mContext)
        val currentValue = FlipboardManager.instance.networkManager.autoplaySetting
        val currentOption = AutoplayOption.values().find { it.key == currentValue } ?: AutoplayOption.Enabled
        // One-element holder so that every click listener created in the loop can read and replace
        // the currently checked row.
        val currentChecked = arrayOfNulls<Preference>(1)
        for (option in AutoplayOption.values()) {
            val thisApply = RadioButtonPreference(mContext)
            thisApply.setTitle(option.displayNameResId)
            thisApply.isChecked = option == currentOption
            if (thisApply.isChecked) {
                currentChecked[0] = thisApply
            }
            thisApply.setOnPreferenceClickListener {
                if (currentChecked[0] !== thisApply) {
                    (currentChecked[0] as? CheckBoxPreference)?.run {
                        isChecked = false
                    }
                    currentChecked[0] = thisApply
                }
                // Written on every click, including a click on the row that is already checked.
                FlipboardManager.instance.networkManager.autoplaySetting = option.key
                true
            }
            thisApply.isPersistent = false
            preferenceScreen.addPreference(thisApply)
        }
        setPreferenceScreen(preferenceScreen)
    }
}
