package items

/** An item that opens as an album: a gallery of the pictures it holds. */
interface AlbumItem
