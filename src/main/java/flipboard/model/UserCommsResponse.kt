/*
 * A reply model listing communications; results starts as an empty list.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * Messages for the user (tips, prompts) the server wants shown.
 */
class UserCommsResponse : FlipboardBaseResponse() {
    var results: List<UserCommsItem> = emptyList()
}
