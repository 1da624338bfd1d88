package extensions

import android.app.Activity
import android.content.res.Configuration

/** Whether this activity is shown in the dark (night) theme. */
fun Activity.isDark(): Boolean =
    (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
