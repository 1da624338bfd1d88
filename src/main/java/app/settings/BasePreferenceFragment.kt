/*
 * A preference fragment base that joins the app's Hilt graph itself through a FragmentGraph.
 * Component lookups and the default view-model factory both go through that graph, and injection
 * runs once when the fragment attaches. Subclasses also get the background set once the view
 * exists. They also get showRadioChoices, which replaces the preference screen with an in-memory
 * list of radio buttons.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import extensions.getAttrColor
import flipboard.preference.RadioButtonPreference

/**
 * Base of the app's settings screens: a preference list drawn on the app's default background
 * instead of the window's.
 */
abstract class BasePreferenceFragment : PreferenceFragmentCompat(), GeneratedComponentManagerHolder {

    /**
     * Created with the fragment and shared by the component calls, the view-model factory and
     * injection.
     */
    private val graph = core.FragmentGraph(this)

    override fun componentManager(): FragmentComponentManager = graph.componentManager

    override fun generatedComponent(): Any = graph.componentManager.generatedComponent()

    /**
     * Each read builds the factory from the graph and the superclass default.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = graph.viewModelFactory(super.defaultViewModelProviderFactory)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The app's dependency graph fills the injected members (the magazine repository...).
        graph.injectOnce()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set on the root after super has built the list, using the color of the theme's
        // backgroundDefault attribute.
        view.setBackgroundColor(requireContext().getAttrColor(res.R.attr.backgroundDefault))
    }

    /**
     * Makes the screen a list of radio buttons, one for each of [choices] titled by [titleResId],
     * with [current] checked. A tap checks only the tapped one and hands its choice to [save]:
     * the buttons store nothing themselves.
     */
    protected fun <T> showRadioChoices(choices: List<T>, current: T, titleResId: (T) -> Int, save: (T) -> Unit) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        val buttons = mutableListOf<RadioButtonPreference>()
        for (choice in choices) {
            val button = RadioButtonPreference(context).apply {
                setTitle(titleResId(choice))
                isChecked = choice == current
                // Not persisted, so checking a button never writes preferences; only save decides
                // what is stored.
                isPersistent = false
                isIconSpaceReserved = false
                setOnPreferenceClickListener { clicked ->
                    buttons.filter { it !== clicked }.forEach { (it as CheckBoxPreference).isChecked = false }
                    // save gets the choice captured for this button, never `current`.
                    save(choice)
                    true
                }
            }
            buttons.add(button)
            screen.addPreference(button)
        }
        // Replaces any screen set before, such as one inflated from XML.
        preferenceScreen = screen
    }
}
