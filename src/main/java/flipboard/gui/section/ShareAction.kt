package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

/** The share action of an item's menu. */
object ShareAction {
    /**
     * What the share acts on: [item]; [previewView] shows the item on screen and [sourceView] is
     * the view the share started from; [position] is the item's position in its feed.
     */
    class Params(val item: FeedItem, val previewView: View?, val sourceView: View? = null, val position: Int = 0)
}
