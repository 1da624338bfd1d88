package flipboard.service

import flipboard.model.ConfigContentGuide

/**
 * Wraps a single ConfigContentGuide; it holds no other state.
 */
class ContentGuideHolder(val configContentGuide: ConfigContentGuide) {
    /** Lets a holder be taken apart as `(configContentGuide)`. */
    operator fun component1(): ConfigContentGuide = configContentGuide
}
