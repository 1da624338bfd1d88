/*
 * Shows a carousel package in one inflated row: one large main item and two small items, each with
 * its own image, title, publisher and paywall or detail state. The constructor decides whether the
 * section actions button appears and which icon it has, based on the cover section. It also wires
 * click listeners that hand off to the SectionActionHandler and subscribes to tip events.
 * bindPackageItem fills the main views and passes the two small slots to SmallItemViewHolder. Both
 * the main item and the small items then go through the shared updateMainItemDetail for their
 * locked or premium state.
 */
package app.feed.actionbar

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.ads2.ActivityContextHelper
import app.ads2.ImageManager
import app.ads2.SectionActionHandler
import app.ads2.UserCommsManager
import rxutil.SilentObserver
import util.BrowserLauncher
import util.resolveColor
import extensions.setTextOrGone
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.R

/**
 * View holder that displays a carousel containing one large item and two smaller items.
 */
class CarouselCoverViewHolder(
    parent: ViewGroup,
    parentSection: Section?,
    section: Section,
    private val actionHandler: SectionActionHandler
) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.inline_carousel_item_2, parent, false)) {

    /**
     * Assigned only in bindPackageItem, so a main-item click before the first bind would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainItem: CoverItem2

    private val logoView = itemView.findViewById<View>(R.id.section_actions_logo)
    private val sectionActionsButton = itemView.findViewById<ImageView>(R.id.section_actions_button)

    private val mainItemView = itemView.findViewById<View>(R.id.main_item_view)
    private val mainImage = itemView.findViewById<FLMediaView>(R.id.main_image_image)
    private val mainVideoIcon = itemView.findViewById<View>(R.id.main_video_icon)
    private val mainPlaybackDuration = itemView.findViewById<TextView>(R.id.main_playback_duration)
    private val mainTitle = itemView.findViewById<TextView>(R.id.main_title)
    private val mainPublisherAvatar = itemView.findViewById<FLMediaView>(R.id.main_publisher_avatar_image)
    private val mainPublisherName = itemView.findViewById<TextView>(R.id.main_publisher_name)
    private val mainOverflowButton = itemView.findViewById<View>(R.id.main_overflow_button)
    private val mainPaywallIndicator = itemView.findViewById<PaywallIndicatorView>(R.id.main_paywall_indicator)
    private val mainDetailContainer = itemView.findViewById<View>(R.id.main_detail_container)
    private val mainItemTypeView = mainDetailContainer.findViewById<TextView>(R.id.carousel_item_type)
    private val mainCuratedByView = itemView.findViewById<View>(R.id.main_curated_by_view)


    /**
     * Each small slot is an inner-class wrapper around an included layout, so it can reach
     * actionHandler and updateMainItemDetail of this holder.
     */
    private val leftItem = SmallItemViewHolder(itemView.findViewById(R.id.left_small_item))

    private val rightItem = SmallItemViewHolder(itemView.findViewById(R.id.right_small_item))

    init {
        // The parent section, when present, wins over the row's own section for both the logo and
        // the actions button.
        val coverSection = parentSection ?: section
        logoView.visibility = if (coverSection.isHomeFeed()) View.VISIBLE else View.GONE
        // The button is hidden only when all three hold: no actions, not a dynamic feed, and not
        // one of the user's own sections. Any one of them failing shows it.
        if (!coverSection.hasActions() && !coverSection.meta.dynamicFeed &&
            !FlipboardManager.instance.user.isSectionMine(coverSection)) {
            sectionActionsButton.visibility = View.GONE
        } else {
            sectionActionsButton.visibility = View.VISIBLE

            // Because && binds tighter than ||, the local check applies only to topics. A home
            // feed or magazine always gets the overflow icon, while a local topic falls through to
            // the back arrow.
            if (coverSection.isHomeFeed() || coverSection.isMagazine() || coverSection.isTopic() && !coverSection.isLocal()) {
                sectionActionsButton.setImageResource(R.drawable.icn_section_overflow)
                sectionActionsButton.setBackgroundResource(R.drawable.tier_badge_background_black)
            } else {
                // Only the icon changes here, and the background is left as the layout set it.
                sectionActionsButton.setImageResource(R.drawable.icn_back_arrow_dense)
            }

            sectionActionsButton.setOnClickListener { v -> onSectionActionsClicked(v) }
        }
        mainItemView.setOnClickListener { v -> onMainItemClicked(v) }
        mainPublisherAvatar.setOnClickListener { v -> onMainLinkClicked(v) }
        mainOverflowButton.setOnClickListener { v -> onMainItemButtonClicked(v) }
        mainPaywallIndicator.setOverlay(true)
        // The subscription is made once per holder at construction and ends when the activity is
        // destroyed. Each matching tip event shows the tip anchored to this holder's actions button.
        val hostActivity = BrowserLauncher.findActivity(parent.context)
        ActivityContextHelper.bindToActivity(UserCommsManager.instance.tipEvents.events(), hostActivity as? FlipboardActivity)
                .doOnNext { event ->
                    if (event == "topic_added_personalize_tip") {
                        // Any event string other than this one is ignored. The tip is shown for
                        // the cover section, not for the row's own section.
                        UserCommsManager.instance.showPersonalizeTip(hostActivity as FlipboardActivity, sectionActionsButton, coverSection)
                    }
                }
                .subscribe(SilentObserver())
    }

    private fun onSectionActionsClicked(view: View) {
        actionHandler.showSectionOverflowMenu(view, "home_carousel")
    }

    private fun onMainItemClicked(view: View) {
        // The whole row view is passed as the clicked view, unlike the small items, which pass
        // their own root.
        actionHandler.onItemClicked(mainItem.itemWrapper, itemView, "layout")
    }

    private fun onMainLinkClicked(view: View) {
        // A main item with no link makes the avatar tap do nothing.
        mainItem.link?.let { actionHandler.openSubsection(it) }
    }

    private fun onMainItemButtonClicked(view: View) {
        val feedItem = mainItem.itemWrapper.item
        // The menu is anchored to the tapped overflow button, with the whole row passed alongside
        // it.
        actionHandler.showOverflowMenu(feedItem, view, itemView, true, true, true)
    }

    override fun bindPackageItem(packageItem: PackageItem, section: Section) {
        // Precondition: the package must be a CarouselItem with at least three entries, or this
        // throws ClassCastException or IndexOutOfBoundsException. Entries past index 2 are
        // ignored.
        val carouselItem = packageItem as CarouselItem

        mainItem = carouselItem.carouselItems[0]
        // These locals shadow the leftItem and rightItem fields, which is why the bind calls below
        // go through this.
        val leftItem = carouselItem.carouselItems[1]
        val rightItem = carouselItem.carouselItems[2]

        val context = itemView.context

        ImageManager.newBuilder(context)
                .loadValidImage(mainItem.image)
                .into(mainImage)

        mainVideoIcon.visibility = if (mainItem.isVideo) View.VISIBLE else View.GONE
        mainPlaybackDuration.setTextOrGone(mainItem.playbackDuration)
        mainTitle.setTextOrGone(mainItem.title)

        // A locked item shows its lockedImage in the avatar slot, and an unlocked one shows its
        // link's image. If the chosen image is null, the avatar is hidden, for example when an
        // unlocked item has no link.
        val avatarImage = if (mainItem.isLocked) mainItem.lockedImage else mainItem.link?.image
        if (avatarImage != null) {
            mainPublisherAvatar.visibility = View.VISIBLE
            ImageManager.newBuilder(context)
                    .loadValidImage(avatarImage)
                    .placeholderRes(R.drawable.avatar_empty_dark)
                    .defaultBorder()
                    .into(mainPublisherAvatar)
        } else {
            mainPublisherAvatar.visibility = View.GONE
        }

        mainPublisherName.text = mainItem.publisher
        // The start slot holds the lock icon for premium items and the end slot holds the verified
        // badge when verifiedType is set. A 0 means no drawable, and start and end swap in
        // right-to-left layouts.
        mainPublisherName.setCompoundDrawablesRelativeWithIntrinsicBounds(
                if (mainItem.isPremium) R.drawable.btn_paywall_lock_float_default else 0,
                0,
                if (mainItem.itemWrapper.item.verifiedType != null) R.drawable.icn_verified_badge else 0,
                0)

        this.leftItem.bindItem(leftItem)
        this.rightItem.bindItem(rightItem)

        // The main card passes null for the extra image view because it already shows the item
        // image in mainImage.
        updateMainItemDetail(mainItem, mainDetailContainer, mainCuratedByView, null, mainItemTypeView, mainPaywallIndicator)
    }

    /**
     * A locked item shows the detail and curated-by views with the preview label, hides the
     * paywall indicator, and loads the item image into the optional view. An unlocked item hides
     * the detail, curated-by and optional views. It shows the paywall indicator only when
     * itemWrapper.isPremium is true, a different source from the isPremium used for the publisher
     * lock icon.
     */
    fun updateMainItemDetail(item: CoverItem2, detailView: View, curatedByView: View, view: FLMediaView?, indicatorTextView: TextView, paywallIndicatorView: View) {
        val context = detailView.context
        val isLocked = item.isLocked
        if (isLocked) {
            detailView.visibility = View.VISIBLE

            paywallIndicatorView.visibility = View.GONE

            indicatorTextView.text = context.getText(R.string.paywall_discovery_preview_label)
            curatedByView.visibility = View.VISIBLE

            if (view != null) {
                view.visibility = View.VISIBLE
                with(ImageManager.newBuilder(context)) {
                    loadValidImage(item.image).into(view)
                }
            }
        } else {
            view?.visibility = View.GONE

            paywallIndicatorView.visibility = if (item.itemWrapper.isPremium) View.VISIBLE else View.GONE

            detailView.visibility = View.GONE
            curatedByView.visibility = View.GONE
        }
    }

    private inner class SmallItemViewHolder(private val root: View) {
        private lateinit var item: CoverItem2

        private val image = root.findViewById<FLMediaView>(R.id.small_item_image)
        private val videoIcon = root.findViewById<View>(R.id.small_item_video_icon)
        private val playbackDuration = root.findViewById<TextView>(R.id.small_item_playback_duration)
        private val titleView = root.findViewById<TextView>(R.id.small_item_title)
        private val publisherName = root.findViewById<TextView>(R.id.small_item_publisher)
        private val overflowButton = root.findViewById<View>(R.id.small_item_overflow)

        private val curatedByView = root.findViewById<View>(R.id.small_item_curated_by_view)
        private val paywallIndicator = root.findViewById<PaywallIndicatorView>(R.id.small_item_paywall_indicator)
        private val itemTypeDetail = root.findViewById<View>(R.id.small_item_detail_container)
        private val itemTypeView = itemTypeDetail.findViewById<TextView>(R.id.carousel_item_type)
        private val storyboardImage = root.findViewById<FLMediaView>(R.id.small_item_storyboard_image)

        init {
            root.setOnClickListener { v -> onItemClicked(v) }
            overflowButton.setOnClickListener { v -> onOverflowClicked(v) }
            // Set once per slot at construction, so every small item uses the compact paywall
            // indicator.
            paywallIndicator.setUseSmallVariant(true)
        }

        private fun onItemClicked(view: View) {
            // The slot's root view is passed as the clicked view.
            actionHandler.onItemClicked(item.itemWrapper, view, "layout")
        }

        private fun onOverflowClicked(view: View) {
            val feedItem = item.itemWrapper.item
            actionHandler.showOverflowMenu(feedItem, view, root, true, true, true)
        }

        fun bindItem(item: CoverItem2) {
            this.item = item

            val context = root.context

            titleView.text = item.title

            val image = item.image
            // The image appears only when it exists and the item is unlocked. Otherwise the image,
            // video icon and duration are all hidden, and the title may use 6 lines instead of 3
            // to fill the freed space.
            if (image != null && !item.isLocked) {
                this.image.visibility = View.VISIBLE

                videoIcon.visibility = if (item.isVideo) View.VISIBLE else View.GONE
                playbackDuration.setTextOrGone(item.playbackDuration)

                titleView.maxLines = 3
                ImageManager.newBuilder(context)
                        .loadValidImage(image)
                        .into(this.image)
            } else {
                this.image.visibility = View.GONE
                videoIcon.visibility = View.GONE
                playbackDuration.visibility = View.GONE
                titleView.maxLines = 6
            }

            // Locked items use the white text styles, and unlocked ones use the normal styles with
            // text_primary. The explicit color is set after each appearance, so it overrides any
            // color the style carries.
            if (item.isLocked) {
                TextViewCompat.setTextAppearance(titleView, R.style.TextAppearance_Flipboard_Large_White)
                titleView.setTextColor(Color.WHITE)
                TextViewCompat.setTextAppearance(publisherName, R.style.TextAppearance_Flipboard_Huge_White)
                publisherName.setTextColor(Color.WHITE)
            } else {
                TextViewCompat.setTextAppearance(titleView, R.style.TextAppearance_Flipboard_Large)
                titleView.setTextColor(resolveColor(context, R.color.text_primary))
                TextViewCompat.setTextAppearance(publisherName, R.style.TextAppearance_Flipboard_Huge)
                publisherName.setTextColor(resolveColor(context, R.color.text_primary))
            }

            publisherName.text = item.publisher
            publisherName.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    if (item.isPremium) R.drawable.btn_paywall_lock_float_default else 0,
                    0,
                    if (item.itemWrapper.item.verifiedType != null) R.drawable.icn_verified_badge else 0,
                    0)

            // The storyboard image only appears for locked items, where it is loaded with the item
            // image.
            updateMainItemDetail(item, itemTypeDetail, curatedByView, storyboardImage, itemTypeView, paywallIndicator)
        }
    }

}
