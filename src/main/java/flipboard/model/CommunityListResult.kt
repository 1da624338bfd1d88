package flipboard.model

import com.flipboard.data.models.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The community groups of a user, or the state after joining or leaving one.
 */
class CommunityListResult : FlipboardBaseResponse() {
    /** The community groups (group magazines) of the user. */
    var communities: List<Magazine>? = null
}
