package app.ads2

import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Whether the image of an item may be saved to the device. */
object ImageSaveChecker {
    @JvmStatic
    fun canSaveFromItem(item: FeedItem): Boolean {
        with(item) {
            val coverImage = availableImage
            var canSave = getCanSaveImage() && coverImage != null && coverImage.canSaveImage

            // A missing source URL returns false even for a saveable image. An unreadable host keeps
            // canSave as computed. A blacklist match forces false.
            val articleSourceURL = sourceURL ?: return false
            var host = articleSourceURL.toHttpUrlOrNull()?.host
            host = host?.lowercase(Locale.getDefault())?.removePrefix("www.") ?: return canSave
            val photoSaveDomainBlacklist = ConfigSettingStore.getSetting().photoSaveDomainBlacklist
            for (domain in photoSaveDomainBlacklist) {
                if (host == Regex("www.").replace(domain, "")) {
                    canSave = false
                }
            }
            return canSave
        }
    }

    /** The same as [canSaveFromItem], by the name the item menus use. */
    @JvmStatic
    fun canSaveImage(item: FeedItem): Boolean = canSaveFromItem(item)
}
