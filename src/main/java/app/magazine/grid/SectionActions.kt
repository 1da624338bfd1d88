/*
 * Adds home-screen and delete entries for a section to an overflow menu, and hands the actual work
 * to FavoritesRepository, MagazineMenuActions and BoardActions. Each entry's handler first runs
 * the caller's onSelect and then does its own work. colors is the palette that TocSectionGrid
 * cycles through for tile backgrounds.
 */
package app.magazine.grid

import androidx.fragment.app.DialogFragment
import app.ads2.isPremium
import dialogs.AlertDialogBuilder
import dialogs.BaseDialogAction
import flipboard.activities.FlipboardActivity
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BoardActions
import flipboard.gui.board.MagazineMenuActions
import flipboard.io.FavoritesRepository
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import resources.R

object SectionActions {

    /**
     * Read at position modulo its size, so it needs at least one entry; an empty array would make
     * that modulo divide by zero.
     */
    val colors = intArrayOf(R.color.light_blue_500, R.color.brown_500, R.color.deep_orange_500, R.color.teal_500)

    fun showMenu(presenter: OverflowMenu, flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, showDelete: Boolean = true, showRemoveFromHome: Boolean = true, onSelect: () -> Unit = NoOpAction) {
        // A section already in favorites gets only the remove entry, and only when
        // showRemoveFromHome is true. Other sections get the add entry unless they are premium, so
        // a premium section that is not a favorite gets neither.
        if (FavoritesRepository.containsSection(section)) {
            if (showRemoveFromHome) {
                presenter.addItemWithTitle(flipboardActivity.getString(R.string.remove_from_home_menu_item)) {
                    onSelect()
                    val builder = AlertDialogBuilder()
                    builder.setTitle(flipboardActivity.getString(R.string.remove_from_home_menu_item))
                    builder.setMessage(R.string.remove_from_home_message)
                    builder.setPositiveButton(R.string.okay_button)
                    // Removal waits until the user confirms with the positive button, while
                    // adding, below, happens at once.
                    builder.setAction(object : BaseDialogAction() {
                        override fun perform(dialog: DialogFragment) {
                            val observable = FavoritesRepository.removeFavorite(section, navFrom)
                            MagazineMenuActions.addToFavoritesWithRetry(observable, flipboardActivity, navFrom, section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
                        }
                    })
                    builder.show(flipboardActivity, "remove_from_home")
                }
            }
        } else if (!section.isPremium) {
            presenter.addItem(R.string.add_to_home_menu_item) {
                onSelect()
                val observable = FavoritesRepository.addFavorite(section, navFrom)
                MagazineMenuActions.addToFavoritesWithRetry(observable, flipboardActivity, navFrom, section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
            }
        }

        if (showDelete) {
            // Delete is offered for any board, or for a magazine whose author's userid equals the
            // current user's. If getMagazine or author yields null, null is compared with the
            // userid and the test fails unless that userid is null too.
            if (section.isBoard() || FlipboardManager.instance.user.getMagazine(section.meta.magazineTarget)?.author?.userid == (FlipboardManager.instance.user.userid)) {
                presenter.addItemWithTitle(flipboardActivity.getString(R.string.delete)) {
                    onSelect()
                    if (section.isBoard()) {
                        BoardActions.confirmDeleteBoard(section, flipboardActivity, section.boardId, navMethod, navFrom)
                    } else {
                        MagazineMenuActions.confirmDeleteMagazine(flipboardActivity, section, navMethod, navFrom)
                    }
                }
            }
        }
    }

    /**
     * Default for onSelect, so callers that need no extra step can leave it out.
     */
    private object NoOpAction : () -> Unit {
        override fun invoke() {
            // no op
        }
    }

}
