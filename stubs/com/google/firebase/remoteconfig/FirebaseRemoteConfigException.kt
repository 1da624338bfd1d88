// Stand-in for Firebase Remote Config's exception type (com.google.firebase:firebase-config).
package com.google.firebase.remoteconfig

/** Why a Remote Config operation failed. */
class FirebaseRemoteConfigException(message: String) : Exception(message)
