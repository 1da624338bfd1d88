package flipboard.gui

import android.content.Context
import androidx.annotation.DimenRes

/**
 * A dimension in whole pixels (getDimensionPixelSize), read from the context's resources the first
 * time the delegated property is read, so it can be declared before the context is ready.
 */
fun lazyDimenFromContext(context: Context, @DimenRes dimenRes: Int): Lazy<Int> =
    lazy(LazyThreadSafetyMode.NONE) { context.resources.getDimensionPixelSize(dimenRes) }

/**
 * Same, for a property of a Context (an Activity for example): the owner's resources are read on
 * first access, once the owner has been attached.
 */
fun <T : Context> lazyDimenFromContext(@DimenRes dimenRes: Int): LazyProperty<T, Int> =
    LazyProperty { owner, _ -> owner.resources.getDimensionPixelSize(dimenRes) }
