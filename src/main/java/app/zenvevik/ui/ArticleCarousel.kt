package app.zenvevik.ui

import androidx.compose.runtime.Composable
import app.zenvevik.model.LinkTarget

/**
 * Shows the attachment of a flip as its preview card, chosen by the kind of link target; [onClick]
 * dismisses the attachment. Kinds without a finished preview (still processing or failed) show
 * nothing here.
 */
@Composable
internal fun ArticleCarousel(attachment: LinkTarget, onClick: () -> Unit) {
    when (attachment) {
        is LinkTarget.DrawableLink -> UploadedImage(attachment, onClick)
        is LinkTarget.ItemLink -> ExistingArticle(attachment, onClick)
        is LinkTarget.PublisherArticleLink -> SelectedWebsite(attachment, onClick)
        is LinkTarget.CaptionedLink -> ExistingStatus(attachment, onClick)
        else -> {}
    }
}
