/*
 * Builds a bottom-sheet switcher for a section: a header with title, description and an options
 * menu, above a vertical list of related sections, contributors or board sources that open on tap.
 * The constructor picks one branch by section kind (board, subsections view, magazine, topic, own
 * profile, or anything else) and starts that branch's loads, which fill the header and the shared
 * adapter on the main thread when they finish. Boards can also push a topic picker and a search
 * view onto a ViewFlipper; a chosen source triggers a board update whose response rebuilds the
 * list. Call show() to attach the flipper to the dialog and display it.
 */
package flipboard.gui.section

import app.magazine.grid.SectionActions
import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import core.R
import util.BrowserLauncher
import util.StringFormatter
import extensions.observeOnComputation
import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.gui.FlipboardBottomSheetDialog
import flipboard.gui.OverflowMenu
import flipboard.gui.board.SectionMenus
import flipboard.gui.board.MagazineMenuActions.logSectionEdit
import flipboard.gui.board.openAddContributors
import flipboard.io.FavoritesRepository
import flipboard.model.BoardsResponse
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.isBoard
import flipboard.service.isMagazine
import flipboard.toolbox.usage.UsageEvent
import rx.ObserverAdapter
import search.SectionSearchView
import topics.TopicPicker
import usage.UsageTracker
import util.ActivityLauncher
import util.trimTitle

/**
 * All loading starts in init, so results can reach the adapter before or after show() is called; a
 * loaded list is simply shown when the dialog opens.
 */
