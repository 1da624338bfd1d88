package flipboard.gui.section

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.events.DefaultObserver
import app.util.ioToMain
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ads2.ActionSheet
import kotlin.jvm.internal.Ref
import res.R
import util.colorRes

/**
 * The item menu's report, feedback and "less like this" actions, shared by the report and board
 * callbacks of the item menu.
 */
object ItemMenuActions {

    /**
     * Asks the user to confirm the report [usageType] of [item] (with [message] as the question,
     * or the generic one when empty). Confirming flags the item on the server and logs a
     * successful report; cancelling logs an unsuccessful one. [isReport] picks the report wording
     * over the feedback wording.
     */
    @JvmStatic
    fun showReportChoicesStatic(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        origin: String,
        message: String,
        usageType: String,
        isReport: Boolean = true,
        filter: UsageEvent.Filter? = null
    ) {
        val text = message.ifEmpty { activity.getString(if (isReport) R.string.report_item_confirm_message else R.string.feedback_item_confirm_message) }
        AlertDialog.Builder(activity)
            .setTitle(if (isReport) R.string.report_item_title else R.string.feedback_item_title)
            .setMessage(text)
            .setPositiveButton(if (isReport) R.string.report_button else R.string.send_feedback_button) { _, _ ->
                flagItem(item, section, usageType.ifEmpty { if (isReport) "report" else "feedback" })
                logReportStatic(item, section, true, usageType, origin, filter)
            }
            .setNegativeButton(R.string.cancel_button) { _, _ ->
                logReportStatic(item, section, false, usageType, origin, filter)
            }
            .setOnCancelListener { logReportStatic(item, section, false, usageType, origin, filter) }
            .show()
    }

    /** Sends the flag for [item] in its report section (or [section]) with the reason [type]. */
    private fun flagItem(item: FeedItem, section: Section, type: String) {
        FlipboardManager.instance.networkClient.apiContext
            .flagItemWithUrl(item.socialActivityId, item.sectionIdToReportWhenFlagged ?: section.remoteId, item.sourceURL, type)
            .ioToMain()
            .subscribe(DefaultObserver())
    }

    /** Logs an item report, successful or not, with the report type as target id. */
    @JvmStatic
    fun logReportStatic(
        item: FeedItem,
        section: Section,
        success: Boolean,
        usageType: String?,
        origin: String?,
        filter: UsageEvent.Filter?
    ) {
        val event = createItemEvent(UsageEvent.EventAction.report, section, item)
        event.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        event.set(UsageEvent.CommonEventData.nav_from, origin)
        // An empty type is not sent.
        usageType?.let { if (it.isNotEmpty()) event.set(UsageEvent.CommonEventData.target_id, it) }
        filter?.let { event.set(UsageEvent.CommonEventData.filter, it) }
        event.submit()
    }

    /**
     * The feedback sheet: each of its reasons leads to the report confirmation. Cancelling the
     * sheet logs a failed report.
     */
    @JvmStatic
    fun showFeedbackDialogStatic(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        origin: String,
        filter: UsageEvent.Filter?
    ) {
        ActionSheet.create(activity).run {
            addActionRes(R.string.report_sub_reason_one) { showReportChoicesStatic(activity, item, section, origin, "", "feedback_not_relevant", false, filter) }
            addActionRes(R.string.report_sub_reason_two) { showReportChoicesStatic(activity, item, section, origin, "", "feedback_low_quality", false, filter) }
            setCancelHandler { logReportStatic(item, section, false, null, origin, filter) }
            show()
        }
    }

    /** Logs how the user used "show less": [method] and, when not empty, [reportType]. */
    @JvmStatic
    fun logShowLess(
        item: FeedItem,
        section: Section,
        success: Boolean,
        method: String,
        reportType: String?,
        navFrom: String?,
        filter: UsageEvent.Filter? = null
    ) {
        val event = createItemEvent(UsageEvent.EventAction.show_less, section, item)
        event.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        event.set(UsageEvent.CommonEventData.method, method)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        reportType?.let { if (it.isNotEmpty()) event.set(UsageEvent.CommonEventData.target_id, it) }
        filter?.let { event.set(UsageEvent.CommonEventData.filter, it) }
        event.submit()
    }

    private fun createItemEvent(action: UsageEvent.EventAction, section: Section, item: FeedItem): UsageEvent =
        UsageEvent.create(action, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.item_id, item.id)
            .set(UsageEvent.CommonEventData.url, item.sourceURL)

