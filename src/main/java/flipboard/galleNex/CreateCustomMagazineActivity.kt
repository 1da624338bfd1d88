/*
 * Runs a bottom sheet screen for creating a board, a magazine or a group magazine. Callers start
 * it through the Launcher companion, which packs intent extras that onCreate reads back. The
 * current mode decides what is shown: its pageIndex picks the ViewFlipper child, where page 0 is
 * the title form, page 1 is a source picker added when a board moves on, and page 2 is a search
 * view opened from the picker. The create button acts on the mode. Boards take two taps (open the
 * picker, then create with the picked remote ids), while magazines are created at once through
 * galleNex. Both server calls end by setting an OK result carrying the new id and then running the
 * animated finish.
 */
package flipboard.galleNex

import alerts.DialogBuilder
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.SwitchCompat
import dialogs.AlertDialogBuilder
import extensions.getColorCompat
import util.hideKeyboard
import extensions.observeOnMain
import extensions.subscribeInBackground
import extensions.trimmed
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.bindActivityView
import flipboard.gui.board.MagazineMenuActions
import flipboard.gui.board.MagazineUsageHelper
import flipboard.io.FavoritesRepository
import flipboard.service.BoardTask
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateException
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.SectionTopicTask
import flipboard.service.User2
import rx.ObserverAdapter
import io.reactivex.Observable
import com.jakewharton.rxbinding3.widget.textChanges
import resources.R
import search.SearchView
import sourcepicker.SourcePickerPresenter
import app.ads2.CacheManager
import utils.setTitleFromResource

class CreateCustomMagazineActivity : FlipboardActivity() {
    /**
     * The integer keys travel in the "magazine_type" extra. onCreate maps 1 and 2 to their modes,
     * and any other value, including a missing extra read as 0, to BoardMode.
     */
    enum class MagazineType(val key: Int) {
        Board(0),
        Magazine(1),
        GroupMagazine(2)
    }

    /**
     * Both launch routes build the same extras. startFromActivity uses the platform's
     * startActivityForResult, while startFromBase goes through FlipboardActivity.startForResult,
     * which also takes a result listener.
     */
    companion object Launcher {
        fun startFromActivity(
            activity: Activity,
            type: MagazineType,
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String?,
            title: String?,
            sectionId: String?,
            prefillTitle: String?,
            prefillMagazineVisibility: MagazineVisibility?
        ) {
            // The nullable strings are put even when null, so onCreate reads them back as null;
            // the prefill values are only added when given.
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java).apply {
                putExtra("magazine_type", type.key)
                putExtra("add_to_home", addToHome)
                putExtra("extra_nav_from", navFrom)
                putExtra("rootTopicId", rootTopicId)
                putExtra("title", title)
                putExtra("extra_section_id", sectionId)
                prefillTitle?.let { putExtra("extra_prefill_title", it) }
                // The visibility is sent as its key, and onCreate only checks whether that key
                // equals the private key.
                prefillMagazineVisibility?.let {
                    putExtra(
                        "extra_prefill_magazine_visibility",
                        prefillMagazineVisibility.key
                    )
                }
            }

            activity.startActivityForResult(intent, requestCode)
            // Passing 0 and 0 turns off the window transition, since the sheet slides itself in on
            // open and out in finish.
            activity.overridePendingTransition(0, 0)
        }

        /** Same as [startFromActivity]. */
        fun start(
            activity: Activity,
            type: MagazineType,
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String?,
            title: String?,
            sectionId: String?,
            prefillTitle: String?,
            prefillMagazineVisibility: MagazineVisibility?
        ) = startFromActivity(
            activity, type, addToHome, navFrom, requestCode, rootTopicId, title, sectionId,
            prefillTitle, prefillMagazineVisibility
        )

