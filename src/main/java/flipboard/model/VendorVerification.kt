package flipboard.model

/**
 * One OMID verification script an ad brings: the script URL, the vendor key and the vendor's
 * parameters. type is the script type the server sends (null when unknown).
 */
data class VendorVerification(
    val type: String? = null,
    val url: String? = null,
    val vendorKey: String? = null,
    val verificationParameters: String? = null
)
