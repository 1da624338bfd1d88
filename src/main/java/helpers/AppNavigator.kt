/*
 * Two static entry points for the magazine menus. One reports a missing magazine with an error
 * toast and a display_error usage event tagged with where the user came from. The other resolves a
 * section id to a Section and opens its members sheet.
 */
package helpers

import flipboard.activities.FlipboardActivity
import flipboard.gui.Toaster
import flipboard.gui.board.showMembersSheet
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import res.R

/** Screens the magazine menus open. */
object AppNavigator {
    /** Tells the user the magazine they wanted to open no longer exists, and logs it. */
    @JvmStatic
    fun showMagazineNotFound(activity: FlipboardActivity, navFrom: String) {
        Toaster.error(activity, activity.getString(R.string.magazine_not_found))
        UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    /**
     * Opens the members sheet of the section [sectionId]: the user's own copy of it when followed,
     * else a section made for the id.
     */
    @JvmStatic
    fun showMembersSheet(activity: FlipboardActivity, sectionId: String, navFrom: String) {
        // A fresh Section built from the id alone lets the sheet open even for sections the user
        // does not follow.
        val section = FlipboardManager.instance.user.getSectionById(sectionId) ?: Section(sectionId, null, null, "flipboard", null, false)
        // Calls the imported flipboard.gui.board function, which takes the Section, not this
        // method, whose second parameter is a String.
        showMembersSheet(activity, section, navFrom)
    }
}
