// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads), an ad service that is not rebuilt here.
package com.google.android.gms.ads

/** A banner size in density-independent pixels. */
class AdSize(val width: Int, val height: Int) {
    override fun equals(other: Any?): Boolean = other is AdSize && other.width == width && other.height == height

    override fun hashCode(): Int = width * 31 + height

    override fun toString(): String = "${width}x$height"

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
