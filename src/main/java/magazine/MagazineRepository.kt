/*
 * Wraps magazine subscription calls to FlapService on the IO dispatcher and keeps an observable
 * list of subscribed IDs. fetchSubscribedMagazines replaces that list from the server.
 * setMagazineNotificationStatus adds or removes IDs after a successful enable or disable call.
 * getSubscribedIds exposes the list read-only. getMagazineSubscriptionStatus and
 * getSubscribedMagazines query the server each time and never touch the stored list.
 */
package magazine

import com.flipboard.data.models.Magazine
import com.flipboard.networking.flap.data.ErrorResponse
import networking.FlapService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import app.network.NetworkResult
import results.dataOrNull

class MagazineRepository(private val flapService: FlapService) {

    /**
     * Only this class writes the list. Callers see it through the read-only subscribedIds view.
     */
    private val mutableSubscribedIds = MutableStateFlow<List<String>>(emptyList())
    private val subscribedIds: StateFlow<List<String>> = mutableSubscribedIds.asStateFlow()

    suspend fun fetchSubscribedMagazines() {
        withContext(Dispatchers.IO) {
            val result = flapService.getSubscribedMagazines()

            // Both the transport result and the body's isSuccess flag must pass. Otherwise the
            // stored list keeps its previous value.
            if (result is NetworkResult.Success && result.value.isSuccess) {
                mutableSubscribedIds.value = result.value.result.results.map { it.id }
                true
            } else {
                ErrorResponse()
                false
            }
        }
    }

    suspend fun getMagazineSubscriptionStatus(magazineId: String): Boolean {
        return withContext(Dispatchers.IO) {
            val response = dataOrNull(flapService.getSubscribedMagazines())

            // A failed call gives a null response, so it reads as not subscribed rather than as an
            // error.
            response != null && response.result.results.map { it.id }.contains(magazineId)
        }
    }

    fun getSubscribedIds(): StateFlow<List<String>> = subscribedIds

    suspend fun getSubscribedMagazines(): List<Magazine>? = withContext(Dispatchers.IO) {
        dataOrNull(flapService.getSubscribedMagazines())?.result?.results
    }

    suspend fun setMagazineNotificationStatus(notificationsEnabled: Boolean, remoteSectionIds: List<String>): Boolean {
        return withContext(Dispatchers.IO) {
            // Every section ID goes into a single comma-joined request; for example ["a","b"] is
            // sent as "a,b".
            val sectionIdsJoined = remoteSectionIds.joinToString(",")
            val deferred = if (notificationsEnabled) flapService.enableNotifications(sectionIdsJoined)
            else flapService.disableNotifications(sectionIdsJoined)

            if (deferred is NetworkResult.Success && deferred.value.isSuccess) {
                // Enabling merges the IDs in with no duplicates and keeps the existing order, so
                // [a,b] with [b,c] gives [a,b,c]. Disabling drops every stored ID found in
                // remoteSectionIds.
                if (notificationsEnabled) mutableSubscribedIds.value = mutableSubscribedIds.value.union(remoteSectionIds).toList()
                else mutableSubscribedIds.value = mutableSubscribedIds.value.filter { !remoteSectionIds.contains(it) }
                true
            } else {
                ErrorResponse()
                false
            }
        }
    }
}
