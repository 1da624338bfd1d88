/*
 * Click handler that ignores the clicked row. It passes the stored item, section, feedback text
 * and chosen topics to the shared FeedItemActions instance to show the off-topic sheet. All of
 * these values are fixed when the handler is built.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.FeedItemActions.RelatedTopic
import flipboard.model.FeedItem
import flipboard.service.Section
import app.ads2.ActionListItemHolder

internal class ApplySelectionAction(
    private val activity: FlipboardActivity,
    private val item: FeedItem,
    private val section: Section,
    private val feedback: String,
    private val selectedTopics: List<RelatedTopic>
) : (ActionListItemHolder) -> Unit {
    override fun invoke(it: ActionListItemHolder) {
        FeedItemActions.showOffTopicSheetStatic(
            FeedItemActions.instance,
            activity,
            item,
            section,
            feedback,
            selectedTopics
        )
    }
}
