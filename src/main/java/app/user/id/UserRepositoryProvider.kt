/*
 * Builds a UserRepository and hands it back typed as its UserIdentity interface.
 */
package app.user.id

import android.content.Context
import android.content.SharedPreferences

object UserRepositoryProvider {
    fun createRepository(appContext: Context, userIdsSharedPrefs: SharedPreferences): UserRepository = UserRepository(appContext, userIdsSharedPrefs)
    fun bindRepository(userRepository: UserRepository): UserIdentity = userRepository
}
