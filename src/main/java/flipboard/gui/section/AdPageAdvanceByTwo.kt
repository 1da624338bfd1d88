/*
 * Error handler that increments the held ad's page by two, ignoring the throwable itself.
 */
package flipboard.gui.section

import flipboard.service.AdService

internal class AdPageAdvanceByTwo(private val ad: AdService.AdHolder) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        ad.ad.page += 2
    }
}
