/*
 * Builds a magazine picker screen with a top bar holding close and confirm actions, a search
 * field, and a scrolling list of magazines grouped into recent, own and contributor sections, each
 * with a checkbox. The screen keeps the query text itself and passes each change to the caller.
 * The magazine lists arrive already decided by the caller, and nothing here filters them.
 * Selection also lives with the caller: a tap only reports a magazine id, and the checked boxes
 * and the confirm button follow selectedMagazineIds. One LazyListState is created at the top and
 * shared by the search bar, which scrolls it on clear, and the list.
 */
package app.zenvevik.ui

import android.annotation.SuppressLint
import android.view.KeyEvent

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.design.R
import app.design.icon.TintedIconButton
import app.design.image.RemoteImage
import app.design.theme.AppTheme
import app.design.typography.AppTypography
import ui.util.timeAgo
import ui.util.toSeconds

import com.flipboard.data.models.Magazine

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Corner radius shared by the new-magazine tile, the placeholder thumbnail and the remote
 * thumbnail, so all three frames have the same rounded shape.
 */
private val smallSpacing = 8.dp

/**
 * Entry point for the screen. It owns only the query text and the list scroll state, and every
 * other state and all actions belong to the caller through the parameters and callbacks.
 */
@Composable
fun SelectMagazinesScreen(
    selectedMagazineIds: List<String>,
    recentMagazines: List<Magazine>,
    myMagazines: List<Magazine>,
    contributorMagazines: List<Magazine>,
    onUpdateMagazineQuery: (String) -> Unit,
    onMagazineSelected: (magazineId: String) -> Unit,
    onNewMagazineClicked: () -> Unit,
    onCloseClicked: () -> Unit,
    onCompleteClicked: () -> Unit
) {
    // Held here so the text field shows typed characters at once, whatever the caller does with
    // the query; plain remember keeps it only as long as this composition.
    var query by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.divider_primary)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Created at this level rather than inside MagazineList so that SearchBar can reset the
        // same list's scroll position when the query is cleared.
        val listState = rememberLazyListState()
        TopBar(selectedMagazineIds, onCloseClicked, onCompleteClicked)
        // Both callbacks update the local query first and then notify the caller, so the field and
        // the caller see the same text, including the empty string on clear.
        SearchBar(
            query = query,
            listState = listState,
            onQueryChange = { value ->
                query = value
                onUpdateMagazineQuery(value)
            },
            onClearClicked = {
                query = ""
                onUpdateMagazineQuery("")
            },
        )
        // weight(1f) gives the list whatever height the top bar and search bar leave, which the
        // fillMaxSize LazyColumn inside needs in order to get a bounded height.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            MagazineList(
                query,
                selectedMagazineIds,
                recentMagazines,
                myMagazines,
                contributorMagazines,
                listState,
                onMagazineSelected,
                onNewMagazineClicked
            )
        }
    }
}

/**
 * Lays out the sections in a fixed order: the no-results message, recent, own magazines, then
 * contributor magazines. Whether a section appears depends only on which lists are empty and
 * whether a query is typed.
 */
@Composable
private fun MagazineList(
    query: String,
    selectedMagazineIds: List<String>,
    recentMagazines: List<Magazine>,
    myMagazines: List<Magazine>,
    contributorMagazines: List<Magazine>,
    listState: LazyListState,
    onMagazineSelected: (magazineId: String) -> Unit,
    onNewMagazineClicked: () -> Unit
) {
    val isQueryEmpty = query.isEmpty()
    // Only the own and contributor lists count here; with query "abc", both of them empty and one
    // recent magazine, the message and the recent section both appear.
    val noResults = !isQueryEmpty && myMagazines.isEmpty() && contributorMagazines.isEmpty()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        verticalArrangement = if (noResults) Arrangement.Center else Arrangement.Top
    ) {
        if (noResults) {
            // Fixed string keys let the LazyColumn keep each section's identity and scroll
            // position as other sections appear and disappear between recompositions.
            item(key = "empty_search") {
                Text(text = stringResource(R.string.no_results))
            }
        }

        if (recentMagazines.isNotEmpty()) {
            item(key = "recent_mag_header") {
                MagazineHeader(stringResource(R.string.recent))
            }
            item(key = "recent_mag_list") {
                // The whole recent section is a single lazy item, so all its rows are composed
                // together instead of one by one as they scroll into view.
                MagazineCard {
                    recentMagazines.forEach {
                        MagazineItem(
                            selected = selectedMagazineIds.contains(it.id),
                            magazine = it,
                            onClick = onMagazineSelected
                        )
                    }
                }
            }
        }

        // With an empty query the header shows even when myMagazines is empty, because the card
        // below still holds the new-magazine row.
        if (myMagazines.isNotEmpty() || isQueryEmpty) {
            item(key = "my_mag_header") {
                MagazineHeader(stringResource(R.string.magazines))
            }
        }

        // This item is emitted in every case; with a query typed and myMagazines empty, it is a
        // card with no rows.
        item(key = "my_magazines_list") {
            MagazineCard {
                // The create-new row appears only while not searching, so search results hold
                // existing magazines alone.
                if (isQueryEmpty) {
                    NewMagazineItem(onNewMagazineClicked)
                }

                if (myMagazines.isNotEmpty()) {
                    myMagazines.forEach {
                        MagazineItem(
                            selected = selectedMagazineIds.contains(it.id),
                            magazine = it,
                            onClick = onMagazineSelected
                        )
                    }
                }
            }
        }

        // Header and card appear together or not at all, based only on contributorMagazines.
        if (contributorMagazines.isNotEmpty()) {
            item(key = "collaborations_header") {
                MagazineHeader(stringResource(R.string.contribute_to))
            }

            item(key = "collaborations_list") {
                MagazineCard {
                    contributorMagazines.forEach {
                        MagazineItem(
                            selected = selectedMagazineIds.contains(it.id),
                            magazine = it,
                            onClick = onMagazineSelected
                        )
                    }
                }
            }
        }
    }
}

