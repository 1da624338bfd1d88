/*
 * Binds one viewed feed item into a compact card row: its title, publisher avatar, quality and
 * verified badges, a thumbnail strip and, for packages, a type label and a tinted background. bind
 * stores the entity and resets colors and conditionally shown views to their defaults. It then
 * dispatches on the item's runtime type to one of three binders, all of which funnel into
 * bindCommonFields, and finally passes the item to the curator and board helpers. The click
 * listeners set in init read the stored entity, so bind must run before any click arrives.
 */
package app.feed.holder

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.R
import app.ads2.AuthorSectionLinks
import app.ads2.ImageManager
import app.ads2.SectionActionHandler
import app.feed.actionbar.BoardHelper
import app.feed.actionbar.CuratorHelper
import app.feed.video.AuthorInterface
import app.feed.video.BaseVideo
import app.feed.video.ValidArticle
import app.feed.video.ValidPackage
import util.resolveColor
import extensions.setTextOrGone


import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.service.FeedItemCache
import flipboard.service.Section

class GenericItemViewHolder(view: View, private val actionHandler: SectionActionHandler, private val section: Section) : RecyclerView.ViewHolder(view) {

  private val titleView: TextView = view.findViewById(R.id.generic_item_tiny_title)
  /**
   * Assigned only by bind and read by both click listeners, so a click before the first bind
   * throws UninitializedPropertyAccessException.
   */
  private lateinit var viewHistoryEntity : ViewHistoryEntity
  private val publisherView: View = view.findViewById(R.id.generic_item_tiny_publisher)
  private val publisherAvatar: FLMediaView = view.findViewById(R.id.storyboard_item_publisher_avatar)
  private val curatedByView: TextView = view.findViewById(R.id.storyboard_item_curated_by)
  private val curatorNameView: TextView = view.findViewById(R.id.storyboard_item_curator_name)
  private val smallImageContainer: View = view.findViewById(R.id.generic_item_tiny_small_image_container)
  private val tinyImageGroup: FLMediaViewGroup = view.findViewById(R.id.generic_item_tiny_image_group)
  private val boardHelper = BoardHelper(itemView, actionHandler, true, false)
  private val curatorHelper = CuratorHelper(itemView,actionHandler)
  private val boardIndicatorContainer: View = itemView.findViewById(R.id.generic_item_tiny_storyboard_indicator_container)
  private val typeIndicatorImage: View = itemView.findViewById(R.id.franchise_carousel_item_type_indicator_image)
  private val typeLabel: TextView = itemView.findViewById(R.id.franchise_carousel_item_type)

  init {
    itemView.setOnClickListener {
      // Caches the item under this holder's section before the click is forwarded to the action
      // handler.
      FeedItemCache.putItem(section, viewHistoryEntity.validItem.item)
      actionHandler.onItemClicked(viewHistoryEntity.validItem, itemView, "layout")
    }
    publisherView.setOnClickListener {
      val validItem = viewHistoryEntity.validItem
      // Packages get an author link built from their feed item, and items implementing
      // AuthorInterface supply their own link. Any other type yields null, so the click does
      // nothing.
      val validSectionLink = when (validItem) {
        is ValidPackage<*> -> {
          AuthorSectionLinks.buildAuthorLink(viewHistoryEntity.validItem.item)
        }
        is AuthorInterface -> {
          (viewHistoryEntity.validItem as AuthorInterface).authorLink
        }
        else -> null
      }
      validSectionLink?.let { actionHandler.onSectionLinkClicked(it) }
    }

  }

  private fun bindSimple(article: ValidArticle<FeedItem>) {
    bindCommonFields(article.title, article.link, article.item, article.images)
  }

