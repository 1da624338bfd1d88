/*
 * Builds the action sheets for a feed item: the overflow menu, the "show less" sheet, the report
 * sheet and the off-topic sheet. Each public entry point logs a usage event and creates an
 * ActionSheet. Most rows only record the user's choice in local sets or flags. The network calls,
 * mutes, unfollows and event-bus posts happen later, in the sheet's confirm action. The "less like
 * this" path may first fetch board data on a background scheduler and add its rows when the result
 * reaches the main thread. Toggle rows all come from inflateTopicOption, and the static wrappers
 * at the end expose the private helpers to other callers.
 */
package flipboard.gui.section

import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import app.R
import app.experiments.ExperimentOverrides
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import app.events.DefaultObserver
import app.settings.FlipboardSettingsFragment
import extensions.copyToClipboard
import utils.format
import extensions.getColorCompat
import extensions.getDrawableCompat
import util.getThemeColor
import extensions.observeOnMain
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import ext.subscribeOnBackground
import usage.UsageTracker
import app.ads2.ActionSheet
import app.ads2.CacheManager
import app.ads2.FollowRequests
import app.ads2.ImageSaveChecker
import app.ads2.ImageSaver
import util.LifecycleObservables
import app.ads2.StringResources

object FeedItemActions {

    /**
     * Adds the "less like this" options (followed sections, related topics, mute) to the sheet.
     * Board information is loaded first when the item was recommended through a board.
     */
    private fun ActionSheet.addLessLikeThisOptions(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String
    ) {
        val selectedSubsections = LinkedHashSet<FeedSectionLink>()
        // Related topics whose mute button is toggled on. On confirm they are sent as the topics
        // to remove in the board update. The set adds and removes entries as the button toggles,
        // so a topic tapped twice ends up absent.
        val topicsToMute = LinkedHashSet<FeedSectionLink>()
        // The user's own Section objects marked in the followed-section rows; each one is
        // unfollowed on confirm.
        val followedSections = LinkedHashSet<Section>()
        // Related topics marked "show less". On confirm each one gets a "topic" disinterest
        // report, and the set decides whether the show-less log records success.
        val selectedTopics = LinkedHashSet<FeedSectionLink>()
        // These flags are written by the mute row's callback and read only inside the confirm
        // action. They must be vars captured by both lambdas.
        var isMuteAuthor = false
        var isMuteDomain = false
        // A value of -1 means no board was matched. Together with matchedBoardId, it controls both
        // the board update on confirm and whether topic rows show a mute button.
        var boardVersion = -1
        val sectionLinks = feedItem.reason?.sectionLinks
        val hasTopicLink = sectionLinks?.any { it.feedType == "topic" } == true
        // For example, links [topic A, board B, profile C] give boardLink B and
        // displayedSectionLinks [A, C], and hasTopicLink is true. Board links are never shown as
        // rows.
        val boardLink = sectionLinks?.firstOrNull { it.feedType == "board" }
        val displayedSectionLinks = sectionLinks?.filter { it.feedType != "board" } ?: emptyList()
        var matchedBoardId: String? = null

        // Adds rows in the order the sheet expects: followed sections, then related topics, then
        // the mute row. Its argument reaches addRelatedTopicOptions as showMuteButton, while the
        // mute row itself is always built as a toggle (false).
        fun addSectionOptions(isReasonDialog: Boolean) {
            for (sectionLink in displayedSectionLinks) {
                addFollowedSectionOption(activity, this, followedSections, sectionLink)
            }
            addRelatedTopicOptions(activity, this, feedItem, selectedTopics, topicsToMute, displayedSectionLinks, isReasonDialog)
            addMuteOption(activity, this, feedItem, false) { muteDomain, muteAuthor ->
                isMuteDomain = muteDomain
                isMuteAuthor = muteAuthor
            }
        }

        // Board path: taken only when the reason has both a board link and a topic link. The
        // user's boards are fetched and matched against the board link's remoteid.
        if (boardLink != null && hasTopicLink) {
            setLoading(true)
            // The fetch runs off the main thread, and results are observed on main, so the rows
            // are added on the UI thread after the sheet is already built.
            FlipboardManager.instance.flap.fetchUserBoards()
                .subscribeOnBackground()
                .observeOnMain()
                .doOnNext { boardsResponse ->
                    val board = boardsResponse.results.firstOrNull { it.boardId == boardLink.remoteid }
                    // If no board matches, boardVersion stays -1. The confirm action then skips
                    // the board update, and topic rows get no mute button.
                    if (board != null) {
                        matchedBoardId = board.boardId
                        boardVersion = board.version
                    }
                    // Followed-section rows are added only when a response arrives. The
                    // related-topic and mute rows are added in doFinally, which runs on completion
                    // or error, so they appear even if the fetch fails.
                    for (sectionLink in displayedSectionLinks) {
                        addFollowedSectionOption(activity, this, followedSections, sectionLink)
                    }
                }
                .unsubscribeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    setLoading(false)
                    // Topic rows get a mute button only when a board was matched with a known
                    // version.
                    addRelatedTopicOptions(activity, this, feedItem, selectedTopics, topicsToMute, displayedSectionLinks, boardVersion != -1 && matchedBoardId != null)
                    addMuteOption(activity, this, feedItem, false) { muteDomain, muteAuthor ->
                        isMuteDomain = muteDomain
                        isMuteAuthor = muteAuthor
                    }
                }
                .subscribe(DefaultObserver())
        } else {
            // Tablet-override path: fetches the section's own board info and uses the first
            // result. All rows are added inside doOnNext here, so a failed call only clears the
            // loading state and adds no rows.
            if (FlipboardManager.instance.isTabletOverride) {
                setLoading(true)
                FlipboardManager.instance.flap.client.getBoardInfo(section.boardId)
                    .subscribeOnBackground()
                    .observeOnMain()
                    .doOnNext { boardsResponse ->
                        boardsResponse.results.firstOrNull()?.let { board ->
                            matchedBoardId = board.boardId
                            boardVersion = board.version
                        }
                        addSectionOptions(boardVersion != -1 && matchedBoardId != null)
                    }
                    .unsubscribeOn(AndroidSchedulers.mainThread())
                    .doFinally { setLoading(false) }
                    .subscribe(DefaultObserver())
            } else {
                // No fetch: rows are added at once, and related-topic rows get no mute button.
                addSectionOptions(false)
            }
        }

