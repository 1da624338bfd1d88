/*
 * Fixed Compose text styles; colour is left unset for callers to supply.
 */
package design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The text styles of the app's Compose screens. */
object AppStyles {
    /**
     * bodyBold copies body, so it follows body's size and line height.
     */
    object Typography {
        /** Large display text, e.g. a status post's caption shown on its own. */
        val display: TextStyle = TextStyle(fontSize = 32.sp, lineHeight = 40.sp, fontWeight = FontWeight.Bold)

        /** Body text. */
        val body: TextStyle = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.Normal)

        /** Body text in bold, e.g. the names mentioned in a text. */
        val bodyBold: TextStyle = body.copy(fontWeight = FontWeight.Bold)
    }
}
