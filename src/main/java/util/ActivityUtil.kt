package util

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import core.R

/** Opens the screens a section's menus lead to. */
object ActivityUtil {
    /** Opens the profile feed [profile] links to. */
    fun openProfile(activity: FlipboardActivity, profile: FeedSectionLink) {
        val link = profile.toValidSectionLink() ?: return
        SectionNavigator.factory.fromSectionLink(link).launchSection(activity, "profile")
    }

    /** Shows what the server says about [section]: its title and description. */
    fun openSectionInfo(section: Section, activity: FlipboardActivity) {
        val description = section.metadata.description ?: section.meta.authorDescription
        activity.showDialog(AlertDialog.Builder(activity)
            .setTitle(section.title)
            .setMessage(description ?: activity.getString(R.string.section_info_no_description))
            .setPositiveButton(android.R.string.ok, null))
    }

    object Messaging {
        /**
         * Starts a message to the user [userId] (shown as [username]) of the profile [section]:
         * the user picks the app to write it with, and the message carries the profile's link.
         */
        fun openConversation(activity: FlipboardActivity, userId: String, username: String?, section: Section) {
            val name = username ?: section.title ?: userId
            val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.user_messaging_subject_format, name))
                .putExtra(Intent.EXTRA_TEXT, section.remoteId)
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.user_messaging_menu_item)))
        }
    }
}
