/*
 * Builds the pages of a flip-based section feed. The adapter hands each Group in groups to a
 * FlipView as one page, and createPageForGroup turns a group into a SectionPage with one item view
 * per feed item. instantiateItem calls createPageForGroup, which picks a page class by page type
 * (no content, loading, ad or regular) and sets page-wide flags from the item types and template
 * areas. It then calls createItemView once per item to choose a concrete view class. The adapter
 * shares two pieces of state with its pages: a set of item ids the user has hidden, filled from
 * user update events and read when pages are built, and a view pool that takes toolbars from
 * destroyed pages and is handed to page headers.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import app.community.FollowDiscoveryItem
import app.section.cover.SectionCover
import debug.DebugUtils
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.gui.FLTextIntf
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AdItemView2
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.ChildViewHolder
import flipboard.gui.section.item.CoverItemView
import flipboard.gui.section.item.CustomizerVideoItemView
import flipboard.gui.section.item.DiscoModItemView
import flipboard.gui.section.item.DiscoModStyle
import flipboard.gui.section.item.HeroItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.PageboxActionView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.PostItemTablet
import flipboard.gui.section.item.PostVideoItemView
import flipboard.gui.section.item.PublisherAdItemView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.RecommendedMagazinesView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.SimilarItemsView
import flipboard.gui.section.item.SponsoredVideoItemView
import flipboard.gui.section.item.StatusItemComposeView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryboardCarouselView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.TextItemViewHolder
import flipboard.gui.section.item.VideoAdItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem
import flipboard.model.Invite
import flipboard.model.ItemFromServer
import flipboard.model.SectionPageTemplate
import flipboard.model.invalidInvite
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.service.isCommunity
import flipboard.service.isMagazine
import flipboard.service.isTopic
import flipboard.space.QuaraVanSubsectionsBar
import util.BrowserLauncher
import extensions.ColorUtils
import helpers.ViewPool
import invites.InviteManager as InviteService
import res.R.dimen as DimenRes
import res.R.drawable as DrawableRes
import res.R.id as IdRes
import res.R.layout as LayoutRes
import res.R.string as StringRes
import app.quaravan.QuaraVanSection
import androidx.viewpager.widget.PagerAdapter
import app.ads2.ActivityContextHelper
import app.ads2.AppLog
import app.ads2.CacheManager
import util.logNonFatal

/**
 * Adapts a list of Groups to a PagerAdapter for a FlipView. Most constructor parameters are
 * callbacks and flags passed on unchanged to each page's header or items. When parentSection is
 * set, it replaces section when instantiateItem chooses the first page's header style.
 */
