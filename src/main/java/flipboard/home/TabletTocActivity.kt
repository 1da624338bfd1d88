/*
 * Hosts the tablet table of contents: a TocPresenter supplies the root view, and the activity
 * passes it launch actions, saved state and resume events. An Action named in an intent extra
 * picks what opens first. In onCreate that action runs at once, while an OPEN_EXPLORE arriving
 * through onNewIntent is stored and run later in onResumeFragments. TocViewModel survives
 * configuration changes and holds the sort, category, search and filter choices that are passed to
 * the presenter.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.FlipboardActivity
import flipboard.activities.StateViewModel
import flipboard.service.AppPromptManager
import flipboard.service.FlipboardManager
import app.login.PrivacyPolicyState
import app.tile.TocView
import toc.TocPresenter
import util.getStringExtraSafe

/**
 * Table of contents screen in tablet mode.
 */
class TabletTocActivity : FlipboardActivity() {

    companion object {

        /** Same as [createIntent]: an intent that opens this screen in a fresh task with [action]. */
        @JvmStatic
        fun newIntent(context: Context, action: Action?): Intent = createIntent(context, action)

        /**
         * The flags clear any existing task, so this screen starts as the root of a new one. The
         * action is stored as its enum name, and a null action adds no extra.
         */
        fun createIntent(context: Context, action: Action? = null): Intent {
            return Intent(context, TabletTocActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .apply {
                    if (action != null) {
                        putExtra(EXTRA_ACTION_NAME, action.name)
                    }
                }
        }

        private const val EXTRA_ACTION_NAME = "extra_action_name"
        private const val EXTRA_CONTENT_GUIDE_TARGET_GROUP_ID = "extra_content_guide_target_group_id"
        private const val EXTRA_PRESENTER_STATE = "presenter_state"
    }

    enum class Action {
        OPEN_PROFILE,
        OPEN_TILES_PAGE,
        OPEN_EXPLORE,
        OPEN_NOTIFICATIONS
    }

    private val viewModel by lazy {
        ViewModelProvider(this).get(TocViewModel::class.java) // keep this object during orientation change
    }

    val presenter by lazy { TocPresenter(this, viewModel = viewModel) }
    override fun provideViewModel(): TocViewModel = viewModel

    /**
     * These are set by onNewIntent and consumed once by onResumeFragments, which then resets both.
     */
    private var hasPendingExplore: Boolean = false
    private var pendingGroupId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setActionBarEnabled(true)

        super.onCreate(savedInstanceState)

        isRootActivity = true
        allowSwipeBack = false

        setContentView(presenter.rootView)
        setRootView(presenter.rootView)

        // A missing extra gives null, and a name that matches no Action constant is caught and
        // also gives null, which the when below ignores.
        fun Intent.parseAction(): Action? = getStringExtraSafe(EXTRA_ACTION_NAME)?.let {
            try {
                Action.valueOf(it)
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        with(intent) {
            when (parseAction()) {
                Action.OPEN_PROFILE -> {
                    presenter.openProfile()
                }
                Action.OPEN_TILES_PAGE -> {
                    presenter.openTilesPage()
                }
                Action.OPEN_EXPLORE -> {
                    presenter.openExplore(getStringExtra(EXTRA_CONTENT_GUIDE_TARGET_GROUP_ID))
                }
                Action.OPEN_NOTIFICATIONS -> {
                    presenter.openNotifications()
                }
                else -> {
                    // ignore
                }
            }
        }

        val user = FlipboardManager.instance.user
        // If the user's table-of-contents refresh is due at the current time, clearTocRefresh is
        // called with null.
        if (user.isTocRefreshDue(System.currentTimeMillis())) {
            user.clearTocRefresh(null)
        }
    }

    /**
     * For a new intent only OPEN_EXPLORE is acted on, and other actions are dropped. The group id
     * is stored rather than opened here, and it is applied in onResumeFragments.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        fun Intent.parseAction(): Action? = getStringExtraSafe(EXTRA_ACTION_NAME)?.let {
            try {
                Action.valueOf(it)
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        with(intent) {
            when (parseAction()) {
                Action.OPEN_EXPLORE -> {
                    hasPendingExplore = true
                    pendingGroupId = getStringExtraSafe(EXTRA_CONTENT_GUIDE_TARGET_GROUP_ID)
                }
                else -> Unit
            }
        }
    }

    override fun getNavFrom() = "tablet_toc"

    override fun onResume() {
        super.onResume()
        AppPromptManager.maybeShowRateDialog(this)
        PrivacyPolicyState.showPrompt(this)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()

        if (hasPendingExplore) {
            presenter.openExplore(pendingGroupId)
            hasPendingExplore = false
            pendingGroupId = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The presenter state is put into the bundle before super runs, and onRestoreInstanceState
        // hands it back to restoreState when it is present.
        outState.putParcelable(EXTRA_PRESENTER_STATE, presenter.saveState())
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState.getParcelable<Parcelable>(EXTRA_PRESENTER_STATE)?.let {
            presenter.restoreState(it)
        }
    }

    /**
     * ViewModelProvider keeps this model across orientation changes. It starts with user-defined
     * order, all categories, empty search text and no filter, and it allows reordering only while
     * filtered is true.
     */
    class TocViewModel : StateViewModel(), TocView.TocModel {

        override var sortOrder: TocView.SortOrder = TocView.SortOrder.USER_DEFINED

        override var category: TocView.TocCategory = TocView.TocCategory.ALL

        override var searchText: CharSequence = ""

        override var filtered: Boolean = false

        override fun canReorder(): Boolean = filtered
    }
}
