// Stand-in for the Facebook SDK's LoginResult (Facebook sign-in is a sign-in service, not available here).
package com.facebook.login

import com.facebook.AccessToken

class LoginResult(val accessToken: AccessToken, val recentlyGrantedPermissions: Set<String>)
