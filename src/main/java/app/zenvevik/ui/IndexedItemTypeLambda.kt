package app.zenvevik.ui

// Maps an index in the list to the content type of the item at that index.
class IndexedItemTypeLambda(
    val content: (Any?) -> Any?,
    val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The lookup on items runs first, so a bad index throws before content is called.
     */
    override fun invoke(index: Int): Any? = content(items.get(index))
}
