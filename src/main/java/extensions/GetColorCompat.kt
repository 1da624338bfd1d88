/*
 * Looks up colour resources, as an extension for Kotlin and as a plain function for Java callers.
 */
package extensions

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * The colour of a colour resource, resolved against this context's theme.
 */
fun Context.getColorCompat(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

/**
 * The JVM name keeps this function apart from the extension, which compiles to the same Java
 * signature.
 */
@JvmName("getColorCompatOf")
fun getColorCompat(context: Context, @ColorRes colorRes: Int): Int = context.getColorCompat(colorRes)
