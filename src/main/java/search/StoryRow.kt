package search

import flipboard.model.FeedItem
import flipboard.service.Section
import validitems.PostItem

/** A story found by a search: a post of the search's story [section]. */
class StoryRow(val section: Section, val item: PostItem<FeedItem>) : SearchRow(TYPE_STORY)
