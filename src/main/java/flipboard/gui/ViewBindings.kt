package flipboard.gui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Each bind helper reads its resource on first access of the Lazy, not at declaration, so the
 * receiver's context or resources must be usable by then.
 */
fun Context.bindColor(colorRes: Int): Lazy<Int> = lazy { ContextCompat.getColor(this, colorRes) }

fun View.bindViewColor(colorRes: Int): Lazy<Int> = lazy { ContextCompat.getColor(context, colorRes) }

fun RecyclerView.ViewHolder.bindViewHolderColor(colorRes: Int): Lazy<Int> =
    lazy { ContextCompat.getColor(itemView.context, colorRes) }

fun Context.bindDimen(dimenRes: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(dimenRes) }

fun Resources.bindResourcesDimen(dimenRes: Int): Lazy<Int> = lazy { getDimensionPixelSize(dimenRes) }

fun View.bindViewDimen(dimenRes: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(dimenRes) }

fun RecyclerView.ViewHolder.bindViewHolderDimen(dimenRes: Int): Lazy<Int> =
    lazy { itemView.resources.getDimensionPixelSize(dimenRes) }

fun Context.bindInteger(integerRes: Int): Lazy<Int> = lazy { resources.getInteger(integerRes) }

fun Context.bindString(stringRes: Int): Lazy<String> = lazy { getString(stringRes) }

fun View.bindViewString(stringRes: Int): Lazy<String> = lazy { resources.getString(stringRes) }

fun RecyclerView.ViewHolder.bindViewHolderString(stringRes: Int): Lazy<String> =
    lazy { itemView.resources.getString(stringRes) }

// Looks the view up on first access and fails if it is missing
@Suppress("UNCHECKED_CAST")
private fun <T, V : View> createViewProperty(
    id: Int,
    finder: (T, Int) -> View?
): LazyProperty<T, V> = LazyProperty { thisRef: T, desc: KProperty<*> -> (finder(thisRef, id) ?: viewNotFound(id, desc)) as V }

/**
 * The lookup happens when the property is first read, so reading it before the activity's content
 * view exists throws.
 */
fun <V : View> Activity.bindActivityView(@IdRes id: Int): ReadOnlyProperty<Activity, V> =
    createViewProperty<Activity, V>(id, activityFinder())

fun <V : View> View.bindView(@IdRes id: Int): ReadOnlyProperty<View, V> =
    createViewProperty<View, V>(id, viewFinder())

fun <V : View> RecyclerView.ViewHolder.bindViewHolderView(@IdRes id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    createViewProperty<RecyclerView.ViewHolder, V>(id, holderFinder())

/**
 * Binds the view [id] found in [owner], for views that name the owner (and its type) explicitly:
 * `bindView<View, Button>(this, R.id.button)`.
 */
@JvmName("bindOwnerView")
fun <T : View, V : View> bindView(owner: T, @IdRes id: Int): ReadOnlyProperty<T, V> =
    createViewProperty<T, V>(id) { _, viewId -> owner.findViewById(viewId) }

/**
 * Binds the view [id] found in [owner], naming only the view type: `bindView<Button>(this, R.id.button)`.
 */
@JvmName("bindViewIn")
fun <V : View> bindView(owner: View, @IdRes id: Int): ReadOnlyProperty<View, V> =
    createViewProperty<View, V>(id) { _, viewId -> owner.findViewById(viewId) }

/** The same as [bindViewHolderView], under the name view holders use. */
fun <V : View> RecyclerView.ViewHolder.bindView(@IdRes id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    bindViewHolderView(id)

/**
 * Views are returned in the order of ids. If any one is missing, the whole lookup throws.
 */
fun <V : View> RecyclerView.ViewHolder.bindViews(@IdRes vararg ids: Int): ReadOnlyProperty<RecyclerView.ViewHolder, List<V>> =
    createViewsProperty<RecyclerView.ViewHolder, V>(ids, holderFinder())

/**
 * The cast to V is unchecked, so a view of another type fails where the value is used as V rather
 * than here.
 */
@Suppress("UNCHECKED_CAST")
private fun <T, V : View> createViewsProperty(
    ids: IntArray,
    finder: (T, Int) -> View?
): LazyProperty<T, List<V>> {
    return LazyProperty { thisRef: T, desc: KProperty<*> ->
        val views = ArrayList<V>(ids.size)
        ids.forEach { id ->
            views += (finder(thisRef, id) ?: viewNotFound(id, desc)) as V
        }
        views
    }
}

/**
 * Searches the activity's whole view hierarchy, while holderFinder searches only the holder's
 * itemView.
 */
private fun activityFinder(): (Activity, Int) -> View? = { activity, id -> activity.findViewById(id) }

private fun viewFinder(): (View, Int) -> View? = { view, id -> view.findViewById(id) }

private fun holderFinder(): (RecyclerView.ViewHolder, Int) -> View? = { holder, id -> holder.itemView.findViewById(id) }

/**
 * Returns Nothing so it can end an elvis expression. The message gives the raw id and the property
 * name.
 */
private fun viewNotFound(id: Int, desc: KProperty<*>): Nothing = throw IllegalStateException("View ID $id for '${desc.name}' not found.")

/** The child view [id] of this view, looked up on first read (same as [bindView]). */
fun <V : View> View.bind(@IdRes id: Int): ReadOnlyProperty<View, V> = bindView(id)

/** The view [id] in the holder's itemView, looked up on first read. */
fun <V : View> RecyclerView.ViewHolder.bind(@IdRes id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    bindViewHolderView(id)

/** The views [ids] in the holder's itemView, in the order of the ids, looked up on first read. */
fun <V : View> RecyclerView.ViewHolder.bindList(@IdRes vararg ids: Int): ReadOnlyProperty<RecyclerView.ViewHolder, List<V>> =
    bindViews(*ids)
