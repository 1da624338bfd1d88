/*
 * Builds the magazine and section menus as action sheets and dialogs, and carries out what they
 * offer: home favorites, sharing and invite links, title, description and privacy edits, cover
 * reset, deletion and magazine creation. Network calls are Rx observables, mostly moved to IO and
 * observed on main. Most of them sit behind a LoadingDialog closed in doFinally, with the outcome
 * logged through logSectionEdit as success 1 or 0. Title and description saves pass through
 * saveMagazineEdits, MagazineEditCallback and MagazineSaveSuccessAction. loadTocSectionByRemoteId
 * supplies the TOC section used for opening and sharing.
 */
package flipboard.gui.board

import analytics.SectionUsage
import android.util.Log
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelLazy
import config.FeatureFlags
import dialogs.BaseDialogAction
import dialogs.ConfirmDialog
import dialogs.EditTextDialog
import dialogs.LoadingDialog
import flipboard.activities.FlipboardActivity
import io.reactivex.Observable
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.galleNex.CreateCustomMagazineActivity.MagazineType
import flipboard.gui.Toaster
import flipboard.gui.section.ActionSheetConfig
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FeedItemNavContext
import flipboard.gui.section.SectionNavigator
import flipboard.io.FavoritesRepository
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateException
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.refreshSection
import flipboard.toolbox.usage.UsageEvent
import app.ads2.ActionSheet
import app.ads2.AppLog
import helpers.AppNavigator
import usage.UsageTracker
import helpers.UsageTrackerHelper
import util.bindToLifecycle
import helpers.isPremium
import app.gallenex.GalleNexDialog
import res.R
import rx.ObserverAdapter
import app.events.ValueHolder
import utils.createShakeAnimator
import util.StringFormatter
import util.getThemeColor
import util.hideKeyboard
import extensions.observeOnMain
import extensions.subscribeOnIo
import validation.TextValidator as TextChangeListener

/**
 * Holds no mutable state; every action takes its activity, section and navigation data as
 * arguments.
 */
object MagazineMenuActions {

    // Title of the description edit dialog; also tells that dialog apart from the title edit dialog when saving.
    internal val titleEditDescription = R.string.magazine_editing_edit_description

    /**
     * Runs a favorites observable behind a loading dialog; it can be an add, or a remove as
     * RemoveFromHomeDialogListener passes. Each emitted item is logged as success and an error as
     * failure. With retry true, an InvalidStateException opens the favorites-full alert and any
     * other error a generic error dialog. With retry false, the error is only logged and the user
     * sees just the loading dialog closing.
     */
    fun addToFavoritesWithRetry(
        observable: Observable<*>,
        activity: FlipboardActivity,
        navFromForFavorite: String,
        section: Section,
        eventType: UsageEvent.EventDataType,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        retry: Boolean = true
    ) {
        // Shown before subscribing so it covers the whole request; doFinally below closes it after
        // success, error or disposal.
        val progress = LoadingDialog()
        progress.setMessage(R.string.loading)
        progress.present(activity, "loading")
        observable.subscribeOnIo().observeOnMain().bindToLifecycle(activity)
            .doOnNext {
                // Runs per emitted item, so a source that emits more than once logs more than one
                // success.
                logSectionEdit(section, eventType, navMethod, navFrom, 1)
            }
            .doOnError { error ->
                logSectionEdit(section, eventType, navMethod, navFrom, 0)
                // Failure is logged above either way; the dialogs below are skipped entirely when
                // retry is false.
                if (retry) {
                    if (error is InvalidStateException) {
                        // Home is full: once a favorite is removed in the reorder sheet the alert
                        // opens, RetryFavoriteAction re-runs the add with the same retry flag.
                        showFavoritesFullAlert(
                            activity,
                            section.displayTitle,
                            RetryFavoriteAction(
                                section,
                                navFromForFavorite,
                                activity,
                                eventType,
                                navMethod,
                                navFrom,
                                retry
                            )
                        )
                    } else {
                        // Any error other than InvalidStateException gets this fixed title and
                        // message; the error itself is not shown.
                        val builder = ConfirmDialog()
                        builder.setTitle(R.string.favorite_error_title)
                        builder.setMessage(R.string.favorite_error_message)
                        builder.present(activity, "error")
                    }
                }
            }
            .doFinally { progress.dismiss() }
            .subscribe(ObserverAdapter())
    }

    /**
     * Requests a shortened URL for the magazine and passes the returned pair to
     * UsageTracker.logShare, along with the account name, id, title and URL. Nothing else is done
     * with the result here, and an error goes only to ObserverAdapter.
     */
    private fun shareSectionOnAccount(
        activity: FlipboardActivity,
        accountName: String?,
        magazineId: String,
        magazineTitle: String,
        magazineUrl: String?,
        topicId: String?,
        navFrom: String
    ) {
        FlipboardManager.instance.api
            .getShortenedUrl(
                activity,
                magazineTitle,
                magazineId,
                null,
                true,
                topicId
            )
            .doOnNext { (first, second) ->
                UsageTracker.logShare(
                    activity,
                    accountName,
                    magazineId,
                    first,
                    second,
                    magazineTitle,
                    magazineUrl,
                    navFrom
                )
            }
            .subscribe(ObserverAdapter())
    }

