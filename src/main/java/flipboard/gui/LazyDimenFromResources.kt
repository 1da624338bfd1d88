package flipboard.gui

import android.content.res.Resources
import androidx.annotation.DimenRes

/** The dimension [dimenRes] in px, read from these resources when first used. */
fun Resources.lazyDimenFromResources(@DimenRes dimenRes: Int): Lazy<Float> = lazy { getDimension(dimenRes) }