        /** Same as [startFromBase]: [onActivityResultListener] gets the result. */
        fun startForResult(
            activity: FlipboardActivity,
            type: MagazineType,
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String? = null,
            title: String? = null,
            sectionId: String? = null,
            prefillTitle: String? = null,
            prefillMagazineVisibility: MagazineVisibility? = MagazineVisibility.publicMagazine,
            onActivityResultListener: FlipboardActivity.OnActivityResultListener? = null
        ) = startFromBase(
            activity, type, addToHome, navFrom, requestCode, rootTopicId, title, sectionId,
            prefillTitle, prefillMagazineVisibility, onActivityResultListener
        )

        /**
         * Unless null is passed, the visibility extra is always present, so onCreate uses it
         * instead of the group-magazine default when setting the privacy toggle.
         */
        fun startFromBase(
            activity: FlipboardActivity,
            type: MagazineType,
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String? = null,
            title: String? = null,
            sectionId: String? = null,
            prefillTitle: String? = null,
            prefillMagazineVisibility: MagazineVisibility? = MagazineVisibility.publicMagazine,
            onActivityResultListener: FlipboardActivity.OnActivityResultListener? = null
        ) {
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java).apply {
                putExtra("magazine_type", type.key)
                putExtra("add_to_home", addToHome)
                putExtra("extra_nav_from", navFrom)
                putExtra("rootTopicId", rootTopicId)
                putExtra("title", title)
                putExtra("extra_section_id", sectionId)
                prefillTitle?.let { putExtra("extra_prefill_title", it) }
                prefillMagazineVisibility?.let {
                    putExtra(
                        "extra_prefill_magazine_visibility",
                        prefillMagazineVisibility.key
                    )
                }
            }

