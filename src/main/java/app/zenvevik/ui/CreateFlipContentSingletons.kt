/*
 * Holds ready-made composable lambdas, each created once when the object initialises, so every
 * caller reuses the same instance instead of allocating a new lambda. Most render one UI element
 * with fixed sample data, either LinkTarget values or string resources, plus an empty callback.
 * The other two are a fixed-height spacer for lazy lists and an empty slot.
 */
package app.zenvevik.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.zenvevik.R
import app.zenvevik.model.LinkTarget

/**
 * Shared composable lambdas used by the create-flip-content screen and its previews.
 */
internal object CreateFlipContentSingletons {
    /**
     * Only callable inside a LazyItemScope, so it fits a lazy list's item slots, adding a 12 dp
     * vertical gap.
     */
    val SpacerItemLambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(12.dp)
        )
    }

    /**
     * Renders nothing, for a composable slot that must be filled but should stay empty.
     */
    val EmptyContentLambda: @Composable () -> Unit = {}

    val CaptionCardLambda: @Composable () -> Unit = {
        ExistingStatus(
            LinkTarget.CaptionedLink("", "Caption", true, "Flip Name", "Author Name", "", "", "", 0L),
            {}
        )
    }

    /**
     * Identical to CaptionCardLambda except that the third CaptionedLink argument is false instead
     * of true.
     */
    val PlainCaptionCardLambda: @Composable () -> Unit = {
        ExistingStatus(
            LinkTarget.CaptionedLink("", "Caption", false, "Flip Name", "Author Name", "", "", "", 0L),
            {}
        )
    }

    val TitleCardLambda: @Composable () -> Unit = {
        SelectedWebsite(
            LinkTarget.PublisherArticleLink("", "Title", "Description", "Author", "", "Publisher Name", "", 0L),
            {}
        )
    }

    val ArticleCardLambda: @Composable () -> Unit = {
        ExistingArticle(
            LinkTarget.ItemLink("", "", "Article Title", "Flip Name", "Item Attribution", "", "", "", 0L),
            {}
        )
    }

    val TextPairLambda: @Composable () -> Unit = {
        ProcessingItemLoading(
            stringResource(R.string.flip_link_header),
            stringResource(R.string.flip_link_header_message),
            {}
        )
    }

    /**
     * Despite its name, shows ProcessingItemError with the generic sample-link message rather than
     * a button.
     */
    val SecondaryButtonLambda: @Composable () -> Unit = {
        ProcessingItemError(
            stringResource(R.string.flip_link_header_sample_link),
            stringResource(R.string.flip_link_header_sample_link_generic_message),
            {}
        )
    }

    val PrimaryButtonLambda: @Composable () -> Unit = {
        ProcessingItemLoading(
            stringResource(R.string.flip_link_header_share_button),
            stringResource(R.string.flip_link_header_share_message),
            {}
        )
    }

    /**
     * Passes "twitter.com" as the format argument of the sample-link message, so that string
     * resource needs a matching placeholder.
     */
    val TwitterLinkLambda: @Composable () -> Unit = {
        ProcessingItemError(
            stringResource(R.string.flip_link_header_sample_link),
            stringResource(R.string.flip_link_header_sample_link_message, "twitter.com"),
            {}
        )
    }
}
