/*
 * Defines the callbacks through which a section feed's views reach their screen, with defaults
 * that open items, section links and subsections directly. A picked subsection flows from
 * openSubsection to onClickSubsection to onSectionLinkClicked, so a screen that overrides
 * onClickSubsection changes both entry points. Screens must supply the magazine cover, the
 * next-page request, the profile lists and both overflow menus. Share, flip and similar stories
 * default to doing nothing.
 */
package app.ads2

import android.content.Intent
import android.view.View
import app.feed.video.ValidItem
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SimilarItemsController
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/** What the header and item views of a section feed ask their section screen to do. */
interface SectionActionHandler {
    /** Opens the cover page of the magazine the feed shows. */
    fun openMagazineCover()

    /** Asks for more of the section's items (the next page), e.g. when a list nears its end. */
    fun subscribeSection()

    /**
     * Opens the list behind a profile figure that was tapped: [type] is the metric type
     * ("follower", "articles", "magazine"...).
     */
    fun onProfileAction(type: String)

    /** The item [item] shown in [view] was tapped ([navFrom] names where): opens it. */
    fun onItemClicked(item: ValidItem<FeedItem>, view: View, navFrom: String) {
        // The activity is looked up from the tapped view's context, so any view inside an activity
        // will do.
        Navigator.openItem(ActivityContextHelper.findActivity(view), item.legacyItem, navFrom)
    }

    /** A link to a section (an author, a magazine...) was tapped: opens that section. */
    fun onSectionLinkClicked(link: ValidSectionLink) {
        // This launches from the application context rather than from an activity, and Android
        // needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context, which is
        // why onIntent adds it.
        SectionNavigator.factory.fromSectionLink(link).launchSection(
            FlipboardManager.instance.appContext,
            "sectionLink",
            onIntent = { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        )
    }

    /**
     * A subsection of the shown topic was picked in its subsections bar. Screens that show the
     * subsection in place override this; otherwise the subsection opens as a section of its own.
     */
    fun onClickSubsection(link: ValidSectionLink) {
        onSectionLinkClicked(link)
    }

    /** The same as [onClickSubsection]: the subsection [link] of the shown section was picked. */
    fun openSubsection(link: ValidSectionLink) {
        // This routes through onClickSubsection, so an override there also handles this call.
        onClickSubsection(link)
    }

    /** Shows the menu of the shown section's actions, anchored to [anchor]; [navFrom] names where. */
    fun showSectionOverflowMenu(anchor: View, navFrom: String)

    /**
     * Shows the menu of [item]'s actions anchored to [anchor] inside the row [itemView]; the like,
     * share and item-detail entries are offered when [showLike], [showShare], [showDetail] say so.
     */
    fun showOverflowMenu(item: FeedItem, anchor: View, itemView: View, showLike: Boolean, showShare: Boolean, showDetail: Boolean)

    /**
     * What inserts stories similar to the one the user opened into the feed; null for screens
     * whose lists get no similar stories.
     */
    val similarItemsController: SimilarItemsController?
        get() = null

    /**
     * Shares the shown section ([navFrom] names where the user asked). Screens that show no
     * section of their own (the view history) have nothing to share.
     */
    fun share(navFrom: String) {
    }

    /** Flips the shown section into one of the user's magazines; screens without a section have none. */
    fun flip(navFrom: String) {
    }
}
