/*
 * On the first call while the shared flag is set, clears the flag and sets the paginator's data
 * source to cache. Later calls do nothing.
 */
package flipboard.gui.section

import flipboard.service.Section
import kotlin.jvm.internal.Ref.BooleanRef

internal class OneShotCacheObserver(
    private val isPending: BooleanRef,
    private val paginator: AdPaginator
) : (Any?) -> Unit {
    override fun invoke(it: Any?) {
        if (isPending.element) {
            isPending.element = false
            val emission = it as Section.FeedEmission
            AdPaginator.setDataSource(paginator, "cache")
        }
    }
}
