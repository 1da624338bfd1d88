/*
 * Renders a screen for a LinkTarget as one column: a top bar, a scrolling list, and a bottom row
 * of add buttons. The list holds a text input, any mention suggestions, and at most one card for
 * the current state. CreateFlipContentScreen passes its flags and callbacks down to TopBar,
 * Content and BottomBar. Content picks the card from the runtime type of flipStatus. The article,
 * website and status cards share a layout: a thumbnail or background, an attribution row pinned
 * top-start, a text column pinned bottom-start, and an optional close button at top-end.
 */
package app.zenvevik.ui

import androidx.appcompat.widget.AppCompatEditText
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zenvevik.R
import app.zenvevik.buttons.IconActionButton
import app.zenvevik.buttons.RoundIconButton
import app.zenvevik.buttons.RoundPainterButton
import app.zenvevik.buttons.TextActionButton
import coil.ImageLoader
import avatar.Avatar
import app.zenvevik.media.NetworkImage
import app.feed.video.Mention
import app.feed.video.MentionState
import app.zenvevik.model.LinkTarget
import app.zenvevik.theme.AppTypography
import app.zenvevik.util.timeAgo
import app.zenvevik.design.R as DesignR

/**
 * Shows the image at most imageHeight tall, cropped to fill the width and darkened by
 * bottomGradient. With a null url it shows an empty bordered card exactly imageHeight tall
 * instead, so the text laid over it still has a fixed area.
 */
@Composable
private fun WebsiteThumbnail(url: String?) {
    if (url != null) {
        // The clip rounds the image's corners; the Box adds no size of its own.
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(CornerSize(12.dp)))) {
            // The url is passed for both of NetworkImage's first two arguments.
            NetworkImage(
                url,
                url,
                Modifier
                    .drawWithCache {
                        // drawWithCache keeps this brush until the drawn size changes, so it is
                        // not rebuilt on every frame. For a 500px tall image, the 0.25 alpha stop
                        // falls at 250px, between 0.5 at the top and the bottom.
                        val gradient = bottomGradient(size.height)
                        onDrawWithContent {
                            // Drawing the content first and the rect second puts the gradient over
                            // the image rather than under it.
                            drawContent()
                            drawRect(gradient)
                        }
                    }
                    .heightIn(max = imageHeight)
                    .fillMaxWidth(),
                alignment = Alignment.Center,
                contentScale = ContentScale.Crop
            )
        }
    } else {
        // Empty placeholder card in place of the thumbnail
        Surface(
            modifier = Modifier.height(imageHeight).fillMaxWidth(),
            elevation = 0.dp,
            shape = RoundedCornerShape(12.dp),
            color = colorResource(DesignR.color.card_background),
            border = BorderStroke(1.dp, colorResource(DesignR.color.border))
        ) {}
    }
}

// Darkening gradient over the given height in pixels, drawn on top of images.
internal fun bottomGradient(height: Float): Brush = Brush.verticalGradient(
    listOf(
        Color.Black.copy(alpha = 0.5f),
        Color.Black.copy(alpha = 0.25f),
        Color.Black.copy(alpha = 0.5f)
    ),
    startY = 0f,
    endY = height
)

/**
 * Shows an uploaded image at full width with its own aspect ratio, because ContentScale.FillWidth
 * with no height cap does not crop it, unlike WebsiteThumbnail. The close button is added only
 * when onClick is not null.
 */
@Composable
internal fun UploadedImage(item: LinkTarget.DrawableLink, onClick: (() -> Unit)?) {
    // TopEnd alignment places the close button over the image's top-right corner; the image fills
    // the width, so the Box takes the image's height.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
        NetworkImage(
            item.url,
            "",
            Modifier.fillMaxWidth().clip(RoundedCornerShape(CornerSize(12.dp))),
            alignment = Alignment.Center,
            contentScale = ContentScale.FillWidth
        )
        if (onClick != null) {
            // Passing false gives an inverse_text background with a primary_text tint, the reverse
            // of the colours on the article, website and status cards.
            DismissButton(false, onClick)
        }
    }
}

