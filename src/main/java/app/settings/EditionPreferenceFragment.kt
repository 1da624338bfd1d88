/*
 * Builds a radio-button list of content-guide editions, with a "use system default" edition
 * inserted first, and switches the content guide to whichever row is clicked. The checked row is
 * the edition flagged currentEdition, or the system-default entry if none is flagged. When an
 * unchecked row is clicked, the listener moves the flag, stores the language, locale and edition
 * in ContentGuideSettings, starts a content-guide fetch and refreshes the user. Clicking the
 * checked row changes nothing.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.events.DefaultObserver
import app.resources.R.string as StringRes
import flipboard.model.ConfigEdition
import flipboard.preference.RadioButtonPreference
import flipboard.service.ContentGuideSettings
import flipboard.service.FlipboardManager

class EditionPreferenceFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        val mContext: Context = requireContext()
        val preferenceScreen: PreferenceScreen = preferenceManager.createPreferenceScreen(mContext)
        val systemDefaultEdition = ConfigEdition()
        systemDefaultEdition.displayName = mContext.getString(StringRes.edition_use_system_default)
        systemDefaultEdition.language = "use_system_default"
        systemDefaultEdition.locale = "use_system_default"
        val editions = ContentGuideSettings.getEditions().toMutableList()
        editions.add(0, systemDefaultEdition)
        // Declared as var because the click listener reassigns it. It must stay in step with the
        // checked row so that the previous edition's flag can be cleared on the next click.
        var currentEdition = editions.find { it.currentEdition }
                             ?: systemDefaultEdition
        val currentChecked = arrayOfNulls<Preference>(1)
        for (option in editions) {
            val thisApply = RadioButtonPreference(mContext)
            thisApply.setTitle(option.displayName)
            thisApply.isChecked = option == currentEdition
            thisApply.isPersistent = false
            if (thisApply.isChecked) {
                currentChecked[0] = thisApply
            }
            thisApply.setOnPreferenceClickListener {
                if (currentChecked[0] !== thisApply) {
                    (currentChecked[0] as? CheckBoxPreference)?.run {
                        isChecked = false
                    }
                    currentChecked[0] = thisApply
                    //Set this option to be the current one
                    currentEdition.currentEdition = false
                    currentEdition = option
                    option.currentEdition = true
                    ContentGuideSettings.setLanguage(option.language)
                    // currentEdition was just set to option, so this is the clicked edition's
                    // locale.
                    ContentGuideSettings.setLocale(currentEdition.locale)
                    ContentGuideSettings.setCurrentEdition(currentEdition)
                    ContentGuideSettings.fetchContentGuide().subscribe(DefaultObserver())
                    //Do a refresh because we have a new edition
                    FlipboardManager.instance.user.refresh()
                }
                true
            }
            preferenceScreen.addPreference(thisApply)
        }
        (currentChecked[0] as? CheckBoxPreference)?.run {
            // Scrolls so that the initially checked edition is visible in a long list.
            scrollToPreference(this)
        }
        setPreferenceScreen(preferenceScreen)
    }
}
