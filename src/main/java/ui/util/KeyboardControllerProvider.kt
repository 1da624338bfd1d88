/*
 * Returns Coil's singleton ImageLoader for the given context.
 */
package ui.util

import android.content.Context
import coil.Coil
import coil.ImageLoader

object KeyboardControllerProvider {
  fun createController(context: Context): ImageLoader {
    return Coil.imageLoader(context)
  }
}
