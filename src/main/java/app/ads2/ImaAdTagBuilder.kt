/*
 * buildAdTagUri starts from the configured preroll tag. It merges the tag's existing cust_params
 * with item, section, ad and targeting values, then replaces a placeholder description_url.
 * Finally it adds debug, privacy and consent parameters and returns the result as a Uri.
 * createAdsLoader does not depend on the tag; it only wires the listeners and the device language
 * into a VideoAdLoader.
 */
package app.ads2

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import app.config2.ConsentManager
import app.config2.ConsentManager2
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.DebugAdOverrides
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import utils.StringUtil
import videoads.VideoAdLoader
import web.WebUrl
import java.util.Locale

/**
 * Builds IMA preroll video ad tags and the ads loader used to play them.
 */
object ImaAdTagBuilder {

    private val logger = AppLog.getOrCreate("ima_video_helper")

    /**
     * Preroll VAST tag with cust_params from the item, section and ad request targeting,
     * plus FLCPM / vastCDNKey from a VAST [Ad] when present.
     */
    fun buildAdTagUri(
        section: Section,
        feedItem: FeedItem,
        ad: Ad?,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
    ): Uri? {
        // When the logger is enabled, the raw tag is logged before any change. Loggers other than
        // the root one get their name appended to the tag prefix.
        if (logger.isEnabled) {
            Log.d(
                if (logger === AppLog.root) AppLog.tag else AppLog.tag + ": " + logger.name,
                "Preroll video tag [before]: " + FlipboardSettings.getInstance().prerollVideoAdTag
            )
        }
        // If the configured tag does not parse as a URL, the method returns null and no ad tag is
        // built.
        val vastTag = WebUrl.parse(FlipboardSettings.getInstance().prerollVideoAdTag) ?: return null

        val tagUrl = vastTag.newBuilder()
        val custParams = mutableMapOf<String, String>()
        val existingParams = vastTag.queryParameter("cust_params")
        // Existing cust_params are split on & and then on =. Values set afterwards with the same
        // key overwrite them.
        StringUtil.nullIfBlank(existingParams)?.split("&")?.forEach {
            val parts: List<String> = it.split("=")
            custParams.put(parts[0], parts[1])
        }
        feedItem.getPartnerID()?.let { custParams["publisher_id"] = it }
        // Duration in seconds becomes a length bucket. For example, 200 seconds falls in 181..420
        // and becomes "m".
        custParams["video_duration"] = feedItem.getDuration().toDurationBucket()
        custParams["section_id"] = section.remoteId
        custParams["topics"] = feedItem.getRelatedTopicTags().joinToString(separator = ",")
        // FLCPM and vastCDNKey are added only for VAST ads. A debug FLCPM override wins over the
        // ad's own value.
        if (ad != null && ad.isVast()) {
            (DebugAdOverrides.getFlcpmOverride() ?: ad.flcpm)?.let { custParams["FLCPM"] = it }
            ad.item?.vastCDNKey?.let { custParams["vastCDNKey"] = it }
        }

        val isTv: Boolean = section.isSpecialFeed
        val isBranchEnabled: Boolean = FlipboardManager.instance.isBranchEnabled
        val adUnit = section.meta.adHints?.let { NativeAdHelper.findDfpAdUnit(it) }
        // Targeting from AdHelper is flattened into cust_params. Collections become comma-joined
        // strings and other values use toString, replacing any entry with the same key.
        val extraData = AdHelper.buildAdRequestParams(isTv, isBranchEnabled, 0, true, adUnit, brandSafetyTargetingKeys, ad)
        extraData.forEach { (key, value) ->
            when (value) {
                is Collection<*> -> custParams.put(key, value.joinToString(separator = ","))
                else -> custParams.put(key, value.toString())
            }
        }
        // All collected pairs are written back as key=value joined by &, in the map's insertion
        // order.
        tagUrl.setQueryParameter("cust_params", custParams.entries.joinToString(separator = "&") { "${it.key}=${it.value}" })

        // description_url changes only when it is the literal placeholder. It takes the item's
        // source URL, or keeps the placeholder when the item has none.
        vastTag.queryParameter("description_url").let { descriptionUrl ->
            if (descriptionUrl == "[placeholder]") {
                tagUrl.setQueryParameter("description_url", feedItem.getSourceURL() ?: descriptionUrl)
            }
        }

        DebugAdOverrides.getPrerollAdUnitIdOverride()?.let {
            tagUrl.setQueryParameter("iu", it)
        }
        ConsentManager.usPrivacyString?.let {
            tagUrl.setQueryParameter("us_privacy", it)
        }
        // Any non-blank GDPR consent string adds npa=1.
        ConsentManager2.getGdprConsentString()?.let {
            if (!it.isBlank()) {
                tagUrl.setQueryParameter("npa", "1")
            }
        }

        val result = tagUrl.toString()
        if (logger.isEnabled) {
            Log.d(
                if (logger === AppLog.root) AppLog.tag else AppLog.tag + ": " + logger.name,
                "Preroll video tag [after] : $result"
            )
        }

        return Uri.parse(result)
    }

    /**
     * The loader reports through the two given listeners. The IMA settings carry only the default
     * locale's language code, such as "en".
     */
    fun createAdsLoader(
        context: Context,
        adEventListener: AdEvent.AdEventListener,
        adErrorListener: AdErrorEvent.AdErrorListener,
    ): VideoAdLoader {
        val settings = ImaSdkFactory.getInstance().createImaSdkSettings()
        settings.setLanguage(Locale.getDefault().language)
        return VideoAdLoader.Builder(context).apply {
            setSdkSettings(settings)
            setAdEventListener(adEventListener)
            setAdErrorListener(adErrorListener)
        }.build()
    }

    // Duration in seconds to the ad server's length bucket
    private fun Long.toDurationBucket(): String = when (this) {
        in 0L..60L -> "xs"
        in 61L..180L -> "s"
        in 181L..420L -> "m"
        in 421L..720L -> "l"
        in 721L..1199L -> "xl"
        else -> "lf"
    }
}
