/*
 * Draws a mention chip drawable inline in text as an ImageSpan.
 */
package app.mentions

import android.text.style.ImageSpan
import com.google.android.material.chip.ChipDrawable

internal class MentionImageSpan(
    chip: ChipDrawable,
) : ImageSpan(chip)
