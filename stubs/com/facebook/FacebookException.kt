// Stand-in for the Facebook SDK's FacebookException (Facebook sign-in is a sign-in service, not available here).
package com.facebook

open class FacebookException(message: String?) : RuntimeException(message)
