package flipboard.gui.section

import android.content.Context
import android.content.Intent
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.UsageTracker

/**
 * Launches a single section. Instances come only from the Factory companion, which resolves or
 * creates the Section first.
 */
class SectionNavigator private constructor(
    private val section: Section,
) {
    fun createSectionIntent(
        context: Context,
        navFrom: String,
        feedType: String? = null,
        title: String? = null,
        imageUrl: String? = null,
        fromSocial: Boolean = false,
        filter: UsageEvent.Filter? = null,
        onIntent: ((Intent) -> Unit)? = null,
    ): Intent {
        val sectionId = section.remoteId
        // Config services the user has not linked open the service login screen instead of the
        // section. In that case feedType, title, imageUrl, fromSocial, filter and onIntent are not
        // applied.
        val destinationIntent = if (FlipboardManager.instance.isConfigService(sectionId) &&
            !FlipboardManager.instance.user.isLinked(sectionId)
        ) {
            Intent(context, ServiceLoginActivity::class.java).apply {
                putExtra("service", sectionId)
                putExtra("extra_usage_login_opened_from", navFrom)
            }
        } else {
            SectionActivity.createIntent(
                context, sectionId, navFrom, feedType,
                title, imageUrl, fromSocial, filter
            ).apply {
                // The extra is set to false only when the calling activity was not launched by
                // Flipboard. Otherwise it is left unset.
                if (context is FlipboardActivity && !context.launchedByFlipboard) {
                    putExtra("launched_by_flipboard_activity", false)
                }
                // Runs last so the callback can override any extra set above. It is never called
                // for the login intent.
                onIntent?.invoke(this)
            }
        }
        return destinationIntent
    }

    fun launchSection(
        context: Context,
        navFrom: String,
        feedType: String? = null,
        title: String? = null,
        imageUrl: String? = null,
        fromSocial: Boolean = false,
        filter: UsageEvent.Filter? = null,
        onIntent: ((Intent) -> Unit)? = null,
        itemId: String? = null,
    ) {
        // An item id asks the section to open at that item.
        val withItem: ((Intent) -> Unit)? = if (itemId == null) onIntent else { intent ->
            intent.putExtra(EXTRA_ITEM_ID, itemId)
            onIntent?.invoke(intent)
        }
        context.startActivity(
            createSectionIntent(context, navFrom, feedType, title, imageUrl, fromSocial, filter, withItem)
        )
    }

    fun openSection(context: Context, navFrom: String) = launchSection(context, navFrom)

    /** Opens the section with no options besides [navFrom] (same as [launchSection]). */
    fun launchSectionWithDefaults(context: Context, navFrom: String) = launchSection(context, navFrom)

    /** Opens the section (same as [launchSection] with only [navFrom]), under the search screen's name. */
    fun launch(context: Context, navFrom: String) = launchSection(context, navFrom)

    /** Opens the section (same as [launchSection] with only [navFrom]). */
    fun open(context: Context, navFrom: String) = launchSection(context, navFrom)

    /** Opens the section from [navFrom]; [intentExtraSetter] adds the caller's own extras to the intent. */
    fun open(context: Context, navFrom: String, intentExtraSetter: Intent.() -> Unit) =
        open(context, navFrom, null, null, intentExtraSetter)

    /**
     * Opens the section from [navFrom]; [source] and [sourceDetail] (what in that place led to
     * it, for usage reports) travel as extras, and [intentExtraSetter] adds the caller's own.
     */
    fun open(
        context: Context,
        navFrom: String,
        source: String?,
        sourceDetail: String?,
        intentExtraSetter: (Intent.() -> Unit)? = null,
    ) = launchSection(context, navFrom, onIntent = { intent ->
        source?.let { intent.putExtra(EXTRA_SOURCE, it) }
        sourceDetail?.let { intent.putExtra(EXTRA_SOURCE_DETAIL, it) }
        intentExtraSetter?.invoke(intent)
    })
    fun openSectionWithTitle(context: Context, navFrom: String, feedType: String?, title: String?) =
        launchSection(context, navFrom, feedType = feedType, title = title)

    /**
     * Creates instances of [SectionNavigator] from a variety of sources.
     */
    companion object Factory {

        /** The navigator for a search result (same as [fromSearchResult]). */
        @JvmStatic
        fun fromSearchResultItem(searchResultItem: SearchResultItem): SectionNavigator = fromSearchResult(searchResultItem)

        /** The navigator for [section] (same as [fromSection]). */
        @JvmStatic
        fun from(section: Section): SectionNavigator = fromSection(section)

        /** The extra naming the item a launched section opens at. */
        const val EXTRA_ITEM_ID = "extra_item_id"

        /** The extra naming what led to the opened section (for usage reports). */
        const val EXTRA_SOURCE = "extra_source"

        /** The extra with details of [EXTRA_SOURCE]. */
        const val EXTRA_SOURCE_DETAIL = "extra_source_detail"

        /** The navigator for [sectionLink], reached through [referringAd] from [referringSection]. */
        @JvmStatic
        fun forFeedLinkWithAd(
            sectionLink: ValidSectionLink,
            referringAd: Ad?,
            referringSection: Section?
        ): SectionNavigator = fromSectionLink(sectionLink, referringAd, referringSection)

        /** This factory, for callers that reach it as `SectionNavigator.factory`. */
        val factory: Factory
            get() = this

        /**
         * @param sectionLink the link to use
         * @param referringAd the ad that referred this user to a section, if applicable
         * @param referringSection the section that this user is coming from
         * @return a [SectionNavigator] instance
         */
        fun fromSectionLink(
            sectionLink: ValidSectionLink,
            referringAd: Ad? = null,
            referringSection: Section? = null,
        ): SectionNavigator {
            // Builds a fresh section from the link. Unlike the other factories, it neither looks
            // up nor registers a section with the user.
            val section = Section.createFromLink(sectionLink)
            applyReferrer(section, referringAd, referringSection)

            return SectionNavigator(section)
        }

        /**
         * @param sectionItem the section to create
         * @return a [SectionNavigator] instance
         */
        @JvmStatic
        fun fromContentDrawerItem(sectionItem: ContentDrawerListItemSection): SectionNavigator {
            val user = FlipboardManager.instance.user
            // An existing section with this ID is reused, so its state is kept. Only when none
            // exists is a new one built and registered with the user.
            var section = user.findSection(sectionItem.remoteid.toString())
            if (section == null) {
                section = Section(sectionItem)
                user.addSection(section)
            }
            return SectionNavigator(section)
        }

        /**
         * @param sectionLink the link to use
         * @param referringAd the ad that referred this user to a section, if applicable
         * @param referringSection the section that this user is coming from
         * @return a [SectionNavigator] instance
         */
        @JvmStatic
        fun fromFeedLink(
            sectionLink: FeedSectionLink,
            referringAd: Ad? = null,
            referringSection: Section? = null
        ): SectionNavigator = fromSectionLink(sectionLink.toValidSectionLink()!!, referringAd, referringSection)

        /** The navigator for [sectionLink], with no referrer. */
        @JvmStatic
        fun fromFeedLinkWithDefaults(sectionLink: FeedSectionLink): SectionNavigator {
            val validLink = sectionLink.toValidSectionLink()
            // A link that doesn't make a valid section link is opened by its remote id alone.
            return if (validLink != null) fromSectionLink(validLink)
            else fromSectionFields(sectionLink.remoteid ?: "", sectionLink.feedType, sectionLink.title)
        }

        /**
         * @param sectionLink the link to use
         * @return a [SectionNavigator] instance
         */
        @JvmStatic
        fun fromFeedLinkOnly(sectionLink: FeedSectionLink): SectionNavigator =
            fromFeedLink(sectionLink)

        /** The same as [fromFeedLinkOnly]. */
        @JvmStatic
        fun fromFeedSectionLink(sectionLink: FeedSectionLink): SectionNavigator = fromFeedLinkOnly(sectionLink)

        /** The same as [fromSectionIdAndTitle]. */
        @JvmStatic
        fun fromSectionId(
            sectionId: String, feedType: String?,
            title: String?, service: String?, imageUrl: String?
        ): SectionNavigator = fromSectionIdAndTitle(sectionId, feedType, title, service, imageUrl)

        /**
         * @param searchResultItem the search result item to use
         * @return a [SectionNavigator] instance
         */
        fun fromSearchResult(searchResultItem: SearchResultItem): SectionNavigator {
            val user = FlipboardManager.instance.user
            // Same lookup-then-register rule as fromContentDrawerItem, keyed by the result's
            // remoteid as text.
            var section = user.findSection(searchResultItem.remoteid.toString())
            if (section == null) {
                section = Section(searchResultItem)
                user.addSection(section)
            }
            return SectionNavigator(section)
        }

        /**
         * @param tocSection the toc section to use
         * @return a [SectionNavigator] instance
         */
        fun fromToc(tocSection: TocSection): SectionNavigator {
            val user = FlipboardManager.instance.user
            // Same lookup-then-register rule, keyed by the TOC section's remote ID.
            var section = user.findSection(tocSection.remoteid)
            if (section == null) {
                section = Section(tocSection)
                user.addSection(section)
            }
            return SectionNavigator(section)
        }

        /**
         * @param section a (probably fully-loaded) section to use
         * @return a [SectionNavigator] instance
         */
        @JvmStatic
        fun fromSection(section: Section): SectionNavigator {
            // The section is registered only if the user has no section with this ID. The passed
            // instance is used for navigation even when another one with the same ID is already
            // registered.
            val user = FlipboardManager.instance.user
            if (user.findSection(section.remoteId) == null) {
                user.addSection(section)
            }
            return SectionNavigator(section)
        }

        /**
         * @param sectionId the section to fetch
         * @return a [SectionNavigator] instance
         */
        @JvmStatic
        fun fromSectionIdOnly(sectionId: String): SectionNavigator =
            fromSectionFields(sectionId)

        // Equivalent to fromSectionFields with no referrer and no additional usage.
        @JvmStatic
        fun fromSectionIdAndTitle(
            sectionId: String, feedType: String?,
            title: String?, service: String?, imageUrl: String?
        ): SectionNavigator =
            fromSectionFields(
                sectionId = sectionId,
                feedType = feedType,
                title = title,
                service = service,
                imageUrl = imageUrl
            )

        /**
         * @param sectionId the section to fetch
         * @param title the name of the section
         * @param referringAd the ad that referred this user to a section, if applicable
         * @param referringSection the section that this user is coming from
         * @return a [SectionNavigator] instance
         */
        @JvmStatic
        fun fromSectionAndAd(
            sectionId: String, feedType: String?,
            title: String?, service: String?, imageUrl: String?,
            referringAd: Ad?, referringSection: Section?
        ): SectionNavigator = fromSectionFields(
            sectionId = sectionId,
            feedType = feedType,
            title = title,
            service = service,
            imageUrl = imageUrl,
            referringAd = referringAd,
            referringSection = referringSection
        )

        /**
         * @param sectionId the section to fetch
         * @param title the name of the section
         * @param referringAd the ad that referred this user to a section, if applicable
         * @param referringSection the section that this user is coming from
         * @return a [SectionNavigator] instance
         */
        @JvmStatic
        fun fromSectionFields(
            sectionId: String, feedType: String? = null,
            title: String? = null, service: String? = "flipboard", imageUrl: String? = null,
            referringAd: Ad? = null, referringSection: Section? = null,
            additionalUsage: Map<String, Any?>? = null
        ): SectionNavigator {
            // The section is fetched or created by ID. service falls back to "flipboard" when the
            // caller omits it.
            val section: Section = FlipboardManager.instance.user.getOrCreateSection(
                sectionId,
                feedType,
                title,
                service,
                imageUrl,
                false
            )
            applyReferrer(section, referringAd, referringSection)
            // Runs on every path, including when additionalUsage is null.
            section.setExtras(additionalUsage)

            return SectionNavigator(section)
        }

        /**
         * Creates a section from the sidebar attached to an item, if it exists.
         *
         * @param sectionId the section that the sidebar is attached to
         * @param title the title of the section, if no section exists for the specified section ID
         * @param sidebar the sidebar for the section
         * @param items the items to load into the section
         * @return a [SectionNavigator] instance
         */
        fun fromSidebar(
            sectionId: String, feedType: String?, title: String, sidebar: List<SidebarGroup>?,
            items: List<FeedItem> = emptyList()
        ): SectionNavigator {
            // An existing section always wins, so title, sidebar and items are used only when none
            // exists. fromSection then registers the new one.
            val section = FlipboardManager.instance.user.findSection(
                sectionId
            ) ?: Section(sectionId, feedType, title, items, sidebar)
            return fromSection(section)
        }

        /**
         * If an ad is passed in, apply its ID, pagination cursor, and metrics to the section.
         */
        private fun applyReferrer(
            section: Section,
            ad: Ad?,
            referringSection: Section?
        ) {
            // Nothing is applied without an ad. The referrer is set only when a referring section
            // is also given.
            ad?.let {
                section.setItemCount(it.ad_id)
                section.setPagingCursor(UsageTracker.pagingCursorFor(it))
                referringSection?.let { referrerSection ->
                    section.setReferrer(referrerSection.remoteId)
                }
                section.setAdMetrics(it.metricValues)
            }
        }
    }
}
