package util

/** An image file on the device to upload: its [path] and the [name] the server is to keep it under. */
data class ImageToUpload(val path: String, val name: String)
