/*
 * Turns a JSON string into an OkHttp request body typed application/json in UTF-8.
 */
package extensions

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Parsed once when the file loads and shared by every call.
 */
private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

/** This JSON text as a request body of type application/json. */
fun String.asJsonBody(): RequestBody = toRequestBody(jsonMediaType)
