package flipboard.model

/**
 * One profile figure, such as the follower count: its [type] ("follower", "magazine"...), the
 * [value] as the server formats it, and the label to show.
 */
class Metric(
    var type: String? = null,
    var value: String? = null,
    var displayName: String? = null,
)
