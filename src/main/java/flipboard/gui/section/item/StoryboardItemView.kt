/*
 * Card view for one storyboard feed item, used as a ChildViewHolder and as the target of ad
 * tracking callbacks. The constructor inflates the layout into this view and caches its children
 * once. bindItem must run before getItem or trackImpression, since both read a lateinit item. It
 * unwraps the item to the content it refers to and fills the tile image, title, description,
 * author row, badge, pinned tag and sponsor header from that content, with setupTileImage choosing
 * the background color. Once bound and attached, the view keeps the pinned tag in step with the
 * section's pinned state.
 */
package flipboard.gui.section.item

import callbacks.AdItemCallbacks
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.ui.core.tag.PinnedItemTag
import core.R
import extensions.getAttrColor
import extensions.isNightMode
import extensions.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.AdService
import flipboard.service.Section
import app.ads2.ActivityContextHelper
import app.ads2.AuthorSectionLinks
import app.ads2.ImageManager
import app.ads2.Navigator

class StoryboardItemView(context: Context) : ConstraintLayout(context), ChildViewHolder, AdItemCallbacks {
    private val storyboardItemLayout: View
    private val tileImageView: FLMediaView
    private val titleView: TextView
    private val descriptionView: TextView
    private val pinnedTag: PinnedItemTag
    private val sponsoredHeader: View
    private val sponsorBrandName: TextView
    private val sponsorImage: ImageView
    private val presentedByView: TextView
    private val openSponsorView: View
    private val headerDetailContainer: View
    private val itemTypeView: TextView
    private val publisherDetailContainer: View
    private val authorAvatar: FLMediaView
    private val curatedByView: TextView
    private val curatorNameView: TextView
    private val contentBackground: View
    private val actionBar: ItemActionBar

    /**
     * contentItem is item.refersTo when present, otherwise item itself; most of the rendering
     * reads contentItem.
     */
    private lateinit var contentItem: FeedItem
    /**
     * The item exactly as passed to bindItem; the pinned flag, ad holder and impression value are
     * read from this wrapper, not from contentItem.
     */
    private lateinit var item: FeedItem
    private var section: Section? = null

    override fun getItem(): FeedItem = item

    override fun getView(): StoryboardItemView = this

    init {
        // Because this view is passed as the root, the layout is attached to it and inflate
        // returns the root, so storyboardItemLayout is this view.
        storyboardItemLayout = LayoutInflater.from(context).inflate(R.layout.item_storyboard, this)

        tileImageView = findViewById(R.id.storyboard_item_image)
        titleView = findViewById(R.id.storyboard_item_title)
        descriptionView = findViewById(R.id.storyboard_item_description)
        pinnedTag = findViewById(R.id.storyboard_item_pinned_tag)

        sponsoredHeader = storyboardItemLayout.findViewById(R.id.sponsored_storyboard_header)
        sponsorBrandName = sponsoredHeader.findViewById(R.id.sponsored_gateway_header_brand_name)
        sponsorImage = sponsoredHeader.findViewById(R.id.sponsored_gateway_header_image)
        presentedByView = sponsoredHeader.findViewById(R.id.sponsored_gateway_header_presented_by)
        openSponsorView = sponsoredHeader.findViewById(R.id.sponsored_gateway_open_sponsor_view)

        headerDetailContainer = storyboardItemLayout.findViewById(R.id.storyboard_item_header_detail_container)
        itemTypeView = headerDetailContainer.findViewById(R.id.franchise_carousel_item_type)

        publisherDetailContainer = storyboardItemLayout.findViewById(R.id.storyboard_item_publisher_detail_container)
        authorAvatar = publisherDetailContainer.findViewById(R.id.storyboard_item_publisher_avatar)
        curatedByView = publisherDetailContainer.findViewById(R.id.storyboard_item_curated_by)
        curatorNameView = publisherDetailContainer.findViewById(R.id.storyboard_item_curator_name)

        contentBackground = findViewById(R.id.storyboard_item_content_background)
        actionBar = findViewById(R.id.storyboard_item_action_bar)
    }

