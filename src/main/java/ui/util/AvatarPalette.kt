/*
 * Supplies avatar colours and letter-avatar drawables, and registers the Coil image decoder suited
 * to the device's Android version.
 */
package ui.util

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import com.amulyakhare.textdrawable.TextDrawable
import coil.ComponentRegistry
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import kotlin.math.abs

object AvatarPalette {
  private val avatarColors =
    intArrayOf(
      Color.argb(255, 225, 22, 25),
      Color.argb(255, 16, 110, 182),
      Color.argb(255, 13, 116, 43),
      Color.argb(255, 253, 111, 45),
      Color.argb(255, 159, 194, 68),
      Color.argb(255, 134, 10, 96)
    )

  /**
   * Maps a hash onto the six colours by taking its absolute value modulo the count; for example,
   * -7 gives 7 % 6 = 1, the second entry.
   */
  fun colorForHash(hash: Int): Int {
    return avatarColors[abs(hash) % avatarColors.size]
  }

  // Builds a square avatar showing the upper-cased first letter of the name on a colour picked from its hash.
  val drawableFactory: (String, Int) -> Drawable = { name, size ->
    val initial = name.firstOrNull()
    TextDrawable
      .builder()
      .beginConfig()
      .width(size)
      .height(size)
      .endConfig()
      .buildRoundRect(initial?.uppercaseChar().toString(), colorForHash(name.hashCode()), size / 2)
  }

  /**
   * From API 28 (P), Coil decodes animated images with ImageDecoderDecoder; older versions fall
   * back to GifDecoder.
   */
  fun ComponentRegistry.Builder.applyPlatformEffect() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      add(ImageDecoderDecoder.Factory())
    } else {
      add(GifDecoder.Factory())
    }
  }
}
