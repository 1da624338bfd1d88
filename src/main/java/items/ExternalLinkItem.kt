package items

/** An item whose content is a link out of the app (an ad's landing page...). */
interface ExternalLinkItem {
    /** The link, or null when the item has none. */
    fun link(): ExternalLink?

    /** A link out of the app. */
    interface ExternalLink {
        /** Its address, or null when it has none. */
        fun url(): String?
    }
}