    override fun applyTopMargin(margin: Int): Boolean {
        // The margin is written into the existing params object in place; this method always
        // returns true.
        val tileImageLayoutParams = tileImageView.layoutParams as ViewGroup.MarginLayoutParams
        tileImageLayoutParams.topMargin = margin
        return true
    }

    override fun isFullWidth(): Boolean = false

    /**
     * Fires only on the initial call and only for items carrying ad data, yet returns initial
     * either way, so a non-ad item still returns true on its first call.
     */
    override fun trackImpression(initial: Boolean): Boolean {
        val adData = item.adHolder?.ad
        if (initial && adData != null) {
            AdService.track(item.impressionValue, AdService.TrackingEvent.IMPRESSION, adData.impression_tracking_urls, false, adData, this)
        }
        return initial
    }

    override fun bindItem(fromSection: Section?, toSection: Section?, item: FeedItem?) {
        // A null toSection leaves the earlier binding untouched. section is stored before the item
        // check, so a null item updates the section but keeps the previous item.
        if (toSection == null) return
        section = toSection

        if (item == null) return
        this.item = item

        // For example, a wrapper item whose refersTo is a story renders the story's title, author
        // and sponsor fields, while pinned state still comes from the wrapper.
        contentItem = item.refersTo ?: item

        val sponsored = contentItem.isSponsoredStoryboard
        val hasSponsorBrand = contentItem.isSponsoredByBrand

        // Sponsored without a brand shows the disclosure badge; sponsored with a brand gets the
        // sponsor header instead; unsponsored items show the stories badge.
        val showDisclosure = sponsored && !hasSponsorBrand

        val authorLink = AuthorSectionLinks.buildAuthorLink(contentItem)

        setupTileImage(contentItem)
        titleView.text = contentItem.title
        // A non-blank caption hides the description; otherwise setTextOrHide shows or hides it
        // depending on the description text.
        if (!contentItem.captionText.isNullOrBlank()) {
            descriptionView.visibility = View.GONE
        } else {
            descriptionView.setTextOrHide(contentItem.description)
        }
        setupAuthorAvatar(contentItem)
        setupAuthorName(contentItem)
        actionBar.bindItem(toSection, contentItem, this)
        itemTypeView.setTextOrHide(context.getText(if (showDisclosure) R.string.disclosure else R.string.badge_stories))
        setupAuthorDetailClickListener(authorLink)

        pinnedTag.visibility = if (item.pinned) View.VISIBLE else View.GONE

        // When the content has no sponsor URL, the header's listener is cleared, so a reused view
        // cannot keep a click target from an earlier item.
        if (contentItem.isSponsoredByBrand) {
            sponsoredHeader.visibility = View.VISIBLE
            sponsorBrandName.setTextOrHide(contentItem.sponsoredBy)
            presentedByView.setTextOrHide(context.getText(R.string.presented_title))
            loadSponsorLogo()
            if (!contentItem.sponsorUrl.isNullOrBlank()) {
                openSponsorView.visibility = View.VISIBLE
                sponsoredHeader.setOnClickListener { onSponsorClick(it) }
            } else {
                openSponsorView.visibility = View.GONE
                sponsoredHeader.setOnClickListener(null)
            }
        } else {
            sponsoredHeader.visibility = View.GONE
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val section = section
        // Skipped when the view is attached before its first successful bindItem, because no
        // section or item exists yet to observe.
        if (section != null && this::item.isInitialized) {
            // Keeps the pinned tag in sync with the section's pinned state
            section.observePinnedState(this, item.id).subscribe {
                pinnedTag.visibility = if (it) View.VISIBLE else View.GONE
            }
        }
    }

    private fun loadSponsorLogo() {
        // Colored collection backgrounds and night mode use the dark-mode logo
        val imageUrl = if (item.section?.tileImage?.backgroundColorHint != null || context.isNightMode) {
            contentItem.sponsoredItemLogoImageUrlDarkMode
        } else {
            contentItem.sponsoredItemLogoImageUrlLightMode
        }
        // With no URL for the chosen mode, the logo is hidden instead of showing a stale image.
        if (imageUrl != null) {
            sponsorImage.visibility = View.VISIBLE
            ImageManager.newBuilder(context).loadUrl(imageUrl.toString()).fit().intoImageView(sponsorImage)
        } else {
            sponsorImage.visibility = View.GONE
        }
    }

    private fun onSponsorClick(view: View) {
        // With click-out set, the sponsor URL is opened externally, and only if an activity can
        // handle it; otherwise the tap does nothing. Without it, the URL opens through Navigator
        // with "layout".
        if (contentItem.sponsoredUrlClickout) {
            val intent = Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(contentItem.sponsorUrl))
            if (intent.resolveActivity(context.packageManager) != null) {
                ActivityContextHelper.findActivity(this).startActivity(intent)
            }
        } else {
            Navigator.openUrl(context, null, contentItem.sponsorUrl, "layout")
        }
    }

