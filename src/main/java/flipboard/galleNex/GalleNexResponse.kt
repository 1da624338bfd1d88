package flipboard.galleNex

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The answer to creating a magazine.
 */
class GalleNexResponse : FlipboardBaseResponse()
