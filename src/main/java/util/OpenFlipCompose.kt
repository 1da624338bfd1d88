/*
 * Builds an explicit intent for the compose screen from its class name and checks that the package
 * has such a screen. When it does, the intent is launched for a result through the activity; when
 * it does not, a toast tells the user.
 */
package util

import android.content.Intent
import flipboard.activities.BaseActivity
import flipboard.model.FeedSectionLink

/**
 * Opens the compose screen to post a new flip (a status with an optional link) to the magazine
 * or profile [sectionId], with [profileSectionLink] the posting user's profile. [onResult] gets
 * the request code, the result code (RESULT_OK when something was posted) and the result data.
 * The screen is named rather than referenced so this helper does not depend on its code.
 */
fun openFlipCompose(
    activity: BaseActivity,
    profileSectionLink: FeedSectionLink?,
    sectionId: String,
    requestCode: Int,
    onResult: (Int, Int, Intent?) -> Unit
) {
    // Because the class is named by a string, renaming that class is not caught at build time;
    // only the resolveActivity check below stops the launch.
    val intent = Intent().setClassName(activity, "flipboard.activities.ComposeActivity")
        .putExtra(EXTRA_COMPOSE_SECTION_ID, sectionId)
    // The profile extra is added only when the link and its remote id are both present.
    profileSectionLink?.remoteid?.let { intent.putExtra(EXTRA_COMPOSE_PROFILE_SECTION_ID, it) }
    // resolveActivity gives null when no installed component matches the explicit class.
    if (intent.resolveActivity(activity.packageManager) == null) {
        // No compose screen in this build: tell the user instead of failing.
        android.widget.Toast.makeText(activity, core.R.string.compose_not_available, android.widget.Toast.LENGTH_SHORT).show()
        return
    }
    activity.launchForResult(intent, requestCode, onResult)
}

/**
 * Keys of the extras put on the compose intent above.
 */
const val EXTRA_COMPOSE_SECTION_ID = "extra_section_id"
const val EXTRA_COMPOSE_PROFILE_SECTION_ID = "extra_profile_section_id"
