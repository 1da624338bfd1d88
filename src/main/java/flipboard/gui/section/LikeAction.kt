package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

/** The like action of an item's menu. */
object LikeAction {
    /** What the like acts on: [item], whose like button (or the view standing for it) is [anchorView]. */
    class Params(val item: FeedItem, val anchorView: View)
}
