package flipboard.service

import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/** The app's default shared preferences (those the settings screens write). */
fun defaultPreferences(): SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(AppManager.getInstance().appContext)
