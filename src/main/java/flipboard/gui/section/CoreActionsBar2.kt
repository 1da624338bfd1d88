/*
 * Draws a row of four action buttons: like, comment, flip and share. Each button is built from a
 * fixed private configuration and a per-action state. renderActionsBar lays the buttons out and
 * sends every tap to one callback, with the action type and whether it was a long press.
 * renderCoreActionButton picks each button's icon, tint, opacity and count text from its
 * configuration and state. CoreActionsBar2 turns experiment and screen flags into
 * renderActionsBar's layout and flip-count options.
 */
package flipboard.gui.section

import androidx.annotation.DrawableRes
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.shape.RoundedCornerShape
import resources.R.color as ColorPalette
import resources.R.drawable as Drawables
import resources.R.string as Strings
import ui.toTextUnit
import util.formatCount

/**
 * Like is the only configuration here that sets isSelectable and a separate selected icon; with
 * tintSelectedIcon false, that selected icon keeps its own colors rather than being tinted.
 */
private val likeConfig = ActionBarItem(type = CoreActionType.LIKE,
        contentDescriptionResId = Strings.likeDescription,
        iconResId = Drawables.likeIcon,
        isSelectable = true,
        selectedIconResId = Drawables.likeIconSelected,
        tintSelectedIcon = false,
        isCountTappable = true
)

private val commentConfig = ActionBarItem(type = CoreActionType.COMMENT,
        contentDescriptionResId = Strings.commentDescription,
        iconResId = Drawables.commentIcon
)

/**
 * Flip, like like, marks its count as tappable, so it can get a long-press handler while its count
 * is visible.
 */
private val flipConfig = ActionBarItem(type = CoreActionType.FLIP,
        contentDescriptionResId = Strings.flipDescription,
        iconResId = Drawables.flipIcon,
        isCountTappable = true
)

/**
 * Share never draws a count, so its button is icon only and whatever count its state holds is
 * ignored.
 */
private val shareConfig = ActionBarItem(type = CoreActionType.SHARE,
        contentDescriptionResId = Strings.shareDescription,
        iconResId = Drawables.shareIcon,
        countDisplay = ActionBarItem.CountDisplay.ALWAYS_GONE
)


/**
 * Displays a core action button
 * @param actionBarItem container object that holds the core action type and visual configuration
 * @param coreAction action state i.e. enabled, interactive, selected etc.
 * @param tintSelectedIcon if true, the icon and the count use the alternate tint color.
 * @param count optional number to display near the icon. if null, number displayed defaults to [CoreActionEnv.count]
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun renderCoreActionButton(actionBarItem: ActionBarItem,
                                 coreAction: CoreActionEnv,
                                 tintSelectedIcon: Boolean,
                                 count: Int? = null,
                                 @DrawableRes iconId: Int? = null,
                                 onClick: ((CoreActionType, Boolean) -> Unit)? = null) {
    // An explicit count wins over the state's count; renderActionsBar passes one only for flip.
    val countToDisplay = count ?: coreAction.count
    // The count is hidden only for INVISIBLE_IF_ZERO items whose shown count is exactly 0; under
    // any other display mode a 0 is still drawn.
    val hideCount = actionBarItem.countDisplay == ActionBarItem.CountDisplay.INVISIBLE_IF_ZERO && countToDisplay == 0
    Row(modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .then(if (actionBarItem.isCountTappable && coreAction.isInteractive && !hideCount) {
                        Modifier.combinedClickable(
                                enabled = coreAction.isEnabled,
                                onClick = {
                                    onClick?.invoke(actionBarItem.type, false)
                                },
                                onLongClick = {
                                    onClick?.invoke(actionBarItem.type, true)
                                })
                    } else {
                        Modifier.clickable(
                                enabled = coreAction.isEnabled,
                                onClick = {
                                    onClick?.invoke(actionBarItem.type, false)
                                })
                    })
                    .alpha(if (coreAction.isEnabled) 1f else 0.5f)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
    ) {
        // Showing the selected icon needs both a selected state and a selectable item, so a
        // selected state on a non-selectable item keeps the normal icon.
        val showSelectedIcon = coreAction.isSelected && actionBarItem.isSelectable
        // Color.Unspecified keeps the selected drawable's own colors when the item opts out of
        // tinting it; every other case tints with the alternate or normal action color.
        Icon(
                painter = painterResource(id = when {
                    // Order matters here: the selected icon beats the iconId override, which beats
                    // the item's default icon.
                    showSelectedIcon -> actionBarItem.selectedIconResId
                    iconId != null -> iconId
                    else -> actionBarItem.iconResId
                }),
                contentDescription = stringResource(id = actionBarItem.contentDescriptionResId),
                tint = if (showSelectedIcon && !actionBarItem.tintSelectedIcon) Color.Unspecified else colorResource(
                        id = if (tintSelectedIcon) ColorPalette.actionTintAlternate else ColorPalette.actionTint
                )
        )
        // ALWAYS_GONE leaves out the count view entirely, so the button shrinks to its icon; other
        // modes keep the text slot.
        if (actionBarItem.countDisplay != ActionBarItem.CountDisplay.ALWAYS_GONE) {
            // The fixed 48dp width keeps the button's size steady as the formatted count changes
            // length.
            Text(text = formatCount(countToDisplay),
                    modifier = Modifier
                            .width(48.dp)
                            .padding(start = 8.dp)
                            .alpha(
                                    when {
                                        // A hidden count is drawn fully transparent rather than
                                        // removed, so the 48dp slot keeps its place and the other
                                        // buttons don't shift when a count reaches zero.
                                        hideCount -> 0f
                                        !coreAction.isEnabled -> 0.5f
                                        else -> 1f
                                    })
                    ,
                    color = colorResource(
                            id = if (tintSelectedIcon) ColorPalette.actionTintAlternate else ColorPalette.actionTint
                    ),
                    fontSize = 12.toTextUnit())
        }
    }
}

/**
 * Lays out like, comment, flip and share in that order and passes the shared tint flag and
 * callback to each of them.
 */
