/*
 * Shows one section in the home carousel with a "following" badge and a chameleon icon. bind sets
 * the icon and visibility for the section and installs a click handler, which picks a menu or
 * customise screen by section type. It also records whether the section is interactive.
 * onActiveChanged, from AdItemCallbacks, uses that stored flag to show a tip anchored to the icon
 * when the view becomes active. bind must therefore run before activation matters.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import callbacks.AdItemCallbacks
import flipboard.gui.FLChameleonImageView
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BoardActions
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.MagazineMenuActions
import flipboard.io.FavoritesRepository
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.isBoard
import flipboard.service.isMagazine
import flipboard.service.isRootBoard
import flipboard.service.isTopic
import flipboard.toolbox.usage.UsageEvent
import app.ads2.ActivityContextHelper
import app.ads2.UserCommsManager
import app.events.DefaultObserver
import res.R

class SectionCarouselView(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs), AdItemCallbacks {
    private val badgeView: ImageView
    private val chameleonView: FLChameleonImageView
    /**
     * Written by bind, read by onActiveChanged; true for cover stories, topics and non-root
     * boards.
     */
    private var interactive = false
    private var chameleonVisible = false

    /**
     * Branches are tried in order, so the first match wins: a root board is also a board but gets
     * the section options, not the customise screen. A magazine that the user's magazine list
     * doesn't contain does nothing, and a section matching no branch ignores the click.
     */
    private fun onItemClick(section: Section, sectionCarouselView: SectionCarouselView, view: View) {
        if (section.isMagazine) {
            val magazine = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
            if (magazine != null) {
                MagazineMenuActions.showMagazineOptionsMenu(
                    ActivityContextHelper.activityFrom(sectionCarouselView), section,
                    magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel"
                )
            }
        } else if (section.isRootBoard) {
            BoardActions.showSectionOptions(
                ActivityContextHelper.activityFrom(
                    sectionCarouselView
                ), section, UsageEvent.MethodEventData.cover, "home_carousel"
            )
        } else if (section.isCoverStories || section.isTopic || section.isBoard) {
            BoardCustomizePresenter.show(
                ActivityContextHelper.activityFrom(sectionCarouselView), section,
                UsageEvent.MethodEventData.cover, "home_carousel"
            )
        } else if (section.meta.dynamicFeed) {
            val menu = OverflowMenu(sectionCarouselView.context, view)
            menu.addItem(R.string.unstar) {
                // Unstarring fires an observable with a DefaultObserver; the menu does not wait
                // for the result.
                FavoritesRepository.optOutFavorite(section).subscribe(DefaultObserver())
            }
            menu.show()
        }
    }

    /**
     * Both views stay hidden until bind decides whether they are shown.
     */
    init {
        View.inflate(context, R.layout.section_carousel_item, this)
        badgeView = findViewById(R.id.following_badge)
        badgeView.visibility = GONE
        chameleonView = findViewById(R.id.following_icon)
        chameleonView.visibility = GONE
    }

    fun bind(section: Section, isFirstSection: Boolean) {
        // The listener is replaced on every bind, so a reused view acts on the section it was last
        // bound to.
        chameleonView.setOnClickListener { onItemClick(section, this@SectionCarouselView, it) }
        chameleonVisible = section.isPersonalizeEnabled || section.meta.dynamicFeed ||
                FlipboardManager.instance.user.isFollowing(section)
        // && binds tighter than ||, so this reads cover stories or topic or (board and not root
        // board); a root board gives false.
        interactive = section.isCoverStories || section.isTopic || section.isBoard && !section.isRootBoard
        if (interactive) {
            chameleonView.setImageResource(R.drawable.carousel_customize)
            chameleonView.setBackgroundResource(R.drawable.carousel_customize_background)
        } else {
            chameleonView.setImageResource(R.drawable.follow_add__empty)
        }
        // The badge appears only on the first carousel entry, and only when that section is cover
        // stories.
        badgeView.visibility = if (isFirstSection && section.isCoverStories) VISIBLE else GONE
        chameleonView.visibility = if (chameleonVisible) VISIBLE else GONE
    }

    override fun onActiveChanged(active: Boolean): Boolean {
        if (active && interactive) {
            UserCommsManager.showTip(ActivityContextHelper.activityFrom(this), chameleonView)
        }
        return active
    }
}
