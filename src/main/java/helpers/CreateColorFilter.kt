package helpers

import android.content.Context
import android.graphics.ColorFilter
import androidx.core.content.ContextCompat
import extensions.ColorUtils

/** A filter that tints a drawable with the colour resource [colorRes]. */
fun createColorFilter(context: Context, colorRes: Int): ColorFilter =
    ColorUtils.createColorFilter(ContextCompat.getColor(context, colorRes))
