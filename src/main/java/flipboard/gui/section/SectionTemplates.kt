/*
 * Defines the fixed page layouts as SectionPageTemplate values and picks those that fit a given
 * page size. Every layout is built through template(), which fills its defaults: no landscape
 * areas, a maxFrequency of 0, allowed as a first page, no first-item ad and no overlay logo.
 * allTemplates lists the layouts tried for ordinary pages. The numbered, home, video and
 * storyboard layouts are not in it, so templatesFor never returns them. templatesFor keeps the
 * order of allTemplates and drops any layout with an area too small for the page.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate

/**
 * The page layouts section feeds are paginated with. Areas are fractions (0..1) of the page below
 * the section header; landscape areas are given where the portrait ones would make poor shapes.
 */
object SectionTemplates {

    /**
     * Areas are given as x, y, width and height, each a fraction of the page.
     */
    private fun area(x: Float, y: Float, width: Float, height: Float) = SectionPageTemplate.Area(x, y, width, height)

    /**
     * Builds one layout from its name, description, types and areas; only the settings a layout
     * changes need to be passed.
     */
    private fun template(
        name: String,
        description: String,
        types: List<String>,
        areas: List<SectionPageTemplate.Area>,
        landscapeAreas: List<SectionPageTemplate.Area>? = null,
        maxFrequency: Float = 0f,
        allowedAsFirstPage: Boolean = true,
        allowsFirstItemAd: Boolean = false,
        allowOverlayLogo: Boolean = false
    ) = SectionPageTemplate().also {
        it.name = name
        it.description = description
        // Copies into new mutable lists, so no two templates share a list, even when built from
        // equal ones.
        it.types = types.toMutableList()
        it.areas = areas.toMutableList()
        // Null means no separate landscape areas.
        it.landscapeAreas = landscapeAreas?.toMutableList()
        // 0 is the value for layouts that do not pass a frequency.
        it.maxFrequency = maxFrequency
        it.allowedAsFirstPage = allowedAsFirstPage
        it.allowsFirstItemAd = allowsFirstItemAd
        it.allowOverlayLogo = allowOverlayLogo
    }

    /** One item on the whole page; also the page of an ad, an album or a section cover. */
    val singleItemTemplate: SectionPageTemplate = template(
        "single", "One item filling the page", listOf("single"),
        listOf(area(0f, 0f, 1f, 1f)),
        maxFrequency = 0.34f, allowsFirstItemAd = true, allowOverlayLogo = true
    )

    /** Numbered sections (top lists): three numbered items, one under the other. */
    val numberedTemplate: SectionPageTemplate = template(
        "numbered", "Three numbered items stacked", listOf("numbered"),
        listOf(area(0f, 0f, 1f, 1f / 3), area(0f, 1f / 3, 1f, 1f / 3), area(0f, 2f / 3, 1f, 1f / 3)),
        landscapeAreas = listOf(area(0f, 0f, 1f / 3, 1f), area(1f / 3, 0f, 1f / 3, 1f), area(2f / 3, 0f, 1f / 3, 1f))
    )

    /** Numbered sections where the resources prefer it: four numbered items in a grid. */
    val alternateNumberedTemplate: SectionPageTemplate = template(
        "numbered-grid", "Four numbered items in a grid", listOf("numbered"),
        listOf(area(0f, 0f, 0.5f, 0.5f), area(0.5f, 0f, 0.5f, 0.5f), area(0f, 0.5f, 0.5f, 0.5f), area(0.5f, 0.5f, 0.5f, 0.5f))
    )

    /** Three items of equal height, one under the other (used for franchises of videos). */
    val equalStackTemplate: SectionPageTemplate = template(
        "equalStack", "Three items of equal height stacked", listOf("stack"),
        listOf(area(0f, 0f, 1f, 1f / 3), area(0f, 1f / 3, 1f, 1f / 3), area(0f, 2f / 3, 1f, 1f / 3)),
        landscapeAreas = listOf(area(0f, 0f, 1f / 3, 1f), area(1f / 3, 0f, 1f / 3, 1f), area(2f / 3, 0f, 1f / 3, 1f))
    )

