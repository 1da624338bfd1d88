package app.settings

import android.os.Bundle
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetManager.Companion.UpdateInterval

/**
 * The home-screen widget's settings page: how often the widget refreshes its stories (never, every
 * hour or twice a day).
 */
class WidgetSettingsFragment : BasePreferenceFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // FlipboardWidgetManager stores the choice and sets the refresh alarm for it.
        showRadioChoices(UpdateInterval.values().toList(), FlipboardWidgetManager.updateInterval, { it.displayNameResId }) {
            FlipboardWidgetManager.setUpdateInterval(it)
        }
    }
}
