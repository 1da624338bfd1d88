/*
 * Error handler that increments the held ad's page by one, ignoring the throwable.
 */
package flipboard.gui.section

import flipboard.service.AdService

internal class AdPageAdvance(private val ad: AdService.AdHolder) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        ad.ad.page += 1
    }
}
