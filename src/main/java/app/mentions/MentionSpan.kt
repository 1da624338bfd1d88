package app.mentions

import android.graphics.Typeface
import android.text.style.StyleSpan

/** Marks the mention query being typed ("@na..."): shown in bold until a person is picked. */
class MentionSpan : StyleSpan(Typeface.BOLD)
