package app.ui.textview

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import core.R

/**
 * The app's bundled typeface for Compose text, one font per weight (the same fonts the view-based
 * text uses).
 */
object TextFonts {
    val fontFamily: FontFamily = FontFamily(
        Font(R.font.thin, FontWeight.Thin),
        Font(R.font.light, FontWeight.Light),
        Font(R.font.regular, FontWeight.Normal),
        Font(R.font.medium, FontWeight.Medium),
        Font(R.font.semibold, FontWeight.SemiBold),
        Font(R.font.bold, FontWeight.Bold),
        Font(R.font.black, FontWeight.Black),
    )
}
