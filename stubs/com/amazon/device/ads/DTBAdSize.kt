// Stand-in for Amazon Publisher Services (TAM / DTB SDK) DTBAdSize: an ad slot's size and id.
package com.amazon.device.ads

class DTBAdSize(val width: Int, val height: Int, val slotUUID: String)
