/*
 * A cache-draw function object whose draw step builds the gradient from the height at draw time.
 */
package app.zenvevik.ui

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.BlendMode

// Draws the content, then the bottom gradient over it.
private object DrawWithCacheLambda : Function1<CacheDrawScope, DrawResult> {
    override fun invoke(drawWithCache: CacheDrawScope): DrawResult =
        drawWithCache.onDrawWithContent {
            drawContent()
            // The order matters: with SrcOver, the gradient covers content drawn before it.
            drawRect(
                brush = bottomGradient(size.height),
                blendMode = BlendMode.SrcOver,
            )
        }
}
