/*
 * Fixed Compose text styles grouped by role. Each one states its size, line height and weight, so
 * none of them depends on a theme.
 */
package app.design.typography

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The app's type scale: each size in the weights the screens use. */
object AppTypography {
    /** Row titles: 16sp on a 20sp line. */
    object Title {
        val regular = TextStyle(fontSize = 16.sp, lineHeight = 20.sp, fontWeight = FontWeight.Normal)
        /**
         * Same metrics as regular with only the weight changed, so switching between them keeps
         * the row height.
         */
        val bold = TextStyle(fontSize = 16.sp, lineHeight = 20.sp, fontWeight = FontWeight.Bold)
    }

    /** Running text: 14sp (small: 12sp). */
    object Body {
        val regular = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Normal)
        /**
         * The small style pairs 12sp with a 16sp line.
         */
        val small = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Normal)
    }

    /** Section headers in spaced-out capitals: 11sp. */
    object Overline {
        /**
         * Medium weight with 1sp of extra letter spacing. The style does not uppercase text, so
         * the capitals must come from the text itself.
         */
        val regular = TextStyle(fontSize = 11.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.sp)
    }
}
