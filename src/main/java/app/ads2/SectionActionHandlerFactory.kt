package app.ads2

import android.view.View
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.BaseActivity
import flipboard.gui.section.SimilarItemsController
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The [SectionActionHandler] of a section feed page: a [SectionScreenActionHandler] for the feed
 * of [section] shown in [rootView] on [activity] (see there for the other arguments).
 */
fun SectionActionHandler(
    activity: BaseActivity,
    parentSection: Section?,
    section: Section,
    onUserSelectedSubsection: ((ValidSectionLink) -> Unit)?,
    model: SectionStateStore,
    navFromItem: FeedItem?,
    rootView: View,
    onMutedSourcesChanged: () -> Unit,
    navFrom: String,
    similarItemsController: SimilarItemsController
): SectionActionHandler = SectionScreenActionHandler(
    activity, parentSection, section, onUserSelectedSubsection, model, navFromItem, rootView,
    onMutedSourcesChanged, navFrom, similarItemsController
)
