package toolbox

import flipboard.model.Ad

/** Whether the list holds at least one ad. */
val List<Ad>?.hasAds: Boolean
    get() = !isNullOrEmpty()
