package app.zenvevik.media

import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.imageLoader
import coil.request.ImageRequest

/**
 * The image at [url] (a web address or a local file path), loaded through the app's Coil image
 * loader. Until it has loaded, or when it can't be, the space of [modifier] stays empty.
 */
@Composable
fun NetworkImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val context = LocalContext.current
    val bitmap by produceState<ImageBitmap?>(initialValue = null, url) {
        value = if (url.isNullOrEmpty()) {
            null
        } else {
            val request = ImageRequest.Builder(context).data(url).allowHardware(false).build()
            val drawable = context.imageLoader.execute(request).drawable
            (drawable as? BitmapDrawable)?.bitmap?.asImageBitmap()
        }
    }
    val loaded = bitmap
    if (loaded != null) {
        Image(loaded, contentDescription, modifier, alignment = alignment, contentScale = contentScale)
    } else {
        Box(modifier)
    }
}
