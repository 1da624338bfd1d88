package app.settings

import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceFragmentCompat
import extensions.getAttrColor

/**
 * Base of the app's settings screens: a preference list drawn on the app's default background
 * instead of the window's.
 */
abstract class BasePreferenceFragment : PreferenceFragmentCompat() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(requireContext().getAttrColor(res.R.attr.backgroundDefault))
    }
}
