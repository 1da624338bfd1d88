/*
 * A reusable cache-draw function that rebuilds the gradient from the current height inside each
 * draw pass.
 */
package app.zenvevik.ui

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.BlendMode

// Draws the content, then the bottom gradient over it.
private object DrawWithCacheEffect : Function1<CacheDrawScope, DrawResult> {
    override fun invoke(drawWithCache: CacheDrawScope): DrawResult =
        drawWithCache.onDrawWithContent {
            drawContent()
            // Must come after drawContent so that SrcOver lays the gradient on top.
            drawRect(
                brush = bottomGradient(size.height),
                blendMode = BlendMode.SrcOver,
            )
        }
}