  private fun bindSectionLink(pkg: ValidPackage<FeedItem>) {
    val context = itemView.context

    //show toplevel defaults
    bindCommonFields(pkg.title, pkg.link, pkg.item, listOfNotNull(pkg.image))
    // Packages always show the board indicator; bind hides it before dispatching, so no other type
    // shows it.
    boardIndicatorContainer.visibility = View.VISIBLE
    typeIndicatorImage.visibility = View.GONE
    // Only magazine and bundle also show the type icon, while topic and profile get just the text.
    // Any other type name passes null as the label text.
    setTextOrGone(typeLabel, when (pkg.typeName) {
      "magazine" -> {
        typeIndicatorImage.visibility = View.VISIBLE
        context.getText(R.string.board_type_magazine)
      }
      "bundle" -> {
        typeIndicatorImage.visibility = View.VISIBLE
        context.getText(R.string.board_type_package)
      }
      "topic" -> context.getText(R.string.board_type_topic)
      "profile" -> context.getText(R.string.board_type_profile)
      else -> null
    })

    //specific to sectionLink
    //set new background color
    val backgroundColor: Int? = pkg.item.section?.run {
      // The section tile's color hint is dropped when render hints prefer a neutral background. A
      // missing section, tile image or hint also leaves backgroundColor null.
      tileImage?.backgroundColorHint?.takeUnless {
        pkg.item.itemRenderHints?.prefersNeutralBackgroundColor ?: false
      }
    }
    // A null color falls back to the themed card background, and the same null check picks the
    // text color: the themed default, or white on a custom tint.
    itemView.setBackgroundColor(backgroundColor
      ?: context.resolveColor(R.attr.feed_item_card_background_color))
    // white text on a custom background, the default text color otherwise
    val textColor = if (backgroundColor == null) context.resolveColor(R.attr.app_text_color) else Color.WHITE
    //set type label details
    typeLabel.setTextColor(textColor)
    // set titles
    titleView.setTextColor(textColor)
    curatorNameView.setTextColor(textColor)
    curatedByView.setTextColor(textColor)
    // Shown only for packages, since bind hides it on every call.
    curatedByView.visibility = View.VISIBLE

    // Passes true only when a custom section tint was applied.
    boardHelper.updateColors(backgroundColor != null)

  }

  private fun bindCurated(base: BaseVideo<FeedItem>) {
    bindCommonFields(base.title, base.link, base.item, listOfNotNull(base.image))
  }

  private fun bindCommonFields(title: CharSequence?,
                               authorLink: ValidSectionLink?,
                               item: FeedItem,
                               images: List<ValidImage>?) {
    val context = itemView.context

    titleView.text = title
    // Prefers the author link's image, then the item's author image, and hides the avatar when
    // neither exists.
    val publisherImage = authorLink?.image ?: item.authorImage?.toValidImage()
    if (publisherImage != null) {
      publisherAvatar.visibility = View.VISIBLE
      ImageManager.newBuilder(context).load(publisherImage).placeholder(R.drawable.subscription_placeholder).crop().into(publisherAvatar)
    } else {
      publisherAvatar.visibility = View.GONE
    }
    // A value of 0 leaves that drawable slot empty. For example, a verified item whose quality
    // isn't "high" shows only the right-hand badge.
    val drawableLeft = if (item.contentQuality == "high") R.drawable.ic_high_quality_triangle else 0
    val drawableRight = if (item.verifiedType != null) R.drawable.ic_verified_triangle_green else 0
    curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableLeft, 0, drawableRight, 0)

    // Both a null list and an empty list hide the thumbnail container.
    val images = images?.let {
      it.map {
        FLMediaViewGroup.MediaItem.Image(it)
      }
    }
    if (images != null && !images.isEmpty()) {
      smallImageContainer.visibility = View.VISIBLE
      tinyImageGroup.setMedia(images, null, null)
    } else {
      smallImageContainer.visibility = View.GONE
    }
  }

  /**
   * Colors and conditional views are reset first because a reused holder may still carry a
   * previous package's tint, indicator and curated-by label.
   */
  fun bind(viewHistoryEntity: ViewHistoryEntity) {
    this.viewHistoryEntity = viewHistoryEntity
    val context = itemView.context
    val defaultTextColor = context.resolveColor(R.attr.app_text_color)
    val defaultColor = context.resolveColor(R.attr.feed_item_card_background_color)
    itemView.setBackgroundColor(defaultColor)
    titleView.setTextColor(defaultTextColor)
    curatorNameView.setTextColor(defaultTextColor)
    // hide conditionaly shown views
    boardIndicatorContainer.visibility = View.GONE
    curatedByView.visibility = View.GONE
    //bind based on type
    val item = viewHistoryEntity.validItem
    // Types are checked in the order article, package, video, and the first match wins.
    when (item) {
      is ValidArticle<*> -> {
        bindSimple(item as ValidArticle<FeedItem>)
      }
      is ValidPackage<*> -> {
        bindSectionLink(item as ValidPackage<FeedItem>)
      }
      is BaseVideo<*> -> {
        bindCurated(item as BaseVideo<FeedItem>)
      }
    }
    //bind common fields
    curatorHelper.bind(item)
    boardHelper.bind(item, viewHistoryEntity.timeViewedSeconds)
    // Assigned after both helpers run, so this text replaces anything the view held before.
    curatorNameView.text = viewHistoryEntity.publisherName
  }

}
