package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/** Where a section action was asked for: the screen, the section it concerns and [navFrom]. */
class ActionContext(val activity: FlipboardActivity, val section: Section, val navFrom: String)
