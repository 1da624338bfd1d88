package data

import app.feed.video.CoreActionConfig
import app.feed.video.ValidItem
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/**
 * An item that stands for a section (a topic, magazine or profile); [type] is the section's kind
 * and [count] how many items or followers it shows, when known.
 */
class FeedItemSource<T>(
    core: CoreActionConfig<T>,
    type: String,
    val title: String,
    val subtitle: String?,
    val image: ValidImage?,
    val coverImage: ValidImage?,
    val sectionLink: ValidSectionLink,
    val count: Int?
) : ValidItem<T>(type, core)
