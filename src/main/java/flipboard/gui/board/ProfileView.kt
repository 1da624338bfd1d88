/*
 * Inflates the profile layout and, at construction, wires in the history link and a
 * TocSectionGrid. The page is filled on each entry: onEnter forwards to onProfileEntered with
 * "profile" as the default origin. That method rebinds the header, reloads the grid from the
 * shared user and logs an enter event. refreshGrid can also be called on its own to reload the
 * magazines. onDetach empties the grid until the next entry refills it.
 */
package flipboard.gui.board

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.magazine.grid.TocSectionGrid
import flipboard.gui.CarouselPage
import flipboard.gui.section.SectionNavigator
import flipboard.history.ViewHistoryActivity
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import resources.R

/**
 * The signed-in user's profile page: their profile header (avatar, name, bio) and the way to their
 * view history above a grid of their magazines. Tapping a magazine opens it and then calls
 * [onClose], so a dialog showing this page can go away.
 */
class ProfileView @JvmOverloads constructor(
    context: Context,
    private val onClose: (() -> Unit)? = null
) : FrameLayout(context), CarouselPage {

    private val header: ProfileHeaderView
    private val grid: TocSectionGrid

    override val view: View
        get() = this

    init {
        LayoutInflater.from(context).inflate(R.layout.profile_view, this, true)
        header = findViewById(R.id.profile_view_header)
        // History taps and magazine taps both report "profile" as where they came from.
        findViewById<View>(R.id.profile_view_history).setOnClickListener {
            ViewHistoryActivity.start(context, NAV_FROM_PROFILE)
        }
        // Each tapped section is opened by its remote id only. onClose runs after the launch and
        // is skipped when none was given.
        grid = TocSectionGrid(context) { tocSection ->
            SectionNavigator.fromSectionIdOnly(tocSection.remoteid).launchSection(getContext(), NAV_FROM_PROFILE)
            onClose?.invoke()
        }
        findViewById<ViewGroup>(R.id.profile_view_grid_container).addView(
            grid.getRecyclerView(),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
    }

    override fun onEnter(target: String?, from: String?) {
        onProfileEntered(target, from ?: NAV_FROM_PROFILE)
    }

    /**
     * The page is shown: binds the account to the header, reloads the magazines and reports the
     * visit, reached from [navFrom]. [target] names a part of the page to show, when one was asked
     * for.
     */
    fun onProfileEntered(target: String?, navFrom: String) {
        header.bindAccount(context)
        refreshGrid()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, "profile")
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            if (target != null) set(UsageEvent.CommonEventData.target_id, target)
        }.submit()
    }

    /**
     * Reloads the grid from the user's magazines: the ones they own (as the server lists them),
     * then the ones they follow, in table-of-contents order.
     */
    fun refreshGrid() {
        val user = FlipboardManager.instance.user
        // Magazines with no remote id are dropped, because each grid entry is built from that id.
        // For example, three magazines with one id missing give two entries.
        val owned = user.magazines.filter { it.remoteid != null }.map { magazine ->
            flipboard.model.TocSection(magazine.remoteid!!, magazine.feedType).apply {
                title = magazine.title
                description = magazine.description
                service = magazine.service
                image = magazine.image
                imageUrl = magazine.imageURL
            }
        }
        // Followed magazine sections that are already among the owned ones are left out by
        // comparing remote ids. A magazine the user both owns and follows therefore shows once, in
        // the owned part.
        val followed = user.sections.filter { it.isMagazine() }.map { it.tocSection }
            .filter { section -> owned.none { flipboard.service.Section.isSameRemoteId(it.remoteid, section.remoteid) } }
        grid.setSections(owned + followed)
    }

    /** The page is taken down: the grid is emptied so it holds no sections. */
    fun onDetach() {
        // Sets an empty list in place of the last one; refreshGrid fills the grid again.
        grid.setSections(emptyList())
    }

    private companion object {
        const val NAV_FROM_PROFILE = "profile"
    }
}
