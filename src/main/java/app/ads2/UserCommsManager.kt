/*
 * Loads user-communication items by id and shows each one as a slide-up sheet, full-screen screen,
 * dialog, tooltip, snackbar or toast, chosen by the item's type and display style. Items come from
 * the in-memory cache, which loadCatalog, prefetchUserComms and every server fetch fill, or else
 * from the server. The public entry points fill the item's text with a section or author title and
 * hand it to the private showUserComm, which records enter and exit usage events and sends button
 * presses through performAction. The state kept between calls is the item cache, the set of
 * enabled tip names, full-screen callbacks keyed by item id, and currentSection. The topic tips
 * show nothing until showCheckItOut has set currentSection and addEnabledTip has enabled their
 * name.
 */
package app.ads2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.EduFullScreenActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialogBuilder
import flipboard.gui.TooltipPopup
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.MagazineMenuActions
import flipboard.io.FavoritesRepository
import flipboard.model.FeedSectionLink
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsType
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import util.StringFormatter
import gj.addToSet
import ui.getColor
import extensions.observeOnMain
import extensions.subscribeOnIo
import app.events.DefaultObserver
import app.events.MessageBus
import qh.R.string as StringRes
import alerts.DialogBuilder
import io.reactivex.Observable
import android.R.id as ViewIds

/**
 * Facilitates retrieving and showing the various [UserCommsItem].
 */
object UserCommsManager {
    /** This manager, for callers that reach it as a singleton instance. */
    @JvmStatic
    val instance: UserCommsManager
        get() = this

    /**
     * Names of tips that became due ("topic_added_personalize_tip"...); the screens that own the
     * tip's anchor show it.
     */
    val tipEvents: app.events.MessageBus<String> = app.events.MessageBus()

    /** Shows the personalize tip for [section] anchored to its actions button [sectionActionButton]. */
    fun showPersonalizeTip(activity: FlipboardActivity, sectionActionButton: View, section: flipboard.service.Section) {
        // Sections that are neither topics nor the home feed get no tip.
        if (section.isTopic() || section.isHomeFeed()) {
            showPersonalizeTip(activity, sectionActionButton)
        }
    }

    /**
     * Keyed by item id, filled when a FULL_SCREEN EDU item is shown with an activityCallback, and
     * run by onCommAccepted; nothing here removes an entry, and a later show of the same id
     * replaces it.
     */
    private val activityCallbacks = mutableMapOf<String, (FlipboardActivity, String?) -> Unit>()

    /**
     * Item id to the latest item seen; read by getItem and by the dismiss and accept reports, so
     * ids never cached there are ignored by those reports.
     */
    private val cachedItems = mutableMapOf<String, UserCommsItem>()
    /**
     * addEnabledTip posts each newly enabled tip name here; tipEventBus returns this same bus,
     * while tipEvents is a separate instance.
     */
    val events = MessageBus<String>()
    /**
     * Tip names that may be shown: addEnabledTip adds them, and showUserComm drops the one
     * matching the id of any item it shows.
     */
    private val enabledTips = mutableSetOf<String>()

    /**
     * A null or empty format gives null; otherwise the format gets one argument, e.g. "Add %s to
     * home" with "Cooking" gives "Add Cooking to home".
     */
    private fun formatOrNull(format: String?, arg: String): String? {
        if (format == null || format.isEmpty()) {
            return null
        }
        return String.format(format, arg)
    }

    /**
     * Synchronized on this object, the same lock addEnabledTip takes, so enabling and removing a
     * tip do not interleave; removing a null or absent tag changes nothing.
     */
    @Synchronized
    private fun removeTip(adTag: String?) {
        enabledTips.remove(adTag)
    }

