package util

import android.content.Context
import android.view.View

/** The context to read this view's resources (strings, colours...) from. */
fun View.resourceContext(): Context = context