    /**
     * Opens magazine creation for a group magazine made under the topic [rootTopicId], coming from
     * [section] (the board the topic belongs to).
     */
    fun openMagazineCreate(activity: FlipboardActivity, section: Section, rootTopicId: String, navFrom: String) {
        // The magazine is created as non-private, with the board's remote id passed as sectionId
        // next to the root topic.
        MagazineUsageHelper.launchGalleNex(
            activity,
            MagazineType.GroupMagazine,
            false,
            navFrom,
            REQUEST_CODE_GROUP_MAGAZINE,
            rootTopicId = rootTopicId,
            sectionId = section.remoteId
        )
    }

    /**
     * Makes an invite link to contribute to [section] (a magazine) and opens the system share
     * sheet with it; an error toast is shown when no link comes back.
     */
    fun openInviteContributors(activity: FlipboardActivity, section: Section) {
        // A null title becomes empty, so the subject, message and chooser title still get a
        // string.
        val title = section.title ?: ""
        FlipboardManager.instance.api
            .getShortenedUrl(activity, title, section.remoteId, section.getImageUrl(), true, section.meta.rootTopic)
            .doOnNext { (shortUrl, _) ->
                val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(android.content.Intent.EXTRA_SUBJECT, title)
                    putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        StringFormatter.format(activity.getString(R.string.invite_contributors_message_format), title, shortUrl)
                    )
                }
                // A chooser titled with the magazine title lets the user pick the app for each
                // share.
                activity.startActivity(android.content.Intent.createChooser(send, title))
            }
            .doOnError { Toaster.error(activity, activity.getString(R.string.share_magazine_error)) }
            .subscribe(ObserverAdapter())
    }

    /** Logs that the invite-contributors action of [section] was used. */
    fun logInviteContributors(section: Section) {
        // The section id and the section's magazine target go in as separate fields.
        UsageEvent.create(UsageEvent.EventAction.invite_contributor, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.magazine_id, section.meta.magazineTarget)
            .submit()
    }

    /** Request code of the group magazine creation opened for a board. */
    private const val REQUEST_CODE_GROUP_MAGAZINE = 1339

    /**
     * Starts the share flow: the magazine's id and title go to shareSectionFromMenu with no URL
     * and the given topicId. A null remoteid returns at once, before any request or toast.
     */
    fun openMagazineEditor(magazine: Magazine, activity: FlipboardActivity, topicId: String?, navFrom: String) {
        shareSectionFromMenu(
            activity,
            magazine.remoteid ?: return,
            magazine.title,
            null,
            topicId,
            navFrom
        )
    }

    /**
     * With magazine types off, creation of a plain Magazine opens straight away. With them on, a
     * sheet offers Magazine, Group Magazine and Board. Each entry launches
     * CreateCustomMagazineActivity with the same privacy, origin, request code, magId and result
     * listener, differing only in type.
     */
    fun showGalleNexMenu(
        activity: FlipboardActivity,
        isPrivate: Boolean,
        navFrom: String,
        magId: String? = null,
        callback: FlipboardActivity.ActivityResultListener? = null
    ) {
        // The flag is read on each call, so the menu follows its value at the moment the menu is
        // opened.
        if (!FeatureFlags.isMagazineTypesEnabled()) {
            MagazineUsageHelper.launchGalleNex(
                activity,
                MagazineType.Magazine,
                isPrivate,
                navFrom,
                1338,
                sectionId = magId,
                resultListener = callback
            )
        } else {
            val sheet = ActionSheet(activity)
            // The header uses the localized title in upper case.
            val actionTitle = activity.getString(R.string.make_a_magazine_title).uppercase()
            sheet.addHeader(actionTitle)
            sheet.addActionRes(
                R.string.magazine_type_magazine_title,
                R.string.magazine_type_magazine_description
            ) {
                CreateCustomMagazineActivity.Launcher.startFromBase(
                    activity,
                    MagazineType.Magazine,
                    isPrivate,
                    navFrom,
                    1338,
                    sectionId = magId,
                    onActivityResultListener = callback
                )
            }
            sheet.addActionRes(
                R.string.magazine_type_group_title,
                R.string.magazine_type_group_description
            ) {
                CreateCustomMagazineActivity.Launcher.startFromBase(
                    activity,
                    MagazineType.GroupMagazine,
                    isPrivate,
                    navFrom,
                    1338,
                    sectionId = magId,
                    onActivityResultListener = callback
                )
            }
            sheet.addActionRes(
                R.string.magazine_type_board_title,
                R.string.magazine_type_board_description
            ) {
                CreateCustomMagazineActivity.Launcher.startFromBase(
                    activity,
                    MagazineType.Board,
                    isPrivate,
                    navFrom,
                    1338,
                    sectionId = magId,
                    onActivityResultListener = callback
                )
            }
            sheet.show()
        }
    }

    /**
     * Opens the TOC section that lists this magazine. When no TOC section matches, or the lookup
     * fails and yields an empty holder, the magazine-not-found screen is shown instead.
     */
    fun openMagazineFromSection(activity: FlipboardActivity, section: Section) {
        loadTocSectionByRemoteId(section.remoteId).doOnNext { result ->
            val tocSection = result.value
            if (tocSection != null) {
                SectionNavigator.fromToc(tocSection).launchSection(activity, "magazine_view")
            } else {
                AppNavigator.showMagazineNotFound(activity, "magazine_view")
            }
        }.subscribe(ObserverAdapter())
    }

    /**
     * Asks UsageTrackerHelper to reset the cover and handles the result in the callback. Success
     * logs a debug line, an edit event with success 1 and a success toast. Failure logs a debug
     * line and an event with success 0 but shows the user nothing.
     */
    fun resetMagazineCover(
        flipboardActivity: FlipboardActivity,
        section: Section,
        magazine: Magazine,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String
    ) {
        UsageTrackerHelper.resetMagazineCover(magazine, object : FlapService.ResultCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                val log = UsageTrackerHelper.log
                if (log.isEnabled()) {
                    // The main log uses the bare tag; any other log adds its name, so a log named
                    // cover gives AppLog.TAG followed by ": cover".
                    val tag: String = if (log === AppLog.MAIN) AppLog.TAG else AppLog.TAG + ": " + log.name
                    Log.d(tag, "successfully reset the cover: $result")
                }
                logSectionEdit(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 1)
                Toaster.show(flipboardActivity, flipboardActivity.getString(R.string.edit_magazine_success))
            }

            override fun onError(message: String) {
                val log = UsageTrackerHelper.log
                if (log.isEnabled()) {
                    val tag: String = if (log === AppLog.MAIN) AppLog.TAG else AppLog.TAG + ": " + log.name
                    Log.d(tag, "resetting the magazine cover has failed: $message")
                }
                logSectionEdit(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 0)
            }
        })
    }

    /**
     * Writes the new title and description onto the magazine and saves it through the user, with
     * MagazineEditCallback handling the result. The loading dialog appears only if the save is
     * still running 500 ms later, since finishSave removes the pending runnable.
     */
    private fun saveMagazineEdits(
        activity: FlipboardActivity,
        magazine: Magazine,
        section: Section,
        title: String?,
        description: String?,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String
    ) {
        val progress = LoadingDialog()
        progress.setMessage(R.string.editing_magazine)
        // Cancelling only closes the dialog; the save request keeps going, and its callback still
        // logs and reports the result.
        progress.setListener(object : BaseDialogAction() {
            override fun onCancel(dialog: DialogFragment) {
                dialog.dismiss()
            }
        })
        // Wrapped in a Runnable so the same instance can be posted here and removed by
        // MagazineEditCallback.finishSave.
        val showSavingProgress = Runnable {
            progress.show(activity.supportFragmentManager, "editing_magazine")
        }
        val responseCallback =
            MagazineEditCallback(section, navMethod, navFrom, magazine, activity, showSavingProgress, progress)
        // Both fields are set although only one was edited; the caller passes the unchanged one
        // back from the magazine, so it keeps its value.
        magazine.title = title
        magazine.description = description
        val flipboardManager = FlipboardManager.instance
        // The edited magazine object itself goes to save, and MagazineSaveSuccessAction later
        // stores that same object on the user.
        flipboardManager.user.save(magazine, responseCallback)
        flipboardManager.postDelayed(showSavingProgress, 500L)
    }

    /**
     * Builds a create-magazine event from a TOC section; a null section leaves every section field
     * null. target_id joins the subsection remote ids with commas, so subsections x and y give
     * "x,y".
     */
    fun logMagazineEvent(type: String, success: Int, navFrom: String?, section: TocSection? = null) {
        createUsageEvent(
            type,
            success,
            navFrom,
            section?.remoteid,
            section?.title,
            section?.description?.length
        ).set(UsageEvent.CommonEventData.section_id, section?.remoteid)
            .set(
                UsageEvent.CommonEventData.target_id,
                section?.subsections?.joinToString(",") { it.remoteid }
            )
            .submit()
    }

    /**
     * Shares a section by its remote id and display title; shareSectionFromMenu does the account
     * check, topic lookup and logging.
     */
    fun shareSectionMenu(
        activity: FlipboardActivity,
        section: Section,
        topicId: String?,
        navFrom: String
    ) {
        // The section's web address goes in as the magazine URL argument.
        shareSectionFromMenu(
            activity,
            section.remoteId,
            section.displayTitle,
            section.meta.sourceURL,
            topicId,
            navFrom
        )
    }

    /**
     * Needs the flipboard account and a non-null title; without either it shows the share error
     * toast. A blank or null topicId triggers a TOC lookup so the matching section's root topic id
     * is used. Otherwise topicId goes through directly.
     */
    private fun shareSectionFromMenu(
        activity: FlipboardActivity,
        magazineId: String,
        magazineTitle: String?,
        magazineUrl: String?,
        topicId: String?,
        navFrom: String
    ) {
        // The account name found here is what logShare receives.
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        if (account != null && magazineTitle != null) {
            // A topicId made only of spaces counts as blank and also triggers the lookup.
            if (topicId == null || topicId.isBlank()) {
                loadTocSectionByRemoteId(magazineId).doOnNext { result ->
                    val tocSection = result.value
                    // When no TOC section matches or the lookup fails, the topic id passed on is
                    // null and the share still goes ahead.
                    shareSectionOnAccount(
                        activity,
                        account.name,
                        magazineId,
                        magazineTitle,
                        magazineUrl,
                        tocSection?.rootTopic?.remoteid,
                        navFrom
                    )
                }.subscribe(ObserverAdapter())
            } else {
                shareSectionOnAccount(
                    activity,
                    account.name,
                    magazineId,
                    magazineTitle,
                    magazineUrl,
                    topicId,
                    navFrom
                )
            }
            // Returning here limits the error toast below to the missing-account or missing-title
            // case.
            return
        }
        Toaster.error(activity, activity.getString(R.string.share_magazine_error))
    }

    /**
     * Logs an email share: itemId fills both section_id and magazine_id, the shortened URL goes
     * into partner_id and the target is email.
     */
    fun logEmailShare(
        eventAction: UsageEvent.EventAction,
        itemId: String?,
        shortenedUrl: String?,
        magazineUrl: String?,
        navFrom: String?
    ) {
        UsageEvent.create(eventAction, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.section_id, itemId)
            .set(UsageEvent.CommonEventData.magazine_id, itemId)
            .set(UsageEvent.CommonEventData.partner_id, shortenedUrl)
            .set(UsageEvent.CommonEventData.url, magazineUrl)
            .set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.email)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    /**
     * Only MagazineVisibility.privateMagazine logs private_mag; every other value logs public_mag.
     */
    fun logMagazineCreated(
        magazineVisibility: MagazineVisibility,
        success: Int,
        navFrom: String?,
        magazineDescriptionLength: Int?,
        magazineId: String? = null,
        magazineName: String? = null
    ) {
        val isPrivate: Boolean = magazineVisibility == MagazineVisibility.privateMagazine
        createUsageEvent(
            if (isPrivate) "private_mag" else "public_mag",
            success,
            navFrom,
            magazineId,
            magazineName,
            magazineDescriptionLength
        ).submit()
    }

    /**
     * Shared logger for edit outcomes: type names the edit, and success is 1 or 0 as passed by
     * every caller in this object. Method and navFrom may be null.
     */
    fun logSectionEdit(
        section: Section,
        type: UsageEvent.EventDataType,
        method: UsageEvent.MethodEventData?,
        navFrom: String?,
        success: Int
    ) {
        val event: UsageEvent = SectionUsage.create(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
        event.set(UsageEvent.CommonEventData.type, type)
        event.set(UsageEvent.CommonEventData.method, method)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.success, success)
        event.submit()
    }

    /**
     * number_items counts the section's items minus its cover items, so 12 items including one
     * cover log 11.
     */
    fun logCoverView(section: Section) {
        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, section.feedType)
            .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.magazine_view)
            .set(
                UsageEvent.CommonEventData.number_items,
                section.items.filter { feedItem -> !feedItem.isSectionCover() }.size
            )
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .submit()
    }

    /**
     * Builds and shows a section's menu in this order. First comes the magazine options entry when
     * the current user authored the magazine, then a share entry when isFlipboardProfile is true.
     * The home and delete entries from showSectionActions come last.
     */
    fun showSectionOptions(
        flipboardActivity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String
    ) {
        val sectionManager: FlipboardManager = FlipboardManager.instance
        // Null when the user has no magazine with this section's target, which hides the options
        // entry.
        val magazine: Magazine? = sectionManager.user.getMagazineByTarget(section.meta.magazineTarget)
        val sheet: ActionSheet = ActionSheet.create(flipboardActivity)
        if (magazine != null && magazine.author?.userid == sectionManager.user.userid) {
            val title: String = StringFormatter.format(flipboardActivity.getString(R.string.magazine_options_format), magazine.title)
            sheet.addAction(title) {
                showMagazineOptionsMenu(flipboardActivity, section, magazine, navMethod, navFrom)
            }
        }
        if (section.isFlipboardProfile) {
            sheet.addActionRes(R.string.action_sheet_share) {
                // Scoped to the activity's ViewModelStore, so the activity's shared instance is
                // used. It is fetched or created only when the share entry is tapped.
                val feedActionsViewModel by ViewModelLazy(
                    FeedActionsViewModel::class,
                    storeProducer = { flipboardActivity.viewModelStore },
                    factoryProducer = { flipboardActivity.defaultViewModelProviderFactory },
                    extrasProducer = { flipboardActivity.defaultViewModelCreationExtras }
                )
                feedActionsViewModel.handleShareAction(
                    FeedItemNavContext(
                        flipboardActivity = flipboardActivity,
                        section = section,
                        navFrom = "magazine_header"
                    ),
                    ActionSheetConfig.SectionActionSheetConfig(
                        section = section
                    )
                )
            }
        }
        // Added last, so the home and delete entries sit below the options and share entries.
        sheet.showSectionActions(flipboardActivity, section, navMethod, navFrom)
        sheet.show()
    }

    fun showMagazineErrorToast(activity: FlipboardActivity) {
        activity.notifier.showError(activity.resources.getString(R.string.magazine_error_message))
    }

    /**
     * Shared setup for the title and description dialogs. On save, the dialog's text replaces the
     * description when titleRes equals titleEditDescription, and the title for any other titleRes.
     * The other field is resent unchanged from the magazine.
     */
    private fun showEditMagazineDialog(
        editDialog: EditTextDialog,
        activity: FlipboardActivity,
        magazine: Magazine,
        section: Section,
        titleRes: Int,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String
    ) {
        editDialog.setTitle(titleRes)
        // An outside tap does not close the dialog, so typed text is not lost by accident.
        editDialog.setDismissOnOutsideTouch(false)
        editDialog.setPositiveButton(R.string.save)
        editDialog.setNegativeButton(R.string.cancel)
        editDialog.setListener(object : BaseDialogAction() {
            override fun onPositive(dialog: DialogFragment) {
                val text = editDialog.editText
                // With no edit text, tapping save does nothing and the dialog stays open.
                if (text != null) {
                    // Runs the field's validators; of the two callers, only the title dialog adds
                    // one here.
                    if (text.isValid()) {
                        if (titleRes == titleEditDescription) {
                            saveMagazineEdits(
                                activity,
                                magazine,
                                section,
                                magazine.title,
                                text.text.toString(),
                                navMethod,
                                navFrom
                            )
                        } else {
                            saveMagazineEdits(
                                activity,
                                magazine,
                                section,
                                text.text.toString(),
                                magazine.description,
                                navMethod,
                                navFrom
                            )
                        }
                        // Closes only after the save has started; the save's own progress and
                        // result belong to MagazineEditCallback.
                        dialog.dismiss()
                    } else {
                        // Invalid text keeps the dialog open and shakes the field instead.
                        createShakeAnimator(text).start()
                    }
                }
            }

            override fun onNegative(dialog: DialogFragment) {
                dialog.dismiss()
            }

            // Runs on every dismissal, whether after save, cancel or otherwise, to hide the
            // keyboard.
            override fun onDismiss(dialog: DialogFragment) {
                val view = dialog.view
                if (view != null) {
                    hideKeyboard(view)
                }
            }
        })
        editDialog.present(activity, "edit_dialog")
    }

    /**
     * Shows a sheet with one switch, where checked means private. A user change sends the new
     * visibility to editMagazineSettings with the current title, description and contributor
     * setting. On success, the magazine and the user's copy are updated and the section refreshed.
     */
    fun showPrivacyToggle(
        flipboardActivity: FlipboardActivity,
        section: Section,
        magazine: Magazine,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String
    ) {
        // Shared by the callbacks of a request so doFinally logs a failure once, whether it came
        // as an unsuccessful response or as an error.
        var privacyChangeFailed = false
        val sheet: ActionSheet = ActionSheet.create(flipboardActivity)
        val views = sheet.inflateLayout(R.layout.magazine_privacy_action)
        val privacyToggle = views.findViewById<SwitchCompat>(R.id.magazine_action_privacy_toggle)
        sheet.addCustomView(views)
        // Checked when the magazine is not visible, matching the private meaning of the switch.
        privacyToggle.isChecked = !magazine.isMagazineVisible
        privacyToggle.setOnCheckedChangeListener { compoundButton, _ ->
            // A checked switch means private, so this holds only while the switch disagrees with the saved visibility.
            if (magazine.isMagazineVisible == privacyToggle.isChecked) {
                val progress = LoadingDialog()
                progress.setMessage(R.string.editing_magazine)
                progress.show(flipboardActivity.supportFragmentManager, "editing_magazine")
                // The switch state at the time of the change picks the new visibility: checked
                // sends privateMagazine, unchecked publicMagazine.
                val newVisibility =
                    if (compoundButton.isChecked) (MagazineVisibility.privateMagazine)
                    else (MagazineVisibility.publicMagazine)
                val mag = FlipboardManager.instance.api.client.editMagazineSettings(
                    magazine.magazineTarget,
                    newVisibility.key,
                    magazine.title,
                    magazine.description ?: "",
                    magazine.magazineContributorsCanInviteOthers
                )
                mag.subscribeOnIo().observeOnMain()
                    .doOnNext { response ->
                        if (response.success) {
                            privacyChangeFailed = false
                            // The local object is changed first and then handed to the user, so
                            // the stored copy carries the new visibility.
                            magazine.magazineVisibility = newVisibility
                            FlipboardManager.instance.user.updateMagazine(magazine)
                            flipboardActivity.notifier.showSuccess(flipboardActivity.getString(R.string.edit_magazine_success))
                            refreshSection(section, true, false)
                            logSectionEdit(
                                section,
                                UsageEvent.EventDataType.edit_privacy,
                                navMethod,
                                navFrom,
                                1
                            )
                        } else {
                            privacyChangeFailed = true
                            flipboardActivity.notifier.showError(flipboardActivity.getString(R.string.edit_magazine_error))
                        }
                    }
                    .doOnError {
                        privacyChangeFailed = true
                        // Flipping the switch back fires this listener again. For a public
                        // magazine switched on and then reverted, isMagazineVisible (true) no
                        // longer equals isChecked (false), so no second request goes out.
                        compoundButton.isChecked = !compoundButton.isChecked
                        flipboardActivity.notifier.showError(flipboardActivity.getString(R.string.edit_magazine_error))
                    }
                    .doFinally {
                        // Success was already logged in doOnNext, so only a failure is logged
                        // here.
                        if (privacyChangeFailed) {
                            logSectionEdit(
                                section,
                                UsageEvent.EventDataType.edit_privacy,
                                navMethod,
                                navFrom,
                                0
                            )
                        }
                        // The dialog is dismissed only while the activity is active.
                        if (flipboardActivity.isActive()) {
                            progress.dismiss()
                        }
                    }
                    .subscribe(ObserverAdapter())
            }
        }
        sheet.show()
    }

    /**
     * Builds the owner's options sheet. With magazine types off, one edit entry opens
     * GalleNexDialog; with them on, title and description get separate dialogs. Contributors,
     * cover reset, privacy and delete follow in that order.
     */
    fun showMagazineOptionsMenu(
        flipboardActivity: FlipboardActivity,
        section: Section,
        magazine: Magazine,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String
    ) {
        val magazineSheet: ActionSheet = ActionSheet.create(flipboardActivity)
        if (!FeatureFlags.isMagazineTypesEnabled()) {
            val editMagazineActionText: String = flipboardActivity.getString(R.string.edit_magazine_title)
            magazineSheet.addAction(editMagazineActionText) {
                val editMagazineDialog = GalleNexDialog.createFromSection(section, magazine, navMethod, navFrom)
                editMagazineDialog.show(flipboardActivity.supportFragmentManager, "edit_magazine")
            }
        } else {
            val editTitleActionTitle: String = flipboardActivity.getString(R.string.magazine_editing_edit_title)
            magazineSheet.addAction(editTitleActionTitle) {
                showMagazineTitleEditDialog(flipboardActivity, section, magazine, navMethod, navFrom)
            }
            val editDescActionTitle: String = flipboardActivity.getString(titleEditDescription)
            magazineSheet.addAction(editDescActionTitle) {
                showMagazineEditDialog(flipboardActivity, section, magazine, navMethod, navFrom)
            }
        }
        val contributorsActionTitle: String = flipboardActivity.getString(R.string.magazine_menu_edit_contributors)
        magazineSheet.addAction(contributorsActionTitle) {
            AppNavigator.showMembersSheet(flipboardActivity, section.remoteId, navFrom)
        }
        val resetCoverActionText: String = flipboardActivity.getString(R.string.action_sheet_reset_cover)
        magazineSheet.addAction(resetCoverActionText) {
            resetMagazineCover(flipboardActivity, section, magazine, navMethod, navFrom)
        }
        val changePrivacyActionTitle: String = flipboardActivity.getString(R.string.magazine_menu_privacy)
        magazineSheet.addAction(changePrivacyActionTitle) {
            showPrivacyToggle(flipboardActivity, section, magazine, navMethod, navFrom)
        }
        val deleteActionText: String = flipboardActivity.getString(R.string.action_sheet_delete_section)
        // The delete entry gets the theme's destructive tint and a description naming the section.
        magazineSheet.addAction(
            deleteActionText,
            StringFormatter.format(
                flipboardActivity.getString(R.string.action_sheet_delete_section_description_format),
                section.displayTitle
            ),
            imageTint = flipboardActivity.getThemeColor(R.attr.destructiveColor)
        ) {
            // Passes the magazine's target directly, so the default lookup by section remote id is
            // not used.
            confirmDeleteMagazine(
                flipboardActivity,
                section,
                navMethod,
                navFrom,
                magazine.magazineTarget
            )
        }

        // The switcher tap and the enter event typed magazine_settings are logged when the sheet
        // is shown, not when an entry is picked.
        magazineSheet.show()
        logSwitcherTap(section, navFrom)
        val event: UsageEvent =
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        event.submit()
    }

    /**
     * Adds home and delete entries to this sheet. A section already in favorites gets a remove
     * entry behind a confirm dialog; otherwise a non-premium section gets an add entry and a
     * premium one gets none. Delete appears when allowed and the section is a board or a magazine
     * the user authored.
     */
    fun ActionSheet.showSectionActions(
        flipboardActivity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        allowDeletion: Boolean = true
    ) {
        if (FavoritesRepository.containsSection(section)) {
            val removeTitle: String = flipboardActivity.getString(R.string.action_sheet_remove_from_home)
            val removeMessage: String = StringFormatter.format(
                flipboardActivity.getString(R.string.action_sheet_remove_from_home_description_format),
                section.displayTitle
            )
            addAction(
                removeTitle,
                removeMessage,
                imageTint = flipboardActivity.getThemeColor(R.attr.destructiveColor)
            ) {
                // Removal waits for this confirm dialog; RemoveFromHomeDialogListener does the
                // work on positive.
                val dialog = ConfirmDialog()
                dialog.setTitleText(flipboardActivity.getString(R.string.action_sheet_remove_from_home))
                dialog.setPositiveButton(R.string.remove)
                dialog.setNegativeButton(R.string.cancel)
                dialog.setListener(
                    RemoveFromHomeDialogListener(
                        section,
                        flipboardActivity,
                        navMethod,
                        navFrom
                    )
                )
                dialog.present(flipboardActivity, "remove_from_home")
            }
        } else if (!isPremium(section)) {
            addActionRes(R.string.action_sheet_add_to_home) {
                // Added with origin toc and retry false, so a full home or any other failure is
                // logged but not shown to the user.
                addToFavoritesWithRetry(
                    FavoritesRepository.addFavorite(
                        section,
                        "toc"
                    ),
                    flipboardActivity, "toc",
                    section,
                    UsageEvent.EventDataType.add_to_home,
                    navMethod, navFrom, false
                )
            }
        }
        if (allowDeletion) {
            val user = FlipboardManager.instance.user
            // Boards count as owned without a check; magazines need the author's user id to equal
            // the current user's.
            val isOwnedByUser: Boolean = section.isBoard() ||
                user.getMagazineByTarget(section.meta.magazineTarget)?.author?.userid == user.userid
            if (isOwnedByUser) {
                val deleteTitle: String = flipboardActivity.getString(R.string.action_sheet_delete_section)
                val deleteMessage: String = StringFormatter.format(
                    flipboardActivity.getString(R.string.action_sheet_delete_section_description_format),
                    section.displayTitle
                )
                addAction(
                    deleteTitle,
                    deleteMessage,
                    imageTint = flipboardActivity.getThemeColor(R.attr.destructiveColor)
                ) {
                    // Boards go to BoardActions with their boardId; magazines use
                    // confirmDeleteMagazine's default target lookup.
                    if (section.isBoard()) {
                        BoardActions.confirmDeleteBoard(
                            section,
                            flipboardActivity,
                            section.boardId,
                            navMethod,
                            navFrom
                        )
                    } else {
                        confirmDeleteMagazine(
                            flipboardActivity,
                            section,
                            navMethod,
                            navFrom
                        )
                    }
                }
            }
        }
    }

    /**
     * Asks for confirmation before deleting a magazine. The default magazineTarget is evaluated at
     * call time from the user's magazine whose id is the section's remote id. It is null when none
     * matches.
     */
    fun confirmDeleteMagazine(
        flipboardActivity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        magazineTarget: String? = FlipboardManager.instance.user.getMagazineById(section.remoteId)?.magazineTarget
    ) {
        val dialog = ConfirmDialog()
        dialog.setTitleText(flipboardActivity.getString(R.string.delete_magazine_title))
        dialog.setMessageText(
            StringFormatter.format(flipboardActivity.getString(R.string.delete_magazine_message_format), section.displayTitle)
        )
        dialog.setPositiveButton(R.string.delete)
        dialog.setNegativeButton(R.string.cancel)
        dialog.setListener(object : BaseDialogAction() {
            override fun onPositive(dialog: DialogFragment) {
                super.onPositive(dialog)
                // A null or empty target stops here with the error toast, before any removal.
                if (!magazineTarget.isNullOrEmpty()) {
                    // A favorited magazine is first removed from favorites, and showDeleteSuccess
                    // gets the target only after that succeeds. A failed removal logs failure and
                    // shows the error toast instead.
                    if (FavoritesRepository.containsSection(section)) {
                        val progress = LoadingDialog()
                        progress.setMessage(R.string.loading)
                        progress.present(flipboardActivity, " delete_magazine")
                        FavoritesRepository.removeFavorite(section, "profile")
                            .subscribeOnIo()
                            .observeOnMain()
                            .bindToLifecycle(flipboardActivity)
                            .doOnError {
                                logSectionEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                                showMagazineErrorToast(flipboardActivity)
                            }
                            .doOnNext {
                                logSectionEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                                UsageTrackerHelper.showDeleteSuccess(flipboardActivity, magazineTarget)
                            }
                            .doFinally { progress.dismiss() }
                            .subscribe(ObserverAdapter())
                    } else {
                        // Not in favorites: showDeleteSuccess gets the target straight away, and
                        // no edit event is logged here.
                        UsageTrackerHelper.showDeleteSuccess(flipboardActivity, magazineTarget)
                    }
                } else {
                    showMagazineErrorToast(flipboardActivity)
                }
            }
        })
        dialog.show(flipboardActivity.supportFragmentManager, "delete_magazine_dialog")
    }

    /**
     * Opens the description dialog, up to eight lines and prefilled with the current description;
     * passing titleEditDescription makes save write the description.
     */
    fun showMagazineEditDialog(
        flipboardActivity: FlipboardActivity,
        section: Section,
        magazine: Magazine,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String
    ) {
        val editDialog = EditTextDialog()
        editDialog.setInputType(147456)
        editDialog.setMaxLines(8)
        editDialog.setText(magazine.description)
        showEditMagazineDialog(editDialog, flipboardActivity, magazine, section, titleEditDescription, navMethod, navFrom)
    }

    /**
     * Opens the title dialog with a 140-character limit and counter. The validator needs non-empty
     * text shorter than 140. So 139 characters save, while 140, which the limit still allows, make
     * the field shake.
     */
    fun showMagazineTitleEditDialog(
        flipboardActivity: FlipboardActivity,
        section: Section,
        magazine: Magazine,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String
    ) {
        val editDialog = EditTextDialog()
        editDialog.setInputType(663552)
        editDialog.setMaxLength(140)
        editDialog.setCounterEnabled(true)
        editDialog.setText(magazine.title)
        editDialog.validators.add(object : TextChangeListener("") {
            override fun validate(text: CharSequence, isEmpty: Boolean): Boolean {
                return !isEmpty && text.length < 140
            }
        })
        // R.string.edit_magazine_title differs from titleEditDescription, so save writes the
        // title.
        showEditMagazineDialog(editDialog, flipboardActivity, magazine, section, R.string.edit_magazine_title, navMethod, navFrom)
    }

    /** The same as [loadTocSectionByRemoteId]. */
    fun loadTocSection(remoteId: String): Observable<ValueHolder<TocSection>> = loadTocSectionByRemoteId(remoteId)

    /**
     * Fetches the magazine listing and picks the first TOC section whose magazines include one
     * with the same remote id by Section.isSameRemoteId. The result is wrapped in a ValueHolder
     * that holds null when nothing matches.
     */
    fun loadTocSectionByRemoteId(remoteId: String): Observable<ValueHolder<TocSection>> {
        val mappedObservable: Observable<ValueHolder<TocSection>> =
            FlipboardManager.instance.api.getMagazines()
                .subscribeOnIo()
                .observeOnMain()
                .map { response ->
                    val sec: TocSection? = response.results.firstOrNull { tocSection ->
                        tocSection.magazines.any { link ->
                            Section.isSameRemoteId(remoteId, link.remoteid)
                        }
                    }
                    // An unmatched id wraps null rather than emitting nothing, so callers'
                    // doOnNext handlers still run.
                    ValueHolder(sec)
                }

        // The onErrorReturn block also gives an empty holder, so callers handle both cases with one null check.
        return mappedObservable.onErrorReturn {
            ValueHolder<TocSection>(null)
        }
    }

    /**
     * Builds an unsent create-magazine event for the caller to extend and submit. number_items
     * holds the user's account count and tap_count the description length.
     */
    fun createUsageEvent(
        type: String,
        success: Int,
        navFrom: String?,
        magazineId: String?,
        magazineName: String?,
        magazineDescriptionLength: Int?
    ): UsageEvent {
        val event: UsageEvent = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
        event.set(UsageEvent.CommonEventData.type, type)
        event.set(UsageEvent.CommonEventData.magazine_id, magazineId)
        event.set(UsageEvent.CommonEventData.magazine_name, magazineName)
        event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.accounts.size)
        event.set(UsageEvent.CommonEventData.success, success)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.tap_count, magazineDescriptionLength)
        return event
    }
}
