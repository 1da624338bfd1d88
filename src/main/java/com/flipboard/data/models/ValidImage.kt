/*
 * Parcelable image model. Its create factory guarantees at least one non-blank URL, so for images
 * made through create, url never falls back to an empty string. The URL getters try the variants
 * from largest to smallest. buildUrl instead picks the smallest variant that still covers a
 * requested size. writeToParcel and createFromParcel must follow the same field order. equals
 * compares colors by content, because IntArray equality is identity-based.
 */
package com.flipboard.data.models

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable

/**
 * An image known to have at least one usable URL. The server offers up to four scaled variants
 * (small, medium, large, xlarge) beside the original; [buildUrl] picks the smallest one that still
 * fills the requested size.
 */
data class ValidImage(
    val originalUrl: String?,
    val smallUrl: String?,
    val mediumUrl: String?,
    val largeUrl: String?,
    val xlargeUrl: String?,
    val width: Int,
    val height: Int,
    val attribution: String?,
    val canSave: Boolean,
    val colors: IntArray,
    val isCrop: Boolean,
    val isStill: Boolean,
    val focalPoint: PointF?,
    val isNoCrop: Boolean,
) : Parcelable {

    /** The best URL when no size is asked for: the largest scaled variant, else the original. */
    val url: String
        get() = xlargeUrl ?: largeUrl ?: mediumUrl ?: smallUrl ?: originalUrl.orEmpty()

    /** The largest URL the image has (the largest scaled variant, else the original); null when none. */
    val largestUrl: String?
        get() = xlargeUrl ?: largeUrl ?: mediumUrl ?: smallUrl ?: originalUrl

    /** The path part of [url], e.g. "/images/cover.jpg"; null when the URL has no path. */
    val urlPath: String?
        get() = runCatching { java.net.URI(url).path }.getOrNull()?.takeIf { it.isNotEmpty() }

    /**
     * Both sides must be positive. A zero or negative size means unknown, which keeps aspectRatio
     * from dividing by zero.
     */
    val hasDimensions: Boolean
        get() = width > 0 && height > 0

    /** Width over height, 0 when the size is not known. */
    val aspectRatio: Float
        get() = if (hasDimensions) width.toFloat() / height.toFloat() else 0f

    /** Formats that may carry transparency. */
    val hasAlpha: Boolean
        get() = url.substringBefore('?').lowercase().let {
            // Only the extension of url decides, after the query is dropped and the text
            // lowercased: "a/B.PNG?w=1" counts, a JPEG never does.
            it.endsWith(".png") || it.endsWith(".gif") || it.endsWith(".webp")
        }

    /**
     * The smallest variant whose nominal longest side covers [width] x [height] pixels. The
     * densities turn the request into inches; above [MAX_INCHES_FOR_SMALL_VARIANTS] a variant
     * smaller than large is never used, so big prints stay sharp on low-density screens.
     */
    fun buildUrl(width: Int, height: Int, xdpi: Float, ydpi: Float): String {
        // Compares against the longer requested side, since each variant's size is given as its
        // nominal longest side.
        val needed = maxOf(width, height)
        // Physical size of the larger requested dimension, in inches. An unknown density (0 or
        // less) contributes 0, so with both densities unknown the small variants stay allowed.
        val inches = maxOf(
            if (xdpi > 0f) width / xdpi else 0f,
            if (ydpi > 0f) height / ydpi else 0f
        )
        // Candidates are added in ascending side order; firstOrNull relies on this to pick the
        // smallest fit.
        val candidates = buildList {
            // Example: 800x600 at 160 dpi is 5 inches, over the 4-inch limit, so only large (1000)
            // and xlarge qualify and large is chosen. 400x300 at 320 dpi is 1.25 inches: small
            // (240) is too short and medium (500) is chosen.
            if (inches <= MAX_INCHES_FOR_SMALL_VARIANTS) {
                smallUrl?.let { add(SMALL_SIDE to it) }
                mediumUrl?.let { add(MEDIUM_SIDE to it) }
            }
            largeUrl?.let { add(LARGE_SIDE to it) }
            xlargeUrl?.let { add(XLARGE_SIDE to it) }
        }
        // When no candidate is big enough, the original wins. Without an original, the largest
        // candidate is used, and with no candidates at all, url. Example: needing 3000 pixels with
        // every URL present returns originalUrl.
        return candidates.firstOrNull { (side, _) -> side >= needed }?.second
            ?: originalUrl
            ?: candidates.lastOrNull()?.second
            ?: url
    }

    /**
     * Field order here must match createFromParcel exactly. Booleans are written as 0/1 ints.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(originalUrl)
        parcel.writeString(smallUrl)
        parcel.writeString(mediumUrl)
        parcel.writeString(largeUrl)
        parcel.writeString(xlargeUrl)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeString(attribution)
        parcel.writeInt(if (canSave) 1 else 0)
        parcel.writeIntArray(colors)
        parcel.writeInt(if (isCrop) 1 else 0)
        parcel.writeInt(if (isStill) 1 else 0)
        // A presence flag comes before the focal point, so null survives the round trip; the
        // reader checks the flag before reading two floats.
        if (focalPoint == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeFloat(focalPoint.x)
            parcel.writeFloat(focalPoint.y)
        }
        parcel.writeInt(if (isNoCrop) 1 else 0)
    }

    override fun describeContents(): Int = 0

    /**
     * Compares every field, including colors by content, which the generated data-class equality
     * would compare by identity.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ValidImage) return false
        return originalUrl == other.originalUrl && smallUrl == other.smallUrl &&
            mediumUrl == other.mediumUrl && largeUrl == other.largeUrl && xlargeUrl == other.xlargeUrl &&
            width == other.width && height == other.height && attribution == other.attribution &&
            canSave == other.canSave && colors.contentEquals(other.colors) && isCrop == other.isCrop &&
            isStill == other.isStill && focalPoint == other.focalPoint && isNoCrop == other.isNoCrop
    }

    /**
     * Hashes a subset of the fields equals compares. This stays consistent, because equal images
     * always share url, size and colors.
     */
    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + colors.contentHashCode()
        return result
    }

    /**
     * The companion doubles as the static CREATOR field that Android looks up on a Parcelable
     * class.
     */
    companion object CREATOR : Parcelable.Creator<ValidImage> {
        /**
         * Nominal longest side, in pixels, of each scaled variant; buildUrl uses these to judge
         * coverage.
         */
        private const val SMALL_SIDE = 240
        private const val MEDIUM_SIDE = 500
        private const val LARGE_SIDE = 1000
        private const val XLARGE_SIDE = 2000
        /**
         * Above this many inches, buildUrl never considers small and medium.
         */
        private const val MAX_INCHES_FOR_SMALL_VARIANTS = 4f

        /**
         * Returns null when none of the URLs is usable (null or blank).
         */
        @JvmStatic
        fun create(
            originalUrl: String?,
            smallUrl: String?,
            mediumUrl: String?,
            largeUrl: String?,
            xlargeUrl: String?,
            width: Int,
            height: Int,
            attribution: String?,
            canSave: Boolean,
            colors: IntArray,
            isCrop: Boolean,
            isStill: Boolean,
            focalPoint: PointF?,
            isNoCrop: Boolean,
        ): ValidImage? {
            // Blank strings become null, so every getter and buildUrl treats them as missing; a
            // smallUrl of "  " is skipped like a null.
            val urls = listOf(originalUrl, smallUrl, mediumUrl, largeUrl, xlargeUrl).map { it?.takeIf(String::isNotBlank) }
            // Returns null rather than an image with no URL, so callers must handle a missing
            // image.
            if (urls.all { it == null }) return null
            return ValidImage(
                urls[0], urls[1], urls[2], urls[3], urls[4], width, height, attribution, canSave,
                colors, isCrop, isStill, focalPoint, isNoCrop
            )
        }

        /**
         * Reads in the order writeToParcel wrote, relying on Kotlin evaluating arguments left to
         * right. A null int array reads back as an empty one, and a zero flag means no focal
         * point.
         */
        override fun createFromParcel(parcel: Parcel): ValidImage = ValidImage(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.createIntArray() ?: IntArray(0),
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            if (parcel.readInt() == 0) null else PointF(parcel.readFloat(), parcel.readFloat()),
            parcel.readInt() != 0
        )

        override fun newArray(size: Int): Array<ValidImage?> = arrayOfNulls(size)
    }
}
