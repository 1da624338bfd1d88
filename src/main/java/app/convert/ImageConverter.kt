/*
 * Turns a network Image into a ValidImage, or null when it has no usable sized URL. Blank URLs and
 * a blank attribution become null. The comma-separated original hints supply the dominant colours,
 * a focus point scaled to the original size, and the crop, still and no-crop flags, all passed to
 * ValidImage.create.
 */
package app.convert

import android.graphics.Color
import android.graphics.PointF
import com.flipboard.data.models.ValidImage
import com.flipboard.networking.flap.response.Image

object ImageConverter {

    /**
     * Takes the first hint containing "domcolor", drops its first space-separated token and parses
     * each remaining token as a hex colour with a '#' prefix. When there is no such hint, the
     * result is an empty array.
     */
    private fun parseDominantColors(hints: List<String>): IntArray {
        return hints
            .firstOrNull { it.contains("domcolor") }
            ?.split(' ')
            ?.drop(1)
            ?.map { hex -> Color.parseColor("#$hex") }
            ?.toIntArray()
            ?: intArrayOf()
    }

    /**
     * Reads the two integers after the leading token of the first "focus" hint. For example,
     * "focus 300 150" on a 600x300 original gives (0.5, 0.5). A non-integer token or fewer than
     * two values gives null.
     */
    private fun parseFocusPoint(hints: List<String>, originalWidth: Int, originalHeight: Int): PointF? {
        val focusValues = try {
            hints.firstOrNull { it.contains("focus") }
                ?.split(' ')
                ?.drop(1)
                ?.take(2)
                ?.map { it.toInt() }
        } catch (e: NumberFormatException) {
            null
        }

        // Focus coordinates relative to the original image size
        return if (focusValues != null && focusValues.size == 2) {
            PointF(
                focusValues[0].toFloat() / originalWidth,
                focusValues[1].toFloat() / originalHeight
            )
        } else {
            null
        }
    }

    fun toValidImage(image: Image): ValidImage? {
        val urls = listOfNotNull(image.smallURL, image.mediumURL, image.largeURL, image.xlargeURL)
        // Null when every sized URL is absent or blank; an originalURL alone does not make the
        // image usable.
        if (urls.all { it.isBlank() }) return null

        // The hints are split on commas without trimming, so the exact-match checks below only
        // match tokens that have no surrounding spaces.
        val hints = (image.originalHints?.split(',') ?: emptyList())
        val imageURL = image.originalURL.takeIf { !it.isNullOrBlank() }
        val smallURL = image.smallURL.takeIf { !it.isNullOrBlank() }
        val mediumURL = image.mediumURL.takeIf { !it.isNullOrBlank() }
        val largeURL = image.largeURL.takeIf { !it.isNullOrBlank() }
        val xlargeURL = image.xlargeURL.takeIf { !it.isNullOrBlank() }
        val attribution = image.attribution.takeIf { !it.isNullOrBlank() }
        val canSave = image.canSaveImage
        val dominantColors = parseDominantColors(hints)
        val focusPoint = parseFocusPoint(hints, image.originalWidth, image.originalHeight)

        // Cropping is allowed unless some hint is exactly "graphic", "tiny" or "nocrop". A
        // "nocrop" hint therefore both clears isCrop and sets isNoCrop.
        val isCrop = hints.none { it in setOf("graphic", "tiny", "nocrop") }
        val isStill = hints.contains("still")
        val isNoCrop = hints.contains("nocrop")

        return ValidImage.create(
            imageURL, smallURL, mediumURL, largeURL, xlargeURL,
            image.originalWidth, image.originalHeight, attribution, canSave,
            dominantColors, isCrop, isStill, focusPoint, isNoCrop
        )
    }
}
