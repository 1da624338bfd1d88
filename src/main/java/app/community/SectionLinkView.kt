/*
 * A custom view group that shows a section link: a title, a follower-count subtitle, and a follow
 * button on the right. onMeasure sizes the button first and gives the text views the remaining
 * width. onLayout stacks the title over the subtitle from the top-left and pins the button to the
 * top-right. bind fills in the text, and it wires the follow button and the tap-to-open action
 * only when the user's own sections contain the linked id.
 */
package app.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import util.StringFormatter
import extensions.setTextOrHide
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.section.AvatarDrawables
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import models.SectionLinkItem
import res.R
import app.ads2.StringResources

class SectionLinkView(context: Context) : MarginViewGroup(context) {
    private val titleView by bindView<TextView>(R.id.section_link_product_name_text_view)
    private val subtitleView by bindView<TextView>(R.id.section_link_product_description_text_view)
    private val followButton by bindView<FollowButton>(R.id.section_link_follow_button)
    var onFollow: ((SectionLinkView) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.section_link_item, this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTopBottom = paddingTop
        // Edges are in local coordinates, so the parent-relative left and top are subtracted.
        val rightEdge = right - left - paddingRight
        val bottomEdge = bottom - top - paddingBottom
        var edge = paddingTopBottom
        // The title is placed first, and its returned height moves the cursor down so the subtitle
        // sits directly beneath it.
        edge += MarginViewGroup.layoutChildAtTop(titleView, edge, paddingLeft, rightEdge, Gravity.LEFT)
        MarginViewGroup.layoutChildAtTop(subtitleView, edge, paddingLeft, rightEdge, Gravity.LEFT)

        MarginViewGroup.layoutChildAtRight(followButton, rightEdge, paddingTopBottom, bottomEdge, Gravity.TOP)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildNoMargins(followButton, widthMeasureSpec, heightMeasureSpec)
        // The text views share the row with the follow button
        val widthUsed = MarginViewGroup.getOuterWidth(followButton)
        measureChildWithMargins(titleView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0)
        // Height is the taller of the stacked texts and the button, plus vertical padding; for
        // example, texts of 40 and 20 against a 48 button give 60 plus padding.
        val totalHeight = paddingTop + paddingBottom + Math.max(
            MarginViewGroup.getOuterHeight(titleView) + MarginViewGroup.getOuterHeight(subtitleView),
            MarginViewGroup.getOuterHeight(
                followButton
            )
        )

        // Width always takes the spec size, whatever the measure mode.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), totalHeight)
    }

    var item: SectionLinkItem<FeedItem>? = null
    fun bind(sectionLinkItem: SectionLinkItem<FeedItem>, section: Section?) {
        item = sectionLinkItem
        val suggestion = FlipboardManager.instance.user.findSection(sectionLinkItem.sectionId)
        titleView.text = StringResources.toDisplayText(sectionLinkItem.title)
        val subscriberCount = sectionLinkItem.subscriberCount?.toInt()
        // A zero or missing count hides the subtitle, one uses the singular string, and any other
        // number uses the plural string with the count passed through formatCount.
        val formattedSubtitle = if (subscriberCount == 0 || subscriberCount == null) {
            null
        } else if (subscriberCount == 1) {
            context.getString(R.string.item_follower)
        } else {
            StringFormatter.format(
                context.getString(
                    R.string.item_followers,
                    AvatarDrawables.formatCount(subscriberCount)
                )
            )
        }
        setTextOrHide(subtitleView, formattedSubtitle)

        // When there is no match, listeners from a previous bind stay in place.
        suggestion?.let { sectionLink ->
            followButton.from = "follow_discovery"
            followButton.section = sectionLink
            section?.remoteId?.let { followButton.feedId = it }
            followButton.setOnClickListener {
                onFollow?.invoke(this)
            }
            setOnClickListener {
                SectionNavigator.factory.fromSection(sectionLink)
                    .launchSection(context, "follow_discovery")
            }
        }
    }
}
