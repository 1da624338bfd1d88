/*
 * Maps each feature flag to the check that turns it on.
 */
package extensions

import android.app.Activity
import res.Flags

/** Whether [flag] is on for this activity. */
fun Activity.isFlagEnabled(flag: Flags): Boolean = when (flag) {
    // The when has no else, so each new Flags value needs a branch here.
    Flags.DARK_NEWS_AUTOMATION -> isDark()
}
