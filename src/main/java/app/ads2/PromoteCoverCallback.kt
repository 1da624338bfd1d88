/*
 * Logs the outcome of a promote-to-cover request as a change_cover section edit, with a final
 * argument of 1 on success and 0 on failure. Section, method data and navFrom are captured at
 * construction and passed through unchanged. The server result and the failure message go only to
 * the debug log.
 */
package app.ads2

import flipboard.gui.board.MagazineMenuActions
import flipboard.service.FlapClient.SectionActionCallback
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData

internal class PromoteCoverCallback(
    private val section: Section,
    private val data: MethodEventData,
    private val navFrom: String?
) : SectionActionCallback<Map<String, Any?>> {

    override fun onSuccess(result: Map<String, Any?>) {
        log.d { "item has been successfully promoted to cover: $result" }
        MagazineMenuActions.logSectionEdit(
            section,
            EventDataType.change_cover,
            data,
            navFrom,
            1
        )
    }

    override fun onFailure(message: String) {
        log.d { "promoting to cover has failed: $message" }
        MagazineMenuActions.logSectionEdit(section, EventDataType.change_cover, data, navFrom, 0)
    }
}