/**
 * Lays text over WebsiteThumbnail for an existing item: attribution at top-start, then date, title
 * and item attribution at bottom-start, plus an optional close button. Box children are drawn in
 * order, so the overlays sit above the thumbnail and the close button above both.
 */
@Composable
internal fun ExistingArticle(item: LinkTarget.ItemLink, onClick: (() -> Unit)?) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
        WebsiteThumbnail(item.itemThumbnail)
        // The 32dp end padding reserves room on the side where the Box places the close button, so
        // the attribution does not run under it.
        Row(
            Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(start = 8.dp, top = 12.dp, bottom = 8.dp, end = 32.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar shows when either the avatar or the name has non-whitespace text. A null
            // name is passed as an empty string so Avatar still gets a String.
            if (!item.flipAttributionAvatar.isNullOrBlank() || !item.flipAttributionName.isNullOrBlank()) {
                Avatar(thumbnailSize, item.flipAttributionName ?: "", item.flipAttributionAvatar)
                Spacer(Modifier.width(8.dp))
            }
            // Only null hides this text, so a blank but non-null name still adds an empty one-line
            // Text.
            item.flipAttributionName?.let {
                Text(
                    it,
                    color = colorResource(DesignR.color.primary_text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.Caption.regular
                )
            }
        }
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 8.dp, bottom = 8.dp, end = 16.dp)
        ) {
            // A dateCreated of 0 or less hides the relative time line; the timestamp is formatted
            // with the current context.
            if (item.dateCreated > 0L) {
                Text(
                    timeAgo(item.dateCreated, LocalContext.current, false),
                    color = colorResource(DesignR.color.primary_text).copy(alpha = 0.6f),
                    overflow = TextOverflow.Ellipsis,
                    style = AppTypography.Caption.regular
                )
            }
            // The title is capped at four lines with an ellipsis; the other overlay texts are
            // capped at one.
            item.itemTitle?.let {
                Text(
                    it,
                    color = colorResource(DesignR.color.primary_text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                    style = AppTypography.Headline.bold
                )
            }
            item.itemAttributionName?.let {
                Text(
                    it,
                    color = colorResource(DesignR.color.primary_text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.Body.regular
                )
            }
        }
        // A null onClick leaves no close button. The screen supplies one only when flipStatus is a
        // LinkTarget.WebLink.
        onClick?.let { DismissButton(true, it) }
    }
}

/**
 * Uses the same overlay layout as ExistingArticle, filled from a publisher article. The top row
 * has the publisher avatar and the author; the bottom column has the date, title and publisher
 * name.
 */
@Composable
internal fun SelectedWebsite(item: LinkTarget.PublisherArticleLink, onClick: (() -> Unit)?) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
        WebsiteThumbnail(item.image)
        Row(
            Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(start = 8.dp, top = 12.dp, bottom = 8.dp, end = 32.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This uses isNullOrEmpty, not isNullOrBlank as in ExistingArticle, so an avatar
            // string of only spaces still shows the Avatar. Here the avatar alone decides; the
            // name does not.
            if (!item.publisherAvatar.isNullOrEmpty()) {
                Avatar(thumbnailSize, item.publisherName ?: "", item.publisherAvatar)
                Spacer(Modifier.width(8.dp))
            }
            // The top row shows the author, while the publisher name goes to the bottom column.
            item.author?.let {
                Text(
                    it,
                    color = colorResource(DesignR.color.primary_text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.Caption.regular
                )
            }
        }
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 8.dp, bottom = 8.dp, end = 16.dp)
        ) {
            // A non-positive articleDate hides the date. This Text sets no overflow or maxLines,
            // so it uses Text's defaults.
            if (item.articleDate > 0L) {
                Text(
                    timeAgo(item.articleDate, LocalContext.current, false),
                    color = colorResource(DesignR.color.primary_text).copy(alpha = 0.6f),
                    style = AppTypography.Caption.regular
                )
            }
            // The headline is always present, because a null title falls back to the article url.
            Text(
                item.title ?: item.url,
                color = colorResource(DesignR.color.primary_text),
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
                style = AppTypography.Headline.bold
            )
            item.publisherName?.let {
                Text(
                    it,
                    color = colorResource(DesignR.color.primary_text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.Body.regular
                )
            }
        }
        onClick?.let { DismissButton(true, it) }
    }
}

