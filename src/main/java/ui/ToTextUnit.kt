package ui

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** The number as a text size in scale-independent pixels (sp). */
fun Int.toTextUnit(): TextUnit = this.sp
