/*
 * Builds one usage event through UsageTracker, which is given the section itself, adds where the
 * tap came from and submits it.
 */
package flipboard.gui.board

import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.UsageTracker

/** Logs that the options of [section] were opened from [navFrom]. */
fun logSwitcherTap(section: Section, navFrom: String) {
    UsageTracker.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section)
        .set(UsageEvent.CommonEventData.nav_from, navFrom)
        .submit()
}
