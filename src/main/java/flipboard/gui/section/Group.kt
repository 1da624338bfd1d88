/*
 * Describes one page of a section feed and picks the items that fill it. The main layout
 * constructor calls chooseItems before the primary constructor runs. chooseItems keeps the first
 * item and tries combinations of the next few, scored by computeItemScore. The constructor then
 * scores the chosen items again into score, adding PAGEBOX_SCORE when there is a pagebox. The
 * other constructors build pagebox-only, single-item and ad pages without scoring. section,
 * template, pagebox and adHolder are set only by constructors, while franchise and verification
 * data are set afterwards through setters.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.model.VendorVerification
import flipboard.service.AdService
import flipboard.service.Section

/**
 * One page of a section feed: the [items] laid out together on it. Loading and no-content pages
 * are groups without items.
 */
class Group(
    val groupType: GroupType = GroupType.REGULAR,
    val items: List<FeedItem> = emptyList(),
) {
    enum class GroupType {
        REGULAR,
        LOADING,
        NO_CONTENT
    }

    /** What a page shows as a whole; a home-carousel favorite's cover page is marked FAVORITE_COVER by its builder. */
    enum class PageType {
        REGULAR,
        LOADING,
        NO_CONTENT,
        FAVORITE_COVER
    }

    /** The kind of page, taken from [groupType] until a builder marks it otherwise. */
    var pageType: PageType = when (groupType) {
        // Loading and no-content groups start with the matching page type; FAVORITE_COVER is never
        // chosen here.
        GroupType.LOADING -> PageType.LOADING
        GroupType.NO_CONTENT -> PageType.NO_CONTENT
        GroupType.REGULAR -> PageType.REGULAR
    }

    /** Whether the page is shown without the section header (set when the page is built). */
    var hideHeader: Boolean = false

    /** The section the page belongs to; null for pages made outside one. */
    var section: Section? = null
        /**
         * Only the secondary constructors assign section, template, pagebox and adHolder; a group
         * from the primary constructor keeps null, the single-item template and no ad.
         */
        private set

    /** The layout of the page; [items] fill its areas in order. */
    var template: SectionPageTemplate = SectionTemplates.singleItemTemplate
        private set

    /** How well [items] suit [template] on the page (higher is better); pages are chosen by it. */
    var score: Int = 0

    /** The inline sidebar group (a "pagebox") the page shows in its last area, if any. */
    var pagebox: SidebarGroup? = null
        private set

    /** The number shown on the first item in numbered sections (1 for the first one); 0 when unnumbered. */
    var firstItemDisplayNumber: Int = 0

    /** The ad the page shows, for ad pages. */
    var adHolder: AdService.AdHolder? = null
        private set

    private var franchise: FranchiseMeta? = null

    /** Where the page stands within a franchise; null for other pages. */
    val franchiseMeta: FranchiseMeta?
        get() = franchise

    /**
     * Plain replacement; null clears the franchise data.
     */
    fun setFranchiseMeta(meta: FranchiseMeta?) {
        franchise = meta
    }

    private var verificationScripts: List<VendorVerification>? = null

    /** The Open Measurement scripts to verify the page's views with (a sponsored franchise's); null for none. */
    val openMeasurementVerification: List<VendorVerification>?
        get() = verificationScripts

    /**
     * Plain replacement; null clears the scripts.
     */
    fun setOpenMeasurementVerification(scripts: List<VendorVerification>?) {
        verificationScripts = scripts
    }

    /**
     * A page that shows only [pagebox] (an education module, or another inline sidebar group) and
     * no feed items.
     */
    constructor(section: Section?, pagebox: SidebarGroup) : this(GroupType.REGULAR, emptyList()) {
        // A pagebox-only page keeps the single-item template and a score of 0.
        this.section = section
        this.pagebox = pagebox
    }

    /**
     * A page laid out with [template] from the next of [items], for a page of [width] x [height]
     * px. With [preserveItemOrderStrictly] the items are taken in order; otherwise a few items
     * further on may be taken instead of the ones right after the first, when they suit the areas
     * better. A [pagebox] takes the last area.
     */
    constructor(
        section: Section?,
        template: SectionPageTemplate,
        items: List<FeedItem>,
        pagebox: SidebarGroup?,
        portrait: Boolean,
        width: Int,
        height: Int,
        preserveItemOrderStrictly: Boolean
    ) : this(GroupType.REGULAR, chooseItems(section, template, items, pagebox, portrait, width, height, preserveItemOrderStrictly)) {
        // The primary constructor has already stored chooseItems' result in items, so this.items
        // is the chosen list, not the items argument.
        this.section = section
        this.template = template
        this.pagebox = pagebox
        // chooseItems returns only items, so the page score is summed again here. Item i is scored
        // against area i; there are never more items than areas, and with a pagebox one area is
        // left for it.
        val areas = template.getAreas(portrait)
        var total = 0
        for (i in this.items.indices) {
            total += computeItemScore(width, height, areas[i], section, this.items[i], portrait, null)
        }
        if (pagebox != null) {
            total += PAGEBOX_SCORE
        }
        score = total
    }

    /** A page of [template] showing just [item]. */
    constructor(section: Section?, template: SectionPageTemplate, item: FeedItem, groupType: GroupType) : this(groupType, listOf(item)) {
        // The caller picks groupType, so this also makes loading or no-content pages that carry
        // one item; score stays 0.
        this.section = section
        this.template = template
    }

    /** An ad page: [item] stands for the ad of [ad]. */
    constructor(section: Section?, template: SectionPageTemplate, item: FeedItem, ad: AdService.AdHolder) : this(GroupType.REGULAR, listOf(item)) {
        // adHolder is set only here.
        this.section = section
        this.template = template
        this.adHolder = ad
    }

    companion object {
        /** What an inline pagebox adds to the score of the page that shows it. */
        private const val PAGEBOX_SCORE = 100

        /** How many items past the ones a page needs may be taken instead, when order isn't strict. */
        private const val LOOK_AHEAD_ITEMS = 2

        /** Roughly the area, in px², one character of a title takes. */
        private const val PX_PER_TITLE_CHARACTER = 1800f

        /**
         * The items of [items] a page of [template] shows: as many as its areas (less one for a
         * [pagebox]). The first item is always taken, so the feed keeps its order from page to
         * page; the others are the best scoring choice among the next few, kept in feed order.
         */
        private fun chooseItems(
            section: Section?,
            template: SectionPageTemplate,
            items: List<FeedItem>,
            pagebox: SidebarGroup?,
            portrait: Boolean,
            width: Int,
            height: Int,
            preserveItemOrderStrictly: Boolean
        ): List<FeedItem> {
            val areas = template.getAreas(portrait)
            // needed is the number of areas, less one for a pagebox, capped by the items
            // available: 3 areas, a pagebox and 10 items give 2. A single-area template with a
            // pagebox gets 0.
            val needed = minOf(if (pagebox != null) areas.size - 1 else areas.size, items.size).coerceAtLeast(0)
            if (needed == 0) {
                return emptyList()
            }
            // With strict order, or exactly enough items, the first needed items are used; toList
            // copies them because subList is a view of the caller's list.
            if (preserveItemOrderStrictly || items.size == needed) {
                return items.subList(0, needed).toList()
            }
            // items.size exceeds needed here, so candidates hold at least needed-1 items. With
            // needed 3 and 10 items, indices 1 to 4 are candidates, and choosing 2 of those 4
            // gives 6 trials.
            val candidates = items.subList(1, minOf(items.size, needed + LOOK_AHEAD_ITEMS))
            var best: List<FeedItem> = items.subList(0, needed).toList()
            // With MIN_VALUE the first trial, which is plain feed order, wins unless a later one
            // beats it.
            var bestScore = Int.MIN_VALUE
            // When needed is 1 the count is 0, and the single trial is the first item alone.
            combinations(candidates, needed - 1) { chosen ->
                val pageItems = ArrayList<FeedItem>(needed).apply {
                    add(items[0])
                    addAll(chosen)
                }
                var total = 0
                for (i in pageItems.indices) {
                    total += computeItemScore(width, height, areas[i], section, pageItems[i], portrait, null)
                }
                // Strictly greater, so on a tie the items closest to feed order win.
                if (total > bestScore) {
                    bestScore = total
                    best = pageItems
                }
            }
            return best
        }

        /** Calls [onEach] with every choice of [count] of [from], each in the order of [from]. */
        private fun combinations(from: List<FeedItem>, count: Int, onEach: (List<FeedItem>) -> Unit) {
            val chosen = ArrayList<FeedItem>(count)
            fun pick(start: Int) {
                if (chosen.size == count) {
                    // A copy is passed because chosen keeps changing as the search backtracks.
                    onEach(chosen.toList())
                    return
                }
                // The upper bound leaves enough items for the picks still needed: with 4
                // candidates, 2 to choose and none chosen yet, i runs from 0 to 2.
                for (i in start..from.size - (count - chosen.size)) {
                    chosen.add(from[i])
                    pick(i + 1)
                    // Undoes the pick before the next index is tried.
                    chosen.removeAt(chosen.size - 1)
                }
            }
            pick(0)
        }

        /**
         * How well [item] suits [area] of a page of [pageWidth] x [pageHeight] px (higher is
         * better): big areas want big images of a similar shape, videos and albums; text-only items
         * belong in small areas, unless they have much text; a long title wants room. The reasons
         * are appended to [explanation] when given.
         */
        @JvmStatic
        fun computeItemScore(
            pageWidth: Int,
            pageHeight: Int,
            area: SectionPageTemplate.Area,
            section: Section?,
            item: FeedItem,
            portrait: Boolean,
            explanation: StringBuilder?
        ): Int {
            // Area sizes are fractions of the page, so areaFraction is the share of the page the
            // area covers. Example: a 1000 x 2000 page and a 0.5 x 0.5 area give 500 x 1000 px and
            // a fraction of 0.25. A 400 x 800 image has coverage 0.8, so size is -250 x 0.2 x 0.25
            // = -12.5, and shape is 0 because both aspects are 0.5. A 300-character title against
            // room 277.8 costs about -3.2. With the image's +100 the total is 84.3, returned as
            // 84.
            val areaFraction = area.getWidth(portrait) * area.getHeight(portrait)
            // Each side is at least one pixel, so the coverage and aspect divisions below never
            // divide by zero.
            val areaWidth = (area.getWidth(portrait) * pageWidth).coerceAtLeast(1f)
            val areaHeight = (area.getHeight(portrait) * pageHeight).coerceAtLeast(1f)
            var score = 0f

            val image = item.availableImage
            if (image != null && image.hasUrl()) {
                score += 100f
                explanation?.append("image +100; ")
                // Dimensions are used only when both are positive, which also keeps the aspect
                // division safe; otherwise a smaller flat bonus applies.
                if (image.original_width > 0 && image.original_height > 0) {
                    // An image smaller than its area is blown up and blurs.
                    val coverage = minOf(image.original_width / areaWidth, image.original_height / areaHeight)
                    // An image that covers the area earns 150 times the area share; a smaller one
                    // loses in proportion to how much of the area it fails to cover.
                    val sizeScore = if (coverage >= 1f) 150f * areaFraction else -250f * (1f - coverage) * areaFraction
                    score += sizeScore
                    explanation?.append("size ${sizeScore.toInt()}; ")
                    // A shape far from the area's is cropped hard.
                    val imageAspect = image.original_width.toFloat() / image.original_height
                    val areaAspect = areaWidth / areaHeight
                    val mismatch = maxOf(imageAspect / areaAspect, areaAspect / imageAspect)
                    // mismatch is at least 1, and the excess is capped at 3, so the penalty runs
                    // from 0 to -180.
                    val shapeScore = -60f * (mismatch - 1f).coerceAtMost(3f)
                    score += shapeScore
                    explanation?.append("shape ${shapeScore.toInt()}; ")
                } else {
                    score += 50f * areaFraction
                    explanation?.append("unknown size; ")
                }
            } else {
                // Text-only items look empty in big areas, unless they have much to say.
                val textLength = (item.strippedExcerptText?.length ?: 0) + (item.text?.length ?: 0)
                // The -300 per area share is offset by half a point per character, up to 600
                // characters, so the score reaches 0 at 600 characters and never goes above it; a
                // text-only item never gains from a larger area.
                val textScore = -300f * areaFraction + minOf(textLength, 600) * areaFraction * 0.5f
                score += textScore
                explanation?.append("text only ${textScore.toInt()}; ")
            }

            if (item.isVideo) {
                score += 200f * areaFraction
                explanation?.append("video; ")
            }
            if (item.isAlbum() || item.isSectionCover) {
                score += 300f * areaFraction
                explanation?.append("album/cover; ")
            }

            val title = item.strippedTitle
            if (!title.isNullOrEmpty()) {
                // room is how many title characters fit at about 1800 px² each; the penalty grows
                // with the overflow relative to room and is capped at -120.
                val room = areaWidth * areaHeight / PX_PER_TITLE_CHARACTER
                if (title.length > room) {
                    val crampScore = -40f * ((title.length - room) / room).coerceAtMost(3f)
                    score += crampScore
                    explanation?.append("cramped title ${crampScore.toInt()}; ")
                }
            }

            // A muted item is kept out of big areas.
            if (section != null && section.isItemMuted(item)) {
                score -= 500f * areaFraction
                explanation?.append("muted; ")
            }
            // toInt truncates toward zero, so 84.3 gives 84 and -12.5 gives -12.
            return score.toInt()
        }
    }
}
