package flipboard.service

import android.net.Uri
import flipboard.toolbox.usage.UsageEvent

/**
 * Whether a preroll video ad is played before a video, and why ([reason], as logged); when one
 * is, [adTagUri] is the VAST tag it is requested with.
 */
class PrerollInfo(val reason: UsageEvent.PrerollReason) {
    /** The VAST ad tag of the preroll ad; null while none was built. */
    var adTagUri: Uri? = null
}
