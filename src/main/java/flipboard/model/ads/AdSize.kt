package flipboard.model.ads

import flipboard.model.DfpAdSize

/**
 * The size of an ad creative given width first, as ad SDKs give it; kept as the [DfpAdSize]
 * (height first) that feed items hold.
 */
fun AdSize(width: Int, height: Int): DfpAdSize = DfpAdSize(height = height, width = width)
