/*
 * A search reply model whose stream stays null until categories are set.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** Section search results grouped by category, each result a [SearchResultItem] (a section). */
class SectionSearchCategories : FlipboardBaseResponse() {
    var stream: List<SearchResultCategory>? = null
}
