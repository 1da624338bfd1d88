/*
 * Builds a referrer string: the item's own referrer if present, otherwise the configured web-view
 * template filled with the escaped URL.
 */
package app.feed.referrer

import app.feed.video.ItemSource
import app.util.HttpUtil
import util.StringFormatter

import flipboard.model.FeedItem
import flipboard.service.ConfigManager

object ReferrerHelper {
  @JvmStatic
  fun refererForUrl(url: String): String =
    StringFormatter.format(
      ConfigManager.getInstance().webViewRefererString,
      HttpUtil.escapeURL(url))

  @JvmStatic
  fun referrerForItem(item: ItemSource<FeedItem>): String? = item.item
    .referrer
    ?: refererForUrl(item.url)


}
