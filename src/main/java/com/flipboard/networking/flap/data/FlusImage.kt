/*
 * Serializable size record for an uploaded image. The setters are private, so only decoding fills
 * the fields; a missing url reads as null and a missing size as 0.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * One stored size of an image uploaded to the upload service: where it is served and its
 * dimensions in pixels. Missing fields keep their defaults: no url and a zero size.
 */
@Serializable
public class FlusImage {
    public var url: String? = null
        private set
    public var width: Int = 0
        private set
    public var height: Int = 0
        private set
}
