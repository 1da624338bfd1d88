package flipboard.gui.board

import util.Logger

/** Debug log of the home carousel's pages (which are created, moved and destroyed). */
val homeCarouselLog: Logger = Logger.create("home carousel")
