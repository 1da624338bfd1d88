/*
 * Carries the activity, optional section, source label and flags that go with opening a feed item.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class FeedItemNavContext @JvmOverloads constructor(val flipboardActivity: FlipboardActivity,
                         val section: Section?,
                         val navFrom: String,
                         val isPromotedItem: Boolean = false,
                         val filter: UsageEvent.Filter? = null,
                         val isScrolling: Boolean = false)
