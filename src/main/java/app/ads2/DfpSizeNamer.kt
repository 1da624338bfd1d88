/*
 * Names an ad size as width x height, such as 320x50.
 */
package app.ads2

import flipboard.model.DfpAdSize

internal object DfpSizeNamer : (DfpAdSize) -> CharSequence {
    override fun invoke(it: DfpAdSize) = "${it.width}x${it.height}"
}