class SectionViewAdapter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val parentSection: Section?,
    private val subsections: List<ValidSectionLink>?,
    private val subsectionsBarState: QuaraVanSection.ParcelState?,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    private val onClickListener: View.OnClickListener,
    private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
    private val onUpClickListener: View.OnClickListener,
    private val mastheadClickListener: View.OnClickListener,
    private val onHorizontalPageChange: () -> Unit,
    private val navFrom: String,
    private val hasToolbar: Boolean,
    private val followButtonEnabled: Boolean,
    private val launchedFromOtherApp: Boolean,
    private val sectionViewUsageTracker: SectionViewUsageTracker?,
    private val inHomeCarousel: Boolean,
    private val sectionPageDestroyed: (Group) -> Unit
) : PagerAdapter() {
    /**
     * The groups this adapter is adapting.
     */
    var groups: List<Group> = emptyList()
        set(groups) {
            // The new list replaces the old one by reference. After notifyDataSetChanged the pager
            // asks getItemPosition about each live page, which finds its group with indexOf and so
            // matches groups by equality.
            field = groups
            // Tell the pager that the data changed
            notifyDataSetChanged()
        }
    /**
     * Holds the ids of items the user hid while this adapter lives. The same set object is passed
     * to createPageForGroup, so ids added later only affect pages built afterwards, not pages
     * already instantiated.
     */
    private var hiddenItemSet: MutableSet<String> = LinkedHashSet()
    /**
     * Receives toolbars detached from destroyed pages; the same pool is passed to
     * SectionPage.updateHeader when a non-carousel page is created.
     */
    private val viewPool: ViewPool = ViewPool(6)

    init {
        // Subscribes to the user's update stream, wrapped together with the activity. Only
        // ItemHidden events change state here; every other event type is ignored.
        ActivityContextHelper.bindToLifecycle(
            FlipboardManager.Companion.instance.user.userUpdates.asObservable(),
            activity
        ).subscribe { event ->
            // Items the user hides are replaced by a placeholder on later pages
            if (event is flipboard.service.User.ItemHidden) {
                val id = event.item.id
                // An item without an id could never be matched later by
                // hiddenItemSet.contains(item.id), so it is not recorded.
                if (id != null) {
                    hiddenItemSet.add(id)
                }
            }
        }
    }

    // Removes a page and recycles its toolbar
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast accepts both a bare SectionPage and the FrameLayout built for the carousel
        // page, since both are ViewGroups.
        container.removeView(`object` as ViewGroup?)

        // Only bare SectionPage objects get toolbar recycling and the destroyed callback; a
        // carousel wrapper is removed from the container and nothing else.
        if (`object` is SectionPage) {
            val toolbar = `object`.headerView?.toolbar
            if (toolbar != null) {
                // The toolbar is detached from its header first, because a view that still has a
                // parent cannot be added to another header when the pool hands it out again.
                `object`.headerView!!.removeView(toolbar)
                // A toolbar that still reports a parent after removal is kept out of the pool, and
                // the case is logged as a non-fatal error instead.
                if (toolbar.getParent() == null) {
                    viewPool.recycle(toolbar)
                } else {
                    logNonFatal(
                        IllegalStateException("Toolbar still had a parent"),
                        "Parent was a " + (if (toolbar.getParent() == null) null else toolbar.getParent().javaClass)
                    )
                }
            }
            // Posting to the container runs the callback on a later pass of the main loop, after
            // the pager has finished removing this page.
            container.post(Runnable { sectionPageDestroyed(`object`.getGroup()) })
        }
    }

    // Number of pages
    override fun getCount(): Int {
        return groups.size
    }

    // Position of the page's group, or -2 when the group is gone
    override fun getItemPosition(`object`: Any): Int {
        var sectionPage: SectionPage? = null
        if (`object` is SectionPage) {
            sectionPage = `object`
        } else if (`object` is ViewGroup) {
            // A wrapped page is recognised only when the SectionPage is the first child of the
            // ViewGroup.
            sectionPage = `object`.getChildAt(0) as? SectionPage
        }
        // -2 is the value of PagerAdapter.POSITION_NONE, which tells the pager to destroy this
        // page and instantiate a new one after a data change.
        var pos = -2
        if (sectionPage != null) {
            // indexOf compares with equals, so a page keeps its view when an equal group sits at a
            // new index. For example, a group moved from index 3 to index 1 reports 1, and the
            // page moves instead of being rebuilt.
            val index = groups.indexOf(sectionPage.getGroup())
            if (index >= 0) {
                pos = index
            }
        }
        return pos
    }

    // Creates the page for a position and adds it to the flip view
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The container must be a FlipView; any other ViewGroup throws ClassCastException here.
        val flipView = container as FlipView

        val group: Group = groups.get(position)
        // hideHeader is written onto the shared Group before the page is built, because
        // createPageForGroup reads it to set hasOpaqueHeader. The header is hidden when there is
        // no toolbar, when every item has type "mraid", or when any item is a full-bleed MRAID
        // item. all returns true for an empty list, so an empty group also hides its header.
        group.hideHeader = !hasToolbar || group.items.all({ item -> item.type == "mraid" }) || group.items.any({ item -> item.isMraidFullBleed })

        val singleCategoryCover = group.pageType === Group.PageType.FAVORITE_COVER
        val page = createPageForGroup(
            activity,
            section,
            parentSection,
            group,
            singleCategoryCover,
            hiddenItemSet,
            onClickListener,
            onHorizontalPageChange,
            sectionViewUsageTracker,
            navFrom
        )

        // This local section shadows the property: the first page's header style comes from the
        // parent section when there is one, while the carousel code below uses this.section
        // explicitly.
        val section = parentSection ?: this.section

        // Only the first page gets a special header. The checks run in order, so a section that is
        // both a topic and a magazine gets the topic header.
        if (position == 0) {
            if (section.isTopic) {
                page.setSpecialHeader()
            } else if (section.isMagazine) {
                page.setMagazineCoverPage(true)
            } else if (section.shouldHideProfile) {
                page.setProfileHeader()
            } else if (section.isCommunity) {
                page.setPlainHeader()
            }
        }

        page.setFirstPageInFeed(position == 0)

        val useCarouselView: Boolean = inHomeCarousel && position == 0
        val result: ViewGroup
        // In the home carousel the first page is wrapped. A vertical LinearLayout holds the
        // subsection bar above the page, and a FrameLayout stacks the SectionCarouselView overlay
        // on top of that column.
        if (useCarouselView) {
            // Subsection bar (top of stacked carousel)
            val subsectionsBar = QuaraVanSubsectionsBar(activity)
            subsectionsBar.setSubsectionBarVisible(subsections != null && subsections.isNotEmpty())
            val carouselResult = FrameLayout(activity)
            val carouselPage = LinearLayout(activity)
            carouselPage.setPadding(
                0,
                carouselPage.getResources().getDimensionPixelSize(DimenRes.carousel_top_padding),
                0,
                0
            )
            carouselPage.setOrientation(LinearLayout.VERTICAL)
            // When subsections is null the bar is still added but never bound, and
            // setSubsectionBarVisible above hides it for a null or empty list.
            if (subsections != null) {
                subsectionsBar.setShowUnderline(false)
                subsectionsBar.bindSubsections(
                    subsections,
                    this.section.remoteId,
                    subsectionsBarState
                ) { subsection -> onSubsectionSelected?.invoke(subsection) }
            }
            carouselPage.addView(
                subsectionsBar,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
            // A height of 0 with weight 1 makes the page fill the vertical space left below the
            // wrap-content subsection bar.
            carouselPage.addView(
                page,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )
            carouselResult.addView(carouselPage)
            // Section overlay laid over the page
            val carouselView = SectionCarouselView(activity)
            // Whether the overlay may show a logo comes from the group's template.
            carouselView.bind(this.section, group.getTemplate().getAllowOverlayLogo())
            carouselResult.addView(carouselView)

            result = carouselResult
        } else {
            result = page
            // A magazine's first page is skipped here while it is still a LOADING page. All other
            // non-carousel pages receive the listeners, the toolbar pool and the subsection data
            // through updateHeader.
            if (!(section.isMagazine && position == 0 && group.pageType === Group.PageType.LOADING)) {
                page.updateHeader(
                    mastheadClickListener,
                    onMenuItemClickListener,
                    onUpClickListener,
                    launchedFromOtherApp,
                    followButtonEnabled,
                    viewPool,
                    subsections,
                    subsectionsBarState,
                    onSubsectionSelected
                )
            }
        }

        page.refreshItemViews()
        // The object added to the FlipView and the object returned must be the same instance,
        // because isViewFromObject compares by identity. The second argument is false only for the
        // wrapped carousel page.
        flipView.addPage(
            result,
            !useCarouselView
        )

        return result
    }


    // Whether the view is the page object
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Identity comparison works because instantiateItem returns the view itself as the pager's
        // key object.
        return view === `object`
    }

    /**
     * Describes one item slot. createPageForGroup builds it for each item and createItemView reads
     * it. It holds the template area, whether the page background is inverted, the item's running
     * number in the section, the template's item count and the item's index in the group.
     * hasOpaqueHeader is a var because createItemView sets it to true for activity items before
     * building their nested view.
     */
    data class ItemViewFlags(
        val area: SectionPageTemplate.Area,
        val inverted: Boolean,
        var hasOpaqueHeader: Boolean,
        val positionInSection: Int,
        val itemsOnPage: Int,
        val positionInGroup: Int
    )

    companion object {
        /**
         * Builds an unattached page for one group, using only its arguments and global managers.
         * NO_CONTENT and LOADING groups return placeholder pages, and a group carrying an ad
         * returns an AdPage. Every other group becomes a SectionPage whose items are created in
         * template order. For each item the loop picks a view through createItemView and adjusts
         * page-wide flags such as full bleed, inverted background and hidden title, which several
         * items may set in turn.
         */
        fun createPageForGroup(
            activity: FlipboardActivity,
            section: Section,
            parentSection: Section?,
            group: Group,
            singleCategoryCover: Boolean,
            hiddenItemSet: Set<String>,
            onClickListener: View.OnClickListener,
            onHorizontalPageChange: () -> Unit,
            sectionViewUsageTracker: SectionViewUsageTracker?,
            navFrom: String
        ): SectionPage {
            CacheManager.trace("SectionViewAdapter.getPageForGroup")

            if (group.getPageType() === Group.PageType.NO_CONTENT) {
                val invite: Invite? = InviteService.instance.getInvite(section.remoteId)
                val page: SectionPage
                // An invite page is shown for a private magazine with an invite, or whenever the
                // lookup result equals invalidInvite, even for sections that are not private
                // magazines. Every other empty section gets the no-content view with its loading
                // indicator hidden.
                if ((section.isPrivateMagazine && invite != null) || invite == invalidInvite) {
                    page = InviteSectionView(activity, invite, section, parentSection, navFrom)
                } else {
                    val noContentSectionView = NoContentSectionView(
                        activity, section,
                        parentSection,
                        navFrom
                    )
                    noContentSectionView.hideLoading()
                    page = noContentSectionView
                }
                return page
            } else if (group.getPageType() === Group.PageType.LOADING) {
                // Unlike the NO_CONTENT case, hideLoading is not called here, so this placeholder
                // keeps the loading state NoContentSectionView starts with.
                return NoContentSectionView(activity, section, parentSection, navFrom)
            }
            // An ad group becomes a full-bleed AdPage holding one inflated AdItemView; the group's
            // items are never iterated in this case.
            val groupAd = group.getAd()
            if (groupAd != null) {
                val ad = groupAd.ad
                val adPage = AdPage(activity, group, section, parentSection, navFrom, ad)
                val adItemView = View.inflate(
                    activity,
                    LayoutRes.item_ad,
                    null
                ) as AdItemView
                adItemView.bindAd(section, groupAd)
                adItemView.videoInfo = adPage.getAd()
                adPage.setAdItemView(adItemView)
                adPage.setFullBleed(true)
                return adPage
            }

            // imagePage is true only for an all-image group on a tablet, and it feeds the
            // background inversion below.
            var imagePage = false
            val page = SectionPage(activity, group, section, parentSection, sectionViewUsageTracker, navFrom)
            // At most one page-kind flag is set, tested in this order. Because all returns true on
            // an empty list, a group with no items is treated as an image page.
            val imagesOnly = group.getItems().all({ item -> item.type == "image" })
            if (imagesOnly) {
                page.setImagePage(true)
                if (FlipboardManager.Companion.instance.isTablet()) {
                    imagePage = true
                }
            } else if (group.getItems().all({ item -> item.type == "video" })) {
                page.setVideoPage(true)
            } else if (group.getItems().all({ item -> item.type == "section" })) {
                page.setSectionTilePage(true)
            } else if (group.getItems().all({ item -> item.type == "audio" })) {
                page.setAudioPage(true)
            }

            // Decide whether the page background is inverted
            val shouldInvert = page.setBackgroundInverted(imagePage)

            // The orientation is read once per page. It picks which set of template areas and
            // which full-bleed flag apply to each item.
            val orientation =
                FlipboardManager.Companion.instance.resources2.getConfiguration().orientation
            val portrait = orientation == Configuration.ORIENTATION_PORTRAIT

            // Records across the loop whether an item with an inline H.264 URL has been found;
            // once it is true, later items are not checked and get false.
            var usedExternalH264Video = false
            val n = group.getItems().size
            for (i in 0..<n) {
                var item: FeedItem = group.getItems().get(i)
                var type = item.type
                // An item without a type is logged as a non-fatal error. It is then replaced by
                // the first item in its referredByItems, if there is one, and rendered as a status
                // item.
                if (type == null) {
                    logNonFatal(
                        IllegalStateException("Unknown item in group"),
                        DebugUtils.describe(item)
                    )
                    if (AppLog.main.isEnabled) {
                        Log.i(AppLog.tag, "Not sure what kind of item $item is!")
                    }
                    val referredByItems = item.referredByItems
                    item = referredByItems?.firstOrNull() ?: item
                    type = "status"
                }

                // The template must define at least as many areas for this orientation as the
                // group has items, or indexing here throws. For example, a three-item group on a
                // two-area template fails at i = 2.
                val area = group.getTemplate().getAreas(portrait)[i]
                val fullBleed =
                    portrait && area.fullBleedPortrait || !portrait && area.fullBleedLandscape
                val isFranchise = group.getFranchiseMeta() != null
                // Franchise groups never bleed to the edges, even when the area allows it.
                val canFullBleed = fullBleed && !isFranchise

                val itemHasExcerpt = item.getStrippedExcerptText() != null
                        && item.getStrippedExcerptText()!!.length > 0
                val itemHasTitle = item.getTitle() != null && item.getTitle()!!.length > 0
                val layoutInflater = LayoutInflater.from(activity)


                var childViewHolder: ChildViewHolder? = null
                // Pagebox items get their view from the group's pagebox hints instead of from
                // createItemView. A hint type outside the listed ones leaves childViewHolder null,
                // so the item adds no view.
                if (type == "pagebox") {
                    val pagebox = group.getPagebox()
                        ?: throw IllegalStateException("Missing pagebox in pagebox group")
                    val pageboxHints = pagebox.getPageboxHints()
                    val isPhoneLayout = FlipboardManager.Companion.instance.isPhoneLayout
                    val pageboxActionTypes: List<String> = listOf(
                        "pageboxCreateAccount",
                        "pageboxAddService",
                        "pageboxFindFriends",
                        "pageboxCompleteProfile"
                    )


                    if (pageboxHints.type == "pageboxList") {
                        childViewHolder =
                            View.inflate(activity, LayoutRes.pagebox_list, null) as PageboxList
                        // List pageboxes bleed only on phone layouts, while carousels always
                        // bleed.
                        page.setFullBleed(isPhoneLayout)
                    } else if (pageboxHints.type == "pageboxGrid") {
                        childViewHolder =
                            View.inflate(activity, LayoutRes.pagebox_grid, null) as PageboxGrid
                    } else if (pageboxActionTypes.contains(pageboxHints.type)) {
                        childViewHolder =
                            PageboxActionView(activity)
                    } else if (pageboxHints.type == "pageboxCarousel") {
                        val carousel = View.inflate(
                            activity,
                            LayoutRes.pagebox_paginated_carousel,
                            null
                        ) as PageboxPaginatedCarousel
                        page.setFullBleed(true)
                        carousel.bind(parentSection, section, null)

                        childViewHolder = carousel
                    }
                } else {
                    // positionInSection is the item's number across the whole section. With a
                    // first display number of 5, the item at i = 2 gets 7, which numbered sections
                    // show through PostItemEnumeratedView.
                    val globalOffset = group.getFirstItemDisplayNumber()
                    val positionInSection = i + globalOffset

                    // the header is opaque for franchise groups or when the group hides its header
                    val hasOpaqueHeader = (isFranchise || group.hideHeader)

                    val itemViewFlags = ItemViewFlags(
                        area, shouldInvert, hasOpaqueHeader, positionInSection,
                        group.getTemplate().getNumberOfItems(), i
                    )

                    // only the first item with an external H.264 video may auto play
                    var hasExternalH264Video = false
                    // hasExternalH264Video is passed to createItemView as usedExternalH264Video
                    // and reaches setAllowAutoPlay. For example, items [post without video, video
                    // with H.264, video with H.264] get false, true, false.
                    if (!usedExternalH264Video) {
                        val use: ItemFromServer?
                        if (item.isVideo) {
                            use = item
                        } else if (item.isPost) {
                            use = item.inlineH264VideoItem
                        } else if (item.isNativeAd()) {
                            use = if (item.getRefersTo() == null) null else item.getRefersTo()!!
                                .inlineH264VideoItem
                        } else {
                            use = null
                        }

                        if (use != null) {
                            hasExternalH264Video = use.h264URL != null
                        }
                        usedExternalH264Video = hasExternalH264Video
                    }
                    val hidden = hiddenItemSet.contains(item.id)
                    // The literal false is gridMode, which leaves the phone roundup wrapper in
                    // createItemView available for top-level items.
                    childViewHolder = createItemView(
                        layoutInflater,
                        page,
                        section,
                        group,
                        item,
                        singleCategoryCover,
                        itemViewFlags,
                        hasExternalH264Video,
                        hidden,
                        onClickListener,
                        onHorizontalPageChange,
                        false,
                        sectionViewUsageTracker
                    )

                    val isPhone = FlipboardManager.Companion.instance.isPhoneLayout
                    val isRoundUp = item.captionItem != null
                    val isFeaturedCardSection =
                        item.isStoryboardSection
                    val lightboxPictureLimit = 12

                    // After the view is chosen, the first matching branch tunes page-wide flags.
                    // Roundups and featured storyboard sections switch full bleed off.
                    if (isRoundUp || isFeaturedCardSection) {
                        page.setFullBleed(false)
                    } else if (type == "image" || (type == "post" && !itemHasExcerpt && !itemHasTitle && item.availableImage != null)) {
                        // full image
                        if (!FlipboardManager.Companion.instance.isTablet()) {
                            // On phones, an image (or a post with an image but no title or
                            // excerpt) bleeds only when ImageItemViewPhone accepts the image for
                            // the area's size and canFullBleed holds. Tablets never change the
                            // flag here.
                            if (ImageItemViewPhone.canFullBleed(
                                    item,
                                    area.getWidth(portrait),
                                    area.getHeight(portrait)
                                )
                                && canFullBleed
                            ) {
                                page.setFullBleed(true)
                            }
                        }
                    } else if (type == "post" || type == "promotedAction") {
                        // Numbered sections keep their margins. A post with 12 or more images on a
                        // single-area template is treated as a lightbox and does not bleed; for
                        // example, 15 images on a one-area page stay framed even if the image
                        // could fill it.
                        if (!section.meta.numbered) {
                            val useLightbox =
                                (item.imageCount >= lightboxPictureLimit && group.getTemplate()
                                    .getAreas().size == 1)
                            val isCompleteRoundup =
                                (item.captionItem != null)
                            val isFullBleedWithImage =
                                canFullBleed && (item.canShowFullBleedImage(
                                    area.getWidth(portrait),
                                    area.getHeight(portrait)
                                ) && !isCompleteRoundup)
                            if (!useLightbox && isFullBleedWithImage) {
                                page.setFullBleed(true)
                            }
                        }
                    } else if (item.isAlbum) {
                        // An album gets full margins only when it has child items and is the only
                        // item in the group.
                        if (item.getItems() != null && !item.getItems().isEmpty() && i == 0 && group.getItems().size == 1) {
                            page.setFullMargin(true)
                        }
                    } else if (type == "audio") {
                        if (!FlipboardManager.Companion.instance.isTablet() && canFullBleed) {
                            page.setFullBleed(true)
                        }
                    } else if (type == "section") {
                        // On phone layouts this follows canFullBleed. Otherwise isPhone is false,
                        // so the call passes false.
                        page.setFullBleed(if (isPhone) canFullBleed else isPhone)
                    } else if (item.isSectionCover) {
                        page.hideTitle()
                    } else if (item.isMraidFullBleed) {
                        page.setBackgroundInverted(true)
                        page.setFullBleed(canFullBleed)
                        page.hideTitle()
                    } else if (item.isVideoAd) {
                        if (group.getTemplate().getNumberOfItems() == 1) {
                            page.setHeaderBackground(ColorUtils.parseColor(item.backgroundColor))
                        }
                    } else if (item.isStoryBoard) {
                        page.setAlwaysHideSeperator(true)
                    } else if (item.isMraidAd) {
                        // A lone MRAID ad takes the whole page with an inverted background. Next
                        // to other items, the ad view gets a light background instead. The cast
                        // expects createItemView to have returned a MraidAdItemView for such
                        // items.
                        if (itemViewFlags.itemsOnPage == 1) {
                            page.setFullBleed(true)
                            page.setBackgroundInverted(true)
                        } else {
                            (childViewHolder as MraidAdItemView).setLightBackground(true)
                        }
                    }
                }


                if (childViewHolder != null) {
                    // The muted check runs after the page flags were set, so a muted item still
                    // affects full bleed and background while showing only a text view.
                    if (section.isItemMuted(item)) {
                        // Overwrite childViewHolder to TextItemViewHolder.
                        childViewHolder = TextItemViewHolder(
                            activity, page, LayoutRes.item_text
                        )
                    }
                    // Every view added to the page shares the adapter's click listener.
                    childViewHolder.getView().setOnClickListener(onClickListener)
                    page.addItemViewHolder(childViewHolder)
                }


            }
            return page
        }

        /**
         * Chooses and configures the view holder for one feed item. createPageForGroup calls it
         * once per item, and it calls itself for roundup and activity items with gridMode set to
         * true. Branches are tried in order: hidden items, recommendation groups, discovery
         * modules, storyboards, a phone-only roundup wrapper, then type-specific views. It never
         * returns null: when no branch produces a holder, a plain TextItemViewHolder without the
         * item background is returned.
         */
        fun createItemView(
            layoutInflater: LayoutInflater,
            parent: ViewGroup?,
            section: Section,
            group: Group?,
            item: FeedItem,
            singleCategoryCover: Boolean,
            itemViewFlags: ItemViewFlags,
            usedExternalH264Video: Boolean,
            hidden: Boolean,
            onClickListener: View.OnClickListener,
            onHorizontalPageChange: () -> Unit = {},
            gridMode: Boolean,
            sectionViewUsageTracker: SectionViewUsageTracker?
        ): ChildViewHolder {
            val orientation = FlipboardManager.instance.resources2.configuration.orientation
            val portrait = orientation == Configuration.ORIENTATION_PORTRAIT
            val sectionMeta = section.meta
            // Uses the same full-bleed rule as createPageForGroup, but an opaque header also
            // blocks it. Franchise groups and groups with hidden headers therefore never get true
            // from this value.
            val canFullBleed = (portrait && itemViewFlags.area.fullBleedPortrait
                    || !portrait && itemViewFlags.area.fullBleedLandscape) && !itemViewFlags.hasOpaqueHeader
            // Compares the area's on-screen aspect ratio with 1.25. On a 1080x1920 portrait
            // screen, a full-width area of height 0.5 gives 1080/960 = 1.125, which is not wide,
            // while height 0.3 gives 1080/576 = 1.875, which is wide. The result selects the wide
            // layouts for audio and section links.
            val isWideArea = BrowserLauncher.screenWidth()
                .times(itemViewFlags.area.getWidth(portrait)) / (BrowserLauncher.screenHeight()
                .times(itemViewFlags.area.getHeight(portrait))) > 1.25

            var childViewHolder: ChildViewHolder? = null
            // Hidden items skip every type check and show the hidden-item message in a text view.
            if (hidden) {
                childViewHolder = TextItemViewHolder(
                    layoutInflater.context, parent, LayoutRes.item_text
                )
                (childViewHolder.view.findViewById<View?>(IdRes.item_text_view) as FLTextIntf).setText(
                    layoutInflater.context.getResources().getString(StringRes.hidden_item_message)
                )
            } else if ("recommendedTopics" == item.groupType) {
                val topics: FollowDiscoveryItem = FollowDiscoveryItem(layoutInflater.context, parent)
                childViewHolder = topics
                topics.setActionListener(sectionViewUsageTracker)
            } else if ("recommendedMagazines" == item.groupType) {
                val magazines: RecommendedMagazinesView =
                    RecommendedMagazinesView(layoutInflater.context)
                childViewHolder = magazines
                magazines.setSectionViewUsageTracker(sectionViewUsageTracker)
            } else if (item.isDiscoMod) {
                // A discovery module is shown as a grid only when the group's template holds one
                // item, the module has at least four children and the feature switch is on. For
                // example, three children always give a carousel. The chosen style is stored on
                // the item before the view is built from it.
                val isGrid = if (group != null) group.template != null && group.template!!
                    .numberOfItems == 1 else false

                val showAsGrid =
                    isGrid && (if (item.items != null) item.items!!.size else 0) >= 4
                item.setDiscoModStyle(
                    if (FlipboardManager.instance.isDiscoModEnabled && showAsGrid) DiscoModStyle.GRID else DiscoModStyle.CAROUSEL
                )
                childViewHolder = DiscoModItemView(
                    layoutInflater.context,
                    parent,
                    sectionViewUsageTracker,
                    if (group != null) group.template else null,
                    item.discoModStyle
                )
            } else if (item.isStoryBoard) {
                val view = StoryboardCarouselView(layoutInflater.context)
                childViewHolder = view
                view.setSectionViewUsageTracker(sectionViewUsageTracker)
                view.setViewFlags(itemViewFlags)
                view.setStoryboardListeners(onClickListener, onHorizontalPageChange)
            } else {
                var addedSingle = false
                // only add a single item for a group. show the first.
                if (FlipboardManager.instance.isPhoneLayout && group != null) {
                    val children = group.items
                    if (children != null && children.size == 1) {
                        // gridMode is true on the recursive call, which stops this branch from
                        // wrapping the same item again and recursing without end.
                        if (!gridMode && item.isRoundUp) {
                            if (!singleCategoryCover) {
                                val similar = SimilarItemsView(layoutInflater.context)
                                similar.setSectionViewUsageTracker(sectionViewUsageTracker)
                                similar.setTag(item)
                                // The inner view is created for the same item inside the
                                // SimilarItemsView and bound at once without a parent item. When
                                // singleCategoryCover is set, a roundup skips this wrapper and
                                // goes through the normal type checks.
                                val itemView = createItemView(
                                    layoutInflater, similar, section, group, item, singleCategoryCover,
                                    itemViewFlags, false, false, onClickListener, onHorizontalPageChange, true, sectionViewUsageTracker
                                )
                                childViewHolder = similar
                                similar.setChildView(itemView)
                                itemView.bind(null, section, item)
                                addedSingle = true
                            }
                        }
                    }
                }

                if (!addedSingle) {
                    if (item.isStatus) {
                        // Status items use the compose view when the notes setting is on and the
                        // item is not from Twitter; otherwise they use the inflated classic
                        // layout.
                        childViewHolder = if ((ConfigSettingStore.setting.enableVenetiaNotes && !item.isFromTwitter())) {
                            StatusItemComposeView(layoutInflater.context)
                        } else {
                            layoutInflater.inflate(
                                LayoutRes.item_status,
                                parent,
                                false
                            ) as StatusItemView
                        }
                    } else if (item.isVideo && group?.getTemplate() == SectionPageTemplates.VIDEO) {
                        val videoItemView =
                            SponsoredVideoItemView(layoutInflater.context)
                        childViewHolder = videoItemView
                        videoItemView.getView().setTag(item)
                    } else if (item.isVideo && (item.videoService != "youtube") && (item.getCustomizerVideoUrl() != null)) {
                        childViewHolder = CustomizerVideoItemView(layoutInflater.context)
                    } else if (item.isVideo && item.h264URL != null) {
                        val videoItemView = VideoItemView(layoutInflater.context)
                        childViewHolder = videoItemView
                        videoItemView.setSectionViewUsageTracker(sectionViewUsageTracker)
                        // Autoplay is allowed only for the item chosen by the first-H.264 rule in
                        // createPageForGroup; the recursive calls pass false.
                        videoItemView.setAllowAutoPlay(usedExternalH264Video)
                        videoItemView.setTag(item)
                    } else if (item.isImage) {
                        if (FlipboardManager.instance.isTablet) {
                            val imageItemViewTablet =
                                layoutInflater.inflate(
                                    LayoutRes.item_image_tablet,
                                    parent,
                                    false
                                ) as ImageItemViewTablet
                            childViewHolder = imageItemViewTablet
                            imageItemViewTablet.findViewById<View>(IdRes.image_view).setTag(item)
                        } else {
                            val itemImageView = layoutInflater.inflate(
                                LayoutRes.item_image_phone,
                                parent,
                                false
                            ) as ImageItemViewPhone
                            childViewHolder = itemImageView
                            // The phone image view bleeds only when the image fits the area and
                            // canFullBleed holds, so an opaque header rules it out.
                            itemImageView.setInverted(itemViewFlags.inverted)
                            itemImageView.setIsFullBleed(
                                ImageItemViewPhone.canFullBleed(
                                    item,
                                    itemViewFlags.area.getWidth(portrait),
                                    itemViewFlags.area.getHeight(portrait)
                                ) && canFullBleed
                            )
                        }
                    } else if (item.isSponsoredStoryboard) {
                        // A sponsored storyboard outside the phone sponsored-storyboard template
                        // gets no holder here and ends up as the text fallback.
                        if (FlipboardManager.instance.isPhoneLayout
                            && group?.getTemplate() == SectionPageTemplates.SPONSORED_STORYBOARD
                        ) {
                            val storyboardItemView =
                                StoryboardItemView(layoutInflater.context)
                            childViewHolder = storyboardItemView
                            storyboardItemView.getView().setTag(
                                item.getRefersTo() ?: item
                            )
                        }
                    } else if (item.isStoryboardSection) {
                        if (FlipboardManager.instance.isPhoneLayout && (singleCategoryCover
                                    || group?.getTemplate() == SectionPageTemplates.HOME)
                        ) {
                            // On the phone home template or a single-category cover, the first
                            // item of the group becomes the hero and later items become covers.
                            // Elsewhere each storyboard section uses StoryboardItemView.
                            if (itemViewFlags.positionInGroup == 0) {
                                val heroItemView =
                                    HeroItemView(layoutInflater.context)
                                childViewHolder = heroItemView
                                heroItemView.setHomeCarouselCover(group?.getPageType() == Group.PageType.FAVORITE_COVER)
                                heroItemView.getView().setTag(item)
                            } else {
                                val coverItemView =
                                    CoverItemView(
                                        layoutInflater.context
                                    )
                                childViewHolder = coverItemView
                                coverItemView.getView().setTag(item)
                            }
                        } else {
                            val storyboardItemView =
                                StoryboardItemView(layoutInflater.context)
                            childViewHolder = storyboardItemView
                            storyboardItemView.getView().setTag(item)
                        }
                    } else if (item.isPost || item.isVideo || item.isPromotedAction) {
                        // For posts and videos, the phone home template and single-category covers
                        // use PostVideoItemView. Numbered sections use the enumerated layout with
                        // positionInSection as the number, and all others use the phone or tablet
                        // post views.
                        if ((FlipboardManager.instance.isPhoneLayout && (if (group != null) group.getTemplate() else null) == SectionPageTemplates.HOME)) {
                            val postVideoItemView =
                                PostVideoItemView(layoutInflater.context)
                            childViewHolder = postVideoItemView
                            postVideoItemView.setAllowAutoPlay(usedExternalH264Video)
                            postVideoItemView.setHomeCarouselCover(group!!.getPageType() === Group.PageType.FAVORITE_COVER)
                            postVideoItemView.getView().setTag(item)
                        } else if ((FlipboardManager.instance.isPhoneLayout && group != null && singleCategoryCover)) {
                            // Single category cover
                            val videoView = PostVideoItemView(layoutInflater.context)
                            childViewHolder = videoView
                            videoView.setAllowAutoPlay(usedExternalH264Video)
                            videoView.setHomeCarouselCover(group.getPageType() === Group.PageType.FAVORITE_COVER)
                            videoView.getView().setTag(item)
                        } else if (sectionMeta.numbered) {
                            val postItemEnumeratedView =
                                layoutInflater.inflate(
                                    LayoutRes.item_post_enumerated,
                                    parent,
                                    false
                                ) as PostItemEnumeratedView
                            childViewHolder = postItemEnumeratedView
                            postItemEnumeratedView.setNumber(itemViewFlags.positionInSection)
                            postItemEnumeratedView.getView().setTag(item)
                        } else {
                            // In community sections the item at positionInSection 1 is treated as
                            // an author picture and never bleeds.
                            val isAuthorPicture = section.isCommunity && itemViewFlags.positionInSection == 1
                            val mustFullBleed =
                                (canFullBleed && item.canShowFullBleedImage(
                                    itemViewFlags.area.getWidth(portrait),
                                    itemViewFlags.area.getHeight(portrait)
                                ) && !isAuthorPicture)
                            if (FlipboardManager.instance.isPhoneLayout) {
                                val postItemView =
                                    PostItemPhone(
                                        layoutInflater.context
                                    )
                                postItemView.setAllowAutoPlay(usedExternalH264Video)
                                val isGallery =
                                    (item.imageCount >= 12 && itemViewFlags.itemsOnPage == 1)
                                // Classic full bleed needs an area at the top (y = 0) that spans
                                // the full width, on a page with one item or at least three. For
                                // example, a top full-width area on a two-item page does not
                                // qualify.
                                val canFullBleedClassic =
                                    (itemViewFlags.area.getY(portrait) == 0.0f && itemViewFlags.area.getWidth(portrait) == 1.0f && !isAuthorPicture && (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3)) // fullbleed when group is only item or has many items
                                postItemView.setCanFullBleed(canFullBleedClassic)
                                // Galleries, meaning 12 or more images in the only item on the
                                // page, never get forced full bleed, even when the image could
                                // fill the area.
                                if (!isGallery && mustFullBleed) {
                                    postItemView.setMustFullBleed(true)
                                }
                                postItemView.setIsGalleryPost(isGallery)
                                postItemView.setCanShowTopicTag(if (itemViewFlags.itemsOnPage > 1) false else true)
                                childViewHolder = postItemView
                            } else {
                                val postItemView =
                                    PostItemTablet(
                                        layoutInflater.context
                                    )
                                postItemView.setMustFullBleed(mustFullBleed)
                                postItemView.setOneUp(itemViewFlags.itemsOnPage == 1)
                                childViewHolder = postItemView
                            }

                            childViewHolder.getView().setTag(item)
                        }
                    } else if (item.isAlbum) {
                        // Albums without child items leave childViewHolder null and fall back to
                        // the text holder.
                        if (item.getItems() != null && !item.getItems().isEmpty()) {
                            val albumItemView = layoutInflater.inflate(
                                LayoutRes.item_album,
                                parent,
                                false
                            ) as AlbumItemView
                            childViewHolder = albumItemView
                            albumItemView.findViewById<View>(IdRes.image_view).setTag(item)
                        }
                    } else if (item.isAudio) {
                        var audioItemView: AudioView
                        if (isWideArea) {
                            audioItemView = layoutInflater.inflate(
                                LayoutRes.item_audio_wide,
                                parent,
                                false
                            ) as AudioView
                        } else {
                            audioItemView = layoutInflater.inflate(
                                LayoutRes.item_audio,
                                parent,
                                false
                            ) as AudioView
                        }
                        childViewHolder = audioItemView
                        audioItemView.configure(true, canFullBleed)
                        audioItemView.setTag(item)
                    } else if (item.isType("list")) {
                        childViewHolder = layoutInflater.inflate(
                            LayoutRes.item_list,
                            parent,
                            false
                        ) as ListItemView
                    } else if (item.isSection) {
                        val sectionLinkItemView = if (isWideArea)
                            layoutInflater.inflate(
                                LayoutRes.item_section_link_wide, parent,
                                false
                            ) as SectionLinkItemView
                        else
                            layoutInflater.inflate(
                                LayoutRes.item_section_link, parent,
                                false
                            ) as SectionLinkItemView
                        childViewHolder = sectionLinkItemView
                        sectionLinkItemView.setIsFullBleed(canFullBleed)
                        sectionLinkItemView.getView().setTag(item)
                    } else if (item.isSectionCover) {
                        val sectionCover = SectionCover(layoutInflater.context)
                        childViewHolder = sectionCover
                        sectionCover.getView().setTag(item)
                    } else if (item.isActivityItem) {
                        val collectionView = layoutInflater.inflate(
                            LayoutRes.item_activity,
                            parent,
                            false
                        ) as ActivityItemView
                        // Setting this flag makes canFullBleed false for the nested view. The
                        // change stays on the caller's ItemViewFlags object after this call
                        // returns.
                        itemViewFlags.hasOpaqueHeader = true
                        // An activity item must refer to another item; a null refersTo throws
                        // here. The referred item is rendered inside the ActivityItemView through
                        // a recursive call with gridMode true, and both views are tagged with it.
                        val refersTo = item.refersTo!!
                        val itemView = createItemView(
                            layoutInflater, collectionView, section, group, refersTo, singleCategoryCover, itemViewFlags,
                            false, false, onClickListener, onHorizontalPageChange, true, sectionViewUsageTracker
                        )
                        childViewHolder = collectionView
                        collectionView.setChildView(itemView)
                        collectionView.getView().setTag(item.refersTo)
                        itemView.getView().setTag(item.refersTo)
                    } else if (item.isNativeAd() && item.getFlintAd()?.sub_type != "magazine") {
                        val useCTAForItemView: Boolean =
                            item.getDfpUnifiedNativeAd() != null

                        childViewHolder = AdItemView2(
                            layoutInflater.context,
                            useCTAForItemView
                        )
                    } else if (item.isMraidAd) {
                        // MRAID views come from the item's ad holder instead of being inflated.
                        // The view is detached from any previous parent because Android allows a
                        // view only one parent, and adding it to a new page would otherwise throw.
                        childViewHolder = item.getAdHolder()?.view!! as MraidAdItemView
                        val parent = childViewHolder.view.getParent()
                        val group = if (parent is ViewGroup) parent else null
                        if (group != null) {
                            group.removeView(childViewHolder.view)
                        }
                    } else if (item.isMraidAdx) {
                        // The same reuse and detaching applies to ad-exchange MRAID views, which
                        // are also switched into flipping mode.
                        childViewHolder = item.getAdHolder()?.view!! as PublisherAdItemView
                        childViewHolder.setFlipping(true)
                        val parent =
                            childViewHolder.view.getParent()
                        val group = if (parent is ViewGroup) parent else null
                        if (group != null) {
                            group.removeView(childViewHolder.view)
                        }
                    } else if (item.isRateMe) {
                        childViewHolder = layoutInflater.inflate(
                            LayoutRes.item_rate_me,
                            parent,
                            false
                        ) as RateMeItemView
                    } else if (item.isVideoAd) {
                        val videoAdItemView = layoutInflater.inflate(
                            LayoutRes.item_video_ad,
                            parent,
                            false
                        ) as VideoAdItemView
                        childViewHolder = videoAdItemView
                        // Blending is switched on only when the template places more than one item
                        // on the page.
                        if (itemViewFlags.itemsOnPage > 1) {
                            videoAdItemView.setBlend(true)
                        }
                    }
                }
            }

            // Every holder produced above gets the normal or the inverted item background; the
            // fallback text holder is returned without one.
            if (childViewHolder != null) {
                if (itemViewFlags.inverted) {
                    childViewHolder.getView().setBackgroundResource(DrawableRes.item_background_inverted)
                } else {
                    childViewHolder.getView().setBackgroundResource(DrawableRes.item_background)
                }
                return childViewHolder
            } else {
                return TextItemViewHolder(layoutInflater.context, parent, LayoutRes.item_text)
            }
        }
    }
}
