package flipboard.gui

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * A colour of [context], resolved the first time the property is read.
 */
fun lazyColorFromContext(context: Context, @ColorRes colorRes: Int): Lazy<Int> =
    lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getColor(context, colorRes) }

/**
 * Same, for a property of a Context (an Activity for example): the colour is resolved from the
 * owner on first access, once the owner has been attached.
 */
fun <T : Context> lazyColorFromContext(@ColorRes colorRes: Int): LazyProperty<T, Int> =
    LazyProperty { owner, _ -> ContextCompat.getColor(owner, colorRes) }
