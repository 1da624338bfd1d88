/*
 * Decoded url and ok flag, which stay empty and false when the payload omits them.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
public class FlusResult {
    public var url: String = ""
        private set
    public var ok: Boolean = false
        private set
}