/**
 * Inline with a crossinline lambda because content is invoked from inside Card's own lambda, which
 * forbids non-local returns from it.
 */
@Composable
private inline fun MagazineCard(crossinline content: @Composable () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 12.dp),
        shape = RoundedCornerShape(12.dp),
        backgroundColor = colorResource(R.color.surface),
        elevation = 0.dp
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .wrapContentHeight()
        ) {
            content()
        }
    }
}

@Composable
private fun MagazineHeader(text: String) {
    // Locale.ROOT makes the upper-casing independent of the device language, so letters such as i
    // map the same way everywhere.
    val displayText = text.uppercase(Locale.ROOT)
    Spacer(modifier = Modifier.height(16.dp))
    Text(
        text = displayText,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
        color = colorResource(R.color.hint_text),
        style = AppTypography.Overline.regular,
    )
}

/**
 * One row per magazine. A tap on the row or on the checkbox reports the same id, and the checkbox
 * only reflects the selected flag passed in, so toggling is up to the caller.
 */
@Composable
private fun MagazineItem(
    selected: Boolean,
    magazine: Magazine,
    onClick: (magazineId: String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(12.dp)
            .clickable { onClick(magazine.id) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        MagazineThumbnail(magazine.imageUrl, magazine.title)
        Column(
            Modifier
                .wrapContentHeight()
                .weight(1f)
                .padding(horizontal = 15.dp)
        ) {
            Text(
                text = magazine.title.uppercase(Locale.ROOT),
                color = colorResource(R.color.text_primary),
                style = AppTypography.Title.bold,
            )
            // A null dateCreated falls back to 0L before it goes through toSeconds and timeAgo,
            // and the resulting text fills the post_count string resource.
            Text(
                text = stringResource(
                    R.string.post_count,
                    (magazine.dateCreated ?: 0L).toSeconds().timeAgo(LocalContext.current, false)
                ),
                color = colorResource(R.color.text_primary),
                style = AppTypography.Body.small,
            )
            // Private magazines get a small lock icon beside their label; public ones show the
            // label alone.
            if (magazine.isPrivate) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = "",
                        modifier = Modifier.size(10.dp),
                        tint = colorResource(R.color.hint_text)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.private_magazine),
                        color = colorResource(R.color.hint_text),
                        style = AppTypography.Body.small,
                    )
                }
            } else {
                Text(
                    text = stringResource(R.string.public_magazine),
                    color = colorResource(R.color.hint_text),
                    style = AppTypography.Body.small,
                )
            }
        }
        // The new checked value is ignored, and the same id is reported as for a row tap, so the
        // box changes only when selectedMagazineIds changes.
        Checkbox(
            checked = selected,
            onCheckedChange = { onClick(magazine.id) },
            colors = AppTheme.checkboxColors()
        )
    }
}

/**
 * Row that starts magazine creation. Its 56 by 69 bordered tile matches the thumbnail size, so its
 * text lines up with the magazine rows below.
 */
@Composable
private fun NewMagazineItem(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(12.dp)
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .width(56.dp)
                .height(69.dp)
                .border(
                    BorderStroke(2.dp, colorResource(R.color.thumbnail_border)),
                    RoundedCornerShape(smallSpacing)
                )
                .background(colorResource(R.color.new_magazine_background), RoundedCornerShape(smallSpacing))
                .clip(RoundedCornerShape(smallSpacing)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(R.drawable.plus),
                contentDescription = "",
                modifier = Modifier.padding(14.dp),
                tint = colorResource(R.color.primary900)
            )
        }
        Column(
            Modifier
                .wrapContentHeight()
                .weight(1f)
                .padding(horizontal = 15.dp)
        ) {
            Text(
                text = stringResource(R.string.new_mag_1).uppercase(Locale.ROOT),
                color = colorResource(R.color.text_primary),
                style = AppTypography.Title.bold,
            )
            Text(
                text = stringResource(R.string.new_mag_2),
                color = colorResource(R.color.text_primary),
                style = AppTypography.Body.small,
            )
        }
    }
}

