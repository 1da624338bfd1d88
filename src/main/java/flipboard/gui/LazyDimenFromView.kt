package flipboard.gui

import android.view.View
import androidx.annotation.DimenRes

/**
 * A dimension in whole pixels (getDimensionPixelSize), read from the owning view's resources the
 * first time the delegated property is read.
 */
fun <T : View> lazyDimenFromView(@DimenRes dimenRes: Int): LazyProperty<T, Int> =
    LazyProperty { owner, _ -> owner.resources.getDimensionPixelSize(dimenRes) }
