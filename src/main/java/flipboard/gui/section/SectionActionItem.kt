/*
 * Holds the data of one list row of view type 1: title, description, an image or validated image
 * with a placeholder, round clipping, a click action, and an optional action icon with tint and
 * handler.
 */
package flipboard.gui.section

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.flipboard.data.models.ValidImage
import flipboard.model.Image

class SectionActionItem(
    val title: String?,
    val description: String?,
    val service: String? = null,
    val image: Image? = null,
    val validImage: ValidImage? = null,
    @DrawableRes val placeholderResId: Int,
    val clipRound: Boolean,
    val openItem: () -> Unit,
    @DrawableRes val actionIconResId: Int = 0,
    @ColorRes val actionIconTintColorResId: Int = 0,
    val doAction: (() -> Unit)? = null
) : ListItem(1)
