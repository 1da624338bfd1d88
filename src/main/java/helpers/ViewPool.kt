/*
 * Wraps a generic pool keyed by view class: recycle stores detached views, and obtain hands them
 * back by exact class.
 */
package helpers

import android.view.View

/**
 * Keeps views that went out of use (a destroyed page's toolbar, for one) so they can be handed
 * out again instead of built anew; at most [maxPerType] views of each class are kept.
 */
class ViewPool(private val maxPerType: Int) {
    /**
     * Keyed by the runtime class, so a subclass is kept and found under its own class, not its
     * parent's.
     */
    private val pool = util.ViewPool<Class<*>>(4, maxPerType)

    /** Keeps [view] for reuse; it must not have a parent any more. */
    fun recycle(view: View) {
        // A view still in a parent is dropped without being pooled.
        if (view.parent == null) {
            pool.put(view.javaClass, view)
        }
    }

    /** A kept view of [type], taken out of the pool, or null when there is none. */
    fun <T : View> obtain(type: Class<T>): T? = pool.take(type, type)
}
