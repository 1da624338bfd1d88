package flipboard.gui

import android.view.View
import androidx.annotation.StringRes

/**
 * A string resource read through the view's resources the first time the delegated property is
 * read, so the view's context (locale, configuration) at that time is used.
 */
fun lazyStringFromView(view: View, @StringRes stringRes: Int): Lazy<String> =
    lazy(LazyThreadSafetyMode.NONE) { view.resources.getString(stringRes) }