        // Runs when the user confirms. It reads everything the rows recorded and applies it, then
        // dismisses the sheet.
        setConfirmAction {
            val boardIdToUpdate = matchedBoardId
            // The board update is sent only for a matched board, and only if there is something to
            // select or remove. The stored boardVersion is passed along with the change.
            if (boardVersion != -1 && boardIdToUpdate != null) {
                val topicsToSelect = selectedSubsections.map { it.remoteid }
                val topicsToRemove = topicsToMute.map { it.remoteid }
                if (topicsToSelect.isNotEmpty() || topicsToRemove.isNotEmpty()) {
                    FlipboardManager.instance.flap.client
                        .updateBoardSections(boardIdToUpdate, topicsToSelect, topicsToRemove, boardVersion)
                        .subscribeOnBackground()
                        .subscribe(DefaultObserver())
                }
            }
            // Each section toggled in a followed-section row is unfollowed, passing that section's
            // unfollow ad metric when it has one.
            for (sl in followedSections) {
                FlipboardManager.instance.user.unfollowSection(sl, true, navFrom, sl.adMetrics?.getUnfollow(), null)
            }
            for (sectionLink in selectedTopics) {
                FlipboardManager.instance.flap.client
                    .reportDisinterest("topic", sectionLink.remoteid, section.remoteId, System.currentTimeMillis(), false)
                    .subscribeOnBackground()
                    .subscribe(DefaultObserver())
            }
            // Logged even when no topic was chosen. In that case success is false.
            val activityString = selectedTopics.joinToString(separator = ",")
            logShowLess(feedItem, section, selectedTopics.isNotEmpty(), "not_interesting", activityString, navFrom)
            if (isMuteDomain) {
                logShowLess(feedItem, section, true, "mute_domain", null, navFrom)
                FlipboardManager.instance.user.muteDomain(feedItem.sourceDomain)
            }
            if (isMuteAuthor) {
                muteAuthorProfile(feedItem, section, navFrom)
            }
            // The item's URL is reported as disinterest on every confirm, whatever was selected. A
            // DISINTEREST event is then posted so listeners on the user's event bus can react to
            // the item.
            val flipboardManager = FlipboardManager.instance
            flipboardManager.flap.client
                .reportDisinterest("url", feedItem.sourceURL, section.remoteId, System.currentTimeMillis(), false)
                .subscribeOn(Schedulers.io())
                .subscribe(DefaultObserver())
            flipboardManager.user.eventBus.post(flipboard.service.User.UserEvent(flipboard.service.User.EventType.DISINTEREST, feedItem))
            dismiss()
        }
    }

    /**
     * Builds one toggle row from popup_menu_option_topic. The action button flips the row's
     * selected state, recolors the name and swaps its label between actionStringId and
     * selectedActionStringId. The new state is passed to actionButtonClicked. The optional mute
     * button toggles separately and reports through muteButtonClicked.
     */
    private fun inflateTopicOption(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        label: CharSequence,
        actionStringId: Int,
        selectedActionStringId: Int,
        showMuteButton: Boolean = false,
        actionButtonClicked: (Boolean) -> Unit,
        muteButtonClicked: ((Boolean) -> Unit)? = null
    ): View {
        val customView = actionSheet.inflateLayout(R.layout.popup_menu_option_topic)
        val nameTextView = customView.findViewById<TextView>(R.id.topic_name)
        nameTextView.text = label
        val muteButton = customView.findViewById<TextView>(R.id.ic_disinterest_topic_mute)
        muteButton.apply {
            // The mute button is shown only when both the tablet override and showMuteButton are
            // on. Otherwise it is hidden and has no click listener.
            if (FlipboardManager.instance.isTabletOverride && showMuteButton) {
                setOnClickListener {
                    // The mute state lives in the button's own isSelected flag, separate from the
                    // row's selection.
                    muteButton.isSelected = !muteButton.isSelected
                    muteButton.text = activity.getString(if (muteButton.isSelected) R.string.unmute_button else R.string.mute_button)
                    muteButtonClicked?.invoke(muteButton.isSelected)
                }
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
        val actionButton = customView.findViewById<TextView>(R.id.topic_select)
        actionButton.setText(actionStringId)
        actionButton.setOnClickListener {
            // The selection is stored on the row view itself, not in a variable. The callback
            // receives the state after the flip, so the first tap reports true and the second
            // reports false.
            customView.isSelected = !customView.isSelected
            val selected = customView.isSelected
            nameTextView.setTextColor(if (selected) activity.getColorCompat(R.color.topic_selected) else activity.getThemeColor(R.attr.textSecondary))
            actionButton.text = activity.resources.getString(if (selected) {
                selectedActionStringId
            } else {
                actionStringId
            })
            actionButtonClicked(selected)
        }
        return customView
    }

    /**
     * Mutes the item's author, then unfollows that author's user section if the user follows it,
     * and logs the action. If the item has no usable author information, it does nothing, not even
     * logging.
     */
    private fun muteAuthorProfile(
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        usageKeyTarget: UsageEvent.Filter? = null
    ) {
        // Builds a link from the item's own author fields when it has a service plus a username or
        // user id. Otherwise it falls back to the item's authorSectionLink, which may be null.
        val author = if (feedItem.service != null && (feedItem.authorUsername != null || feedItem.userid != null)) {
            FeedSectionLink().apply {
                userID = feedItem.userid
                username = feedItem.authorUsername
                title = feedItem.authorDisplayName
                service = feedItem.service
            }
        } else {
            feedItem.authorSectionLink
        }
        if (author != null) {
            FlipboardManager.instance.user.muteAuthor(author)
            // User might mute a user that you also followed so make
            // sure to unfollow that section
            if (author.userID != null) {
                // This works only when the author has a user id, because the followed section is
                // looked up by the id built from it.
                val sectionIdentifier = Section.userSectionId(author.userID)
                val followedSection = FlipboardManager.instance.user.findSection(sectionIdentifier)
                if (followedSection != null && followedSection.isFollowing()) {
                    FlipboardManager.instance.user.unfollowSection(followedSection, true, navFrom, null, null)
                }
            }
            logShowLess(feedItem, section, true, UsageEvent.MethodEventData.mute_profile.name, null, navFrom, usageKeyTarget)
        }
    }

    /**
     * Shows the report dialog, passing two listeners that log the report as succeeded or not, so
     * the dialog decides which log is sent.
     */
    private fun showReportChoices(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        message: String,
        usageType: String,
        isReport: Boolean = true,
        usageKeyTarget: UsageEvent.Filter? = null
    ) {
        val logReported = View.OnClickListener { logReport(feedItem, section, true, usageType, navFrom, usageKeyTarget) }
        val logNotReported = View.OnClickListener { logReport(feedItem, section, false, usageType, navFrom, usageKeyTarget) }
        FollowRequests.Dialogs.showReportDialog(activity, section, feedItem, message, isReport, logReported, logNotReported)
    }

    /**
     * Submits one "report" usage event: success becomes 1 or 0, usageType goes into target_id, and
     * the filter is set only when one is given.
     */
    private fun logReport(
        feedItem: FeedItem,
        section: Section,
        success: Boolean,
        usageType: String?,
        navFrom: String?,
        usageKeyTarget: UsageEvent.Filter?
    ) {
        val event = UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, feedItem, null)
        event.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.target_id, usageType)
        usageKeyTarget?.let { event.set(UsageEvent.CommonEventData.filter, it) }
        event.submit()
    }

    /**
     * Both sub-reasons open the same report dialog with an empty message and usage type.
     * Cancelling logs an unsuccessful report with no usage type.
     */
    private fun showFeedbackDialog(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        usageKeyTarget: UsageEvent.Filter?
    ) {
        ActionSheet.create(activity).run {
            addAction(R.string.report_sub_reason_one) { showReportChoices(activity, feedItem, section, navFrom, "", "", true, usageKeyTarget) }
            addAction(R.string.report_sub_reason_two) { showReportChoices(activity, feedItem, section, navFrom, "", "", true, usageKeyTarget) }
            setCancelHandler { logReport(feedItem, section, false, null, navFrom, usageKeyTarget) }
            show()
        }
    }

    /**
     * Entry point for "show less". It logs the tap first, then builds the sheet. The full "less
     * like this" options are used only when the feature is enabled and the section supports it.
     * Otherwise only the mute row is offered, with its own confirm action. Both cases share the
     * cancel handler.
     */
    fun showLessSheet(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        reasonMessage: CharSequence?,
        navFrom: String,
        usageKeyTarget: UsageEvent.Filter? = null
    ) {
        val showLessEvent = UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null)
        showLessEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageKeyTarget?.let { showLessEvent.set(UsageEvent.CommonEventData.filter, it) }
        showLessEvent.submit()
        ActionSheet.create(activity).run {
            reasonMessage?.let { addHeader(it) }
            if (FlipboardManager.instance.isLessLikeThisEnabled && section.supportsLessLikeThis()) {
                addLessLikeThisOptions(activity, feedItem, section, navFrom)
            } else {
                // Local flags captured by the mute callback and the confirm lambda, in the same
                // way as in addLessLikeThisOptions.
                var isMuteDomain = false
                var isMuteAuthor = false
                addMuteOption(activity, this, feedItem, false) { domainMuted, authorMuted ->
                    isMuteDomain = domainMuted
                    isMuteAuthor = authorMuted
                }

                setConfirmAction {
                    if (isMuteDomain) {
                        logShowLess(feedItem, section, true, "mute_domain", null, navFrom)
                        FlipboardManager.instance.user.muteDomain(feedItem.sourceDomain)
                    }
                    if (isMuteAuthor) {
                        muteAuthorProfile(feedItem, section, navFrom)
                    }
                    dismiss()
                }
            }
            // Cancel logs an unsuccessful show_less, so a dismissed sheet is still recorded.
            setCancelHandler { logShowLess(feedItem, section, false, "show_less", null, navFrom) }
            show()
        }
    }

    /**
     * Lets the user mark one or more related topics as off-topic. On confirm, each marked topic
     * flags the item, and an OFF_TOPIC event is posted if any were marked.
     */
    private fun showOffTopicSheet(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        relatedTopics: List<RelatedTopic>
    ) {
        // Holds the chosen topics in tap order. RelatedTopic does not override equals, so
        // membership is by identity. This works because each row adds the same instance from
        // relatedTopics.
        val topicList = LinkedHashSet<RelatedTopic>()
        ActionSheet.create(activity).run {
            addSectionHeader(R.string.off_topic_header)
            for (topic in relatedTopics) {
                // dismissOnClick is false, so the sheet stays open and several topics can be
                // toggled before confirming.
                addTextAction(
                    format(activity.resources.getString(R.string.off_topic_format, topic.title)),
                    dismissOnClick = false
                ) {
                    // remove returns false when the topic is absent, so the first tap adds it and
                    // a second tap removes it.
                    if (!topicList.remove(topic)) {
                        topicList.add(topic)
                    }
                }
            }

            setConfirmAction {
                // For example, topics titled "Cats" and "Dogs" give "Cats,Dogs". An empty
                // selection gives an empty string, which logShowLess does not record as target_id.
                val activityString = topicList.joinToString(separator = ",") { it.title }
                logShowLess(feedItem, section, topicList.isNotEmpty(), "off_topic", activityString, navFrom)
                for (topic in topicList) {
                    // Group sections flag with "reportGroupPost"; every other section uses
                    // "offtopic".
                    val type = if (section.isGroup()) "reportGroupPost" else "offtopic"
                    FlipboardManager.instance.flap.client
                        .flagItemWithUrl(feedItem.socialActivityId, topic.remoteId, feedItem.sourceURL, type)
                        .subscribeOnBackground()
                        .subscribe(DefaultObserver())
                }
                if (topicList.isNotEmpty()) {
                    FlipboardManager.instance.user.eventBus.post(flipboard.service.User.UserEvent(flipboard.service.User.EventType.OFF_TOPIC, feedItem))
                }
                dismiss()
            }
            show()
        }
    }

    /**
     * Builds the item's overflow menu. It logs the tap, then adds rows in a fixed order, each
     * gated by the flags and the item's and section's state. Like, share and detail go through the
     * activity-scoped view model. The remaining rows call their helpers directly.
     */
    @JvmStatic
    fun showOverflowMenu(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section,
        likeButton: View?,
        commentButton: View?,
        likeAction: Int,
        showLikeItem: Boolean,
        showShareItem: Boolean,
        showItemDetailOption: Boolean,
        showGroupOptionsOnLike: Boolean,
        isFirstItem: Boolean,
        usageKeyTarget: UsageEvent.Filter?
    ) {
        // The view model is resolved lazily through the activity's viewModels delegate, so it is
        // shared with other users of the same activity.
        val vm: FeedActionsViewModel by activity.viewModels()
        UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, item, null).submit()
        val actionSheetManager = ActionSheet.create(activity)
        // Built once and reused both as this sheet's header and as the header of the show-less
        // sheet.
        val reasonMessage = buildReasonText(activity, item, section, "layout_overflow")
        reasonMessage?.let { actionSheetManager.addHeader(it) }

        // Liking needs the caller's flag, a likeable item and a user who is not read-only. The
        // label and icon reflect the current liked state.
        val shouldLikeItem = showLikeItem && item.isLikeable && !FlipboardManager.instance.user.isReadOnly()
        if (shouldLikeItem) {
            val isLiked = item.isLiked
            actionSheetManager.addAction(
                if (isLiked) R.string.unlike_button else R.string.like_button,
                iconRes = if (isLiked) R.drawable.ic_liked else R.drawable.ic_like,
                iconTint = if (isLiked) android.R.color.transparent else 0
            ) {
                vm.like(FeedItemNavContext(activity, section, "layout_overflow", filter = usageKeyTarget), LikeAction.Params(item, anchor))
            }
        }

        // Ads never get these rows. Other items get them when "less like this" is available for
        // the section or the item can be muted. The && binds inside the parentheses as written.
        if (item.flintAd == null && (FlipboardManager.instance.isLessLikeThisEnabled && section.supportsLessLikeThis() || item.canMute)) {
            actionSheetManager.addAction(R.string.show_less_button, iconRes = R.drawable.ic_show_less) {
                showLessSheet(activity, item, section, reasonMessage, "layout_overflow", usageKeyTarget)
            }
            // Passing true builds a plain text row that acts at once on tap. It calls back with
            // exactly one of the two flags set, so only one mute happens, with nav_from
            // "layout_overflow_root".
            addMuteOption(activity, actionSheetManager, item, true) { muteDomain, muteAuthor ->
                if (muteDomain) {
                    logShowLess(item, section, true, "mute_domain", null, "layout_overflow_root", usageKeyTarget)
                    FlipboardManager.instance.user.muteDomain(item.sourceDomain)
                }
                if (muteAuthor) {
                    muteAuthorProfile(item, section, "layout_overflow_root", usageKeyTarget)
                }
            }
        }

        // Pinning is offered only when pinning is enabled and the section is a magazine owned by
        // the current user. The row pins or unpins depending on item.pinned.
        if (FlipboardSettingsFragment.pinningEnabled() && section.isMagazine() && section.isOwnedBy(FlipboardManager.instance.user)) {
            actionSheetManager.addAction(
                if (item.pinned) R.string.unpin_item else R.string.pin_item,
                iconRes = if (item.pinned) R.drawable.ic_unpin else R.drawable.ic_pin
            ) {
                val callback = PinItemCallback(item, section, activity)
                if (!item.pinned) {
                    FlipboardManager.instance.user.pinItem(section.meta.magazineTarget, item.id, callback)
                } else {
                    FlipboardManager.instance.user.unpinItem(section.meta.magazineTarget, callback)
                }
            }
        }

        if (showShareItem && item.canShareUrl()) {
            actionSheetManager.addAction(R.string.share_button, iconRes = ExperimentOverrides.shareIconRes()) {
                vm.share(
                    FeedItemNavContext(activity, section, "layout_overflow", filter = usageKeyTarget),
                    ShareAction.Params(item, likeButton, sourceView = commentButton, position = likeAction)
                )
                actionSheetManager.dismiss()
            }
        }

        if (showItemDetailOption && item.canShareUrl()) {
            actionSheetManager.addAction(R.string.item_detail_button, iconRes = R.drawable.ic_item_detail) {
                vm.openDetail(
                    FeedItemNavContext(activity, section, "layout_overflow", isFirstItem, usageKeyTarget),
                    DetailAction.Params(item)
                )
            }
        }
        // The view-on-web event carries the item's service and the optional filter.
        actionSheetManager.addAction(R.string.view_on_web_button, iconRes = R.drawable.ic_view_on_web) {
            FollowRequests.viewOnWeb(activity, item)
            val event = UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, item, item.service)
            event.set(UsageEvent.CommonEventData.nav_from, "layout_overflow")
            usageKeyTarget?.let { key ->
                event.set(UsageEvent.CommonEventData.filter, key)
            }
            event.submit()
        }
        actionSheetManager.addAction(R.string.copy_link_button, iconRes = R.drawable.ic_copy_link) {
            activity.copyToClipboard(item.sourceURL)
            activity.toaster.show(activity.getString(R.string.link_copied_message))
        }
        if (ImageSaveChecker.canSaveImage(item)) {
            actionSheetManager.addAction(R.string.save_image_button, iconRes = R.drawable.ic_save_image) {
                ImageSaver.saveImage(activity, item, section)
            }
        }
        actionSheetManager.addAction(R.string.report_button, iconRes = R.drawable.ic_report) {
            showReportSheet(activity, item, section, "layout_overflow", usageKeyTarget)
        }

        // Remove needs the user to own the section or be the item's author, plus a removable id
        // from CacheManager. Edit additionally needs ownership and an item that is not a status.
        val canEditSection = section.isOwnedBy(FlipboardManager.instance.user)
        val isAuthor = item.isAuthor(FlipboardManager.instance.user)
        val entityId = CacheManager.removableItemId(section, item)
        if ((canEditSection || isAuthor) && entityId != null) {
            actionSheetManager.addAction(
                if (section.isGroup()) R.string.remove_from_group else R.string.remove_from_magazine,
                iconRes = R.drawable.ic_remove
            ) { FollowRequests.removeItem(activity, item, section) }
            if (canEditSection && !item.isStatus) {
                actionSheetManager.addAction(R.string.edit_item_button, iconRes = R.drawable.ic_edit) {
                    FollowRequests.editItem(item, section, UsageEvent.MethodEventData.overflow_menu, "layout_overflow")
                }
            }
        }
        actionSheetManager.show()
    }

    /**
     * add mute options help button to a [actionSheet].
     * calls back with whether domain should be muted and whether authorProfile should be muted
     */
    private fun addMuteOption(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        feedItem: FeedItem,
        isReasonDialog: Boolean,
        useMuteStateCallback: ((Boolean, Boolean) -> Unit)
    ) {
        // A domain mute takes priority. An item that canMute gets only the domain row, and the
        // author row is considered only otherwise. With isReasonDialog true, the row fires once
        // with a fixed pair. With false, it is a toggle that reports its current selection.
        if (feedItem.canMute) {
            val nameText = format(activity.getString(R.string.mute_source_domain, feedItem.sourceDomain))
            if (isReasonDialog) {
                actionSheet.addTextAction(nameText, icon = activity.getDrawableCompat(R.drawable.ic_mute)) {
                    useMuteStateCallback(true, false)
                }
            } else {
                actionSheet.addCustomView(
                    inflateTopicOption(
                        activity,
                        actionSheet,
                        nameText,
                        R.string.mute_button,
                        R.string.unmute_button,
                        actionButtonClicked = { selected -> useMuteStateCallback(selected, false) }
                    )
                )
            }
        } else {
            var hasMutableAuthor: Boolean
            var authorDisplayName = feedItem.authorDisplayName
            // The author is taken from the item when it has a display name, a service and a
            // username or user id. Otherwise the same checks are applied to authorSectionLink. If
            // both fail, no row is added.
            if (authorDisplayName != null && feedItem.service != null && (feedItem.authorUsername != null || feedItem.userid != null)) {
                hasMutableAuthor = true
            } else {
                val authorSectionLink = feedItem.authorSectionLink
                if (authorSectionLink != null) {
                    authorDisplayName = authorSectionLink.authorDisplayName
                    hasMutableAuthor = authorDisplayName != null &&
                        authorSectionLink.service != null &&
                        (authorSectionLink.authorUsername != null || authorSectionLink.userID != null)
                } else {
                    hasMutableAuthor = false
                }
            }
            if (hasMutableAuthor) {
                val muteArg = activity.getString(R.string.mute_source_domain, authorDisplayName)
                if (isReasonDialog) {
                    actionSheet.addTextAction(muteArg, icon = activity.getDrawableCompat(R.drawable.ic_mute)) {
                        useMuteStateCallback(false, true)
                    }
                } else {
                    actionSheet.addCustomView(
                        inflateTopicOption(
                            activity,
                            actionSheet,
                            muteArg,
                            R.string.mute_button,
                            R.string.unmute_button,
                            actionButtonClicked = { selected -> useMuteStateCallback(false, selected) }
                        )
                    )
                }
            }
        }
    }

    /**
     * Adds a row only when the link's remoteid matches one of the user's sections. Topic sections
     * get a formatted title. The row starts labeled unfollow, and selecting it adds the user's
     * Section to followedSections for unfollowing on confirm.
     */
    private fun addFollowedSectionOption(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        followedSections: MutableSet<Section>,
        feedSectionLink: FeedSectionLink
    ) {
        FlipboardManager.instance.user.sections.find { i -> i.remoteId == feedSectionLink.remoteid }
            ?.let {
                val title: CharSequence = if (it.isTopicSection()) {
                    StringResources.formatTopicTitle(feedSectionLink.title)
                } else {
                    feedSectionLink.title
                }
                val view = inflateTopicOption(
                    activity,
                    actionSheet,
                    title,
                    R.string.unfollow_button,
                    R.string.follow_button,
                    actionButtonClicked = { selected ->
                        if (selected) followedSections.add(it) else followedSections.remove(it)
                    }
                )
                actionSheet.addCustomView(view)
            }
    }

    /**
     * Adds an option for every related topic of the item that isn't already shown as a section link.
     */
    private fun addRelatedTopicOptions(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        feedItem: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        displayedSectionLinks: List<FeedSectionLink>,
        showMuteButton: Boolean
    ) {
        // Skips topics already shown as section links, matched by remoteid. For example, related
        // [X, Y] with displayed [Y] gives a row for X only.
        val topics = feedItem.relatedTopics.filter { topic ->
            displayedSectionLinks.firstOrNull { it.remoteid == topic.remoteid } == null
        }
        for (topic in topics) {
            actionSheet.addCustomView(
                inflateTopicOption(
                    activity,
                    actionSheet,
                    StringResources.formatTopicTitle(topic.title),
                    R.string.show_less_topic_button,
                    R.string.show_less_topic_selected,
                    showMuteButton,
                    { selected -> if (selected) selectedTopics.add(topic) else selectedTopics.remove(topic) },
                    { muted -> if (muted) topicsToMute.add(topic) else topicsToMute.remove(topic) }
                )
            )
        }
    }

    /**
     * Returns the linked reason text for the item, or null when the section hides reasons, the
     * item is an ad, or no reason text exists. The item's reason is preferred, and the section's
     * meta reason is the fallback.
     */
    fun buildReasonText(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        navFrom: String
    ): CharSequence? {
        val hidesReasons = section.hidesItemReasons()
        val isAd = item.flintAd != null

        if (!hidesReasons && !isAd) {
            val reason = item.reason ?: section.meta.reason
            reason?.let { note ->
                note.text?.let { text ->
                    val linkList = note.sectionLinks?.mapNotNull { it.toValidSectionLink() }
                    return StringResources.buildLinkedText(
                        text,
                        linkList,
                        activity.getThemeColor(R.attr.textSecondary),
                        null,
                        true
                    ) {
                    }
                }
            }
        }

        return null
    }

    /**
     * track how user pressed Show Less
     */
    fun logShowLess(
        feedItem: FeedItem,
        section: Section,
        success: Boolean,
        method: String,
        reportType: String?,
        navFrom: String?,
        usageKeyTarget: UsageEvent.Filter? = null
    ) {
        // Submits one show_less usage event. success becomes 1 or 0, and target_id is set only for
        // a non-null, non-empty reportType.
        UsageTracker.create(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.show_less,
            section,
            feedItem,
            null).apply {
            set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
            set(UsageEvent.CommonEventData.method, method)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            reportType?.let { if (it.isNotEmpty()) set(UsageEvent.CommonEventData.target_id, it) }
            usageKeyTarget?.let { set(UsageEvent.CommonEventData.filter, it) }
        }.submit()
    }

    /**
     * Entry point for reporting. It logs the tap, then builds the sheet. The off-topic row appears
     * only when the item has related topics, and the paywall row only when the item is not marked
     * as paywalled.
     */
    fun showReportSheet(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        usageKeyTarget: UsageEvent.Filter? = null
    ) {
        val event = UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, feedItem, null)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageKeyTarget?.let { event.set(UsageEvent.CommonEventData.filter, it) }
        event.submit()

        val actionSheet = ActionSheet.create(activity)
        // The header is added only when the section shows reasons and the item is not an ad.
        val hasComment = section.hidesItemReasons() || feedItem.flintAd != null
        if (!hasComment) {
            actionSheet.addSectionHeader(R.string.report_header)
        }
        val relatedTopics = feedItem.relatedTopics.map { RelatedTopic(it.remoteid, it.title) }
        if (relatedTopics.isNotEmpty()) {
            actionSheet.addAction(R.string.off_topic_button)
            { showOffTopicSheet(activity, feedItem, section, navFrom, relatedTopics) }
        }
        if (!feedItem.paywall) {
            // The paywall choice logs a successful report directly, with no dialog.
            actionSheet.addAction(R.string.report_paywall_button) { logReport(feedItem, section, true, "paywall", navFrom, usageKeyTarget) }
        }
        actionSheet.addAction(R.string.report_reason_one) { showReportChoices(activity, feedItem, section, navFrom, "", "", true, usageKeyTarget) }
        actionSheet.addAction(R.string.report_reason_two) { showFeedbackDialog(activity, feedItem, section, navFrom, usageKeyTarget) }
        actionSheet.addAction(R.string.report_reason_three) { showReportChoices(activity, feedItem, section, navFrom, "", "", true, usageKeyTarget) }
        actionSheet.addAction(R.string.report_reason_four) { showReportChoices(activity, feedItem, section, navFrom, "", "", true, usageKeyTarget) }
        actionSheet.addAction(R.string.report_reason_five) { showReportChoices(activity, feedItem, section, navFrom, "", "", true, usageKeyTarget) }
        // Cancelling logs an unsuccessful report with no usage type.
        actionSheet.setCancelHandler { logReport(feedItem, section, false, null, navFrom, usageKeyTarget) }
        actionSheet.show()
    }


    // Entry points for the item menu's callbacks (report, feedback, boards, show less). They
    // reach the private helpers above, so each action has one implementation.

    /** This object, for callers that pass it to the static helpers. */
    @JvmStatic
    val instance: FeedItemActions
        get() = this

    /**
     * Calls the private method on the passed object. Since FeedItemActions is a singleton, that is
     * the same instance as this.
     */
    @JvmStatic
    fun showOffTopicSheetStatic(
        actions: FeedItemActions,
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        relatedTopics: List<RelatedTopic>
    ) = actions.showOffTopicSheet(activity, feedItem, section, navFrom, relatedTopics)

    @JvmStatic
    fun showReportChoicesStatic(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        message: String,
        usageType: String,
        isReport: Boolean = true,
        filter: UsageEvent.Filter? = null
    ) = showReportChoices(activity, feedItem, section, navFrom, message, usageType, isReport, filter)

    @JvmStatic
    fun logReportStatic(
        feedItem: FeedItem,
        section: Section,
        success: Boolean,
        usageType: String?,
        navFrom: String?,
        filter: UsageEvent.Filter?
    ) = logReport(feedItem, section, success, usageType, navFrom, filter)

    @JvmStatic
    fun showFeedbackDialogStatic(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        filter: UsageEvent.Filter?
    ) = showFeedbackDialog(activity, feedItem, section, navFrom, filter)

    @JvmStatic
    fun addFollowedSectionRowStatic(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        followedSections: MutableSet<Section>,
        feedSectionLink: FeedSectionLink
    ) = addFollowedSectionOption(activity, actionSheet, followedSections, feedSectionLink)

    /** A toggle row built like the sheet's own rows (see the private inflateTopicOption). */
    @JvmStatic
    fun inflateTopicOptionStatic(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        label: CharSequence,
        actionStringId: Int,
        selectedActionStringId: Int,
        showMuteButton: Boolean = false,
        onToggle: (Boolean) -> Unit,
        onMute: ((Boolean) -> Unit)? = null
    ): View = inflateTopicOption(activity, actionSheet, label, actionStringId, selectedActionStringId, showMuteButton, onToggle, onMute)

    /**
     * The "less like this" rows once the board is known, in the sheet's order: followed sections
     * of [options], related topics not among them, then the mute row, whose choice lands in
     * [muteDomain] / [muteAuthor].
     */
    @JvmStatic
    fun addOptions(
        options: List<FeedSectionLink>,
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        feedItem: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        followedSections: MutableSet<Section>,
        muteDomain: kotlin.jvm.internal.Ref.BooleanRef,
        muteAuthor: kotlin.jvm.internal.Ref.BooleanRef,
        showMuteButton: Boolean
    ) {
        // Uses the same row order as addSectionOptions. options also serves as the exclusion list
        // for related topics. The mute choice is written into the Ref.BooleanRef holders, so
        // callers read it from their element fields after the rows are toggled.
        for (sectionLink in options) {
            addFollowedSectionOption(activity, actionSheet, followedSections, sectionLink)
        }
        addRelatedTopicOptions(activity, actionSheet, feedItem, selectedTopics, topicsToMute, options, showMuteButton)
        addMuteOption(activity, actionSheet, feedItem, false) { domain, author ->
            muteDomain.element = domain
            muteAuthor.element = author
        }
    }

    /**
     * A plain class with no equals override, so sets compare its instances by identity.
     */
    class RelatedTopic(val remoteId: String, val title: String)

    /**
     * Each event on the user's event bus calls observeMuteState. The subscription is bound to the
     * activity's lifecycle through LifecycleObservables, and the Disposable is returned so the
     * caller can also cancel it.
     */
    fun observeUserEvents(activity: FlipboardActivity, contentView: View): Disposable {
        val user: User2 = FlipboardManager.instance.user
        return LifecycleObservables.bindTo(user.eventBus.events(), activity).subscribe { observeMuteState(contentView, activity, user) }
    }

    private fun observeMuteState(contentView: View, activity: FlipboardActivity, user: User2) {}
}
