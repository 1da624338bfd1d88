// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.flipboard), an ad-measurement service that is not rebuilt here.
package com.iab.omid.library.flipboard.adsession

class Partner private constructor(val name: String, val version: String) {
    companion object {
        @JvmStatic
        fun createPartner(name: String, version: String): Partner {
            require(name.isNotBlank()) { "Name is null or empty" }
            require(version.isNotBlank()) { "Version is null or empty" }
            return Partner(name, version)
        }
    }
}
