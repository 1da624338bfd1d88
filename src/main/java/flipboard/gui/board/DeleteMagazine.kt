package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Asks the user to confirm, then deletes the magazine [section] they own; [navMethod] and
 * [navFrom] are reported with the deletion.
 */
fun deleteMagazine(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    MagazineMenuActions.confirmDeleteMagazine(activity, section, navMethod, navFrom)
}
