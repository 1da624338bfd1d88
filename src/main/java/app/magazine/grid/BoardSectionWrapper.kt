package app.magazine.grid

import flipboard.model.TocSection

/**
 * One tile of a [TocSectionGrid]: the table-of-contents section it shows.
 */
class BoardSectionWrapper(val section: TocSection)
