// Stand-in for Amazon Publisher Services (TAM / DTB SDK) DTBAdCallback: told a bid request's result.
package com.amazon.device.ads

interface DTBAdCallback {
    fun onFailure(adError: AdError)

    fun onSuccess(adResponse: DTBAdResponse)
}
