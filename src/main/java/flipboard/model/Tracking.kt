package flipboard.model

/**
 * The tracking URLs an ad server gives for the events of a video ad: each list is fired when its
 * event happens (playback start, each quartile, completion, pause, going fullscreen).
 */
class Tracking(
    var start: List<String>? = null,
    var firstQuartile: List<String>? = null,
    var midpoint: List<String>? = null,
    var thirdQuartile: List<String>? = null,
    var complete: List<String>? = null,
    var pause: List<String>? = null,
    var fullscreen: List<String>? = null,
)
