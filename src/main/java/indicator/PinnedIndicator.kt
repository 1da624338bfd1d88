/*
 * Draws a compact pill-shaped badge: a white pin icon and a bold white label on a translucent
 * black rounded background. The caller's modifier is applied before the background, so padding it
 * adds lies outside the pill.
 */
package indicator

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import res.R

/** The badge that marks an item pinned to the top of its magazine: a pin and "Pinned". */
@Composable
fun PinnedIndicator(modifier: Modifier = Modifier) {
    // The background comes before the padding, so the 8 by 4 dp inset lies inside the dark shape;
    // the colour is ARGB, so 0xCC gives about 80% opacity.
    Row(
        modifier = modifier
            .background(Color(0xCC000000), RoundedCornerShape(12.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No content description, so the label beside the icon describes the badge to
        // accessibility services.
        Icon(
            painter = painterResource(R.drawable.ic_pin),
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(14.dp)
        )
        Spacer(Modifier.width(4.dp))
        // The size is in sp, so the label scales with the user's font setting while the 14 dp icon
        // does not.
        Text(
            text = stringResource(R.string.pinned_item_tag),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