    /** A big cover item over two smaller ones side by side. */
    val threeUpCoverTemplate: SectionPageTemplate = template(
        "threeUpCover", "A cover item above two items", listOf("cover"),
        listOf(area(0f, 0f, 1f, 0.55f), area(0f, 0.55f, 0.5f, 0.45f), area(0.5f, 0.55f, 0.5f, 0.45f)),
        landscapeAreas = listOf(area(0f, 0f, 0.6f, 1f), area(0.6f, 0f, 0.4f, 0.5f), area(0.6f, 0.5f, 0.4f, 0.5f)),
        allowsFirstItemAd = true
    )

    /** Four items in a two by two grid. */
    val fourUpGridTemplate: SectionPageTemplate = template(
        "fourUpGrid", "Four items in a grid", listOf("grid"),
        listOf(area(0f, 0f, 0.5f, 0.5f), area(0.5f, 0f, 0.5f, 0.5f), area(0f, 0.5f, 0.5f, 0.5f), area(0.5f, 0.5f, 0.5f, 0.5f)),
        maxFrequency = 0.5f
    )

    /** Two items, one over the other (side by side in landscape). */
    val twoStackTemplate: SectionPageTemplate = template(
        "twoStack", "Two items stacked", listOf("stack"),
        listOf(area(0f, 0f, 1f, 0.5f), area(0f, 0.5f, 1f, 0.5f)),
        landscapeAreas = listOf(area(0f, 0f, 0.5f, 1f), area(0.5f, 0f, 0.5f, 1f)),
        allowsFirstItemAd = true
    )

    /** A tall feature item beside two smaller ones (a wide one on top of two in portrait). */
    val featureTemplate: SectionPageTemplate = template(
        "feature", "A feature item beside two items", listOf("feature"),
        listOf(area(0f, 0f, 1f, 0.6f), area(0f, 0.6f, 1f, 0.2f), area(0f, 0.8f, 1f, 0.2f)),
        landscapeAreas = listOf(area(0f, 0f, 0.5f, 1f), area(0.5f, 0f, 0.5f, 0.5f), area(0.5f, 0.5f, 0.5f, 0.5f)),
        allowsFirstItemAd = true
    )

    /** The page of a feed shown in the home carousel: one item over the whole page, with room for the logo. */
    val HOME: SectionPageTemplate = template(
        "home", "One item filling a home carousel page", listOf("home"),
        listOf(area(0f, 0f, 1f, 1f)),
        allowOverlayLogo = true
    )

    /** A page of a video feed: one video over the whole page. */
    val VIDEO: SectionPageTemplate = template(
        "video", "One video filling the page", listOf("video"),
        listOf(area(0f, 0f, 1f, 1f))
    )

    /** The page of a sponsored storyboard: the storyboard over the whole page. */
    val SPONSORED_STORYBOARD: SectionPageTemplate = template(
        "sponsoredStoryboard", "A sponsored storyboard filling the page", listOf("storyboard"),
        listOf(area(0f, 0f, 1f, 1f)),
        allowedAsFirstPage = false
    )

    /** The layouts tried for each page of a section, in order (on a tie the earlier one wins). */
    val allTemplates: List<SectionPageTemplate> = listOf(
        threeUpCoverTemplate,
        featureTemplate,
        twoStackTemplate,
        fourUpGridTemplate,
        equalStackTemplate,
        singleItemTemplate
    )

    /** The smallest area, in dp, an item can be shown in. */
    private const val MIN_AREA_WIDTH_DP = 120
    /**
     * In dp: an area's fraction times the page side must reach these sizes for a layout to be
     * kept.
     */
    private const val MIN_AREA_HEIGHT_DP = 90

    /**
     * The templates of [allTemplates] that can paginate a page of [widthDp] x [heightDp] (in
     * dp): every area, in the page's orientation, is at least the smallest size an item fits in.
     */
    fun templatesFor(widthDp: Int, heightDp: Int): List<SectionPageTemplate> {
        // A square page counts as portrait.
        val portrait = heightDp >= widthDp
        // Example: on a 300 x 400 dp portrait page, featureTemplate's rows 0.2 high give 80 dp,
        // under 90, so it is dropped. equalStackTemplate's thirds give about 133 dp, and
        // fourUpGridTemplate's halves give 150 x 200 dp, so both stay.
        return allTemplates.filter { template ->
            template.getAreas(portrait).all { area ->
                area.getWidth(portrait) * widthDp >= MIN_AREA_WIDTH_DP && area.getHeight(portrait) * heightDp >= MIN_AREA_HEIGHT_DP
            }
        }
    }
}
