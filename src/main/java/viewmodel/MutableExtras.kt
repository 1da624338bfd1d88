package viewmodel

import viewmodel.ViewModelExtras.Key

/**
 * Mutable extras that allows extras to be added.
 * @param initialExtras provide extras that can be accessed by reading [ViewModelExtras]
 */
class MutableExtras(
    initialExtras: ViewModelExtras = ViewModelExtras.EmptyExtras
) : ViewModelExtras() {
    init {
        // Copies the entries, so later sets here do not change initialExtras.
        map.putAll(initialExtras.map)
    }

    override fun <T> get(key: Key<T>): T? {
        // The cast is unchecked for generic T. A missing key and a stored null both give null.
        return map[key] as? T
    }

    /**
     * Add a value that is associated with key.
     * If a value already exists, then it will be overwritten.
     *
     * @param [key] value that will map from value
     * @param [value] the value that is stored.
     */
    operator fun <T> set(key: Key<T>, value: T) {
        // A later set with an equal key replaces the earlier value.
        map[key] = value
    }
}
