/*
 * Shows a cover card for a feed item: an optional tile image, the title, the author with an
 * optional verified badge, a fixed type label and tap targets. The constructor inflates the
 * layout, finds the child views and sets up a lazily created FeedActionsViewModel scoped to the
 * hosting activity. bind fills the views and installs listeners that capture that call's section
 * and item. Publisher and curated-by taps both open the author section link, and an overflow tap
 * hands the item to the view model. getItem needs a prior bind that got past its null checks.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.FLMediaView
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FeedItemNavContext
import flipboard.gui.section.FlipActionBarConfig
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.Section
import extensions.setTextOrHide
import app.ads2.AuthorSectionLinks
import app.ads2.ImageManager
import app.ads2.activity
import res.R

/**
 * Acts as both the view and its own holder, so getView returns this.
 */
class CoverItemView : ConstraintLayout, ChildViewHolder {
    private val mediaView: FLMediaView
    private val titleView: TextView
    private val curatedByView: TextView
    private val publisherView: TextView
    private val overflowView: View
    private val headerDetailView: View
    private val typeView: TextView
    private lateinit var feedItem: FeedItem
    /**
     * Kept lazy, so the view model is only obtained on the first overflow tap.
     */
    private val feedActionsLazy: Lazy<FeedActionsViewModel>

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.section_cover_item_view, this)

        mediaView = findViewById(R.id.item_cover_media)
        titleView = findViewById(R.id.item_cover_title)
        curatedByView = findViewById(R.id.cover_curated_by)
        publisherView = findViewById(R.id.item_cover_publisher)
        overflowView = findViewById(R.id.item_cover_overflow_menu)
        headerDetailView = findViewById(R.id.item_category_header_detail)
        // Looked up inside the header detail view rather than in the whole layout.
        typeView = headerDetailView.findViewById(R.id.type)

        val activity = this.activity

        // viewModels on the activity scopes the model to that activity, so every cover view inside
        // it shares one instance.
        feedActionsLazy = activity.viewModels()
    }

    /**
     * A null link makes the tap do nothing.
     */
    private fun onPublisherClicked(authorSectionLink: ValidSectionLink?) {
        if (authorSectionLink != null) {
            val navigator = SectionNavigator.factory.fromSectionLink(authorSectionLink)
            navigator.launchSection(
                context, "sectionLink"
            )
        }
    }

    /**
     * Performs the same navigation as a publisher tap.
     */
    private fun onCuratedByClicked(authorSectionLink: ValidSectionLink?) {
        if (authorSectionLink != null) {
            val navigator = SectionNavigator.factory.fromSectionLink(authorSectionLink)
            navigator.launchSection(
                context, "sectionLink"
            )
        }
    }

    private fun onOverflowClicked(parentSection: Section, item: FeedItem) {
        feedActionsViewModel.handleArticleAction(
            FeedItemNavContext(
                flipboardActivity = activity,
                section = parentSection,
                navFrom = "layout"
            ), FlipActionBarConfig.ItemFlipActionBarConfig(
                item = item,
                anchorView = this,
                showLike = true,
                showFlip = true,
                showShare = true
            )
        )
    }

    private val feedActionsViewModel
        get() = feedActionsLazy.value

    override fun bind(
        parentSection: Section?, currentSection: Section?, item: FeedItem?
    ) {
        // A null section or item returns before feedItem is set, so if the first bind gets either
        // one, getItem fails afterward.
        currentSection ?: return
        item ?: return
        this.feedItem = item

        val tileImage = item.section?.tileImage
        if (tileImage != null) {
            mediaView.visibility = VISIBLE
            ImageManager.from(context).load(tileImage).into(mediaView)
        } else {
            mediaView.visibility = GONE
        }

        titleView.text = item.title
        val authorSectionLink = AuthorSectionLinks.buildAuthorLink(item)
        // A resource id of 0 means no end drawable, so an item without verifiedType clears a badge
        // left over from an earlier bind.
        val drawableEnd = if (item.verifiedType != null) {
            R.drawable.ic_verified_profile
        } else {
            0
        }
        publisherView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawableEnd, 0)
        publisherView.setTextOrHide(item.authorDisplayName)

        // The label is the same string for every item.
        typeView.setTextOrHide(context.getText(R.string.this_generation_tool))

        // Listeners are replaced on each bind, so taps always act on the latest item and section.
        publisherView.setOnClickListener { onPublisherClicked(authorSectionLink) }
        curatedByView.setOnClickListener { onCuratedByClicked(authorSectionLink) }
        overflowView.setOnClickListener { onOverflowClicked(currentSection, item) }
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): CoverItemView {
        return this
    }

    override fun isDismissable(): Boolean {
        return false
    }

    override fun canScrollOffset(offset: Int): Boolean {
        return false
    }
}
