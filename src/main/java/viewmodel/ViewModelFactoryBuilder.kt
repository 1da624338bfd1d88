package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

/**
 * Builder class for a [ViewModelFactory].
 * To build a factory with builder just call [addInitializer] to set the initializer for [T].
 */
class ViewModelFactoryBuilder {
    /**
     * A list, so duplicates are kept; order decides which one the factory uses.
     */
    private val initializers = mutableListOf<ViewModelInitializer<*>>()

    /**
     * Sets the [initializer] that will be called whenever [build] is called.
     * Only one initializer can be associated at a time, if [addInitializer] is called twice with the same [clazz], then only the second [initializer] will be called.
     *
     * @param [clazz] Matches the type of the ViewModel
     * @param [initializer] lambda associated with [T] to be called when constructing the ViewModel.
     */
    fun <T : ViewModel> addInitializer(
        clazz: KClass<T>,
        initializer: (ViewModelExtras) -> T
    ) {
        // Appends rather than replacing, and the factory picks the last match. That makes the
        // later call win.
        initializers += ViewModelInitializer(clazz.java, initializer)
    }

    /**
     * Builds viewModel [ViewModelProvider.Factory] with initializers that were added with [addInitializer].
     *
     * @return [ViewModelProvider.Factory] that can be used to create ViewModel by [initializers]
     */
    fun build(): ViewModelProvider.Factory = ViewModelFactory(*initializers.toTypedArray())
}
