// Stand-in for the Facebook SDK's FacebookCallback (Facebook sign-in is a sign-in service, not available here).
package com.facebook

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}
