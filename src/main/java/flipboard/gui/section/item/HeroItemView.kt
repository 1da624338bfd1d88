/*
 * Renders one feed item as a large hero card with a cover image, title, author avatar and name,
 * and a fixed label, plus buttons for section actions, the author's section and item actions. bind
 * fills every view from the item and wires the click listeners, which capture the section and item
 * it received. Each listener routes to one of the private handlers below. The section-actions
 * button is considered only when homeCarouselCover was set before bind, and its icon and its click
 * behavior both depend on the same section flags.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import com.flipboard.data.models.ValidSectionLink
import core.R
import extensions.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BoardActions
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.MagazineMenuActions
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FeedItemNavContext
import flipboard.gui.section.FlipActionBarConfig
import flipboard.gui.section.SectionNavigator
import flipboard.io.FavoritesRepository
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ads2.AuthorSectionLinks
import app.ads2.ImageManager
import app.ads2.activity
import app.events.DefaultObserver

class HeroItemView(context: Context) : ConstraintLayout(context), ChildViewHolder {
    override fun getView(): HeroItemView = this
    /**
     * Hero cards never use full bleed or claim scroll offsets; both answers are constant.
     */
    val isFullBleedActive = false
    fun isOffsetHandled(yOffset: Int) = false
    /**
     * Only bind sets this, so calling getItem before a successful bind throws because the lateinit
     * is unassigned.
     */
    private lateinit var boundItem: FeedItem
    override fun getItem(): FeedItem = boundItem
    private val heroItemViewLayout = LayoutInflater.from(context).inflate(R.layout.section_hero_item_view, this)
    private val heroImage: FLMediaView = heroItemViewLayout.findViewById(R.id.hero_item_image)
    private val sectionActionsButton: ImageView = heroItemViewLayout.findViewById(R.id.hero_item_section_actions)
    private val titleView: TextView = heroItemViewLayout.findViewById(R.id.hero_item_title)
    private val headerDetailContainer: View = heroItemViewLayout.findViewById(R.id.hero_item_header_detail)
    private val franchiseTypeView: TextView = headerDetailContainer.findViewById(R.id.type)
    private val publisherDetailContainer: View = heroItemViewLayout.findViewById(R.id.hero_item_publisher_detail)
    private val publisherAvatarView: FLMediaView = publisherDetailContainer.findViewById(R.id.hero_item_publisher_avatar)
    private val curatorNameView: TextView = publisherDetailContainer.findViewById(R.id.hero_item_curator_name)
    private val overflowButton: View = heroItemViewLayout.findViewById(R.id.hero_item_overflow_menu)
    /**
     * Resolved lazily from the hosting activity, so it is shared with other views of that activity
     * and looked up only on the first overflow click.
     */
    private val feedActionsViewModel: FeedActionsViewModel by activity.viewModels()

    /**
     * Must be true before bind for the section-actions button to be considered at all.
     */
    var homeCarouselCover: Boolean = false

    override fun bind(sectionTemplate: Section?, section: Section?, item: FeedItem?) {
        // A null section or item leaves the view unchanged, still showing whatever an earlier bind
        // put there.
        if (section == null) {
            return
        }
        if (item == null) {
            return
        }

        this.boundItem = item

        // The image comes from the item's own section, not the feed section; without one the image
        // view is removed from layout.
        val imageUrl = item.section?.tileImage
        if (imageUrl != null) {
            heroImage.visibility = View.VISIBLE
            ImageManager.newBuilder(context)
                .load(imageUrl)
                .into(heroImage)
        } else {
            heroImage.visibility = View.GONE
        }

        // A template section, when given, takes precedence over the feed section when deciding the
        // action button.
        val mainSection = sectionTemplate ?: section
        if (homeCarouselCover && (
                mainSection.isPersonalizeEnabled ||
                    mainSection.meta.dynamicFeed ||
                    FlipboardManager.instance.user.isFollowingSection(mainSection)
                )
        ) {
            sectionActionsButton.visibility = View.VISIBLE
            // Sections that are not cover stories, not topics, and either not boards or root
            // boards get the follow icon. All others get the customize icon with its background.
            if (!mainSection.isCoverStoriesSection && !mainSection.isTopic() && (!mainSection.isBoard() || mainSection.isRootBoard())) {
                sectionActionsButton.setImageResource(R.drawable.follow_add__empty)
            } else {
                sectionActionsButton.setImageResource(R.drawable.carousel_customize)
                sectionActionsButton.setBackgroundResource(R.drawable.carousel_customize_background)
            }
            // The listener captures this bind's mainSection, so a later bind replaces it.
            sectionActionsButton.setOnClickListener { onSectionActionsClicked(mainSection, sectionActionsButton, it) }
        } else {
            sectionActionsButton.visibility = View.GONE
        }

        titleView.text = item.title

        val authorLink = AuthorSectionLinks.buildAuthorLink(item)
        // Zero means no end drawable, so the verified badge shows only when verifiedType is
        // non-null.
        val verifiedIcon = item.verifiedType?.let { R.drawable.ic_verified_profile } ?: 0
        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedIcon, 0)
        curatorNameView.setTextOrHide(item.authorDisplayName)

        val authorImage = item.authorImage
        if (authorImage != null) {
            publisherAvatarView.visibility = View.VISIBLE
            ImageManager.newBuilder(context)
                .asCircle()
                .load(authorImage)
                .into(publisherAvatarView)
        } else {
            publisherAvatarView.visibility = View.GONE
        }

        // The label text is a fixed string resource, the same for every item.
        franchiseTypeView.setTextOrHide(context.getText(R.string.this_generation_tool))

        // authorLink is computed once per bind; when it is null, the click does nothing.
        publisherDetailContainer.setOnClickListener { onPublisherDetailClicked(authorLink, this, it) }
        overflowButton.setOnClickListener { onOverflowMenuClicked(this, section, item, it) }
    }

    private fun onSectionActionsClicked(mainSection: Section, anchor: ImageView, view: View) {
        // The first matching branch wins. A root board is therefore handled before the general
        // board branch, and the dynamic-feed menu appears only for sections matching none of the
        // earlier flags. A section that matches no branch, such as a followed section with none of
        // these flags, ignores the click.
        when {
            mainSection.isMagazine() -> {
                // When the user has no magazine matching the target, nothing is shown.
                FlipboardManager.instance.user.findMagazine(mainSection.meta.magazineTarget)?.let {
                    MagazineMenuActions.showMagazineOptionsMenu(
                        anchor.activity,
                        mainSection,
                        it,
                        UsageEvent.MethodEventData.overflow_menu,
                        "home_carousel"
                    )
                }
            }

            mainSection.isRootBoard() -> {
                BoardActions.showSectionOptions(
                    anchor.activity,
                    mainSection,
                    UsageEvent.MethodEventData.cover,
                    "home_carousel"
                )
            }

            mainSection.isCoverStoriesSection -> {
                BoardCustomizePresenter.showWithDefaults(
                    anchor.activity,
                    mainSection,
                    UsageEvent.MethodEventData.cover,
                    "home_carousel"
                )
            }

            mainSection.isTopic() -> {
                BoardCustomizePresenter.showWithDefaults(
                    anchor.activity,
                    mainSection,
                    UsageEvent.MethodEventData.cover,
                    "home_carousel"
                )
            }

            mainSection.isBoard() -> {
                BoardCustomizePresenter.showWithDefaults(
                    anchor.activity,
                    mainSection,
                    UsageEvent.MethodEventData.cover,
                    "home_carousel"
                )
            }

            mainSection.meta.dynamicFeed -> {
                val overflowMenu = OverflowMenu(anchor.context, view)
                // Unstar opts the section out of favorites; the result is consumed only by a
                // default observer.
                overflowMenu.addItem(R.string.unstar) {
                    FavoritesRepository.optOutFavorite(mainSection)
                        .subscribe(DefaultObserver())
                }
                overflowMenu.show()
            }
        }
    }

    private fun onPublisherDetailClicked(link: ValidSectionLink?, heroView: HeroItemView, view: View) {
        link?.run {
            // Opens the author's section, tagged with the "sectionLink" nav origin.
            SectionNavigator.factory.fromSectionLink(link).launchSection(heroView.context, "sectionLink")
        }
    }

    private fun onOverflowMenuClicked(heroView: HeroItemView, section: Section, item: FeedItem, view: View) {
        // Hands the article to the activity-scoped view model with like, flip and share enabled,
        // anchored to the hero view and tagged as opened from "layout".
        heroView.feedActionsViewModel.handleArticleAction(
            FeedItemNavContext(
                flipboardActivity = heroView.activity,
                section = section,
                navFrom = "layout"
            ),
            FlipActionBarConfig.ItemFlipActionBarConfig(
                item = item,
                anchorView = heroView.view,
                showLike = true,
                showFlip = true,
                showShare = true
            )
        )
    }
}
