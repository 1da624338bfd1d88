/*
 * Builds a fixed map of user communications keyed by id, with all text resolved from the given
 * Context, and maps the two full-screen onboarding sheet ids to drawables. Items chain through
 * SEQUENCE actions whose value is another key in the map: add_magazine_to_home leads to
 * topic_added_to_home_check_it_out, then to topic_added_to_home_tip, then to
 * topic_added_personalize_tip, which has no action. The entries cover a slide-up sheet dialog,
 * hint tooltips, single-page full-screen edu sheets and a snackbar with a delay of 5000.
 * getItemIndex returns -1 for every other id, including the dialog and tooltips in the map.
 */
package app.ads2

import android.content.Context
import flipboard.gui.TooltipView
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsPage
import flipboard.model.UserCommsType
import res.R.drawable as DrawableRes
import res.R.string as StringRes

/**
 * Static catalog of user communications, keyed by id.
 */
internal object UserCommsCatalog {

    /**
     * Each call builds a new map and reads every string again from this context. Every key equals
     * its item's id, and each onboarding page repeats that id. SEQUENCE action values name other
     * keys, so renaming an id means changing the key, the id, any page id and every action that
     * points at it. With mapOf, a repeated key would keep only its last entry.
     */
    fun createItems(context: Context): Map<String, UserCommsItem> = mapOf(

        // ── Bottom sheet dialog ──────────────────────────────────────

        "add_magazine_to_home" to UserCommsItem(
            id = "add_magazine_to_home",
            type = UserCommsType.DIALOG,
            title = context.getString(StringRes.add_magazine_to_home_title),
            description = context.getString(StringRes.add_magazine_to_home_description),
            displayType = UserCommsDisplayType.SLIDE_UP_SHEET,
            positiveAction = context.getString(StringRes.add_magazine_to_home_positive),
            negativeAction = context.getString(StringRes.add_magazine_to_home_negative),
            action = UserCommsAction(
                UserCommsActionType.SEQUENCE,
                "topic_added_to_home_check_it_out"
            ),
            pages = null
        ),

        // ── Tooltips ─────────────────────────────────────────────────

        "follow_tab_tip_id" to UserCommsItem(
            id = "follow_tab_tip_id",
            type = UserCommsType.TOOLTIP,
            title = context.getString(StringRes.follow_tab_tip_title),
            description = null,
            displayType = UserCommsDisplayType.HINT,
            positiveAction = null,
            negativeAction = null,
            action = null,
            pages = null,
            positioning = TooltipView.Orientation.VERTICAL
        ),

        // ── Full-screen onboarding sheets ────────────────────────────

        "onboarding_share_interests_sheet" to UserCommsItem(
            id = "onboarding_share_interests_sheet",
            type = UserCommsType.EDU,
            title = context.getString(StringRes.onboarding_share_interests_title),
            description = context.getString(StringRes.onboarding_share_interests_description),
            displayType = UserCommsDisplayType.FULL_SCREEN,
            positiveAction = context.getString(StringRes.onboarding_sheet_button),
            negativeAction = null,
            action = UserCommsAction(UserCommsActionType.CUSTOM, ""),
            pages = listOf(
                UserCommsPage(
                    "onboarding_share_interests_sheet",
                    context.getString(StringRes.onboarding_share_interests_title),
                    null,
                    context.getString(StringRes.onboarding_share_interests_description),
                    null,
                    null
                )
            )
        ),

        "onboarding_tune_personalization_sheet" to UserCommsItem(
            id = "onboarding_tune_personalization_sheet",
            type = UserCommsType.EDU,
            title = context.getString(StringRes.onboarding_tune_personalization_title),
            description = context.getString(StringRes.onboarding_tune_personalization_description),
            displayType = UserCommsDisplayType.FULL_SCREEN,
            positiveAction = context.getString(StringRes.onboarding_sheet_button),
            negativeAction = null,
            action = UserCommsAction(UserCommsActionType.CUSTOM, ""),
            pages = listOf(
                UserCommsPage(
                    "onboarding_tune_personalization_sheet",
                    context.getString(StringRes.onboarding_tune_personalization_title),
                    null,
                    context.getString(StringRes.onboarding_tune_personalization_description),
                    null,
                    null
                )
            )
        ),

        // ── Other tooltips ───────────────────────────────────────────

        "personalize_for_you" to UserCommsItem(
            id = "personalize_for_you",
            type = UserCommsType.TOOLTIP,
            title = context.getString(StringRes.personalize_for_you_tip_title),
            description = null,
            displayType = UserCommsDisplayType.HINT,
            positiveAction = context.getString(StringRes.tooltip_button),
            negativeAction = context.getString(StringRes.tooltip_button),
            action = UserCommsAction(UserCommsActionType.CUSTOM, "todo"),
            pages = null,
            positioning = TooltipView.Orientation.VERTICAL
        ),

        "search_more_topics_tooltip" to UserCommsItem(
            id = "search_more_topics_tooltip",
            type = UserCommsType.TOOLTIP,
            title = context.getString(StringRes.search_more_topics_tip_title),
            description = null,
            displayType = UserCommsDisplayType.HINT,
            positiveAction = null,
            negativeAction = context.getString(StringRes.tooltip_button),
            action = null,
            pages = null,
            positioning = TooltipView.Orientation.VERTICAL
        ),

        // ── Direct-response snackbars / hints ────────────────────────

        "topic_added_to_home_check_it_out" to UserCommsItem(
            id = "topic_added_to_home_check_it_out",
            type = UserCommsType.DIRECT_RESPONSE,
            title = context.getString(StringRes.topic_added_to_home_title),
            description = null,
            displayType = UserCommsDisplayType.SNACKBAR,
            positiveAction = context.getString(StringRes.topic_added_to_home_action),
            negativeAction = null,
            action = UserCommsAction(
                UserCommsActionType.SEQUENCE,
                "topic_added_to_home_tip"
            ),
            pages = null,
            delay = 5000,
            positioning = TooltipView.Orientation.VERTICAL
        ),

        "topic_added_to_home_tip" to UserCommsItem(
            id = "topic_added_to_home_tip",
            type = UserCommsType.TOOLTIP,
            title = context.getString(StringRes.topic_added_to_home_tip_title),
            description = null,
            displayType = UserCommsDisplayType.HINT,
            positiveAction = context.getString(StringRes.tooltip_button),
            negativeAction = context.getString(StringRes.tooltip_button),
            action = UserCommsAction(
                UserCommsActionType.SEQUENCE,
                "topic_added_personalize_tip"
            ),
            pages = null,
            positioning = TooltipView.Orientation.VERTICAL
        ),

        "topic_added_personalize_tip" to UserCommsItem(
            id = "topic_added_personalize_tip",
            type = UserCommsType.TOOLTIP,
            title = context.getString(StringRes.topic_added_personalize_tip_title),
            description = null,
            displayType = UserCommsDisplayType.HINT,
            positiveAction = null,
            negativeAction = context.getString(StringRes.tooltip_button),
            action = null,
            pages = null,
            positioning = TooltipView.Orientation.VERTICAL
        )
    )

    /**
     * Returns the resource for the given onboarding sheet id, or -1 if the id is not an
     * onboarding sheet.
     */
    fun getItemIndex(userCommId: String): Int =
        if (userCommId == "onboarding_share_interests_sheet") DrawableRes.onboarding_share_interests
        else if (userCommId == "onboarding_tune_personalization_sheet") DrawableRes.onboarding_tune_personalization
        else -1
}
