package app.settings

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import android.view.View
import androidx.preference.PreferenceFragmentCompat
import extensions.getAttrColor

/**
 * Base of the app's settings screens: a preference list drawn on the app's default background
 * instead of the window's.
 */
abstract class BasePreferenceFragment : PreferenceFragmentCompat(), GeneratedComponentManagerHolder {

    private val componentManager by lazy { FragmentComponentManager(this) }
    private var injected = false

    override fun componentManager(): FragmentComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getFragmentFactory(this, super.defaultViewModelProviderFactory)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The app's dependency graph fills the injected members (the magazine repository...).
        if (!injected) {
            injected = true
            core.injectMembers(generatedComponent(), this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(requireContext().getAttrColor(res.R.attr.backgroundDefault))
    }
}
