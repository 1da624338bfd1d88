// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.flipboard), an ad-measurement service that is not rebuilt here.
package com.iab.omid.library.flipboard.adsession

enum class Owner(private val value: String) {
    NATIVE("native"),
    JAVASCRIPT("javascript"),
    NONE("none");

    override fun toString() = value
}
