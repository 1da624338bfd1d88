package app.tile

/** The table-of-contents grid tile is the section tile: image, title and options button. */
typealias TocGridTile = SectionTileView