/**
 * Close button, title and confirm button. The title and the confirm button's enabled state are
 * computed from the size of the selection list alone.
 */
@SuppressLint("MissingPermission")
@Composable
private fun TopBar(
    selectedMagazineIds: List<String>,
    onCloseClicked: () -> Unit,
    onCompleteClicked: () -> Unit
) {
    val withSelection = selectedMagazineIds.isNotEmpty()
    val selectionCount = selectedMagazineIds.size
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TintedIconButton(
            imageVector = Icons.Outlined.Close,
            onClick = { onCloseClicked() },
            tint = colorResource(R.color.text_primary)
        )
        // A count is shown only above one: three ids give selected_formatted with 3, while zero or
        // one id gives the plain select text.
        val text = if (selectionCount > 1) {
            stringResource(R.string.selected_formatted, selectionCount)
        } else {
            stringResource(R.string.select)
        }
        Text(
            text = text,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            color = colorResource(R.color.text_primary),
            fontSize = 22.sp,
        )
        // Confirm stays disabled until at least one id is selected, so onCompleteClicked cannot
        // fire with an empty selection.
        TintedIconButton(
            imageVector = Icons.Default.Check,
            onClick = { onCompleteClicked() },
            enabled = withSelection,
            tint = colorResource(R.color.text_primary)
        )
    }
}

/**
 * A null or empty url draws a bordered placeholder box; any other url loads through RemoteImage.
 * Both branches use the same 56 by 69 size and corner shape, so rows keep one height.
 */
@Composable
private fun MagazineThumbnail(
    url: String?,
    title: String
) {
    if (url.isNullOrEmpty()) {
        Box(
            Modifier
                .width(56.dp)
                .height(69.dp)
                .border(
                    BorderStroke(2.dp, colorResource(R.color.thumbnail_border)),
                    RoundedCornerShape(smallSpacing)
                )
                .background(colorResource(R.color.thumbnail_background), RoundedCornerShape(smallSpacing))
                .clip(RoundedCornerShape(smallSpacing)),
            contentAlignment = Alignment.Center
        ) {
            // Color.Unspecified leaves the placeholder drawable's own colours untinted.
            Icon(
                painter = painterResource(R.drawable.thumbnail_placeholder),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                tint = Color.Unspecified
            )
        }
    } else {
        // Crop fills the whole frame, cutting off image edges instead of leaving bars.
        RemoteImage(
            url = url,
            contentDescription = title,
            modifier = Modifier
                .width(56.dp)
                .height(69.dp)
                .clip(RoundedCornerShape(smallSpacing)),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Text field for the query. The Enter key and the IME search action both just drop focus to close
 * the keyboard, and the clear button also scrolls the shared list back to the top.
 */
@Composable
private fun SearchBar(
    query: String,
    listState: LazyListState,
    onQueryChange: (String) -> Unit,
    onClearClicked: () -> Unit
) {
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        TextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .onPreviewKeyEvent { event ->
                    // The enter key closes the keyboard.
                    if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Returning true consumes the key event, so Enter never reaches the
                        // single-line field; this check sees both key down and key up, since it
                        // tests only the key code.
                        focusManager.clearFocus()
                        true
                    } else {
                        false
                    }
                },
            textStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
            placeholder = {
                Text(text = stringResource(R.string.search_magazines))
            },
            leadingIcon = {
                Icon(imageVector = Icons.Default.Search, contentDescription = null)
            },
            trailingIcon = {
                AnimatedVisibility(visible = query.isNotEmpty()) {
                    // Clearing first resets the query through onClearClicked and then scrolls to
                    // the first item, so the user sees the top of the full list again.
                    TintedIconButton(
                        imageVector = Icons.Outlined.Close,
                        onClick = {
                            onClearClicked()
                            scope.launch {
                                // scrollToItem is a suspend function, hence the launch in the
                                // composition-bound scope, which is cancelled if the bar leaves
                                // composition.
                                listState.scrollToItem(0)
                            }
                        },
                        tint = colorResource(R.color.text_primary)
                    )
                }
            },
            keyboardOptions = KeyboardOptions(autoCorrect = false, imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
            singleLine = true,
            shape = RoundedCornerShape(50.dp),
            colors = TextFieldDefaults.textFieldColors(
                textColor = colorResource(R.color.search_text),
                backgroundColor = colorResource(R.color.surface),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
    }
}
