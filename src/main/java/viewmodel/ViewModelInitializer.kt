package viewmodel

import androidx.lifecycle.ViewModel

/**
 * Initializer for class [T] with an [initializer].
 *
 * @param [clazz] matches [T]. Used to check param on instantiation.
 * @param [initializer] block for how to init [T] with [ViewModelExtras].
 */
class ViewModelInitializer<T : ViewModel>(
    val clazz: Class<T>,
    val initializer: (ViewModelExtras) -> T
)
