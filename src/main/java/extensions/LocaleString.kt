package extensions

import android.content.res.Configuration

/** The configuration's locales as language tags, most preferred first, comma separated ("en-US,fr-FR"). */
fun Configuration.localeString(): String = locales.toLanguageTags()
