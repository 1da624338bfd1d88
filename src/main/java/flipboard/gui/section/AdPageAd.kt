package flipboard.gui.section

import flipboard.model.Ad

/** The ad an [AdPage] shows, for callers that ask with a getter call. */
fun AdPage.getAd(): Ad = ad
