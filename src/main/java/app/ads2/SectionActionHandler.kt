package app.ads2

/** What the header and item views of a section feed ask their section screen to do. */
interface SectionActionHandler {
    /** Opens the cover page of the magazine the feed shows. */
    fun openMagazineCover()

    /** Asks for more of the section's items (the next page), e.g. when a list nears its end. */
    fun subscribeSection()

    /**
     * Opens the list behind a profile figure that was tapped: [type] is the metric type
     * ("follower", "articles", "magazine"...).
     */
    fun onProfileAction(type: String)
}
