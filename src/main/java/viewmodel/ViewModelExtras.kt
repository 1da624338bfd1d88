package viewmodel

/**
 * Extras that are passed into [ViewModelFactory.create] calls.
 */
abstract class ViewModelExtras {
    /**
     * Map used to retrieve extras objects.
     */
    internal val map = mutableMapOf<Key<*>, Any?>()

    /**
     * Retrieve an extra object.
     * @param key [Key] to lookup extra object.
     * @return [T] that is associated with the [key], or `null` if no object is available.
     */
    abstract operator fun <T> get(key: Key<T>): T?

    /**
     * Key used to set/get extras with.
     *
     */
    interface Key<T>

    /**
     * [ViewModelExtras] that contain no additional info.
     */
    object EmptyExtras : ViewModelExtras() {
        // Always null, whatever the map holds.
        override fun <T> get(key: Key<T>): T? {
            return null
        }
    }
}
