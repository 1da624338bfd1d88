/*
 * Loads the publisher attribution icon from the publisher's context on each call. The result may
 * be null.
 */
package flipboard.gui.section

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import resources.R

internal class AttributionIconProvider(private val publisher: AttributionPublisher) : () -> Drawable? {
    override fun invoke(): Drawable? = ContextCompat.getDrawable(publisher.context, R.drawable.attribution_publisher_icon)
}
