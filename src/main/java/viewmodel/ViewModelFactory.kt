package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Factory used to create ViewModel with [initializers].
 * All initializers are lambda to create the ViewModels.
 *
 * @param [initializers] used to store initializers that are called when [create] is called.
 *
 * @see [ViewModelFactoryBuilder] to simplify constructing a [ViewModelFactory].
 */
class ViewModelFactory(private vararg val initializers: ViewModelInitializer<*>) : ViewModelProvider.Factory {
    /**
     * Create a ViewModel that will be returned. The last initializer whose class matches [modelClass] is used.
     *
     * @throws [IllegalArgumentException] if no associated [ViewModelInitializer] can be found for the [modelClass].
     *
     * @param [modelClass] the class of the viewModel.
     * @return created viewModel for [modelClass].
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        create(modelClass, ViewModelExtras.EmptyExtras)

    fun <T : ViewModel> create(modelClass: Class<T>, extras: ViewModelExtras): T {
        // The loop does not stop at the first hit, so the last matching initializer wins.
        var vm: T? = null
        initializers.forEach {
            // Exact class equality: an initializer for a superclass or subclass does not match.
            if (it.clazz == modelClass) {
                vm = it.initializer.invoke(extras) as? T
            }
        }
        // Throws when nothing matched, so an empty factory always throws.
        return vm ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
    }
}
