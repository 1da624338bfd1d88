/*
 * Chooses an avatar image URL by service: for "flipboard" or no service it prefers small, then
 * medium, then the largest available; other services skip medium.
 */
package flipboard.gui.section

import flipboard.model.Image

/**
 * The address of a person's avatar [image] on [service], at the small size avatars are shown at;
 * null when there is no image. Accounts of other services may come with only a full-size image.
 */
fun avatarUrl(image: Image?, service: String?): String? {
    if (image == null) return null
    return if (service == null || service == "flipboard") {
        image.smallURL ?: image.mediumURL ?: image.largestAvailableUrl
    } else {
        image.smallURL ?: image.largestAvailableUrl
    }
}
