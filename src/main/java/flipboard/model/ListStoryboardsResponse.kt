package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The storyboard packages of the user.
 */
class ListStoryboardsResponse : FlipboardBaseResponse()
