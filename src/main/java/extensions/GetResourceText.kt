package extensions

import android.content.Context
import androidx.annotation.StringRes

/**
 * The styled text of a string resource, or null for the resource id 0 (meaning "none").
 */
fun Context.getResourceText(@StringRes resId: Int): CharSequence? = if (resId == 0) null else getText(resId)
