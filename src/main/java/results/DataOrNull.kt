package results

import app.network.NetworkResult

/** The body of a successful call, or null when the call failed. */
fun <T> dataOrNull(result: NetworkResult<T>): T? = (result as? NetworkResult.Success)?.value
