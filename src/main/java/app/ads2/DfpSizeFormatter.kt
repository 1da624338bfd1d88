/*
 * Formats an ad size as width and height, such as 300x250.
 */
package app.ads2

import flipboard.model.DfpAdSize

internal object DfpSizeFormatter : (DfpAdSize) -> CharSequence {
    override fun invoke(it: DfpAdSize): CharSequence {
        return "${it.width}x${it.height}"
    }
}
