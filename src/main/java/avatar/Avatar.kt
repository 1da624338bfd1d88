/*
 * Draws a circular avatar that loads its image through Coil in the background and shows an initial
 * on a coloured circle until then. The loaded bitmap is held in produced state keyed by the
 * address, so the content switches from letter to image once loading finishes.
 */
package avatar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import ui.util.AvatarPalette

/**
 * A round avatar of [size]. While the image at [imageUrl] (or [url], for callers that name it so)
 * loads, or when it is missing or fails, the upper-cased first letter of [name] shows on
 * [placeholderColor] (by default a colour picked from the name).
 */
@Composable
fun Avatar(
    size: Dp,
    name: String,
    imageUrl: String? = null,
    modifier: Modifier = Modifier,
    placeholderColor: Color = Color(AvatarPalette.colorForHash(name.hashCode())),
    onClick: (() -> Unit)? = null,
    url: String? = null,
) {
    // imageUrl wins when both are given; when neither is, no request is made and the letter stays.
    val address = imageUrl ?: url
    val context = LocalContext.current
    // Keyed on address: a new address restarts loading from null, so the letter shows again until
    // the new image arrives.
    val image by produceState<ImageBitmap?>(initialValue = null, address) {
        value = address?.let { target ->
            val request = ImageRequest.Builder(context).data(target).allowHardware(false).build()
            // A request that fails and has no error drawable leaves the value null, which keeps
            // the letter.
            Coil.imageLoader(context).execute(request).drawable?.toBitmap()?.asImageBitmap()
        }
    }
    // Only avatars with a handler get click behaviour and a ripple.
    val clickModifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // Clip runs before background and clickable, so both the placeholder colour and the ripple
    // stay circular.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(placeholderColor)
            .then(clickModifier),
        contentAlignment = Alignment.Center,
    ) {
        val loaded = image
        if (loaded != null) {
            Image(
                bitmap = loaded,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // The letter is half the diameter in size, so 40dp gives 20sp; an empty name shows no
            // letter.
            Text(
                text = name.firstOrNull()?.uppercaseChar()?.toString() ?: "",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = (size.value / 2).sp,
            )
        }
    }
}
