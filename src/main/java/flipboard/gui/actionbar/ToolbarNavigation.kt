package flipboard.gui.actionbar

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.search.SearchPhoneActivity

/*
 * Where the toolbar's navigation takes the user from the screen it is on.
 */

/** Goes back from this screen, as the back key does (open sheets and listeners answer first). */
internal fun FlipboardActivity.navigateBack() {
    onBackPressedDispatcher.onBackPressed()
}

/** Opens search, prefilled with [query] when given; [navFrom] names where the user came from. */
internal fun FlipboardActivity.openSearch(query: String?, navFrom: String?) {
    SearchPhoneActivity.startSearch(this, query)
}

/** The intent that opens the app's main screen, reached from [navFrom]. */
internal fun FlipboardActivity.createMainIntent(navFrom: String): Intent =
    LaunchActivity.createIntent(this, navFrom)

/** Opens the main screen with [intent] on top of a cleared task, and closes this screen. */
internal fun FlipboardActivity.startMainIntent(intent: Intent) {
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
    finish()
}
