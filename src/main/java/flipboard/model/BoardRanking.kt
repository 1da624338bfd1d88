package flipboard.model

/** An order a board's feed can be shown in, as the ranking picker lists it. */
enum class BoardRanking(val key: String) {
    /** The server's pick of the best items first. */
    TOP("top"),
    /** The newest items first. */
    NEWEST("newest");
}
