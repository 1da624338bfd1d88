/*
 * Adds section-specific entries to an overflow menu, each of which calls onSelect before opening
 * its options screen. Root boards get an entry titled with the section name that opens section
 * options. Other sections get a customize entry instead. When the current user wrote the section's
 * magazine, the owner menu adds a titled entry that opens magazine options.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.OverflowMenu
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import res.R.string as StringRes
import util.StringFormatter

object SectionMenus {
    fun showSectionMenu(
        overflowMenu: OverflowMenu,
        flipboardActivity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        onSelect: () -> Unit
    ): Unit = with(overflowMenu) {
        // Root boards show the section title through the format string, while other sections get a
        // fixed customize label.
        if (section.isRootBoard()) {
            addItemWithTitle(
                StringFormatter.format(flipboardActivity.getString(StringRes.sectionTitleFormat), section.title)
            ) {
                onSelect()
                BoardActions.showSectionOptions(flipboardActivity, section, navMethod, navFrom)
            }
        } else {
            addItem(StringRes.customizeBoard) {
                onSelect()
                // The callback takes an analytics method from the customize screen and passes it
                // on when opening the followed topic.
                BoardCustomizePresenter.showWithDefaults(flipboardActivity, section, navMethod, navFrom) { analyticsMethod ->
                    FollowedTopicNavigator.openFollowedTopic(flipboardActivity, section, navFrom, analyticsMethod)
                }
            }
        }
    }

    // Only offered when the current user is the author of the section's magazine.
    fun showOwnerSectionMenu(
        overflowMenu: OverflowMenu,
        flipboardActivity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        onSelect: () -> Unit
    ): Unit = with(overflowMenu) {
        val account = FlipboardManager.instance
        val magazine = account.user.findMagazine(section.meta.magazineTarget)
        // Adds nothing unless the magazine is found and its author's user id equals the current
        // user's id.
        if (magazine != null && account.user.userid == magazine.author?.userid) {
            addItemWithTitle(
                StringFormatter.format(flipboardActivity.getString(StringRes.sectionTitleFormat), section.title)
            ) {
                onSelect()
                MagazineMenuActions.showMagazineOptionsMenu(flipboardActivity, section, magazine, navMethod, navFrom)
            }
        }
    }
}
