/*
 * Binds native ad entries to a NativeAdItemView, wrapped in a NativeAdView for DFP ads, and passes
 * the view's events to an AdListener2. create builds the views and pads whichever view becomes the
 * root. bind then attaches the unified native ad, reports the binding, binds the item, and wires
 * the click and session callbacks.
 */
package app.feed.actionbar

import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.service.AdService
import flipboard.service.Section
import res.R.dimen as DimenRes
import res.R.layout as LayoutRes

class NativeAdViewHolder private constructor(private val adItemView: NativeAdItemView, private val nativeAdView: NativeAdView?, private val adEventHandler: SectionView.AdListener2) : PackageViewHolder(nativeAdView ?: adItemView) {

    override fun bind(packageItem: PackageItem, section: Section) {
        val ad = (packageItem as AdItem<AdService.AdHolder>).adHolder.ad
        // An ad whose item refers to nothing returns here, so no ad is set, no binding is reported
        // and no listeners are attached.
        val feedItem = ad.item.refersTo ?: return

        // Only DFP holders have a nativeAdView, so for other holders the unified ad is ignored.
        ad.item.dfpUnifiedNativeAd?.let {
            nativeAdView?.setNativeAd(it)
        }

        adEventHandler.onAdBound(ad, itemView)
        adItemView.bindAd(ad.item, section)
        // A click listener is added only when there is no wrapping NativeAdView and the item is
        // not a custom template ad.
        if (nativeAdView == null && !feedItem.isDfpCustomTemplateAd) {
            adItemView.setOnClickListener { adEventHandler.onAdClick(ad) }
        }
        adItemView.onSessionBegun = {
            adEventHandler.onSessionBegun(ad)
        }
        adItemView.onSessionEnded = {
            adEventHandler.onSessionEnded(ad)
        }
    }

    companion object {
        /**
         * maxHeight is passed straight to the item view factory, and isDfp alone decides whether a
         * wrapper is made.
         */
        fun create(parent: ViewGroup, adEventHandler: SectionView.AdListener2, isDfp: Boolean, maxHeight: Int?): NativeAdViewHolder {
            val paddingHorizontal = parent.context.resources.getDimensionPixelSize(DimenRes.native_ad_padding)
            val paddingVertical = parent.context.resources.getDimensionPixelSize(DimenRes.native_ad_padding_top)
            val nativeAdItemView = NativeAdItemView.FACTORY.create(parent.context, LayoutRes.item_native_ad, true, maxHeight = maxHeight)

            // The bottom padding uses the horizontal padding, only the top uses the vertical one
            if (!isDfp) {
                // Padding goes on the outermost view: the item view when there is no wrapper,
                // otherwise the wrapper, so it is applied to just one of them.
                nativeAdItemView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingHorizontal)
            }

            val nativeAdView =
                    if (isDfp) {
                        nativeAdItemView.wrapInNativeAdView().apply {
                            setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingHorizontal)
                        }
                    } else {
                        null
                    }

            return NativeAdViewHolder(nativeAdItemView, nativeAdView, adEventHandler)
        }
    }
}
