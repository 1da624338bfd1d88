// Stand-in for Amazon Publisher Services (TAM / DTB SDK) AdError: why a bid request failed.
package com.amazon.device.ads

class AdError(val code: ErrorCode, val message: String) {
    enum class ErrorCode {
        NO_FILL,
        NETWORK_ERROR,
        NETWORK_TIMEOUT,
        INTERNAL_ERROR,
        REQUEST_ERROR,
    }
}
