package flipboard.gui.section.item

/** The view of an MRAID ad of the app's own ad server. */
typealias MraidAdItemView = MraidItemView