/**
 * Unlike the other two cards, this one draws its own status_background, clipped to rounded corners
 * and capped at imageHeight. A status without an image therefore still shows as a coloured block
 * under the overlays.
 */
@Composable
internal fun ExistingStatus(item: LinkTarget.CaptionedLink, onClick: (() -> Unit)?) {
    Box(
        Modifier
            .clip(RoundedCornerShape(CornerSize(12.dp)))
            .fillMaxWidth()
            .heightIn(max = imageHeight)
            .background(colorResource(DesignR.color.status_background)),
        contentAlignment = Alignment.TopEnd
    ) {
        // The image, with the darkening gradient, appears only when isImage is true; the caption
        // is passed as NetworkImage's second argument.
        if (item.isImage) {
            NetworkImage(
                item.url,
                item.caption,
                Modifier
                    .drawWithCache {
                        val gradient = bottomGradient(size.height)
                        onDrawWithContent {
                            drawContent()
                            drawRect(gradient)
                        }
                    }
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(CornerSize(12.dp))),
                alignment = Alignment.Center,
                contentScale = ContentScale.FillWidth
            )
        }
        Row(
            Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(start = 8.dp, top = 12.dp, bottom = 8.dp, end = 32.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Uses the same avatar rule as ExistingArticle: it shows if either the avatar or the
            // name has non-whitespace text.
            if (!item.flipAttributionAvatar.isNullOrBlank() || !item.flipAttributionName.isNullOrBlank()) {
                Avatar(thumbnailSize, item.flipAttributionName ?: "", item.flipAttributionAvatar)
                Spacer(Modifier.width(8.dp))
            }
            item.flipAttributionName?.let {
                Text(
                    it,
                    color = colorResource(DesignR.color.primary_text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.Caption.regular
                )
            }
        }
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 8.dp, bottom = 8.dp, end = 16.dp)
        ) {
            if (item.dateCreated > 0L) {
                Text(
                    timeAgo(item.dateCreated, LocalContext.current, false),
                    color = colorResource(DesignR.color.primary_text).copy(alpha = 0.6f),
                    overflow = TextOverflow.Ellipsis,
                    style = AppTypography.Caption.regular
                )
            }
            // The caption serves as the headline text, up to four lines.
            item.caption?.let {
                Text(
                    it,
                    color = colorResource(DesignR.color.primary_text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                    style = AppTypography.Headline.bold
                )
            }
            item.itemAttributionName?.let {
                Text(
                    it,
                    color = colorResource(DesignR.color.primary_text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.Body.regular
                )
            }
        }
        onClick?.let { DismissButton(true, it) }
    }
}


/**
 * Draws four round buttons in a fixed order, or three when hasBack is false. They are the mention
 * icon calling onCancel, the image icon calling onDone, the camera icon calling onAddImage, and
 * the link icon calling onAddLink. CreateFlipContentScreen passes its mention, images, camera and
 * link handlers to these four parameters in that order.
 */
@Composable
private fun BottomBar(
    hasNext: Boolean,
    hasBack: Boolean,
    onCancel: () -> Unit,
    onDone: () -> Unit,
    onAddImage: () -> Unit,
    onAddLink: () -> Unit
) {
    // Each button is 48dp with a 20dp icon and 8dp inner padding, and buttons sit 12dp apart and
    // 12dp from the bar's edges. With all four shown, the buttons span 4 × 48 + 3 × 12 = 228dp,
    // plus 24dp of outer padding.
    val spacing = 12.dp
    val iconPadding = 8.dp
    val buttonSize = 48.dp
    val iconSize = 20.dp
    Row(
        Modifier.fillMaxWidth().padding(spacing),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This first button gets no enabled argument, so hasNext does not affect it.
        RoundPainterButton(
            painterResource(R.drawable.ic_mention),
            onCancel,
            backgroundColor = colorResource(DesignR.color.card_background),
            size = buttonSize,
            iconSize = iconSize,
            padding = iconPadding,
            tint = colorResource(DesignR.color.icon_tint)
        )
        Spacer(Modifier.width(spacing))
        // hasNext enables this button and each later one; the screen sets it true only when
        // flipStatus is a LinkTarget.Blank.
        RoundPainterButton(
            painterResource(R.drawable.ic_image),
            onDone,
            backgroundColor = colorResource(DesignR.color.card_background),
            size = buttonSize,
            iconSize = iconSize,
            padding = iconPadding,
            enabled = hasNext,
            tint = colorResource(DesignR.color.icon_tint)
        )
        // hasBack removes the camera button and its leading spacer together, so the gaps between
        // the remaining buttons stay at 12dp.
        if (hasBack) {
            Spacer(Modifier.width(spacing))
            RoundPainterButton(
                painterResource(R.drawable.ic_camera),
                onAddImage,
                backgroundColor = colorResource(DesignR.color.card_background),
                size = buttonSize,
                iconSize = iconSize,
                padding = iconPadding,
                enabled = hasNext,
                tint = colorResource(DesignR.color.icon_tint)
            )
        }
        Spacer(Modifier.width(spacing))
        RoundPainterButton(
            painterResource(R.drawable.ic_link),
            onAddLink,
            backgroundColor = colorResource(DesignR.color.card_background),
            size = buttonSize,
            iconSize = iconSize,
            padding = iconPadding,
            enabled = hasNext,
            tint = colorResource(DesignR.color.icon_tint)
        )
    }
}

// [enabled] swaps the background and tint colours of the close button.
@Composable
private fun DismissButton(enabled: Boolean, onClick: () -> Unit) {
    // The article, website, status and error cards pass true, giving a primary_text background;
    // the uploaded image passes false.
    val backgroundColor = if (enabled) {
        colorResource(DesignR.color.primary_text)
    } else {
        colorResource(DesignR.color.inverse_text)
    }
    val tint = if (enabled) {
        colorResource(DesignR.color.inverse_text)
    } else {
        colorResource(DesignR.color.primary_text)
    }
    // RoundIconButton takes these arguments by position. The 16dp end and 12dp top padding inset
    // the button from the card's top-right corner.
    RoundIconButton(
        Icons.Filled.Close,
        onClick,
        Modifier.padding(end = 16.dp, top = 12.dp),
        backgroundColor,
        20.dp,
        18.dp,
        8.dp,
        tint = tint
    )
}

/**
 * Shared body for the processing cards: a bordered card whose centred column is between
 * thumbnailHeight and imageHeight tall. The column shows a spinner while loading, otherwise the
 * given icon, followed by the title and the description.
 */
@Composable
private fun ProcessingItemCore(
    isLoading: Boolean,
    title: String,
    description: String,
    onRetry: (() -> Unit)?,
    icon: ImageVector? = null
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        elevation = 0.dp,
        shape = RoundedCornerShape(12.dp),
        color = colorResource(DesignR.color.card_background),
        border = BorderStroke(1.dp, colorResource(DesignR.color.border))
    ) {
        Box(contentAlignment = Alignment.TopEnd) {
            // The close button shows only when not loading and a handler is given, so a loading
            // card never offers one.
            if (!isLoading && onRetry != null) {
                DismissButton(true, onRetry)
            }
            Column(
                Modifier
                    .heightIn(max = imageHeight, min = thumbnailHeight)
                    .fillMaxWidth()
                    .align(Alignment.Center)
                    .padding(horizontal = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // When not loading and icon is null, nothing is drawn above the first spacer,
                // which still keeps its 16dp.
                if (isLoading) {
                    CircularProgressIndicator(Modifier.size(24.dp))
                } else if (icon != null) {
                    Icon(icon, "", Modifier.size(24.dp))
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    title,
                    color = colorResource(DesignR.color.title_text),
                    textAlign = TextAlign.Center,
                    style = AppTypography.Body.bold
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    description,
                    color = colorResource(DesignR.color.secondary_text),
                    textAlign = TextAlign.Center,
                    style = AppTypography.Caption.small
                )
            }
        }
    }
}

/**
 * Sets isLoading to true, which shows the spinner and keeps the close button hidden.
 */
@Composable
internal fun ProcessingItemLoading(
    title: String,
    description: String,
    onRetry: (() -> Unit)?
) {
    ProcessingItemCore(isLoading = true, onRetry = onRetry, title = title, description = description)
}

/**
 * The warning icon takes the spinner's place, and the close button appears when onRetry is not
 * null.
 */
@Composable
internal fun ProcessingItemError(
    title: String,
    description: String,
    onRetry: (() -> Unit)?
) {
    ProcessingItemCore(
        isLoading = false,
        icon = Icons.Filled.Warning,
        title = title,
        description = description,
        onRetry = onRetry
    )
}

/**
 * Places the content after a 44dp spacer in a full-width row with End arrangement. The content is
 * therefore right-aligned and keeps at least 44dp clear of the start edge.
 */
@Composable
internal fun ItemRow(content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        Spacer(Modifier.width(44.dp))
        content()
    }
}

