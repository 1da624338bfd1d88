package extensions

import android.content.Context
import android.content.res.Configuration

/** Whether this context is shown in the dark (night) theme. */
val Context.isNightMode: Boolean
    get() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