    private fun onAuthorDetailClick(authorLink: ValidSectionLink?, view: View) {
        // No author link makes the author row's tap a no-op.
        if (authorLink != null) {
            val sectionNavigator = SectionNavigator.factory.fromSectionLink(authorLink)
            sectionNavigator.launchSection(context, "sectionLink")
        }
    }

    private fun setupAuthorAvatar(item: FeedItem) {
        val authorImage = item.authorImage
        if (authorImage == null) {
            authorAvatar.visibility = View.GONE
        } else {
            authorAvatar.visibility = View.VISIBLE
            ImageManager.newBuilder(context).asCircle().placeholder(R.drawable.gray_oval).load(authorImage).into(authorAvatar)
        }
    }

    private fun setupAuthorDetailClickListener(authorLink: ValidSectionLink?) {
        // Reset on every bind so the listener captures the current item's author link.
        publisherDetailContainer.setOnClickListener { onAuthorDetailClick(authorLink, it) }
    }

    private fun setupAuthorName(item: FeedItem) {
        // A resource id of 0 means no drawable, so the end icon is removed for unverified authors.
        val curatorIcon = if (item.verifiedType != null) R.drawable.tag_check else 0
        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, curatorIcon, 0)
        curatorNameView.setTextOrHide(item.authorDisplayName)
    }

    private fun setupTileImage(feedItem: FeedItem) {
        val tileImage = feedItem.section?.tileImage
        // With no tile image, the visibility is left as it was, not set to GONE.
        tileImage?.let {
            tileImageView.visibility = View.VISIBLE
            ImageManager.newBuilder(context).load(tileImage).into(tileImageView)
        }

        // The section color is used only when a hint exists and the item does not prefer a neutral
        // background. A hint plus prefersNeutralBackgroundColor == true gives null; a hint with
        // that flag false or absent keeps the hint.
        val collectionBgColor = if (tileImage?.backgroundColorHint == null || feedItem.itemRenderHints?.prefersNeutralBackgroundColor == true) {
            null
        } else {
            tileImage.backgroundColorHint
        }

        // The action bar is inverted only when it sits on the section's own color.
        actionBar.setInverted(collectionBgColor != null)

        // Text and tint colors are set only on the neutral path; the colored path leaves them as
        // they already were.
        collectionBgColor ?: run {
            val textColor = context.getAttrColor(R.attr.gray_dark)
            curatedByView.setTextColor(textColor)
            presentedByView.setTextColor(textColor)
            curatorNameView.setTextColor(textColor)
            descriptionView.setTextColor(textColor)
            sponsorBrandName.setTextColor(textColor)
            openSponsorView.backgroundTintList = ColorStateList.valueOf(context.getAttrColor(R.attr.gray_light))
        }

        // With no section color, both the content area and the sponsor header fall back to the
        // theme's white attribute.
        val backgroundColor = collectionBgColor ?: context.getAttrColor(R.attr.white)
        contentBackground.setBackgroundColor(backgroundColor)
        sponsoredHeader.setBackgroundColor(backgroundColor)
    }
}
