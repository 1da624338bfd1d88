/*
 * A property delegate that finds a view by id in the holder's item view on first read and caches
 * it, so later reads skip the lookup.
 */
package flipboard.gui

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Binds the view [id] inside [holder]'s item view, looked up once on first read, for holders that
 * name themselves explicitly: `val title: TextView by bindViewHolderView(this, R.id.title)`.
 * Reading it when the item view has no such view throws.
 */
fun <V : View> bindViewHolderView(holder: RecyclerView.ViewHolder, @IdRes id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    object : ReadOnlyProperty<RecyclerView.ViewHolder, V> {
        // Cached per delegate; a holder keeps its item view, so the cached view stays valid for
        // the holder's life.
        private var view: V? = null

        override fun getValue(thisRef: RecyclerView.ViewHolder, property: KProperty<*>): V {
            view?.let { return it }
            // The cast is unchecked because V is erased; the view's type is checked only where the
            // caller uses the value as its declared type.
            @Suppress("UNCHECKED_CAST")
            val found = holder.itemView.findViewById<View>(id) as V?
                ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
            view = found
            return found
        }
    }