            activity.startForResult(intent, requestCode, onActivityResultListener)
            activity.overridePendingTransition(0, 0)
        }
    }

    private val contentSheetView by bindActivityView<View>(R.id.content_sheet)
    private val spaceView by bindActivityView<View>(R.id.space)
    val titleView by bindActivityView<FLEditText>(R.id.edit_magazine_title)
    private val descriptionView by bindActivityView<FLEditText>(R.id.edit_magazine_description)
    private val createButton by bindActivityView<IconButton>(R.id.create_button)
    private val privacyTextView by bindActivityView<TextView>(R.id.privacy_content)
    private val privacyToggle by bindActivityView<SwitchCompat>(R.id.privacy_toggle)
    private val modeTextView by bindActivityView<TextView>(R.id.tv_mode_header)
    private val viewFlipper by bindActivityView<ViewFlipper>(R.id.view_flipper)

    private var addToHome = false
    private var navFrom: String? = null
    private var rootTopicId: String? = null
    private var title: String? = null
    private var sectionId: String? = null
    /**
     * Starts as BoardMode and is replaced in onCreate. Only changeMode writes it, so the flipper
     * page, the registered back listener and the header labels follow it.
     */
    var mode: Mode = Mode.BoardMode()
        private set
    /**
     * The search view currently on page 2, kept so restoreLastMode can remove it; null while no
     * search is shown.
     */
    private var presenterView: View? = null
    /**
     * Remote ids of the sections picked in the source picker. createBoard sends them, and the
     * picker's back listener clears them.
     */
    private var remoteIds: List<String> = listOf()

    /**
     * pageIndex is the ViewFlipper child the mode shows, lastMode is where to return, and the
     * listener is registered with the activity while the mode is active. The three form modes
     * share page 0 and have no back listener.
     */
    sealed class Mode(
        val pageIndex: Int,
        val lastMode: Mode?,
        val onBackPressedListener: FlipboardActivity.OnBackPressedListener?
    ) {
        class BoardMode : Mode(0, null, null)
        class MagazineMode : Mode(0, null, null)
        class GroupMagazineMode : Mode(0, null, null)
        // lastMode receives the mode that was current when the picker opened, but the picker's own
        // back listener builds a fresh BoardMode instead of using it.
        class SourcePickerMode(lastMode: Mode, onBackPressedListener: FlipboardActivity.OnBackPressedListener) :
            Mode(1, lastMode, onBackPressedListener)

        class PresenterMode(lastMode: Mode, onBackPressedListener: FlipboardActivity.OnBackPressedListener) :
            Mode(2, lastMode, onBackPressedListener)
    }

    /**
     * Ask about discarding but only if there are changes.
     */
    private fun confirmDiscard() {
        // isBlank() != false is true both for null text and for blank text. So the sheet closes
        // without asking only when the create button is disabled and there is no description.
        if (!createButton.isEnabled && (descriptionView.text?.isBlank() != false)) {
            finish()
        } else {
            showDiscardDialog()
        }
    }

    /**
     * Alerts the user that their current magazine configuration will be discarded.
     */
    private fun showDiscardDialog() {
        DialogBuilder(this)
            .setTitleFromResource(R.string.magazine_discard_title)
            .setMessageFromResource(R.string.magazine_discard_message)
            .setPositiveButton(R.string.magazine_discard_confirm) { _, _ ->
                finish()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .display()
    }

    /**
     * Show the source picker.
     */
    private fun showSourcePicker() {
        // The first callback gets the picked sections: the button tint shows whether any are
        // picked, and remoteIds is rebuilt from their remote ids. The second callback gets the
        // presenter itself and opens the search page.
        val presenter = SourcePickerPresenter(this, {
            setTitleTinted(it.isNotEmpty())
            remoteIds = it.map { section -> section.remoteId }
        }) {
            showPresenterView(it)
        }

        // The view is added before changeMode so that child 1 exists when changeMode sets
        // displayedChild to the picker's page index.
        viewFlipper.addView(presenter.view)
        viewFlipper.setInAnimation(this, R.anim.flip_in)
        viewFlipper.setOutAnimation(this, R.anim.flip_out)

        // Going back from the picker removes its page, drops the picked ids and restores the
        // form's button text and tint. It then returns to BoardMode, where changeMode unregisters
        // this listener because page 1 ≥ page 0.
        val onBackPressedListener = FlipboardActivity.OnBackPressedListener {
            viewFlipper.setInAnimation(this, R.anim.flip_in)
            viewFlipper.setOutAnimation(this, R.anim.flip_out)
            viewFlipper.removeView(presenter.view)
            remoteIds = listOf()
            createButton.setText(R.string.create_custom_magazine_create)
            setTitleTinted(true)
            changeMode(Mode.BoardMode())
            true
        }

        // mode still holds the form mode here, so it becomes the picker's lastMode.
        changeMode(Mode.SourcePickerMode(mode, onBackPressedListener))
        createButton.setText(R.string.done)
        setTitleTinted(false)
        createButton.hideKeyboard()
    }

    /**
     * Show search presenter piece.
     */
    private fun showPresenterView(presenter: SourcePickerPresenter) {
        // Choosing a search result adds it to the picker and closes the search page through
        // restoreLastMode.
        val sourcePicker = SearchView(this, null, true) { section ->
            presenter.addSection(section)
            restoreLastMode()
        }.view

        presenterView = sourcePicker
        viewFlipper.addView(sourcePicker)
        viewFlipper.setInAnimation(this, R.anim.flip_in)
        viewFlipper.setOutAnimation(this, R.anim.flip_out)
        setTitleTinted(true)
        // Back from search does the same as choosing nothing: restoreLastMode returns to the
        // picker.
        changeMode(Mode.PresenterMode(mode, onBackPressedListener = FlipboardActivity.OnBackPressedListener {
            restoreLastMode()
            return@OnBackPressedListener true
        }))
    }

    /**
     * Only the text colour changes; the click handler checks the title itself.
     */
    private fun setTitleTinted(tinted: Boolean) {
        createButton.setTextColor(getColorCompat(if (tinted) R.color.button_text_enabled else R.color.button_text_disabled))
    }

    /**
     * Removes the search page, if any, and switches to mode.lastMode. Coming from PresenterMode,
     * changeMode removes the search listener (page 2 ≥ 1) and adds the picker's listener, then the
     * tint is set by whether any ids are picked.
     */
    private fun restoreLastMode() {
        viewFlipper.setInAnimation(this, R.anim.flip_in)
        viewFlipper.setOutAnimation(this, R.anim.flip_out)
        presenterView?.let { viewFlipper.removeView(it) }
        presenterView = null
        mode.lastMode?.let { changeMode(it) }
        setTitleTinted(remoteIds.isNotEmpty())
    }

    private fun createBoard(
        title: String,
        description: String,
        remoteIds: List<String>
    ) {
        // The loading state is cleared in doFinally, which runs after success and after an error
        // alike.
        createButton.showLoading(getString(R.string.loading_text))
        val observable = FlipboardManager.instance.flapClient
            .api
            .createBoard(title, description.takeUnless { it.isBlank() }, remoteIds)
            .subscribeInBackground()
            .flatMap { magazine ->
                User2.eventBus.post(BoardTask(FlipboardManager.instance.user, magazine.results.first().remoteid))
                // The favorite call's result is mapped back to the board response, so downstream
                // always sees the response, and a failure to add the favorite fails the whole
                // creation.
                if (addToHome) {
                    val section = Section(magazine.results.first())
                    FavoritesRepository.addFavorite(
                        section,
                        "board_creation"
                    ).map { magazine }
                } else {
                    Observable.just(magazine)
                }
            }
            .observeOnMain()
            .doFinally {
                createButton.hideLoading()
            }
            .doOnError { throwable ->
                MagazineMenuActions.logMagazineEvent(
                    "bag_feed",
                    0,
                    navFrom
                )
                // An InvalidStateException from any step picks the max-boards message; every other
                // error gets the generic one.
                val message = if (throwable is InvalidStateException) {
                    R.string.max_boards_exceeded
                } else {
                    R.string.error_creating_magazine
                }
                AlertDialogBuilder().apply {

                    setPositiveButton(R.string.ok)
                    setMessage(message)
                    show(this@CreateCustomMagazineActivity, "error_creating_board")
                }
                throwable.printStackTrace()
            }

        // The success steps come after doOnError in the chain, so the result is set and the
        // activity finishes only once the response and any favorite call have succeeded.
        observable
            .doOnNext {
                val magazine = it.results[0]
                MagazineMenuActions.logMagazineEvent(
                    "bag_feed",
                    1,
                    navFrom,
                    magazine
                )
                val intent = Intent().apply {
                    putExtra("magazine_id", magazine.remoteid)
                    putExtra("add_to_home", addToHome)
                }
                // The caller reads "magazine_id" and "add_to_home" from this result.
                setResult(Activity.RESULT_OK, intent)

                finish()
            }
            .subscribe(ObserverAdapter())
    }

    private fun galleNex() {
        // The toggle is read when the button is tapped, and a checked toggle means private. For
        // example, a group magazine launched without a prefill starts checked and is created
        // private unless the user switches it off.
        val magazineType = if (privacyToggle.isChecked) {
            MagazineVisibility.privateMagazine
        } else {
            MagazineVisibility.publicMagazine
        }

        createButton.showLoading(getString(R.string.loading_text))
        // The title is sent as typed, while the description is trimmed and may be null.
        val observable = FlipboardManager.instance.flapClient
            .api
            .galleNex(
                titleView.text.toString(),
                descriptionView.text?.trimmed()?.toString(),
                magazineType.key
            )
            .subscribeInBackground()
            .map { magazineResponse ->
                magazineResponse.magazine ?: throw IllegalArgumentException("Server sent a null magazine")
            }
            .flatMap { magazine ->
                FlipboardManager.instance.user.addMagazine(magazine)
                if (addToHome) {
                    Section(
                        magazine.remoteid.orEmpty(),
                        "magazine",
                        magazine.title,
                        "flipboard",
                        null,
                        magazine.magazineVisibility == MagazineVisibility.privateMagazine
                    ).let { section ->
                        FavoritesRepository.addFavorite(
                            section,
                            "magazine_creation"
                        ).map {
                            magazine
                        }
                    }
                } else {
                    Observable.just(magazine)
                }
            }
            .observeOnMain()
            .doFinally {
                createButton.hideLoading()
            }
            .doOnError { throwable ->
                MagazineMenuActions.logMagazineCreated(
                    magazineType,
                    0,
                    navFrom,
                    null
                )
                AlertDialogBuilder().apply {
                    setPositiveButton(R.string.ok)
                    setMessage(R.string.error_creating_magazine)
                    show(this@CreateCustomMagazineActivity, "error_creating_magazine")
                }
                throwable.printStackTrace()
            }

        observable
            .doOnNext { magazine ->
                val currentMode = mode
                // For group magazines, the section is looked up on the user or built from the new
                // magazine. A SectionTopicTask linking it to rootTopicId and title is posted only
                // when rootTopicId is non-blank; null or blank ids post nothing.
                if (currentMode is Mode.GroupMagazineMode) {
                    val user: User2 = FlipboardManager.instance.user
                    val section =
                        user.findSection(magazine.remoteid) ?: Section(
                            magazine.remoteid.orEmpty(),
                            magazine.feedType,
                            magazine.title,
                            magazine.service,
                            magazine.imageURL,
                            magazine.isMagazineVisible().not()
                        )
                    rootTopicId?.let {
                        if (it.isNotBlank()) {
                            User2.eventBus.post(SectionTopicTask(user, section, it, title))
                        }
                    }
                }
                // length is null when the magazine has no description.
                val length = magazine.description?.length
                MagazineMenuActions.logMagazineCreated(
                    magazineType, 1, navFrom,
                    length, CacheManager.cacheKeyFor(magazine.remoteid), magazine.title
                )
                val intent = Intent().apply {
                    putExtra("magazine_id", magazine.remoteid)
                    putExtra("add_to_home", addToHome)
                    // mode is read again here instead of currentMode; both hold the same value,
                    // since nothing in between changes it.
                    if (mode is Mode.GroupMagazineMode) {
                        putExtra("magazine_was_group", true)
                    }
                }
                setResult(Activity.RESULT_OK, intent)

                finish()
            }
            .subscribe(ObserverAdapter())
    }

    /**
     * Back listeners are swapped by page order: the old mode's listener is removed only when the
     * new page index is not higher, so moving forward keeps it. For example, picker (1) to search
     * (2) keeps the picker's listener, while search (2) to picker (1) removes the search listener.
     * After that, the new mode's listener is added.
     */
    fun changeMode(value: Mode) {
        if (mode.pageIndex >= value.pageIndex) {
            mode.onBackPressedListener?.let(::removeOnBackPressedListener)
        }
        if (value is Mode.BoardMode) {
            privacyTextView.setText(R.string.magazine_privany_explanation_boards)
        } else {
            privacyTextView.setText(R.string.magazine_privany_explanation_magazines)
        }
        mode = value
        viewFlipper.displayedChild = value.pageIndex
        value.onBackPressedListener?.let(::addOnBackPressedListener)
        // Boards hide the privacy toggle with INVISIBLE, which keeps its layout space.
        privacyToggle.visibility =
            if (value is Mode.BoardMode) View.INVISIBLE else View.VISIBLE
        // Picker and search modes fall to the else branch and show the magazine header, even when
        // a board is being made.
        modeTextView.setText(if (value is Mode.BoardMode) R.string.create_board else if (value is Mode.GroupMagazineMode) R.string.create_group_magazine else R.string.create_magazine)
    }

    /**
     * Slides the sheet (page 0) or the whole flipper (pages 1 and 2) down by its height plus the
     * button height over 300 ms, for example 800 + 120 = 920 px. The real finish runs only when
     * that animation ends, and meanwhile the button slides down by its own height.
     */
    override fun finish() {
        val viewToAnimate =
            if (viewFlipper.displayedChild == 0) contentSheetView else viewFlipper
        viewToAnimate.animate().translationY(viewToAnimate.height.toFloat() + createButton.height)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super@CreateCustomMagazineActivity.finish()
                    overridePendingTransition(0, 0)
                }
            })
        createButton.animate().translationY(createButton.height.toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300)
    }

    /**
     * Back goes through confirmDiscard, as does a tap on spaceView.
     */
    override fun onBackPressed() {
        confirmDiscard()
    }

    override fun screenName(): String {
        return "create_custom_magazine"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_create_magazine)

        intent.apply {
            addToHome = getBooleanExtra("add_to_home", false)
            navFrom = getStringExtra("extra_nav_from")
            rootTopicId = getStringExtra("rootTopicId")
            title = getStringExtra("title")
            sectionId = getStringExtra("extra_section_id")
            // true when the extra equals the private key, false for any other key, and null when
            // it is absent.
            val prefillTitle = getStringExtra("extra_prefill_title")
            val prefillMagazineVisibility = getStringExtra("extra_prefill_magazine_visibility")
                ?.let { it == MagazineVisibility.privateMagazine.key }

            val magazineTypeInt = getIntExtra("magazine_type", 0)

            // changeMode must run first because the toggle, the button text and the click handler
            // below all read mode.
            changeMode(
                when {
                    magazineTypeInt == MagazineType.Magazine.key -> Mode.MagazineMode()
                    magazineTypeInt == MagazineType.GroupMagazine.key -> Mode.GroupMagazineMode()
                    else -> Mode.BoardMode()
                }
            )

            // An explicit visibility wins; without one, only group magazines start private.
            privacyToggle.isChecked = prefillMagazineVisibility ?: (mode is Mode.GroupMagazineMode)
            spaceView.setOnClickListener {
                confirmDiscard()
            }

            // textChanges emits the current text on subscribe, so the tint starts out right.
            // Because of distinctUntilChanged, the tint and the clearing of the field error only
            // happen when the title flips between blank and non-blank.
            titleView.textChanges()
                .map {
                    it.isNotBlank()
                }
                .distinctUntilChanged()
                .doOnNext { isValid ->
                    setTitleTinted(isValid)
                    titleView.error = null
                }
                .subscribe()

            // The prefill is set after the subscription, so it passes through it and tints the
            // button.
            if (prefillTitle != null) {
                titleView.setText(prefillTitle)
            }
            titleView.requestFocus()
            createButton.setText(if (mode is Mode.GroupMagazineMode) R.string.create_group_magazine_action else R.string.create_custom_magazine_create)
            createButton.setOnClickListener {
                // An empty title keeps the current mode and shows an error on the field instead.
                if (titleView.text.toString().isEmpty()) {
                    titleView.requestFocus()
                    titleView.error = this@CreateCustomMagazineActivity.getString(R.string.enter_magazine_title)
                } else {
                    // Boards take two taps: the first opens the picker, and the second, in
                    // SourcePickerMode, creates the board with the picked ids. In PresenterMode
                    // the button only closes the search page.
                    when (mode) {
                        is Mode.BoardMode -> showSourcePicker()
                        is Mode.SourcePickerMode -> createBoard(
                            titleView.text.toString(),
                            descriptionView.text.toString(),
                            remoteIds
                        )
                        is Mode.PresenterMode -> restoreLastMode()
                        is Mode.GroupMagazineMode,
                        is Mode.MagazineMode -> galleNex()
                    }
                }
            }

            // Posted so the heights are measured after layout. Both views start below by those
            // heights and slide to 0 in 300 ms, the reverse of finish.
            contentSheetView.post {
                contentSheetView.translationY = contentSheetView.height.toFloat() + createButton.height.toFloat()
                contentSheetView.animate().translationY(0f)
                    .setInterpolator(DecelerateInterpolator())
                    .setDuration(300)

                createButton.translationY = createButton.height.toFloat()
                createButton.animate().translationY(0f)
                    .setInterpolator(DecelerateInterpolator())
                    .setDuration(300)
            }
            // Records the tap with the launch values; sectionId has no other use in this class.
            MagazineUsageHelper.recordCreateTap(sectionId, rootTopicId, navFrom)
        }
    }
}
