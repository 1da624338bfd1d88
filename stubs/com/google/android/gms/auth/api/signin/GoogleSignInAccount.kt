// Stand-in for Play services' GoogleSignInAccount (Google sign-in is a sign-in service, not available here).
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount(
    val email: String?,
    val displayName: String?,
    val serverAuthCode: String?
)
