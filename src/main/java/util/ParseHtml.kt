package util

import android.text.Spanned
import androidx.core.text.HtmlCompat

/**
 * Turns server HTML (links, bold, italics, line breaks) into styled text for a TextView; links
 * become URL spans.
 */
fun parseHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
