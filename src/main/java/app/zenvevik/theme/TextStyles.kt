package app.zenvevik.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text styles of the flip composer screens.
 */
object TextStyles {
    /**
     * Screen header: bold 20sp on a 24sp line.
     */
    fun headerStyle(): TextStyle =
        TextStyle(
            fontSize = 20.sp,
            lineHeight = 24.sp,
            fontWeight = FontWeight.Bold,
        )

    /**
     * Section header: small spaced-out capitals.
     */
    fun sectionHeaderStyle(): TextStyle =
        TextStyle(
            fontSize = 12.sp,
            lineHeight = 16.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )

    /** Body text: 15sp, regular or bold. */
    object Body {
        val regular: TextStyle = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.Normal)
        val bold: TextStyle = regular.copy(fontWeight = FontWeight.Bold)
        val medium: TextStyle = TextStyle(fontSize = 17.sp, lineHeight = 22.sp, fontWeight = FontWeight.Normal)
        val small: TextStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Normal)
    }

    /** Large headings: the title field of a form. */
    object Headline {
        val large: TextStyle = TextStyle(fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold)
    }

    /** Captions under content: 13sp regular or bold, and a 11sp small size. */
    object Caption {
        val regular: TextStyle = TextStyle(fontSize = 13.sp, lineHeight = 16.sp, fontWeight = FontWeight.Normal)
        val bold: TextStyle = regular.copy(fontWeight = FontWeight.Bold)
        val small: TextStyle = TextStyle(fontSize = 11.sp, lineHeight = 14.sp, fontWeight = FontWeight.Normal)
    }
}
