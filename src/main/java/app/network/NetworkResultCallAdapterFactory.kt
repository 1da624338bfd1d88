/*
 * Plugs into Retrofit as a call adapter factory. get accepts only Call<NetworkResult<T>> return
 * types and returns an adapter whose responseType is T, so the converter decodes the body as T.
 * The adapter wraps the real call in NetworkResultCall. Through enqueue, that wrapper reports
 * every outcome as a successful Response holding Success or Error, so suspending callers get an
 * Error value instead of an exception.
 */
package app.network

import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Lets Retrofit service methods return [NetworkResult] (as `suspend fun x(): NetworkResult<T>`):
 * failures become [NetworkResult.Error] instead of exceptions thrown at the caller.
 */
class NetworkResultCallAdapterFactory private constructor() : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Suspend methods reach the adapter as Call<NetworkResult<T>>.
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) return null
        // For Call<NetworkResult<User>> this is NetworkResult<User>; the next step unwraps User.
        val resultType = getParameterUpperBound(0, returnType)
        // A raw NetworkResult with no type argument is declined (null), leaving the method to
        // other factories.
        if (getRawType(resultType) != NetworkResult::class.java || resultType !is ParameterizedType) return null
        val bodyType = getParameterUpperBound(0, resultType)
        // Any is only the compile-time type; bodyType carries the real one used for decoding.
        return NetworkResultCallAdapter<Any>(bodyType)
    }

    private class NetworkResultCallAdapter<T : Any>(private val bodyType: Type) : CallAdapter<T, Call<NetworkResult<T>>> {
        override fun responseType(): Type = bodyType
        override fun adapt(call: Call<T>): Call<NetworkResult<T>> = NetworkResultCall(call)
    }

    private class NetworkResultCall<T : Any>(private val delegate: Call<T>) : Call<NetworkResult<T>> {

        override fun enqueue(callback: Callback<NetworkResult<T>>) {
            delegate.enqueue(object : Callback<T> {
                override fun onResponse(call: Call<T>, response: Response<T>) {
                    // Non-2xx answers also arrive here and become Error through toResult.
                    callback.onResponse(this@NetworkResultCall, Response.success(toResult(response)))
                }

                override fun onFailure(call: Call<T>, t: Throwable) {
                    // Failures with no HTTP answer, such as an I/O or decoding error, arrive here,
                    // so code stays null.
                    callback.onResponse(this@NetworkResultCall, Response.success(NetworkResult.Error(t)))
                }
            })
        }

        override fun execute(): Response<NetworkResult<T>> =
            try {
                // Only IOException is turned into Error here; other exceptions from execute still
                // propagate.
                Response.success(toResult(delegate.execute()))
            } catch (e: IOException) {
                Response.success(NetworkResult.Error(e))
            }

        private fun toResult(response: Response<T>): NetworkResult<T> {
            val body = response.body()
            return when {
                !response.isSuccessful -> NetworkResult.Error(HttpException(response), response.code())
                // A 2xx with no body, such as 204, counts as an error and keeps its status code.
                body == null -> NetworkResult.Error(IOException("Empty response body"), response.code())
                else -> NetworkResult.Success(body)
            }
        }

        /**
         * Wraps a clone of the delegate, so the copy also yields NetworkResult.
         */
        override fun clone(): Call<NetworkResult<T>> = NetworkResultCall(delegate.clone())
        override fun isExecuted(): Boolean = delegate.isExecuted
        override fun cancel() = delegate.cancel()
        override fun isCanceled(): Boolean = delegate.isCanceled
        override fun request(): Request = delegate.request()
        override fun timeout(): Timeout = delegate.timeout()
    }

    companion object {
        @JvmStatic
        fun create(): NetworkResultCallAdapterFactory = NetworkResultCallAdapterFactory()
    }
}
