// Stand-in for Play services' GoogleSignInOptions (Google sign-in is a sign-in service, not available here).
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

/** What a Google sign-in asks for: scopes, email, profile and a server auth code. */
class GoogleSignInOptions private constructor(
    val scopes: Set<Scope>,
    val requestsEmail: Boolean,
    val requestsProfile: Boolean,
    val serverClientId: String?,
    val forceCodeForRefreshToken: Boolean
) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = LinkedHashSet(options.scopes)
        private var email = options.requestsEmail
        private var profile = options.requestsProfile
        private var serverClientId = options.serverClientId
        private var forceCode = options.forceCodeForRefreshToken

        fun requestEmail(): Builder = apply { email = true }

        fun requestProfile(): Builder = apply { profile = true }

        fun requestServerAuthCode(serverClientId: String, forceCodeForRefreshToken: Boolean): Builder = apply {
            this.serverClientId = serverClientId
            forceCode = forceCodeForRefreshToken
        }

        fun requestScopes(scope: Scope, vararg scopes: Scope): Builder = apply {
            this.scopes.add(scope)
            this.scopes.addAll(scopes)
        }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(scopes.toSet(), email, profile, serverClientId, forceCode)
    }

    companion object {
        /**
         * Profile is not requested in this stub, unlike Play services, whose DEFAULT_SIGN_IN
         * already asks for the profile.
         */
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(setOf(Scope("openid")), false, false, null, false)
    }
}
