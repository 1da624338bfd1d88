package app.zenvevik.ui

import androidx.compose.runtime.Composable
import app.zenvevik.model.LinkTarget

/** Preview card of a website picked for the flip; [onCachedWebsiteClick] removes it. */
@Composable
internal fun showSelectedWebsite(item: LinkTarget.PublisherArticleLink, onCachedWebsiteClick: (() -> Unit)?) {
    SelectedWebsite(item, onCachedWebsiteClick)
}

/** Preview card of an existing status being reflipped; [onClick] removes it. */
@Composable
internal fun showExistingStatus(item: LinkTarget.CaptionedLink, onClick: (() -> Unit)?) {
    ExistingStatus(item, onClick)
}
