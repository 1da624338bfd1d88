/*
 * Toggles one related-topic row in an action list. Each call flips the row view's selected state,
 * recolors the title, shows or hides the check icon and adds or removes the topic in the caller's
 * shared set.
 */
package flipboard.gui.section

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.FeedItemActions.RelatedTopic
import resources.R
import ui.colorFromAttribute
import ui.colorFromResource
import app.ads2.ActionListItemHolder

internal class ActionItemToggle(
    private val activity: FlipboardActivity,
    private val selectedTopics: MutableSet<RelatedTopic>,
    private val topic: RelatedTopic
) : (ActionListItemHolder) -> Unit {
    override fun invoke(actionItemViewHolder: ActionListItemHolder) {
        val view = actionItemViewHolder.itemView
        // The view's selected flag is the only toggle state, so a second call restores both the
        // row and the set.
        view.isSelected = !view.isSelected
        val isChecked = view.isSelected
        actionItemViewHolder.titleView.setTextColor(if (isChecked) colorFromResource(activity, R.color.action_item_selected) else colorFromAttribute(activity, R.attr.textPrimary))
        actionItemViewHolder.selectedIconView.visibility = if (isChecked) View.VISIBLE else View.INVISIBLE
        if (isChecked) {
            selectedTopics.add(topic)
        } else {
            selectedTopics.remove(topic)
        }
    }
}
