package flipboard.model

/**
 * One profile figure, such as the follower count: its [type] ("follower", "magazine"...), the
 * [value] as the server formats it, and the label to show.
 */
class Metric(
    var type: String? = null,
    var value: String? = null,
    var displayName: String? = null,
    /** The figure as a number (the unformatted [value]). */
    var raw: Int = 0,
) {
    /** A metric given by its label and numeric [raw] figure, [value] being the figure as shown. */
    constructor(type: String?, displayName: String?, raw: Int, value: String?) : this(type, value, displayName, raw)
}
