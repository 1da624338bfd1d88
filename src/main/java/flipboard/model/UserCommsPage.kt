package flipboard.model

/** One page of a full-screen education sheet. */
data class UserCommsPage(
    val id: String,
    val title: String?,
    val subtitle: String?,
    val description: String?,
    val imageUrl: String?,
    val buttonTitle: String?
)
