/*
 * Valid item that groups other valid items under an optional title; its type is "franchise".
 */
package app.feed.video

/**
 * A titled group of items shown together in a feed.
 */
class FranchiseItemHolder<T>(
    core: CoreActionConfig<T>,
    val title: String?,
    val items: List<ValidItem<T>>
) : ValidItem<T>(TYPE, core) {
    companion object {
        const val TYPE = "franchise"
    }
}
