/*
 * Models overflow entries as either plain named text or a name paired with an optional Commentary.
 */
package app.commentary

import com.flipboard.data.models.Commentary

sealed class OverflowItem(val name: String?) {
    class TextItem(name: String?) : OverflowItem(name)
    class CommentaryItem(val commentary: Commentary?, name: String?) : OverflowItem(name)
}