class FastSectionSwitcher(
    private val activity: FlipboardActivity,
    section: Section,
    parentSection: Section? = null,
    subsections: List<ValidSectionLink>? = null,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    private val navFrom: String = "fast_section_switcher"
) {
    /**
     * The flipper is the dialog's content; child 0 is the content guide, and any later children
     * are screens pushed while editing board sources.
     */
    private val flipper = ViewFlipper(activity)
    /**
     * Because a root is passed, the layout is attached to the flipper and inflate returns the
     * flipper itself, so the guide layout becomes child 0 and the two lookups below search inside
     * it.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.section_content_guide, flipper)
    private val header: SectionContentGuideHeaderView = contentView.findViewById(R.id.section_content_guide_header)
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.section_content_guide_content)
    private val dialog = FlipboardBottomSheetDialog(activity)
    private val adapter = ListAdapterItems()
    /**
     * When a parent section is given, the whole switcher describes the parent rather than the
     * section the user is in; only the topic branch uses the subsection list.
     */
    private val mainSection: Section = parentSection ?: section

    /**
     * Appends one header row and its section rows for each sidebar group, mutating the passed list
     * in place so callers can add it to rows they already built.
     */
    private fun addSidebarGroups(items: MutableList<ListItem>, sidebarGroups: List<SidebarGroup>) {
        for (group in sidebarGroups) {
            val groupItems = group.items
            // Entries without a remote id are dropped, and a group left empty adds no header at
            // all.
            val listItems = groupItems.filter { it?.remoteid != null }
            if (listItems.isNotEmpty()) {
                // Only on someone else's magazine is a group with usage type "magazines" given a
                // header formatted from the magazines_group string; every other group keeps its
                // raw title.
                val headerTitle = if (mainSection.isMagazine && !mainSection.isOwnedBy(FlipboardManager.instance.user) && group.usageType == "magazines") {
                    StringFormatter.format(activity.getString(R.string.magazines_group), group.title)
                } else {
                    group.title
                }
                items.add(ActionItem(headerTitle))
                items.addAll(listItems.map { item ->
                    SectionActionItem(
                        title = item.title,
                        description = item.description,
                        image = item.image,
                        placeholderResId = R.drawable.ic_section,
                        clipRound = false,
                        openItem = {
                            val sectionId = item.remoteid
                            if (sectionId != null) {
                                // The id was non-null at filter time but is read again here, so
                                // the null check still guards the launch.
                                SectionNavigator.fromSectionId(sectionId, item.feedType, item.title, item.service, item.image?.smallURL)
                                    .launchSection(activity, "fast_section_switcher")
                            }
                        }
                    )
                })
            }
        }
    }

    init {
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // Topic titles go through trimTitle; other sections show displayTitle unchanged, which may
        // be null.
        val sectionTitle = if (mainSection.isTopicView) {
            mainSection.displayTitle?.trimTitle()
        } else {
            mainSection.displayTitle
        }
        header.setTitle(sectionTitle)

        // An owned magazine is one the user's magazine list holds for this target whose author id
        // equals the user's uid; no match, or a non-magazine, gives false.
        val isOwnedMagazine = if (mainSection.isMagazine) {
            val magazine = FlipboardManager.instance.user.getMagazineByTarget(mainSection.magazineDetails.magazineTarget)
            magazine != null && FlipboardManager.instance.user.uid == magazine.author?.userid
        } else {
            false
        }

        header.setOnCloseClick(mainSection) {
            dialog.dismiss()
        }
        // The options button is hidden for dynamic feeds; otherwise it shows for the user's own
        // profile, an owned magazine, or any section not already in favorites.
        header.setOptionsButtonVisibility(!mainSection.magazineDetails.dynamicFeed && (mainSection.isOwnProfile || isOwnedMagazine || !FavoritesRepository.containsSection(mainSection)))
        header.setOnOptionsClick { optionsButton ->
            val overflowMenu = OverflowMenu(activity, optionsButton)
            // Since && binds tighter than ||, a subsections view always gets the section menu,
            // while a topic view gets it only for a logged-in user who follows the author.
            if (!FlipboardManager.instance.user.isLoggedOutUser && mainSection.isTopicView && mainSection.isFollowingAuthor || mainSection.isSubsectionsView) {
                SectionMenus.showSectionMenu(overflowMenu, activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") {
                    dialog.dismiss()
                }
            } else if (mainSection.isMagazine) {
                SectionMenus.showOwnerSectionMenu(overflowMenu, activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") {
                    dialog.dismiss()
                }
            }
            // These shared actions are added after whichever branch ran, so they always follow the
            // branch's entries, and the menu is shown only after all entries are in.
            SectionActions.showMenu(overflowMenu, activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", true, false) {
                dialog.dismiss()
            }
            overflowMenu.show()
        }

        // The "flipboard" account supplies the avatar and name for headers that present the
        // current user as owner.
        val user = FlipboardManager.instance.user
        val userAccount = user.getAccount("flipboard")
        if (mainSection.isBoard) {
            // A board is shown with the current user's account as owner; its description and rows
            // arrive with the boards response.
            header.setContentGuideMode(SectionContentGuideHeaderView.Mode.SMALL_INLINE, userAccount?.profileImageUrl, StringFormatter.format(activity.getString(R.string.section_description_owner), userAccount?.name))
            FlipboardManager.instance.sections.getBoards(mainSection).subscribeOnIo().observeOnMain()
                    .doOnNext { boardsResponse ->
                        header.setDescription(boardsResponse.results.firstOrNull()?.description)
                        // The first result's description fills the header, then mapBoardResponse
                        // rebuilds the list from the same response.
                        mapBoardResponse(boardsResponse)
                    }
                    .subscribe(ObserverAdapter())
        } else if (mainSection.isSubsectionsView) {
            header.setMode(SectionContentGuideHeaderView.Mode.HIDDEN)
            FlipboardManager.instance.sections.getBoards(mainSection).subscribeOnIo().observeOnMain()
                    .doOnNext { response ->
                        val displayItems = response.results.first().subsections.take(3)
                        // With two topics the two_topics string names both, with three the
                        // three_topics string names all three; zero or one topic falls back to
                        // more_topics with the section title, and BrowserLauncher.strip turns the
                        // formatted text into the plain string used.
                        header.setDescription(BrowserLauncher.strip(when (displayItems.size) {
                            2 -> StringFormatter.format(activity.resources.getString(R.string.two_topics), displayItems[0].title, displayItems[1].title)
                            3 -> StringFormatter.format(activity.resources.getString(R.string.three_topics), displayItems[0].title, displayItems[1].title, displayItems[2].title)
                            else -> StringFormatter.format(activity.resources.getString(R.string.more_topics), mainSection.displayTitle)
                        }).toString())
                    }
                    .subscribe(ObserverAdapter())
            // The content guide is mapped into rows on the computation scheduler, and the adapter
            // is touched only after switching back to main.
            FlipboardManager.instance.sections.client.getContentGuide(mainSection.remoteId).subscribeOnIo().observeOnComputation()
                    .map { response ->
                        val items = ArrayList<ListItem>()
                        for (contentGuideGroup in response.groups) {
                            // Each guide group becomes a header row followed by its sections;
                            // profile feeds get a round-clipped image and the profile placeholder.
                            items.add(ActionItem(contentGuideGroup.title))
                            items.addAll(contentGuideGroup.sections.map { contentGuideItem ->
                                val profileImage = contentGuideItem.feedType == "profile"
                                SectionActionItem(
                                    title = contentGuideItem.title,
                                    description = contentGuideItem.description,
                                    service = contentGuideItem.service,
                                    image = contentGuideItem.image,
                                    placeholderResId = if (profileImage) R.drawable.ic_profile else R.drawable.ic_section,
                                    clipRound = profileImage,
                                    openItem = {
                                        contentGuideItem.remoteid?.let { id ->
                                            SectionNavigator.fromSectionId(id, contentGuideItem.feedType, contentGuideItem.title, contentGuideItem.service, contentGuideItem.image?.smallURL)
                                                .launchSection(activity, "fast_section_switcher")
                                        }
                                    }
                                )
                            })
                        }
                        items
                    }
                    .observeOnMain()
                    .doOnNext { itemList ->
                        adapter.setItems(itemList)
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(ObserverAdapter())

        } else if (mainSection.isMagazine) {
            if (mainSection.isOwnedBy(user)) {
                header.setContentGuideMode(SectionContentGuideHeaderView.Mode.SMALL_INLINE, userAccount?.profileImageUrl, StringFormatter.format(activity.getString(R.string.section_description_owner), userAccount?.name))
            } else {
                // A magazine the user does not own shows its owner's profile image and ownerName
                // instead of the user's account.
                header.setMode(SectionContentGuideHeaderView.Mode.SMALL_INLINE, mainSection.magazineDetails.profileSectionLink?.image, StringFormatter.format(activity.getString(R.string.section_description_owner), mainSection.ownerName))
            }

            val bio = mainSection.metadata.description
            // Without a social activity id there are no follower metrics to fetch, so the bio is
            // shown directly.
            val bioId = mainSection.itemFromServer?.socialActivityId
            if (bioId != null) {
                FlipboardManager.instance.getCommentary(listOf(bioId)) { result ->
                    val followerMetric = result.profileMetrics?.firstOrNull { it.type == "follower" }
                    // Example: follower text F and bio B give F + separator + B; a blank or null
                    // bio gives F alone; no follower metric leaves the bio as is, possibly null.
                    val followers = followerMetric?.let { formatMetric(activity, it) }
                    val description = if (followers == null) {
                        bio
                    } else if (bio != null && !bio.isBlank()) {
                        followers + activity.getString(R.string.description_separator) + bio
                    } else {
                        followers
                    }
                    // Posting to the header runs setDescription on the view's UI thread, whichever
                    // thread delivers the commentary callback.
                    header.post { header.setDescription(description) }
                }
            } else {
                header.setDescription(bio)
            }
            FlipboardManager.instance.sections.client.getContributors(mainSection.remoteId).subscribeOnIo().observeOnComputation()
                    .map { contributorsResponse ->
                        val items = ArrayList<ListItem>()
                        // Ownership is checked again inside the stream because the row list is
                        // built here, off the main thread.
                        val isOwner = mainSection.isOwnedBy(FlipboardManager.instance.user)
                        val contributors = contributorsResponse.contributors.orEmpty()
                        // The Contributors header is added only when there are contributors, and
                        // only the owner gets the Manage action beside it.
                        if (contributors.isNotEmpty()) {
                            if (isOwner) {
                                items.add(ActionItem(activity.getString(R.string.contributors), activity.getString(R.string.manage), { ActivityLauncher.manageContributors(activity, mainSection.remoteId, "fast_section_switcher") }))
                            } else {
                                items.add(ActionItem(activity.getString(R.string.contributors)))
                            }
                        }
                        // Owners can always add; others need a magazine target, invite permission
                        // on it, and the magazine's contributors-can-invite flag. A null target
                        // makes the let return null, and null == true is false.
                        val canAddContributors = isOwner || mainSection.magazineDetails.magazineTarget?.let {
                            FlipboardManager.instance.user.canInvite(it) && mainSection.magazineDetails.magazineContributorsCanInviteOthers
                        } == true
                        if (canAddContributors) items.add(
                                ActionMenuItem(
                                        actionName = activity.getString(R.string.add_contributors_title),
                                        actionDescription = activity.getString(R.string.add_contributors),
                                        actionIconResId = R.drawable.ic_add,
                                        doAction = { openAddContributors(activity, mainSection, null, "fast_section_switcher") }
                                )
                        )

                        // Contributor rows come after the header and the optional add row, with
                        // round avatars built through avatarUrl from the author image and service.
                        items.addAll(contributors.map { commentary ->
                            SectionActionItem(
                                title = commentary.authorDisplayName,
                                description = commentary.authorDescription ?: commentary.authorUsername,
                                image = Image(url = avatarUrl(commentary.authorImage, commentary.service)),
                                placeholderResId = R.drawable.ic_profile,
                                clipRound = true,
                                openItem = {
                                    val sectionLink = when {
                                        // The owner's row opens the magazine's profile link; other
                                        // contributors open their first section link, and a
                                        // missing link makes the tap do nothing.
                                        commentary.type == "owner" -> mainSection.magazineDetails.profileSectionLink
                                        else -> commentary.sectionLinks?.firstOrNull()
                                    }

                                    sectionLink?.let {
                                        SectionNavigator.fromFeedSectionLink(it).launchSection(activity, "fast_section_switcher")
                                    }
                                })
                        })
                        items
                    }
                    .flatMap { itemList ->
                        mainSection.sidebarGroupsAsync.observeOnComputation().map { sidebarGroups ->
                            addSidebarGroups(itemList, sidebarGroups)
                            itemList
                        }
                    }
                    .observeOnMain()
                    .doOnNext { itemList ->
                        adapter.setItems(itemList)
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(ObserverAdapter())
        } else if (mainSection.isTopicView) {
            // Topics hide the header's image area and show only the formatted follower count, or
            // an empty string when the metric has no value.
            header.setMode(SectionContentGuideHeaderView.Mode.HIDDEN)

            mainSection.getMetric("follower")
                    .map { result ->
                        result.value?.let { formatMetric(activity, it) } ?: ""
                    }
                    .observeOnMain()
                    .doOnNext { header.setDescription(it) }
                    .subscribe(ObserverAdapter())

            // The list is filled only when both a parent and a subsection list were passed;
            // otherwise a topic shows an empty list.
            if (parentSection != null && subsections != null) {
                val items = subsections.map { sectionLink ->
                    SectionActionItem(
                        title = sectionLink.title,
                        description = null,
                        service = sectionLink.service,
                        image = sectionLink.imageUrl?.let { Image(url = it) },
                        placeholderResId = R.drawable.ic_section,
                        clipRound = false,
                        openItem = {
                            onSubsectionSelected?.invoke(sectionLink)
                            dialog.dismiss()
                        })
                }
                // This list is built synchronously, so it is set before the dialog is ever shown.
                adapter.setItems(items)
                adapter.notifyDataSetChanged()
            }
        } else if (mainSection.isOwnProfileView) {
            val sectionLink = mainSection.magazineDetails.profileSectionLink
            // The own profile uses the large top header with the profile link's image.
            header.setMode(SectionContentGuideHeaderView.Mode.LARGE_TOP, sectionLink?.image)
            mainSection.getMetric("follower")
                    .map { result ->
                        val followers = result.value?.let { formatMetric(activity, it) }
                        // Same merge as the magazine bio, but a missing description becomes ""
                        // first, so with no follower metric the header gets an empty string rather
                        // than null.
                        val bio = sectionLink?.description ?: ""
                        if (followers == null) {
                            bio
                        } else if (!bio.isBlank()) {
                            followers + activity.getString(R.string.description_separator) + bio
                        } else {
                            followers
                        }
                    }
                    .observeOnMain()
                    .doOnNext { header.setDescription(it) }
                    .subscribe(ObserverAdapter())

            // The list holds only sidebar groups here; the transform runs on the computation
            // scheduler and the adapter update on main.
            mainSection.sidebarGroupsAsync.observeOnComputation()
                    .map { sidebarGroups ->
                        val items = ArrayList<ListItem>()
                        addSidebarGroups(items, sidebarGroups)
                        items
                    }
                    .observeOnMain()
                    .doOnNext { itemList ->
                        adapter.setItems(itemList)
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(ObserverAdapter())

        } else {
            // Any other section shows an owner line only when it has a profile section link, and
            // hides the header image otherwise.
            val sectionLink = mainSection.magazineDetails.profileSectionLink
            if (sectionLink != null) {
                header.setMode(SectionContentGuideHeaderView.Mode.SMALL_INLINE, sectionLink.image, StringFormatter.format(activity.getString(R.string.section_description_owner), sectionLink.title))
            } else {
                header.setMode(SectionContentGuideHeaderView.Mode.HIDDEN)
            }
            header.setDescription(mainSection.metadata.description)
            mainSection.sidebarGroupsAsync.observeOnComputation()
                .map { sidebarGroups ->
                    val items = ArrayList<ListItem>()
                    addSidebarGroups(items, sidebarGroups)
                    items
                }
                .observeOnMain()
                .doOnNext { itemList ->
                    adapter.setItems(itemList)
                    adapter.notifyDataSetChanged()
                }
                .subscribe(ObserverAdapter())
        }
    }

    // Lists the board's sources with an entry for adding more
    private fun mapBoardResponse(boardsResponse: BoardsResponse) {
        // A response with no results produces an empty list, which clears whatever rows were shown
        // before.
        val tocSection = boardsResponse.results.firstOrNull()
        val items = ArrayList<ListItem>()
        if (tocSection != null) {
            val subsections = tocSection.subsections
            // The add-sources row is always first when a board result exists, even if the board
            // has no sources yet.
            items.add(
                ActionMenuItem(
                    actionName = activity.getString(R.string.add_sources_row_title),
                    actionDescription = activity.getString(R.string.add_sources_row_description),
                    actionIconResId = R.drawable.ic_add,
                    doAction = {
                        val topicPicker = TopicPicker(
                            activity,
                            { topics ->
                                resetFlipperForLoad()
                                // first() throws if the picker returns no topics; otherwise the
                                // flipper returns to the guide and the board is refreshed with the
                                // first pick.
                                fetchSubsections(activity, true, topics.first().remoteId, mainSection, tocSection.version, navFrom) {
                                    mapBoardResponse(it)
                                }
                            },
                            { subsections.firstOrNull { it.remoteid == this.remoteId } != null },
                            {
                                // Searching opens as one more flipper screen above the picker, and
                                // a chosen result goes through the same refresh and rebuild path.
                                val searchView = SectionSearchView(activity, null, true) { selectedSection ->
                                    resetFlipperForLoad()
                                    fetchSubsections(activity, true, selectedSection.remoteId, mainSection, tocSection.version, navFrom) {
                                        mapBoardResponse(it)
                                    }
                                }
                                showFlipperChild(searchView.view)
                            }
                        )
                        showFlipperChild(topicPicker.view, true)
                    }
                )
            )
            // The Sources header and rows appear only when the board already has sources.
            if (subsections.isNotEmpty()) {
                items.add(ActionItem(activity.getString(R.string.sources_title)))
                items.addAll(subsections.map { subsection ->
                    val profileImage = subsection.feedType == "profile"
                    // Each source is resolved to a Section so its image and owner name can be
                    // shown; the image falls back from cover image to metadata image to the first
                    // item's image.
                    val topicSection = FlipboardManager.instance.user.findOrCreateSection(subsection.remoteid, subsection.feedType, subsection.title, subsection.service, null, false)
                    val image = topicSection.coverImage ?: topicSection.metadata.image ?: topicSection.firstItem?.availableImage
                    SectionActionItem(
                        title = subsection.title,
                        description = topicSection.ownerName,
                        image = image,
                        placeholderResId = if (profileImage) R.drawable.ic_profile else R.drawable.ic_section,
                        clipRound = profileImage,
                        openItem = {
                            SectionNavigator.fromSection(topicSection).launchSection(activity, "fast_section_switcher")
                        },
                        actionIconResId = R.drawable.ic_remove,
                        actionIconTintColorResId = R.attr.iconColor,
                        doAction = {
                            fetchSubsections(activity, false, subsection.remoteid, mainSection, tocSection.version, navFrom) {
                                // Removing a source calls fetchSubsections with refresh false, so
                                // getBoardsCached is used, and the response rebuilds the list
                                // through this same method.
                                mapBoardResponse(it)
                            }
                        }
                    )
                })
            }
        }
        // Called from init and again after each source change; each call replaces the adapter's
        // rows entirely.
        adapter.setItems(items)
        adapter.notifyDataSetChanged()
    }

    /**
     * The flipper becomes the dialog's content only here, and every call submits a
     * tap_fast_section_switcher usage event for the main section.
     */
    fun show() {
        dialog.setContentView(flipper)
        dialog.setDismissWithAnimation(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        UsageTracker.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, mainSection).submit()
    }

    /**
     * Returns to the content guide with backward slide animations, then drops every pushed child
     * above index 0, so a pick from the picker or search leaves one screen.
     */
    private fun resetFlipperForLoad() {
        flipper.setInAnimation(activity, R.anim.slide_in_left)
        flipper.setOutAnimation(activity, R.anim.slide_out_right)
        flipper.displayedChild = 0
        while (flipper.childCount > 1) {
            flipper.removeViewAt(flipper.childCount - 1)
        }
    }

    /**
     * Pushed views go on the end with forward animations; adding one to displayedChild shows the
     * new view only when the current child was the last one.
     */
    private fun showFlipperChild(view: View, showCount: Boolean = false) {
        flipper.addView(view)
        flipper.setInAnimation(activity, R.anim.slide_in_right)
        flipper.setOutAnimation(activity, R.anim.slide_out_left)
        flipper.displayedChild = flipper.displayedChild + 1
        if (showCount) {
            // The sheet state is set only for the topic picker, which is the one caller passing
            // showCount true.
            dialog.behavior.state = 3
        }
    }

    companion object {
        /**
         * Shared by the add and remove flows; refresh picks getBoardsRefresh over getBoardsCached
         * for the given board and source, both with the board version from the last response.
         */
        private fun fetchSubsections(activity: FlipboardActivity, refresh: Boolean, remoteId: String, section: Section, version: Int, sourcePageType: String, onSuccess: (BoardsResponse) -> Unit) {
            // The progress dialog is non-cancelable and stays up until doFinally hides it on
            // either success or error.
            activity.progressDialog().setMessage(R.string.loading).setCancelable(false).show()
            val observable = if (refresh) {
                FlipboardManager.instance.sections.client.getBoardsRefresh(section.boardId, remoteId, version)
            } else {
                FlipboardManager.instance.sections.client.getBoardsCached(section.boardId, remoteId, version)
            }
            observable.subscribeOnIo().observeOnMain()
                    .doOnNext { boardsResponse ->
                        onSuccess(boardsResponse)
                        // A source edit is logged with 1 on success and 0 on failure, after
                        // onSuccess has rebuilt the list, and the user then sees a confirmation or
                        // an error message.
                        logSectionEdit(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, sourcePageType, 1)
                        activity.dialogs.show(activity.getString(R.string.sources_updated))
                    }
                    .doOnError {
                        logSectionEdit(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, sourcePageType, 0)
                        activity.dialogs.showError(activity.getString(R.string.sources_update_error))
                    }
                    .doFinally { activity.hideLoading() }
                    .subscribe(ObserverAdapter())
        }
    }
}
