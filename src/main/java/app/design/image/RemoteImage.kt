/*
 * Passes every argument unchanged to NetworkImage, so how loading and a null url behave is decided
 * there.
 */
package app.design.image

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import app.zenvevik.media.NetworkImage

/** The image at [url], loaded from the network (through the app's image loader). */
@Composable
fun RemoteImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // Argument order matters: NetworkImage receives url, description, modifier, alignment and
    // scale in this order.
    NetworkImage(url, contentDescription, modifier, alignment, contentScale)
}
