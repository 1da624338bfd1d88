/*
 * Picks one of two string resources for a failed share, filling the service's display name into
 * the format string when there is one.
 */
package flipboard.gui

import android.content.Context
import flipboard.model.ConfigService
import res.R.string as StringRes

/** The messages shown when sharing an item to a service failed. */
object ShareErrorMessages {
    /** The error to show when a share to [service] failed: it names the service when it has a name. */
    @JvmStatic
    fun messageFor(context: Context, service: ConfigService?): String {
        val name = service?.displayName
        // A null service and a blank name, such as one made only of spaces, both get the generic
        // message.
        return if (name.isNullOrBlank()) {
            context.getString(StringRes.share_error_generic)
        } else {
            context.getString(StringRes.share_to_service_error_format, name)
        }
    }
}
