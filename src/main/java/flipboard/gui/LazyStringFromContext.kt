package flipboard.gui

import android.content.Context
import androidx.annotation.StringRes

/** The string [id], read from this context the first time it is used. */
fun Context.lazyStringFromContext(@StringRes id: Int): Lazy<String> = lazy { getString(id) }
