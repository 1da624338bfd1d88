package flipboard.model

/** The action taken on accept; [value] is the URL, the next communication id, or a custom key. */
data class UserCommsAction(
    val type: UserCommsActionType,
    val value: String
)
