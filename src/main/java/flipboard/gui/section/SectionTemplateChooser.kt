/*
 * Chooses the layout template and the items for each section page. buildPage takes the items still
 * to be shown and the pages already built. It tries a forced template, then the numbered template,
 * then a single-item page for albums and covers. Otherwise it scores every allowed template
 * through findBestGroup, which penalizes repeats of recent page types and looks one page ahead.
 * buildFranchiseGroups repeats buildPage over a franchise item's children until none remain. A
 * forced template chosen from a debug dialog is kept as state that lasts for the whole process.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import app.dialog.DialogBuilder
import flipboard.gui.lazyDimenFromResources
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.ActivityItems
import flipboard.service.AdService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.min
import res.R.bool as BoolRes
import res.R.dimen as DimenRes
import util.BrowserLauncher
import app.ads2.AppLog
import app.ads2.ErrorReporter
import app.ads2.setTitle2

object SectionTemplateChooser {
    private val log = AppLog.getOrCreate("templates")
    /**
     * This single-item template is reused for ads, albums, section covers, fallback pages and
     * phone numbered sections.
     */
    private val adTemplate = SectionTemplates.singleItemTemplate

    /**
     * Resolved once, when the object is first used. Non-phone layouts choose between two numbered
     * templates by a boolean resource, and phone layouts use the single-item template.
     */
    private val numberedTemplate = when {
        !FlipboardManager.instance.isPhoneLayout -> {
            if (FlipboardManager.instance.resources.getBoolean(BoolRes.preferAlternateNumberedTemplate)) {
                SectionTemplates.alternateNumberedTemplate
            } else {
                SectionTemplates.numberedTemplate
            }
        }
        else -> adTemplate
    }

    private val headerHeightValue = FlipboardManager.instance.resources.lazyDimenFromResources(DimenRes.sectionHeaderHeight)
    /**
     * Set only by showTemplateDialog. While it is non-null, buildPage uses it for every page that
     * has at least its item count.
     */
    private var forcedTemplate: SectionPageTemplate? = null

    fun getForcedTemplate(): SectionPageTemplate? {
        return forcedTemplate
    }

    fun createLoadingGroup(): Group {
        return Group(Group.GroupType.LOADING)
    }

    fun createNoContentGroup(): Group {
        return Group(Group.GroupType.NO_CONTENT)
    }

    /**
     * Scores each allowed template for the next page and returns the highest-scoring group, or
     * null when no template fits. lookAhead is the number of further pages built recursively and
     * added to a candidate's score. The inline pagebox picked for this page is removed from
     * pageboxes.
     */
    private fun findBestGroup(
        section: Section,
        items: List<FeedItem>,
        precedingGroups: List<Group>,
        pageboxes: MutableList<SidebarGroup>,
        width: Int,
        height: Int,
        portrait: Boolean,
        lookAhead: Int,
        preserveItemOrderStrictly: Boolean
    ): Group? {
        var bestGroup: Group? = null

        val orderedTemplates = filterTemplates(section, precedingGroups)

        val sizeOfPrecedingGroups = precedingGroups.size
        // The new page's index equals the number of pages before it. Pageboxes whose hinted
        // pageIndex is larger are not due yet.
        val desiredPageIndex = sizeOfPrecedingGroups
        var pageboxSidebar: SidebarGroup? = null
        var eduModule = false

        // Takes the first due, inline pagebox that has items or is an edu module. For example,
        // with 2 preceding pages, a pagebox hinted for page 3 is skipped and one hinted for page 1
        // may be taken.
        for (pageBoxGroup in pageboxes) {
            if (pageboxSidebar != null) {
                break
            }
            val renderHints = pageBoxGroup.pageboxHints
            if (renderHints == null || renderHints.pageIndex > desiredPageIndex) {
                continue
            }
            if (pageBoxGroup.showInline) {
                eduModule = SidebarGroup.RenderHints.EDU_MODULES.contains(renderHints.type)
                if (pageBoxGroup.hasItems() || eduModule) {
                    pageboxSidebar = pageBoxGroup
                }
            }
        }

        // An edu module pagebox becomes the whole page, so no template is scored.
        if (pageboxSidebar != null && eduModule) {
            bestGroup = Group(section, pageboxSidebar)
        } else {
            // These are penalties for sharing a type with recent pages, indexed by distance: entry
            // 0 is the previous page, entry 1 the one before. The last entry is never applied,
            // because the walk below stops when index reaches the array size.
            val cannedScoresForOrderingConsideration = if (FlipboardManager.instance.isTablet) {
                intArrayOf(500, 100, 120, 400, 10)
            } else {
                intArrayOf(50, 15, 5, 5)
            }

            for (template in orderedTemplates) {
                if (template.numberOfItems > items.size) {
                    if (log.isEnabled) {
                        Log.d(if (log === AppLog.main) AppLog.tag else AppLog.tag + ": " + log.name, "Can't try ${template.name}, not enough items")
                    }
                    continue
                }
                if (template.maxFrequency > 0) {
                    // Skip the template if it already appears within the pages its max frequency rules out
                    val pagesSinceLastDisplay = min(Math.ceil((1f / template.maxFrequency).toDouble()).toInt(), precedingGroups.size - 1)
                    val range = precedingGroups.size - 1 downTo precedingGroups.size - pagesSinceLastDisplay + 1

                    val overused = !range.map {
                        precedingGroups[it]
                    }.none {
                        // Compared by identity, so only the same template instance counts as a
                        // repeat.
                        it.template === template
                    }
                    if (overused) {
                        if (log.isEnabled) {
                            Log.d(if (log === AppLog.main) AppLog.tag else AppLog.tag + ": " + log.name, "Can't try ${template.name}, it was excluded because it was overused")
                        }
                        continue
                    }
                }

                val groupForTemplate = Group(section, template, items, pageboxSidebar, portrait, width, height, preserveItemOrderStrictly)
                if (log.isEnabled) {
                    Log.d(if (log === AppLog.main) AppLog.tag else AppLog.tag + ": " + log.name, "Trying ${template.name} with ${items.size} items left. Initial score is ${groupForTemplate.score}")
                }

                // On phones, the single-item template gains 100 points per caption character of
                // its last item; for example, a 40-character caption adds 4000.
                if (FlipboardManager.instance.isPhoneLayout && groupForTemplate.template == adTemplate) {
                    if (groupForTemplate.items.lastOrNull()?.captionText != null) {
                        groupForTemplate.score += (groupForTemplate.items.lastOrNull()?.captionText?.length ?: 0) * 100
                    }
                }

                // Index is 1 for the previous page. Each equal pair of types subtracts the entry
                // at index - 1, integer-divided by this template's type count. Example on a phone:
                // a two-type template sharing one type with the previous page loses 50 / 2 = 25.
                var pagesBackToLookAt = precedingGroups.size - 1
                while (pagesBackToLookAt >= 0) {
                    val previousGroup = precedingGroups[pagesBackToLookAt]
                    val index = precedingGroups.size - pagesBackToLookAt
                    if (index == cannedScoresForOrderingConsideration.size) {
                        break
                    }

                    for (myTemplateType in template.types) {
                        for (otherTemplateType in previousGroup.template.types) {
                            if (myTemplateType == otherTemplateType) {
                                groupForTemplate.score -= cannedScoresForOrderingConsideration[index - 1] / template.types.size
                            }
                        }
                    }
                    pagesBackToLookAt--
                }

                // Plans the following page as if this candidate were accepted. It works on copies
                // of the items, pages and pageboxes, minus what the candidate uses, so the
                // caller's lists stay untouched.
                if (lookAhead > 0) {
                    if (log.isEnabled) {
                        Log.d(if (log === AppLog.main) AppLog.tag else AppLog.tag + ": " + log.name, "Score for ${template.name} without looking ahead: ${groupForTemplate.score}")
                    }
                    val remainingItems = items.toMutableList().apply { removeAll(groupForTemplate.items) }
                    val contemplatedPrecedingGroups = precedingGroups.toTypedArray().toMutableList().apply { add(groupForTemplate) }
                    val nextPageboxes = pageboxes.toMutableList().apply { groupForTemplate.pagebox?.let { remove(it) } }

                    if (log.isEnabled) {
                        Log.d(if (log === AppLog.main) AppLog.tag else AppLog.tag + ": " + log.name, "Looking ahead $lookAhead pages")
                    }
                    val groupToLookAt = findBestGroup(
                        section,
                        remainingItems,
                        contemplatedPrecedingGroups,
                        nextPageboxes,
                        width,
                        height,
                        portrait,
                        lookAhead - 1,
                        preserveItemOrderStrictly
                    )
                    // A null result means no template fits the leftover items, and the score stays
                    // unchanged.
                    if (groupToLookAt != null) {
                        groupForTemplate.score += groupToLookAt.score
                        if (log.isEnabled) {
                            Log.d(if (log === AppLog.main) AppLog.tag else AppLog.tag + ": " + log.name, "Score for ${template.name} after looking ahead: ${groupForTemplate.score}")
                        }
                    } else {
                        if (log.isEnabled) {
                            Log.d(if (log === AppLog.main) AppLog.tag else AppLog.tag + ": " + log.name, "Nothing to look ahead to for ${template.name}")
                        }
                    }
                }

                // Only a strictly greater score wins, so among equal scores the earlier template
                // in filterTemplates order is kept.
                if (bestGroup == null || bestGroup.score < groupForTemplate.score) {
                    bestGroup = groupForTemplate
                }
            }
        }
        // Removes the picked pagebox from the caller's list so later pages do not pick it again.
        pageboxSidebar?.let {
            pageboxes.remove(it)
        }
        return bestGroup
    }

    /**
     * Returns the page's group together with the feed items it used, with list items expanded;
     * callers remove those items from what remains. An empty items list gives a null group and an
     * empty list.
     */
    @JvmStatic
    fun buildPage(
        section: Section,
        items: List<FeedItem>,
        precedingGroups: List<Group>,
        pageboxes: MutableList<SidebarGroup>,
        width: Int,
        height: Int,
        preserveItemOrderStrictly: Boolean
    ): Pair<Group?, List<FeedItem>> {
        if (items.isEmpty()) {
            if (items.isNotEmpty()) {
                ErrorReporter.logNonFatal(IllegalStateException("Brand safety checks caused potential section loading issue"),
                        "There are ${items.size} non-brand safe items. Section EOF: ${section.isReadOnlyFlag}. There are ${precedingGroups.size} pages.")
            }
            return Pair(null, listOf())
        }
        // Templates lay out only the height below the section header.
        val height2 = height - headerHeight
        val portrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        val forcedGroupTemplate = forcedTemplate
        // A forced template skips pageboxes, scoring and display numbering.
        if (forcedGroupTemplate != null && forcedGroupTemplate.numberOfItems <= items.size) {
            val group = Group(section, forcedGroupTemplate, items, null, portrait, width, height2, preserveItemOrderStrictly)
            return Pair(group, expandListItems(group))
        }

        var group: Group? = null
        // When a group is built here, the album check and the scoring below are skipped.
        if (section.meta.numbered) {
            group = Group(section, numberedTemplate, items, null, portrait, width, height2, preserveItemOrderStrictly)
        }
        if (group == null) {
            val firstItem = items.first()
            if (firstItem.isAlbum() || firstItem.isSectionCover()) {
                group = Group(section, adTemplate, firstItem, Group.GroupType.REGULAR)
            }
        }
        if (group == null) {
            // Passes lookAhead 1, so each candidate is judged together with the best page that
            // would follow it.
            group = findBestGroup(section, items, precedingGroups, pageboxes, width, height2, portrait, 1, preserveItemOrderStrictly)
        }
        if (group != null) {
            // Continues numbering from the nearest earlier numbered page, whose last number is its
            // first number plus its item count minus one. Example: a page starting at 3 with 4
            // items ends at 6, so this page starts at 7. With no such page, numbering starts at 1.
            var firstItemDisplayNumber = 0
            var index = precedingGroups.size - 1
            while (index >= 0 && firstItemDisplayNumber == 0) {
                val previousGroup = precedingGroups[index]
                if (previousGroup.firstItemDisplayNumber > 0) {
                    val previousGroupNumItems = if (previousGroup.items.size > 0) previousGroup.items.size - 1 else 0
                    firstItemDisplayNumber = previousGroup.firstItemDisplayNumber + previousGroupNumItems
                }
                index--
            }
            group.firstItemDisplayNumber = firstItemDisplayNumber + 1
        }
        // When no template fits, the first item goes alone on the single-item template without a
        // display number.
        if (group == null) {
            group = Group(section, adTemplate, items.first(), Group.GroupType.REGULAR)
        }

        val groupItems = expandListItems(group)

        // Only logs the per-item scores against each template area, using the screen size.
        if (log.isEnabled) {
            val np = BrowserLauncher.getScreenWidth()
            val cp = BrowserLauncher.getScreenHeight()
            val ad = group.template.getAreas(portrait)

            if (log.isEnabled) {
                Log.d(if (log === AppLog.main) AppLog.tag else AppLog.tag + ": " + log.name, "template: ${group.template.name} - ${group.template.description}")
            }
            for (i in 0 until group.items.size) {
                val sb = StringBuilder()
                val item = group.items[i]
                val score = Group.computeItemScore(np, cp, ad[i], section, item, portrait, sb)
                if (log.isEnabled) {
                    Log.d(if (log === AppLog.main) AppLog.tag else AppLog.tag + ": " + log.name, "item score: ${item.hashCode()}, $score, ${item.type}, ${item.id}, ${item.title}, $sb")
                }
            }
            if (log.isEnabled) {
                Log.d(if (log === AppLog.main) AppLog.tag else AppLog.tag + ": " + log.name, "group score: ${group.score}")
            }
        }

        return Pair(group, groupItems)
    }

    /**
     * Replaces each "list" item with the items it refers to, or with nothing if that is null, and
     * keeps other items in order.
     */
    private fun expandListItems(group: Group): List<FeedItem> {
        val groupItems = mutableListOf<FeedItem>()
        for (item in group.items) {
            if (item.isType("list")) {
                item.referredByItems?.let {
                    groupItems.addAll(it)
                }
            } else {
                groupItems.add(item)
            }
        }
        return groupItems
    }

    /**
     * Splits a franchise item's children into pages that carry franchise metadata. Muted children
     * are dropped, and likes activity items on a profile are unwrapped. A matching preferred
     * layout style takes all remaining items in one group. Otherwise buildPage fills pages in
     * strict item order against the same precedingGroups.
     */
    @JvmStatic
    fun buildFranchiseGroups(section: Section,
                             franchiseItem: FeedItem,
                             precedingGroups: List<Group>,
                             width: Int,
                             height: Int): List<Group> {
        val franchiseGroups = mutableListOf<Group>()
        var franchiseGroupsItems = franchiseItem.items

        val remainingItems = mutableListOf<FeedItem>()

        franchiseGroupsItems?.forEach { item ->
            if (!section.isItemMuted(item)) {
                if ("likes" == franchiseItem.groupType && item.isActivityItem && section.isProfile && section.canFollow(item.userid)) {
                    remainingItems.add(ActivityItems.unwrapActivityItem(item) ?: item)
                } else {
                    remainingItems.add(item)
                }
            }
            // Every child, whether muted or not, is linked back to the franchise item.
            item.setParentGroup(franchiseItem)
        }
        var franGroupOrdinal = 0
        while (remainingItems.isNotEmpty()) {
            var group: Group?
            val preferredLayoutStyle = franchiseItem.groupRenderHints?.preferredLayoutStyle
            // The equal stack style also requires every remaining item to be a video.
            val isEqualHeightGroup = preferredLayoutStyle == "equalStack" && remainingItems.all(FeedItem::isVideo) && (remainingItems.size >= SectionTemplates.equalStackTemplate.numberOfItems)
            val isThreeUpCoverGroup = preferredLayoutStyle == "threeUpCover" && remainingItems.size >= SectionTemplates.threeUpCoverTemplate.numberOfItems
            val isFourUpGroup = preferredLayoutStyle == "fourUpGrid" && remainingItems.size >= SectionTemplates.fourUpGridTemplate.numberOfItems
            if (isEqualHeightGroup) {
                group = Group(section, SectionTemplates.equalStackTemplate, remainingItems, null, true, width, height, true)
                remainingItems.clear()
            } else if (isThreeUpCoverGroup) {
                group = Group(section, SectionTemplates.threeUpCoverTemplate, remainingItems, null, true, width, height, true)
                remainingItems.clear()
            } else if (isFourUpGroup) {
                group = Group(section, SectionTemplates.fourUpGridTemplate, remainingItems, null, true, width, height, true)
                remainingItems.clear()
            } else {
                val dividers = ArrayList<SidebarGroup>()
                // With an empty pagebox list, no pagebox is placed inside franchise pages.
                val (internalGroup, processed) = buildPage(section, remainingItems, precedingGroups, dividers, width, height, true)
                group = internalGroup
                // Removing the items the page used, including those expanded from list items, is
                // what advances the loop.
                remainingItems.removeAll(processed)
            }
            group?.let {
                val franchiseMeta = FranchiseMeta(franchiseItem)
                franchiseMeta.title = franchiseItem.title
                franchiseItem.detailSectionLink?.let { detailSectionLink ->
                    franchiseMeta.detailRemoteId = detailSectionLink.remoteid
                    franchiseMeta.detailTitle = detailSectionLink.title
                }
                franchiseMeta.groupIndex = franGroupOrdinal++
                it.setFranchiseMeta(franchiseMeta)
                it.setOpenMeasurementVerification(franchiseItem.adHolder?.ad?.vendor_verification_scripts)
                franchiseGroups.add(it)
            }
        }
        // The total is set only after every page exists, because it is not known while the loop
        // runs.
        franchiseGroups
                .mapNotNull { it.franchiseMeta }
                .forEach { it.groupCount = franchiseGroups.size }
        return franchiseGroups
    }

    /**
     * Removes templates not allowed on a first page when no page precedes this one. On tablets it
     * also drops the single-item template for the two content services named here.
     */
    private fun filterTemplates(section: Section, precedingGroups: List<Group>): List<SectionPageTemplate> {
        val requiresFirstItemAd = section.contentServiceName == "nytimes" || section.contentServiceName == "ft"
        val shouldRemoveAdTemplates = requiresFirstItemAd && FlipboardManager.instance.isTablet
        val templateFilterNextPage = FlipboardManager.instance.sectionPageTemplates.filterNot {
            precedingGroups.isEmpty() && !it.isAllowedAsFirstPage(requiresFirstItemAd)
        }.filterNot {
            shouldRemoveAdTemplates && it === adTemplate
        }
        return templateFilterNextPage
    }

    fun getNumberedTemplate(): SectionPageTemplate {
        return numberedTemplate
    }

    @JvmStatic
    fun getAdTemplate(): SectionPageTemplate {
        return adTemplate
    }

    /**
     * Builds an ad page on the single-item template around a placeholder image item tagged with
     * the section's service.
     */
    @JvmStatic
    fun createAdGroup(section: Section, ad: AdService.AdHolder): Group {
        val adItem = FeedItem().apply {
            type = "image"
            service = section.serviceName
        }
        return Group(section, adTemplate, adItem, ad)
    }

    @JvmStatic
    fun createItemGroup(section: Section, adItem: FeedItem): Group {
        return Group(section, adTemplate, adItem, Group.GroupType.REGULAR)
    }

    /**
     * Choosing "(Not forced)" clears forcedTemplate, and any other choice looks up the template by
     * its name. onSelected receives the chosen label either way.
     */
    fun showTemplateDialog(context: Context, onSelected: (String) -> Unit) {
        val options = mutableListOf("(Not forced)")
        val templateNames = FlipboardManager.instance.sectionPageTemplates.map { template -> template.name }
        options.addAll(templateNames)
        DialogBuilder(context)
                .setTitle2("Force section template\n" + "(applies until app killed)")
                .setItems(options.toTypedArray()) { dialog, whichButton ->
                    val selectedTemplateName = options[whichButton]
                    forcedTemplate = if (selectedTemplateName == "(Not forced)") null else FlipboardManager.instance.findSectionPageTemplate(selectedTemplateName)
                    onSelected(selectedTemplateName)
                }
                .show()
    }

    /**
     * Reads the lazy dimension on each access and truncates it to an Int.
     */
    private val headerHeight: Int
        get() {
            return headerHeightValue.value.toInt()
        }
}