    /**
     * Enter event carries the item type, its display style when set, and the item id as item_type.
     */
    private fun trackEnter(item: UserCommsItem) {
        UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.user_comm
        ).apply {
            set(UsageEvent.CommonEventData.type, item.type.toString())
            item.displayStyleType?.let { set(UsageEvent.CommonEventData.display_style, it.toString()) }
            set(UsageEvent.CommonEventData.item_type, item.id)
        }.submit()
    }

    /**
     * Builds the exit event with the same fields as the enter event, marks target_id as accept
     * only when actionTaken is true, and adds page_num only when given. The hook can return a
     * replacement event; a null return keeps the built one, which is still submitted.
     */
    private fun trackExit(item: UserCommsItem, actionTaken: Boolean, pagesSeen: Int? = null, modifyExitUsageEvent: ((UsageEvent, actionTaken: Boolean) -> UsageEvent?)? = null) {
        var event: UsageEvent = UsageEvent.create(
            UsageEvent.EventAction.exit,
            UsageEvent.EventCategory.user_comm
        ).apply {
            set(UsageEvent.CommonEventData.type, item.type.toString())
            item.displayStyleType?.let { set(UsageEvent.CommonEventData.display_style, it.toString()) }
            set(UsageEvent.CommonEventData.item_type, item.id)
        }
        if (actionTaken) {
            event.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
        }
        if (pagesSeen != null) {
            event.set(UsageEvent.CommonEventData.page_num, pagesSeen)
        }
        if (modifyExitUsageEvent != null) {
            event = modifyExitUsageEvent(event, actionTaken) ?: event
        }
        event.submit()
    }

    /**
     * Defaults come from the item itself: the deep link is the accept action's value, and title
     * and description are the item's own. actionTaken is captured by the button and dismiss
     * closures, so pressing accept before dismissal makes the exit event report accept.
     */
    private fun showUserComm(
        item: UserCommsItem,
        activity: Activity,
        anchorView: View? = null,
        deepLinkRemoteId: String? = item.acceptButtonAction?.value,
        title: String? = item.title,
        description: CharSequence? = item.description,
        actionCallback: ((actionValue: String?, which: Int?) -> Unit)? = null,
        trackerCallback: (() -> Unit)? = null,
        activityCallback: ((FlipboardActivity, actionValue: String?) -> Unit)? = null,
        modifyExit: ((event: UsageEvent, actionTaken: Boolean) -> UsageEvent?)? = null
    ) {
        // Any enabled tip with this item's id is dropped before showing, so it is not offered
        // again, even if a branch below ends up showing nothing.
        removeTip(item.id)
        var actionTaken = false

        when (item.type) {
            UserCommsType.EDU -> {
                when (item.displayStyleType) {
                    UserCommsDisplayType.SLIDE_UP_SHEET -> {
                        val sheet = ActionDialogBuilder.Factory.create(activity, title, description)
                                .setOnDismiss {
                                    trackExit(item, actionTaken, modifyExitUsageEvent = modifyExit)
                                }
                        // A close button title is set only when it is non-empty; otherwise the
                        // sheet keeps its own.
                        val sheetAsCloseButton = item.closeButtonTitle?.takeIf { it.isNotEmpty() } ?.let  {
                            sheet.setCloseButtonTitle(it) }
                                ?: sheet

                        // A primary action exists only when the accept title is non-empty and an
                        // accept action is present; it reports which = -1 to performAction.
                        val acceptableSheet = item.acceptButtonTitle
                                ?.takeIf { it.isNotEmpty() && item.acceptButtonAction != null }
                                ?.let { actionTitle ->
                                    sheetAsCloseButton.setPrimaryActionText(actionTitle) {
                                        performAction(activity, item.acceptButtonAction, deepLinkRemoteId, -1, actionCallback)
                                        actionTaken = true
                                    }
                                }
                                ?: sheetAsCloseButton

                        // The tracker callback and enter event run only after show, so an unshown
                        // sheet is never counted.
                        acceptableSheet.show()
                        trackerCallback?.invoke()
                        trackEnter(item)
                    }
                    UserCommsDisplayType.FULL_SCREEN -> {
                        // The callback is stored before launching so that onCommAccepted, called
                        // from the launched screen, can find it by id; exit for this style is
                        // reported through onCommDismissed or onCommAccepted rather than here.
                        activityCallback?.let { activityCallbacks[item.id] = it }

                        EduFullScreenActivity.launch(activity, userCommsId = item.id,
                                commModel = item.pages?.first(),
                                commItemPosition = UserCommsCatalog.getItemIndex(item.id),
                                tdbTitle = item.acceptButtonTitle ?: "")
                        trackerCallback?.invoke()
                        trackEnter(item)
                    }
                    else -> {
                        // An EDU item with any other display style is reported and nothing is
                        // shown or tracked.
                        ErrorReporter.report(IllegalStateException("Given display style not supported: ${item.displayStyleType}"))
                    }
                }
            }
            UserCommsType.DIALOG -> {
                // A dialog needs a title: without one the error is reported and dialog stays null.
                // The positive button passes the dialog's own which value.
                val dialog = title?.let { dialogTitle ->
                            DialogBuilder(activity)
                                    .setTitleText(dialogTitle)
                                    .setMessage(description)
                                    .setPositiveButton(item.acceptButtonTitle) { _, which ->
                                        performAction(activity, item.acceptButtonAction, deepLinkRemoteId, which, actionCallback)
                                        actionTaken = true
                                    }
                                    .setNegativeButton(item.closeButtonTitle, null)
                                    .setOnDismissListener { trackExit(item, actionTaken, modifyExitUsageEvent = modifyExit) }
                                    .show()

                            .also {
                                trackerCallback?.invoke()
                                trackEnter(item)
                            }
                        } ?: run {
                    ErrorReporter.report(IllegalStateException("Tried to show a dialog without a title: ${item.id}"))
                    null
                }

                // Links in the message, such as the HTML that showToxicWarning passes, become
                // clickable once the message view gets LinkMovementMethod.
                val dialogMessage = dialog?.findViewById<View>(ViewIds.message)
                (dialogMessage as? TextView)?.movementMethod = LinkMovementMethod.getInstance()
            }
            UserCommsType.TOOLTIP -> {
                // Tooltips need both an anchor and a title; otherwise the error is reported and
                // nothing is shown.
                if (anchorView == null || title == null) {
                    ErrorReporter.report(IllegalStateException("Tried to show a tooltip without an anchor view or a title: ${item.id}"))
                    return
                }

                // The button shows the accept title when an accept action exists, else the close
                // title or an empty label.
                val cancelButtonLabel = if (item.acceptButtonAction != null) item.acceptButtonTitle else (item.closeButtonTitle ?: "")
                // Only HINT items fade out. The click reports exit without an action and calls
                // performAction with no deep link, so a URL action opens nothing from a tooltip
                // while a SEQUENCE action and the callback still run.
                val tooltip = TooltipPopup(
                        context = activity,
                        anchor = anchorView,
                        orientation = item.orientation,
                        backgroundColor = getColor(activity, android.R.color.transparent),
                        message = title,
                        buttonText = cancelButtonLabel,
                        fadeOutEnabled = item.displayStyleType === UserCommsDisplayType.HINT,
                        onClick = {
                            trackExit(item, false, modifyExitUsageEvent = modifyExit)
                            performAction(activity, item.acceptButtonAction, actionCallback = actionCallback)
                        })
                // Touches outside the tooltip are delivered to it, and it can be dismissed.
                tooltip.isOutsideTouchable = true
                tooltip.setDismissible(true)

                // Showing, the tracker callback and the enter event all run together inside the
                // function given to postFunction.
                FlipboardManager.instance.postFunction {
                    tooltip.show()
                    trackerCallback?.invoke()
                    trackEnter(item)
                }
            }
            UserCommsType.DIRECT_RESPONSE -> {
                when (item.displayStyleType) {
                    UserCommsDisplayType.SNACKBAR -> {
                        // A snackbar needs a non-empty title and an anchor view to attach to.
                        if (title.isNullOrEmpty() || anchorView == null) {
                            ErrorReporter.report(IllegalStateException("Tried to show a snackbar without an anchor view or a title: ${item.id}"))
                            return
                        }
                        Snackbar.make(anchorView, title, item.duration)
                                .setAction(item.acceptButtonTitle, View.OnClickListener {
                                    // The snackbar action reports which = -3 to performAction.
                                    performAction(activity, item.acceptButtonAction, deepLinkRemoteId, -3, actionCallback)
                                    actionTaken = true

                                    // We don't target Accept/Dismiss in the event here. So don't call trackExit(). The default callback (within showUserComm())
                                    // already handles it.
                                })
                                .addCallback(object : Snackbar.Callback() {
                                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                                        super.onDismissed(transientBottomBar, event)
                                        // Called once per dismissal, including the one after the
                                        // action button, so actionTaken is already true when
                                        // accept was pressed.
                                        trackExit(item, actionTaken, modifyExitUsageEvent = modifyExit)
                                    }
                                })
                                .show()
                        trackerCallback?.invoke()
                        trackEnter(item)
                    }
                    // Toasts get an enter event only: no tracker callback and no exit event.
                    UserCommsDisplayType.TOAST -> {
                        // No way to track exit with toasts
                        Toast.makeText(activity, title, Toast.LENGTH_LONG).show()
                        trackEnter(item)
                    }
                    else -> {
                        // Other display styles for direct-response items are reported and not
                        // shown.
                        ErrorReporter.report(IllegalStateException("Given display style ${item.displayStyleType} not supported for ${item.id}"))
                    }
                }
            }
            else -> {
                // Do nothing
            }
        }
    }

    private fun performAction(activity: Activity, action: UserCommsAction?, deepLink: String? = null, which: Int? = null, actionCallback: ((actionValue: String?, which: Int?) -> Unit)? = null) {
        when (action?.type) {
            UserCommsActionType.URL -> {
                if (deepLink != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val buildUpon = Uri.parse(deepLink).buildUpon()
                    buildUpon.appendQueryParameter("navFrom", "snackbar")
                    intent.data = buildUpon.build()
                    activity.startActivity(intent)
                }
            }
            UserCommsActionType.SEQUENCE -> {
                action.value?.let { addEnabledTip(it) }
            }
            else -> {}
        }
        // The callback runs for every action type, including a null action or null value, and
        // receives the value and which unchanged.
        action?.value.let { actionCallback?.invoke(it, which) }
    }

    private fun loadUserComm(
        userCommsId: String,
        onError: ((Throwable) -> Unit)? = null,
        onItem: (UserCommsItem) -> Unit
    ) {
        // The item arrives on the main thread; load errors go to onError when given and are
        // otherwise left to DefaultObserver.
        getItem(userCommsId)
                .observeOnMain()
                .doOnNext { onItem(it) }
                .doOnError { onError?.invoke(it) }
                .subscribe(DefaultObserver())
    }

    /**
     * A cached item is emitted at once while a server fetch refreshes the cache for the next call;
     * without a cached item the caller waits for the fetch. E.g. the first request for an id
     * fetches, and the second gets the cached copy while the fetch replaces it.
     */
    private fun getItem(userCommsId: String): Observable<UserCommsItem> {
        val cached = cachedItems[userCommsId]
        return if (cached != null) {
            val fresh = Observable.just(cached)
            fetchFromServer(userCommsId).subscribe(DefaultObserver())
            fresh
        } else {
            fetchFromServer(userCommsId)
        }
    }

    /**
     * Runs on the IO scheduler, and every item received overwrites the cache entry for its id.
     */
    private fun fetchFromServer(userCommsId: String): Observable<UserCommsItem> =
            FlipboardManager.instance.flapClient.fetchUserComms(userCommsId)
                    .subscribeOnIo()
                    .doOnNext { cachedItems[userCommsId] = it }

    /**
     * Reports exit without an accept, only for items already cached.
     */
    @Synchronized
    fun onCommDismissed(userCommId: String) {
        cachedItems[userCommId]?.let {
            trackExit(it, false)
        }
    }

    /**
     * Reports an accepted exit, then runs the callback stored when the full-screen item was shown,
     * passing the screen's extra value; the callback stays stored afterwards.
     */
    @Synchronized
    fun onCommAccepted(userCommId: String, callingActivity: FlipboardActivity, eduExtra: String?) {
        cachedItems[userCommId]?.let { trackExit(it, true) }
        activityCallbacks[userCommId]?.let {
            it.invoke(callingActivity, eduExtra)
        }
    }

    @Synchronized
    fun addEnabledTip(tip: String?) {
        // Null or already enabled tips are ignored, so each name is posted once until showUserComm
        // removes it; enabling it again after that posts it again.
        if (tip != null && !enabledTips.contains(tip)) {
            enabledTips.addToSet(tip)
            events.post(tip)
        }
    }

    fun prefetchUserComms() {
        // Skipped when the config setting disables the user comms API; otherwise each returned
        // item overwrites any cached entry with the same id.
        if (!ConfigSettingStore.setting.disableUserCommsApi) {
            FlipboardManager.instance.flapClient.client.eduUsers
                    .subscribeOnIo()
                    .doOnNext {
                        for (userComm in it.results) {
                            cachedItems[userComm.id] = userComm
                        }
                    }
                    .subscribe(DefaultObserver())
        }
    }

    /**
     * Nothing is shown when the section has no display title; the item's title and description are
     * formatted with that title.
     */
    fun showAddToHome(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        val topicTitle = followedTopicSection.displayTitle ?: return
        // Accepting adds the section to favorites, then either offers the check-it-out comm for
        // personalize-enabled sections or, when navFrom is "follow_button", enables the follow tab
        // tip.
        loadUserComm("add_magazine_to_home") { userComm ->
            showUserComm(
                item = userComm,
                activity = activity,
                title = formatOrNull(userComm.title, topicTitle),
                description = formatOrNull(userComm.description, topicTitle),
                actionCallback = { _, _ ->
                    val favorite = FavoritesRepository.addFavorite(followedTopicSection, navFrom)
                    MagazineMenuActions.addToFavoritesWithRetry(favorite, activity, navFrom, followedTopicSection,
                        UsageEvent.EventDataType.add_to_home,
                        UsageEvent.MethodEventData.personalize, navFrom)

                    if (followedTopicSection.isPersonalizeEnabled) {
                        showCheckItOut(activity, followedTopicSection, navFrom)
                    } else if (navFrom == "follow_button") {
                        addEnabledTip("follow_tab_tip_id")
                    }
                }
            )
        }
    }

    fun showLikeFeedback(activity: FlipboardActivity, anchorView: View, authorSectionLink: FeedSectionLink) {
        // The accept action's value is a format filled with the author's remote id to build the
        // deep link; the title is filled with the author's title.
        loadUserComm("like_feedback_snackbar") { userComm ->
            val button = userComm.acceptButtonAction
            val buttonValue = button?.value
            val followedFavoriteId = if (button != null && buttonValue != null) {
                formatOrNull(buttonValue, authorSectionLink.remoteid)
            } else null
            val snackbarTitle = formatOrNull(userComm.title, authorSectionLink.title)

            // If either built string is null or blank, nothing is shown.
            if (followedFavoriteId.isNullOrBlank() || snackbarTitle.isNullOrBlank()) {
                return@loadUserComm
            }
            showUserComm(
                item = userComm,
                activity = activity,
                anchorView = anchorView,
                deepLinkRemoteId = followedFavoriteId,
                title = snackbarTitle,
                actionCallback = { _, _ ->
                    Tracer.showMessage(anchorView, StringFormatter.format(activity.getString(StringRes.like_feedback_message), authorSectionLink.title), Snackbar.LENGTH_SHORT)
                }
            )
        }
    }

    /** Shows the personalize tip anchored to [anchor] (a section's customize button). */
    fun showTip(activity: FlipboardActivity, anchor: View) {
        showPersonalizeTip(activity, anchor)
    }

    fun showPersonalizeTip(activity: FlipboardActivity, sectionActionButton: View) {
        // Shown only after the tip has been enabled and before it is marked seen; the tracker
        // callback marks it seen once it is on screen, so it appears at most once.
        if (enabledTips.contains("personalize_for_you") && !CommunicationSeenStore.hasSeenUserComm("personalize_for_you")) {
            loadUserComm("personalize_for_you") { userComm ->
                showUserComm(
                    item = userComm,
                    activity = activity,
                    anchorView = sectionActionButton,
                    actionCallback = { _, _ ->
                        addEnabledTip("follow_tab_tip_id")
                    },
                    trackerCallback = {
                        CommunicationSeenStore.setSeenUserComm("personalize_for_you", true)
                    }
                )
            }
        }
    }

    /**
     * Set only by showCheckItOut, once its item has loaded; the two topic tips show nothing until
     * it has a display title.
     */
    private var currentSection: Section? = null

    /**
     * Requires currentSection to have a non-blank title, to match the given section's localId, and
     * the tip to be enabled; the title is read again from currentSection when the item arrives.
     */
    fun showTopicPersonalizeTip(activity: FlipboardActivity, personalizeButtonView: View, section: Section) {
        val currentSectionName = currentSection?.displayTitle
        if (currentSectionName.isNullOrBlank() ||
            (currentSection?.localId != section.localId) ||
            !enabledTips.contains("topic_added_personalize_tip")) {
            return
        }

        loadUserComm("topic_added_personalize_tip") { userComm ->
            showUserComm(
                item = userComm,
                activity = activity,
                anchorView = personalizeButtonView,
                title = formatOrNull(userComm.title, currentSection?.displayTitle ?: ""),
            )
        }
    }

    fun showCheckItOut(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        // Once marked seen, which the tracker callback does when it is shown rather than when
        // accepted, this comm never shows again.
        if (CommunicationSeenStore.hasSeenUserComm("topic_added_to_home_check_it_out")) {
            return
        }

        // currentSection is set only after the item loads, so a failed load leaves the topic tips
        // unchanged; accepting opens the home carousel at the section's remote id.
        loadUserComm("topic_added_to_home_check_it_out") { userComm ->
            currentSection = followedTopicSection
            showUserComm(
                item = userComm,
                activity = activity,
                anchorView = activity.getAnchorView(),
                actionCallback = { _, _ ->
                    val carouselAction = HomeCarouselActivity.CarouselAction.SectionAction(followedTopicSection.remoteId)
                    activity.startActivity(HomeCarouselActivity.createIntent(activity, navFrom, carouselAction))
                },
                trackerCallback = {
                    CommunicationSeenStore.setSeenUserComm("topic_added_to_home_check_it_out", true)
                },
            )
        }
    }

    fun showTopicAddedToHomeTip(activity: FlipboardActivity, sectionView: View) {
        val currentSectionName = currentSection?.displayTitle
        // Same gate as the topic personalize tip but without the section match: any titled
        // currentSection will do.
        if (currentSectionName.isNullOrBlank() ||
            !enabledTips.contains("topic_added_to_home_tip")) {
            return
        }

        loadUserComm("topic_added_to_home_tip") { userComm ->
            showUserComm(
                item = userComm,
                activity = activity,
                anchorView = sectionView,
                title = formatOrNull(userComm.title, currentSection?.displayTitle ?: ""),
            )
        }
    }

    /** Shows a warning dialog that links to the community guidelines */
    @SuppressLint("StringFormatInvalid")
    fun showToxicWarning(activity: FlipboardActivity, actionCallback: ((actionValue: String?, which: Int?) -> Unit)?) {
        // The message is the guidelines URL inserted into an HTML string resource, shown with
        // clickable links by the dialog branch; e.g. dismissing without pressing the positive
        // button reports target accept, and pressing it clears the target.
        loadUserComm("toxic_warning_dialog") { userComm ->
            val description = Html.fromHtml(activity.getString(StringRes.toxic_warning_message, ConfigSettingStore.setting.communityGuidelinesURLString))
            showUserComm(
                item = userComm,
                activity = activity,
                description = description,
                actionCallback = actionCallback,
                modifyExit = { event, actionTaken ->
                    // The target is reported as accept only when no action was taken
                    event.apply {
                        set(
                            UsageEvent.CommonEventData.target_id,
                            if (actionTaken) {
                                null
                            } else {
                                UsageEvent.CommonEventData.accept
                            }
                        )
                    }
                }
            )
        }
    }

    fun showUserCommById(
        activity: Activity,
        userCommId: String,
        anchorView: View? = null,
        actionCallback: ((actionValue: String?, which: Int?) -> Unit)? = null,
        activityCallback: ((FlipboardActivity, actionValue: String?) -> Unit)? = null,
        errorCallback: ((error: Throwable) -> Unit)? = null,
        trackerCallback: (() -> Unit)? = null,
    ) {
        // errorCallback receives load errors only; problems while showing are reported elsewhere
        // and not passed back.
        loadUserComm(userCommId, errorCallback) { userComm ->
            showUserComm(
                item = userComm,
                activity = activity,
                anchorView = anchorView,
                actionCallback = actionCallback,
                activityCallback = activityCallback,
                trackerCallback = trackerCallback
            )
        }
    }

    /**
     * Shows the tooltip user comm [baseType] at [anchor] in [activity]. [onError] runs when there
     * is no activity or the comm can't be loaded; [onExit] runs when the tooltip is left.
     */
    fun showCommsTooltip(
        activity: Activity?,
        baseType: String,
        anchor: View,
        onError: (Throwable) -> Unit,
        onExit: () -> Unit,
    ) {
        // With no activity, the error goes to onError and nothing is loaded.
        if (activity == null) {
            onError(IllegalStateException("No activity to show the tooltip $baseType in"))
            return
        }
        // The exit hook runs onExit and returns null, so the default exit event is still
        // submitted; for a tooltip item, exit is tracked only from its onClick, so onExit runs
        // when its button is pressed.
        loadUserComm(baseType, onError) { userComm ->
            showUserComm(
                item = userComm,
                activity = activity,
                anchorView = anchor,
                modifyExit = { _, _ ->
                    onExit()
                    null
                }
            )
        }
    }

    /**
     * Populates the current cache of UserComm items
     */
    fun loadCatalog(context: Context) {
        // Only an empty cache is filled, so catalog items never overwrite fetched or prefetched
        // ones, and later calls do nothing once anything is cached.
        if (cachedItems.isEmpty()) {
            cachedItems.putAll(UserCommsCatalog.createItems(context))
        }
    }

    /** The tips enabled through [addEnabledTip], as they are enabled; the same bus as [events]. */
    val tipEventBus: MessageBus<String> get() = events

    /**
     * Shows the user comm [userCommId]; its accept button runs [undoAction] with the action value
     * and which button was pressed.
     */
    fun showUserComm(activity: Activity, userCommId: String, undoAction: ((actionValue: String?, which: Int?) -> Unit)? = null) {
        // The content view is passed as the anchor, so snackbar and tooltip items have a view to
        // attach to.
        showUserCommById(activity, userCommId, anchorView = activity.findViewById(android.R.id.content), actionCallback = undoAction)
    }

    /** Shows the tooltip [userCommId] at [anchorView]; [onShown] runs once it is on screen. */
    fun showTooltip(activity: Activity, userCommId: String, anchorView: View?, onShown: () -> Unit) {
        // onShown is the tracker callback, run only after the item is actually displayed.
        showUserCommById(activity, userCommId, anchorView = anchorView, trackerCallback = onShown)
    }

    /** Shows the tip [userCommId], anchored to [anchorView]. */
    fun showTipCallback(activity: Activity, userCommId: String, anchorView: View?) {
        showUserCommById(activity, userCommId, anchorView = anchorView)
    }

    /** Marks [userCommId] as seen, so the prompts gated on it are not shown again. */
    fun setSeenUserComm(userCommId: String) {
        // Marking an id seen stops the prompts that check it, such as the personalize and
        // check-it-out comms.
        CommunicationSeenStore.setSeenUserComm(userCommId, true)
    }

    /**
     * The home carousel moved to another page, whose title is [selectedTitleView]: a pending
     * "topic added to home" tip is shown on that title.
     */
    fun onCarouselPageChanged(activity: FlipboardActivity, selectedTitleView: View) {
        // Nothing shows unless showCheckItOut has set a titled currentSection and
        // "topic_added_to_home_tip" is enabled.
        showTopicAddedToHomeTip(activity, selectedTitleView)
    }
}
