package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.model.Magazine

/**
 * Opens the editor of [magazine] (title, description, privacy) the user owns; [topicId] is the
 * magazine's root topic when known and [navFrom] names where the user came from.
 */
fun editMagazine(magazine: Magazine, activity: FlipboardActivity, topicId: String?, navFrom: String) {
    MagazineMenuActions.openMagazineEditor(magazine, activity, topicId, navFrom)
}
