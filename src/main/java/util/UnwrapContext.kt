/*
 * Finds the Activity wrapped inside a context.
 */
package util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * The activity behind this context, found by unwrapping [ContextWrapper]s (a themed inflater
 * context, for example); this context itself when no activity is wrapped.
 */
fun Context.unwrapContext(): Context {
    var current: Context = this
    while (current !is Activity && current is ContextWrapper) {
        val base = current.baseContext ?: break
        // Stops when the base is missing or is the wrapper itself, which would otherwise loop
        // forever.
        if (base === current) break
        current = base
    }
    // With no activity found, the original context is returned, not the innermost base.
    return if (current is Activity) current else this
}
