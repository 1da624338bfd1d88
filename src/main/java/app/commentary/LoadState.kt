/*
 * Either nothing is loaded yet, or a result holding its FlapResult.
 */
package app.commentary

import com.flipboard.networking.flap.data.FlapResult

sealed class LoadState {
    object Empty : LoadState()
    class Loaded(val flapResult: FlapResult) : LoadState()
}
