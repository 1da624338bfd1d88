package items

/** An item that opens on its comments (a status update, whose text is the whole item). */
interface CommentableItem
