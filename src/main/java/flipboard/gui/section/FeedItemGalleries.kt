/*
 * Regroups a feed item's children so that images sharing a gallery id collapse into one album
 * item, placed where the first such image was. It also points each video child's customizer at its
 * H.264 URL.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.FeedItemCustomizer

/**
 * Prefers galleryId, falls back to galleryTitle, and returns null when neither is set.
 */
fun findGalleryId(item: FeedItem): String? {
    return item.customizer?.customizations?.itemRenderHints?.galleryId ?: item.customizer?.customizations?.itemRenderHints?.galleryTitle
}

fun groupGalleryItems(item: FeedItem) {
    val newItems = mutableListOf<FeedItem>()
    val galleryIds = mutableListOf<String?>()
    item.items?.forEach { groupItem ->
        val galleryId = findGalleryId(groupItem)
        // Once a gallery id is recorded, every later child with that id is dropped, whether image
        // or not.
        if (!galleryIds.contains(galleryId)) {
            if (!groupItem.isImage || galleryId == null) {
                newItems.add(groupItem)
            } else {
                val album = FeedItem("album").apply {
                    adHolder = item.adHolder
                    items = item.items?.filter {
                        it.isImage && findGalleryId(it) == galleryId
                    }
                    items?.forEach {
                        val imageRenderHints = it.customizer?.customizations?.itemRenderHints
                        if (imageRenderHints != null) {
                            // Keeps only the layout entry at galleryLayoutBoxIndex; for example,
                            // index 1 of three entries leaves just the second, and this changes
                            // the original image's hints in place.
                            imageRenderHints.galleryLayout = imageRenderHints.galleryLayout?.filterIndexed { index, _ ->
                                index == imageRenderHints.galleryLayoutBoxIndex
                            }

                        }
                        it.adHolder = item.adHolder
                    }
                }

                galleryIds.add(galleryId)
                newItems.add(album)
            }
        }

        // Runs for every child, even dropped ones, whenever the parent has no customizer video
        // URL.
        if (groupItem.isVideo && item.customizerVideoUrl == null) {
            if (groupItem.customizer == null) {
                groupItem.customizer = FeedItemCustomizer(groupItem.h264URL, null, null)
            } else groupItem.customizer?.url = groupItem.h264URL
        }
    }

    item.items = newItems
}
