package app.feed.actionbar

/**
 * Marks the list entries that form a section's cover (headers and cover carousels).
 */
interface CoverItem