    /**
     * Adds the "less like this" rows for [options]: a row for each followed section (collected
     * in [sections] to unfollow), a row for each related topic of the item (collected in
     * [selectedTopics], and when [showMuteButton] also in [mutedTopics] to mute), then the mute
     * row for the item's source, which sets [muteDomain] or [muteAuthor].
     */
    @JvmStatic
    fun addOptions(
        options: List<FeedSectionLink>,
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        item: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        mutedTopics: MutableSet<FeedSectionLink>,
        sections: MutableSet<Section>,
        muteDomain: Ref.BooleanRef,
        muteAuthor: Ref.BooleanRef,
        showMuteButton: Boolean
    ) {
        val followedRemoteIds = FlipboardManager.instance.user.sections.map { it.remoteId }.toSet()
        for (link in options) {
            if (link.remoteid in followedRemoteIds) {
                addFollowedSectionRowStatic(activity, actionSheet, sections, link)
            } else if (link.feedType == "topic") {
                actionSheet.addCustomView(
                    inflateTopicOption(
                        activity, actionSheet, link.title ?: link.remoteid, R.string.show_less_topic_button, R.string.show_less_topic_selected,
                        showMuteButton,
                        { selected -> if (selected) selectedTopics.add(link) else selectedTopics.remove(link) },
                        { muted -> if (muted) mutedTopics.add(link) else mutedTopics.remove(link) }
                    )
                )
            }
        }
        val domain = item.sourceDomain
        if (!domain.isNullOrEmpty()) {
            actionSheet.addCustomView(
                inflateTopicOption(activity, actionSheet, activity.getString(R.string.mute_source_domain, domain), R.string.mute_button, R.string.unmute_button,
                    onToggle = { selected -> muteDomain.element = selected })
            )
        } else if (item.service != null && item.authorUsername != null) {
            actionSheet.addCustomView(
                inflateTopicOption(activity, actionSheet, activity.getString(R.string.mute_source_domain, item.authorUsername), R.string.mute_button, R.string.unmute_button,
                    onToggle = { selected -> muteAuthor.element = selected })
            )
        }
    }

    /**
     * Builds a toggle row labelled [label]. Each tap on its action button flips the row's
     * selected state, swaps the button text between [actionStringId] and [selectedActionStringId]
     * and reports the new state to [onToggle]. The mute button shows only with
     * [showMuteButton]; each tap flips it and reports to [onMute]. The row is not added.
     */
    @JvmStatic
    fun inflateTopicOption(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        label: CharSequence,
        actionStringId: Int,
        selectedActionStringId: Int,
        showMuteButton: Boolean = false,
        onToggle: (Boolean) -> Unit,
        onMute: ((Boolean) -> Unit)? = null
    ): View {
        val row = actionSheet.inflateLayout(R.layout.popup_menu_option_topic)
        val nameView = row.findViewById<TextView>(R.id.topic_name)
        nameView.text = label
        val defaultColor = nameView.currentTextColor
        val muteButton = row.findViewById<TextView>(R.id.ic_disinterest_topic_mute)
        if (showMuteButton) {
            muteButton.visibility = View.VISIBLE
            muteButton.setText(R.string.mute_button)
            muteButton.setOnClickListener {
                muteButton.isSelected = !muteButton.isSelected
                muteButton.setText(if (muteButton.isSelected) R.string.unmute_button else R.string.mute_button)
                onMute?.invoke(muteButton.isSelected)
            }
        } else {
            muteButton.visibility = View.GONE
        }
        val actionButton = row.findViewById<TextView>(R.id.topic_select)
        actionButton.setText(actionStringId)
        actionButton.setOnClickListener {
            row.isSelected = !row.isSelected
            val selected = row.isSelected
            nameView.setTextColor(if (selected) activity.colorRes(R.color.topic_selected) else defaultColor)
            actionButton.setText(if (selected) selectedActionStringId else actionStringId)
            onToggle(selected)
        }
        return row
    }

    /**
     * Adds an unfollow toggle row when the user follows the section of [link]. Selecting the row
     * puts the section into [sections] (to unfollow), deselecting takes it out again.
     */
    @JvmStatic
    fun addFollowedSectionRowStatic(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        sections: MutableSet<Section>,
        link: FeedSectionLink
    ) {
        val followed = FlipboardManager.instance.user.sections.firstOrNull { it.remoteId == link.remoteid } ?: return
        val title: CharSequence = link.title ?: link.remoteid
        actionSheet.addCustomView(
            inflateTopicOption(activity, actionSheet, title, R.string.unfollow, R.string.undo,
                onToggle = { selected -> if (selected) sections.add(followed) else sections.remove(followed) })
        )
    }
}