/**
 * Builds the lazy list in order: the input item, a zero-height spacer, one row per mention
 * suggestion, then at most one card chosen from flipStatus. onAddMention becomes the close handler
 * of whichever card is shown.
 */
@Composable
private fun Content(
    flipStatus: LinkTarget,
    userName: String,
    title: String?,
    mentionSuggestions: List<Mention>,
    imageLoader: ImageLoader,
    getMentionsString: () -> MentionState,
    onEditTextCreated: (AppCompatEditText) -> Unit,
    onMentionsUpdated: (Boolean) -> Unit,
    onTextValueChanged: (String) -> Unit,
    onMentionSelected: (Mention) -> Unit,
    onAddMention: (() -> Unit)?
) {
    // The list state is remembered, so the scroll position survives recomposition.
    val listState = rememberLazyListState()
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), state = listState) {

        item(key = "Input") {
            // with runs renderContent with the new CreateFlipContentItem as its receiver; a null
            // title is passed as an empty string.
            with(
                CreateFlipContentItem(
                    userName,
                    title.orEmpty(),
                    flipStatus,
                    imageLoader,
                    getMentionsString,
                    onTextValueChanged,
                    onMentionsUpdated,
                    onEditTextCreated
                )
            ) { renderContent() }
        }

        item(key = "contentSpacer") {
            Spacer(Modifier.height(0.dp))
        }

        if (mentionSuggestions.isNotEmpty()) {
            // Lazy list keys must be unique. Keys come from the list position, so equal
            // suggestions still get distinct keys. The Int keys cannot clash with
            // the String keys used by the other items.
            itemsIndexed(mentionSuggestions, key = { index, _ -> index }) { _, suggestion ->
                ItemRow {
                    // Each row shows the suggestion's toString text, and a tap passes that Mention
                    // to onMentionSelected.
                    Text(suggestion.toString(), Modifier.clickable { onMentionSelected(suggestion) })
                }
            }
        }
        // Branches are tested in order, so a flipStatus matching several listed types gets the
        // first matching card. Any other type adds no card, leaving just the input and the
        // suggestions.
        when (flipStatus) {
            is LinkTarget.Ignored ->
                item(key = "uploading") {
                    // The title shown is the same literal text as the item key.
                    ProcessingItemLoading("uploading", "", onAddMention)
                }
            is LinkTarget.Placeholder ->
                item(key = "fetching") {
                    // Placeholder gets the same loading card, titled "fetching".
                    ProcessingItemLoading("fetching", "", onAddMention)
                }
            is LinkTarget.Empty ->
                item(key = "uploadingError") {
                    // Empty and DomainLink both get an error card with a warning icon rather than
                    // a spinner.
                    ProcessingItemError("uploadingError", "", onAddMention)
                }
            is LinkTarget.DomainLink ->
                item(key = "fetchingError") {
                    ProcessingItemError("fetchingError", "", onAddMention)
                }
            is LinkTarget.DrawableLink ->
                item(key = "uploadedImage") {
                    // The smart cast from the is-check lets flipStatus be passed as the specific
                    // LinkTarget subtype each card expects.
                    UploadedImage(flipStatus, onAddMention)
                }
            is LinkTarget.ItemLink ->
                item(key = "existingArticle") {
                    ExistingArticle(flipStatus, onAddMention)
                }
            is LinkTarget.PublisherArticleLink ->
                item(key = "selectedWebsite") {
                    SelectedWebsite(flipStatus, onAddMention)
                }
            is LinkTarget.CaptionedLink ->
                item(key = "existingStatus") {
                    ExistingStatus(flipStatus, onAddMention)
                }

            else -> {}
        }
    }
}

