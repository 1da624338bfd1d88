/*
 * The host for FragmentGraph in a DialogFragment. The component and view model factory delegate to
 * it, and onAttach triggers the one-time injection.
 */
package core

import android.content.Context
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder

/**
 * A dialog fragment served by the app's dependency graph (app.config2): once attached its
 * injected members are filled, and its view models come from the graph.
 */
abstract class GraphDialogFragment : DialogFragment(), GeneratedComponentManagerHolder {

    private val graph = FragmentGraph(this)

    override fun componentManager(): FragmentComponentManager = graph.componentManager

    override fun generatedComponent(): Any = graph.componentManager.generatedComponent()

    /**
     * The getter wraps super's factory on every access, so the graph's factory handles graph view
     * models and falls back to super's factory for the rest.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = graph.viewModelFactory(super.defaultViewModelProviderFactory)

    override fun onAttach(context: Context) {
        // super.onAttach runs first, so the fragment is attached to its host before its members
        // are filled.
        super.onAttach(context)
        graph.injectOnce()
    }
}