@Composable
fun renderActionsBar(coreActionStates: CoreActionStates,
             isCompactMode: Boolean = false,
             centerAllActionsHorizontally: Boolean = false,
             tintSelectedIcon: Boolean = false,
             hideFlipCount: Boolean = false,
             @DrawableRes flipIconId: Int? = null,
             onClick: ((CoreActionType, Boolean) -> Unit)? = null) {
    Row(modifier = Modifier.fillMaxWidth().wrapContentHeight().padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
        renderCoreActionButton(likeConfig, coreActionStates.likeState, tintSelectedIcon, onClick = onClick)
        // Weighted spacers split the free width evenly. When centering and not compact, three
        // spacers give equal gaps between all four buttons. With centering off, only the spacer
        // after comment remains, which pushes flip and share to the far edge. In compact mode
        // there are no spacers, and all buttons pack at the start.
        if (centerAllActionsHorizontally && !isCompactMode) Spacer(modifier = Modifier.weight(1f))
        renderCoreActionButton(commentConfig, coreActionStates.commentState, tintSelectedIcon, onClick = onClick)
        if (!isCompactMode) Spacer(modifier = Modifier.weight(1f))
        renderCoreActionButton(flipConfig,
                coreActionStates.flipState,
                tintSelectedIcon,
                count = when {
                    // hideFlipCount passes zero instead of the state's count; the text then
                    // disappears only if the flip configuration's count display treats zero as
                    // invisible.
                    hideFlipCount -> 0
                    else -> coreActionStates.flipState.count
                },
                iconId = flipIconId,
                onClick = onClick)
        if (centerAllActionsHorizontally && !isCompactMode) Spacer(modifier = Modifier.weight(1f))
        renderCoreActionButton(shareConfig, coreActionStates.shareState, tintSelectedIcon, onClick = onClick)
    }
}

/**
 * The core actions bar of the share options screen. Mode 3 of the core actions experiment packs
 * the buttons together; mode 6, and the adaptive share sheet, leave out the flip count, since the
 * share options already offer flipping.
 */
@Composable
fun CoreActionsBar2(actionStates: ActionStates,
                    isCoreActionsMode3: Boolean,
                    forShareOptionsScreen: Boolean,
                    isCoreActionsMode6: Boolean,
                    startAdaptiveShareSheet: Boolean,
                    onAction: (CoreActionType, Boolean) -> Unit) {
    // In mode 3, compact mode already drops every spacer, so clearing centerAllActionsHorizontally
    // there changes nothing visible; tintSelectedIcon and flipIconId stay at their defaults.
    renderActionsBar(coreActionStates = actionStates,
            isCompactMode = isCoreActionsMode3,
            centerAllActionsHorizontally = forShareOptionsScreen && !isCoreActionsMode3,
            hideFlipCount = isCoreActionsMode6 || startAdaptiveShareSheet,
            onClick = onAction)
}
