package app.theme

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

/** A filter that paints an icon in this colour (SRC_IN keeps the icon's shape and alpha). */
fun Int.toColorFilter(): PorterDuffColorFilter = PorterDuffColorFilter(this, PorterDuff.Mode.SRC_IN)
