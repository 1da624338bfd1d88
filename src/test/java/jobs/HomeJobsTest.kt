package jobs

import android.content.DialogInterface
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import android.widget.ViewFlipper
import app.config2.AppProviders
import app.dragdrop.DragDropAdapter
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.FavoritesReorderItemView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.FavoritesRepository
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The home carousel as the signed-out reader uses it: favourites, editing home, and smart
 * magazines (boards), under the anonymous account the server gives the reader.
 */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    @get:Rule val serverRule = AppRun.ServerPerTest()
    private val server get() = serverRule.server
    private val app get() = RuntimeEnvironment.getApplication()
    private val science = "flipboard/topic%2Fscience"
    private val travel = "flipboard/topic%2Ftravel"

    @Before
    fun setUp() {
        // The favourites store outlives the test's application: forget the favourites of the tests before.
        FavoritesRepository.clearFavorites()
    }

    /** Home as the signed-out reader opens it, once its stories came with the reader's anonymous account. */
    private fun openHome(action: HomeCarouselActivity.CarouselAction? = null): HomeCarouselActivity {
        val home = AppRun.launch(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(app, "startup", action))
        assertTrue("the reader is given an account", AppRun.waitFor { FlipboardManager.instance.user.hasUserId() })
        return home
    }

    /** The favourites the server keeps for the reader's account. */
    private fun favourites(): List<String> =
        synchronized(server.store) { server.store.accounts[FlipboardManager.instance.user.uid.toLong()]!!.favorites.toList() }

    private fun page(home: HomeCarouselActivity): View = home.findViewById<ViewFlipper>(res.R.id.bottom_nav_ui_view_flipper).currentView

    /** Taps the Following page's tile menu (the reader follows one section) and its "Add to Home". */
    private fun addFromTile(home: HomeCarouselActivity) {
        (AppRun.find(home.window.decorView) { it.contentDescription == "Following" }!!.parent as View).performClick()
        assertTrue(AppRun.waitFor { AppRun.find(page(home)) { it.id == resources.R.id.toc_grid_tile_options } != null })
        AppRun.find(page(home)) { it.id == resources.R.id.toc_grid_tile_options }!!.performClick()
        val popup = shadowOf(app).latestPopupWindow!!
        val list = AppRun.find(popup.contentView) { it is android.widget.ListView } as android.widget.ListView
        val add = (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.view.MenuItem).title == home.getString(resources.R.string.add_to_home_menu_item) }
        list.performItemClick(null, add, 0)
    }

    /** Opens Edit home and returns its list once it shows [titles]. */
    private fun editHome(home: HomeCarouselActivity, vararg titles: String): RecyclerView {
        home.findViewById<View>(resources.R.id.home_carousel_header_edit_home).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(resources.R.id.favorites_reorder_recycler_view)
        assertTrue(AppRun.texts(list).toString(), AppRun.waitFor { AppRun.texts(list).containsAll(titles.toList()) })
        return list
    }

    private fun row(list: RecyclerView, title: String): RecyclerView.ViewHolder =
        (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it) }
            .first { (it.itemView as? FavoritesReorderItemView)?.titleTextView?.text == title }

    private fun confirm(home: HomeCarouselActivity, tag: String) = AppRun.pressDialogButton(home, tag, DialogInterface.BUTTON_POSITIVE)

    /**
     * The reader adds the topic it follows to home from its tile; the server keeps it for the
     * reader's anonymous account, home shows it, and both are back at the app's next start.
     */
    @Test
    fun favouriteAddedFromTileIsKeptForNextStart() {
        FlipboardManager.instance.user.addSection(Section(TocSection(science, "topic")))
        val home = openHome()
        val user = FlipboardManager.instance.user
        assertTrue("still signed out", user.isAnonymous && !user.isLoggedIn)
        addFromTile(home)
        assertTrue(AppRun.waitFor { favourites() == listOf(science) })
        (AppRun.find(home.window.decorView) { it.contentDescription == "Home" }!!.parent as View).performClick()
        assertTrue(AppRun.texts(page(home)).toString(), AppRun.waitFor { "Science" in AppRun.texts(page(home)) })

        val old = FlipboardManager.instance
        val next = AppProviders.createFlipboardManager(app, emptyList(), old.branchRepository, old.userRepository)
        assertEquals(user.uid, next.user.uid)
        assertTrue(next.user.isAnonymous)
        val again = AppRun.launch(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(app, "startup"))
        assertTrue(AppRun.texts(page(again)).toString(), AppRun.waitFor { "Science" in AppRun.texts(page(again)) })
    }

    /** Edit home lists the favourites; dragging one below the other reorders them, and removing one takes it off home. */
    @Test
    fun editHomeReordersAndRemovesFavourites() {
        val home = openHome()
        synchronized(server.store) { server.store.accounts[FlipboardManager.instance.user.uid.toLong()]!!.favorites += listOf(science, travel) }
        val list = editHome(home, "Science", "Travel")
        val drag = list.adapter as DragDropAdapter.DragDropListener
        val (from, to) = row(list, "Science") to row(list, "Travel")
        drag.onDragHover(from, to)
        drag.onMove(from.bindingAdapterPosition, from, to.bindingAdapterPosition, to)
        assertTrue(favourites().toString(), AppRun.waitFor { favourites() == listOf(travel, science) })

        AppRun.waitFor(2) { false }
        (row(list, "Science").itemView as FavoritesReorderItemView).removeButton.performClick()
        confirm(home, "remove_from_home")
        assertTrue(favourites().toString(), AppRun.waitFor { favourites() == listOf(travel) })
        assertTrue(AppRun.texts(list).toString(), AppRun.waitFor { "Science" !in AppRun.texts(list) })
    }

    /**
     * A topic on the carousel's create page becomes a board on home; its customize sheet adds
     * a sub-topic to it, and Edit home deletes it.
     */
    @Test
    fun boardIsCreatedCustomisedAndDeleted() {
        val home = openHome(HomeCarouselActivity.CarouselAction.CreateBoardAction())
        val topic = { AppRun.find(page(home)) { it is BoardsRecyclerView }?.let { list -> AppRun.find(list) { it is android.widget.TextView && it.text.toString().equals("Science", true) } } }
        assertTrue(AppRun.texts(page(home)).toString(), AppRun.waitFor { topic() != null })
        topic()!!.performClick()
        val boards = { synchronized(server.store) { server.store.boards.values.filter { it.ownerId.toString() == FlipboardManager.instance.user.uid } } }
        assertTrue("the board is made", AppRun.waitFor { boards().size == 1 })
        val board = boards().single()
        assertTrue(favourites().toString(), AppRun.waitFor { favourites() == listOf(board.boardId) })

        assertTrue("the customize sheet opens", AppRun.waitFor { home.bottomSheetLayout.isSheetShowing })
        // The sheet offers the topic's sub-topics; the reader picks Geology.
        assertTrue(AppRun.texts(home.bottomSheetLayout).toString(), AppRun.waitFor { AppRun.texts(home.bottomSheetLayout).any { it.equals("Geology", true) } })
        val geology = AppRun.find(home.bottomSheetLayout) { it is android.widget.TextView && it.text.toString().equals("Geology", true) }!!
        generateSequence(geology) { it.parent as? View }.first { it.isClickable }.performClick()
        // A topic picked from a search joins the list, which comes back when the search is cleared.
        val search = AppRun.find(home.bottomSheetLayout) { it is android.widget.EditText } as android.widget.EditText
        search.setText("sailing")
        val sailing = { AppRun.find(home.bottomSheetLayout) { it is android.widget.TextView && it !is android.widget.EditText && it.text.toString().equals("Sailing", true) } }
        assertTrue(AppRun.texts(home.bottomSheetLayout).toString(), AppRun.waitFor { sailing() != null })
        generateSequence(sailing()!!) { it.parent as? View }.first { it.isClickable }.performClick()
        search.setText("")
        assertTrue(AppRun.texts(home.bottomSheetLayout).toString(), AppRun.waitFor { AppRun.texts(home.bottomSheetLayout).let { texts -> texts.any { it.equals("Geology", true) } && texts.any { it.equals("Sailing", true) } } })
        home.bottomSheetLayout.dismissSheet()
        assertTrue(board.sections.toString(), AppRun.waitFor { synchronized(server.store) { "flipboard/topic%2Fgeology" in board.sections } })

        val list = editHome(home, "Science")
        (row(list, "Science").itemView as FavoritesReorderItemView).removeButton.performClick()
        val popup = shadowOf(app).latestPopupWindow!!
        val menu = AppRun.find(popup.contentView) { it is android.widget.ListView } as android.widget.ListView
        val delete = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as android.view.MenuItem).title == home.getString(resources.R.string.action_sheet_delete_section) }
        menu.performItemClick(null, delete, 0)
        confirm(home, "delete_board")
        assertTrue("the board is deleted", AppRun.waitFor { boards().isEmpty() })
        assertTrue(favourites().toString(), favourites().isEmpty())
    }

    /** Home full: with the most favourites the server allows, adding one more brings the favourites-full alert. */
    @Test
    fun fullHomeShowsFavouritesFullAlert() {
        FlipboardManager.instance.user.addSection(Section(TocSection(science, "topic")))
        val home = openHome()
        synchronized(server.store) { server.store.accounts[FlipboardManager.instance.user.uid.toLong()]!!.favorites += (1..20).map { "flipboard/topic%2Ffull$it" } }
        addFromTile(home)
        val alert = { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { AppRun.texts(it) } ?: emptyList() }
        assertTrue(alert().toString(), AppRun.waitFor { home.getString(resources.R.string.favorites_full_alert_title) in alert() })
        assertEquals(20, favourites().size)
    }
}
