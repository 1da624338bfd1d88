/*
 * Holds decoded image size variants, each null when the payload omits it; outside code can read
 * them but only decoding assigns them.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
public class FlusImages {
    public var original: FlusImage? = null
        private set
    public var xlarge: FlusImage? = null
        private set
    public var large: FlusImage? = null
        private set
    public var medium: FlusImage? = null
        private set
    /**
     * Unlike the other variants, this one is decoded but cannot be read outside the class.
     */
    private var small: FlusImage? = null
}
