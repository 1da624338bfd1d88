/*
 * Shows a circular avatar by hosting an ImageView in Compose. The view is clipped to a circle and
 * center-cropped to fill it.
 */
package app.avatar

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import app.ads2.ImageManager

/**
 * A round avatar of [size]: [fallback] is shown at once and replaced by the image at [url] once it
 * loads (a blank url keeps the fallback).
 */
@Composable
fun UserAvatar(size: Dp, url: String?, fallback: Drawable?, modifier: Modifier = Modifier) {
    // update runs after the view is created and again on recomposition. The fallback is set first,
    // so it shows until the image at url loads and replaces it.
    AndroidView(
        factory = { context ->
            ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        },
        modifier = modifier.size(size).clip(CircleShape),
        update = { imageView ->
            imageView.setImageDrawable(fallback)
            if (!url.isNullOrBlank()) {
                ImageManager.newBuilder(imageView.context).load(url).into(imageView)
            }
        }
    )
}
