package app.zenvevik.ui

// Maps an index in the list to the key of the item at that index.
class IndexedItemLambda(
    val content: (Any?) -> Any?,
    val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = content(items.get(index))
}
