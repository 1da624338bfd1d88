package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The magazines a user owns or contributes to.
 */
class MagazineListResult : FlipboardBaseResponse()