/**
 * The first button shows a back arrow when isProcessing is true and a close icon otherwise, and it
 * always calls onClear. The done text button calls onBackPressed, takes its loading state from
 * showBottomBar, and is enabled by showTopBar.
 */
@Composable
private fun TopBar(
    showTopBar: Boolean,
    showBottomBar: Boolean,
    isProcessing: Boolean,
    onBackPressed: () -> Unit,
    onClear: () -> Unit
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        IconActionButton(
            if (isProcessing) Icons.Filled.ArrowBack else Icons.Filled.Close,
            onClear,
            tint = colorResource(DesignR.color.icon_tint)
        )
        // The text comes from the design module's done string, and the 16dp end padding keeps it
        // off the row's edge.
        TextActionButton(
            modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 16.dp),
            text = stringResource(DesignR.string.done),
            onClick = onBackPressed,
            isLoading = showBottomBar,
            enabled = showTopBar
        )
    }
}


/**
 * Stacks TopBar, the Content list and BottomBar in a full-size column on the background colour.
 */
@Composable
fun CreateFlipContentScreen(
    flipStatus: LinkTarget,
    showBottomBar: Boolean,
    showTopBar: Boolean,
    userName: String,
    title: String?,
    mentionSuggestions: List<Mention>,
    imageLoader: ImageLoader,
    showContent: Boolean,
    isProcessing: Boolean,
    getMentionsString: () -> MentionState,
    onEditTextCreated: (AppCompatEditText) -> Unit,
    onMentionsUpdated: (Boolean) -> Unit,
    onTextValueChanged: (String) -> Unit,
    onMentionSelected: (Mention) -> Unit,
    addMentionButtonClick: () -> Unit,
    addFromImagesButtonClick: () -> Unit,
    addFromCameraButtonClick: () -> Unit,
    addFromLinkButtonClick: () -> Unit,
    onBackPressed:
    () -> Unit,

    onClearFlipContent:
    () -> Unit,
    onDoneClick: () -> Unit
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(colorResource(DesignR.color.background)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // Arguments are matched by position. TopBar receives showBottomBar as showTopBar,
        // isProcessing as showBottomBar, showContent as isProcessing, onDoneClick as
        // onBackPressed, and onBackPressed as onClear. So the done text is enabled by
        // showBottomBar and shows loading from isProcessing, the left icon switches on
        // showContent, and tapping that icon calls onBackPressed.
        TopBar(showBottomBar, isProcessing, showContent, onDoneClick, onBackPressed)

        // weight(1f) gives the list all the height the two bars leave, so the bottom bar stays at
        // the bottom while the list scrolls.
        Column(Modifier.fillMaxWidth().weight(1f)) {
            // The last argument sets the close handler for every card. It is onClearFlipContent
            // only when flipStatus is a LinkTarget.WebLink, and null otherwise, so the cards then
            // show no close button.
            Content(
                flipStatus,
                userName,
                title,
                mentionSuggestions,
                imageLoader,
                getMentionsString,
                onEditTextCreated,
                onMentionsUpdated,
                onTextValueChanged,
                onMentionSelected,
                if (flipStatus is LinkTarget.WebLink) onClearFlipContent else null
            )
        }

        // hasNext and hasBack are named; the four handlers follow by position into onCancel,
        // onDone, onAddImage and onAddLink.
        BottomBar(
            hasNext = flipStatus is LinkTarget.Blank,
            hasBack = showTopBar,
            addMentionButtonClick,
            addFromImagesButtonClick,
            addFromCameraButtonClick,
            addFromLinkButtonClick
        )
    }
}

/**
 * Size of the Avatar in the attribution rows of the article, website and status cards.
 */
private val thumbnailSize = 24.dp

/**
 * Minimum height of the centred column in the processing cards.
 */
private val thumbnailHeight = 90.dp

/**
 * Height cap for images and cards, and the exact height of the empty thumbnail placeholder.
 */
private val imageHeight = 250.dp
