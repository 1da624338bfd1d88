/*
 * Helper that a fragment base class holds, so that fragments with different Android bases share
 * one graph link. The host calls injectOnce from onAttach and passes its default factory to
 * viewModelFactory.
 */
package core

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager

/**
 * A fragment's link to the app's dependency graph (app.config2): its component, the view model
 * factory that serves its view models from the graph, and the filling of its injected members
 * the first time it is attached. Held by the graph-served fragments (GraphDialogFragment,
 * BasePreferenceFragment), whose Android base classes differ.
 */
class FragmentGraph(private val fragment: Fragment) {

    /**
     * Lazy, so the component manager is created only when the fragment first asks for its
     * component.
     */
    val componentManager by lazy { FragmentComponentManager(fragment) }
    /**
     * Not reset on detach, so a fragment attached again isn't re-injected.
     */
    private var injected = false

    /** The graph's view model factory, falling back to [defaultFactory]. */
    fun viewModelFactory(defaultFactory: ViewModelProvider.Factory): ViewModelProvider.Factory =
        DefaultViewModelFactories.getFragmentFactory(fragment, defaultFactory)

    /** Fills the fragment's injected members; only the first call does anything. */
    fun injectOnce() {
        if (!injected) {
            injected = true
            // injectMembers looks up the component's inject method for the fragment's class by
            // reflection.
            injectMembers(componentManager.generatedComponent(), fragment)
        }
    }
}
