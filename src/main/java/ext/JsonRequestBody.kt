package ext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A request body that carries the JSON text [json], typed application/json.
 */
fun jsonRequestBody(json: String): RequestBody =
    json.toRequestBody("application/json; charset=utf-8".toMediaType())
