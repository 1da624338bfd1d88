/*
 * Starts the home screen with a cleared task, adding where the user came from as extras.
 */
package util

import android.content.Context
import android.content.Intent
import android.app.Activity

/**
 * Opens the home screen (the home carousel) as the root of a fresh task. [navFrom] names where
 * the user left from and [navFromDetail] the feature that sent them, for the home screen's usage
 * events.
 */
fun launchHome(context: Context, navFrom: String, navFromDetail: String? = null) {
    val intent = homeIntent(context, navFrom)
    // The detail extra is added only when given, so the home screen finds it missing rather than
    // null.
    if (navFromDetail != null) {
        intent.putExtra(EXTRA_NAV_FROM_DETAIL, navFromDetail)
    }
    // Starting from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK.
    if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // With CLEAR_TASK from homeIntent, the task is emptied first, so the home screen becomes the
    // only activity in it.
    context.startActivity(intent)
}

/** The extra telling the home screen which feature sent the user there. */
const val EXTRA_NAV_FROM_DETAIL = "flipboard_nav_from_detail"

/**
 * An intent for the home screen (the home carousel) that clears the task below it. The class is
 * named rather than referenced so this helper does not depend on the home screen's code.
 */
fun homeIntent(context: Context, navFrom: String): Intent =
    Intent().setClassName(context, "flipboard.gui.board.HomeCarouselActivity")
        .putExtra("flipboard_nav_from", navFrom)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
