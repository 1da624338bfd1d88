/*
 * Puts one PersistentVideoAdView inside a package view holder. The factory builds that view from
 * the parent's context with the inline layout. Each bind then passes the package's ad, together
 * with the stored AdManager, to the view.
 */
package app.feed.actionbar

import android.view.ViewGroup
import flipboard.gui.PersistentVideoAdView
import flipboard.service.AdManager
import flipboard.service.Section
import res.R

/**
 * Holds a [PersistentVideoAdView] and binds the ad of each package item to it.
 */
class PersistentVideoAdViewHolder(private val videoAdView: PersistentVideoAdView, private val adManager: AdManager, private val section: Section) : PackageViewHolder(videoAdView) {

    override fun bindPackageItem(packageItem: PackageItem, section: Section) {
        // The package item must be an AdViewHolder, or the cast throws. The section passed to
        // bindAd is the bind argument, not the constructor's section field.
        val ad = (packageItem as AdViewHolder).item.ad
        videoAdView.bindAd(adManager, section, ad)
    }

    companion object PersistentVideoAdFactory {

        fun create(parent: ViewGroup, adManager: AdManager, section: Section): PersistentVideoAdViewHolder {
            val context = parent.context
            val videoAdView = PersistentVideoAdView(context, R.layout.persistent_video_ad_inline)
            return PersistentVideoAdViewHolder(videoAdView, adManager, section)
        }
    }

}
